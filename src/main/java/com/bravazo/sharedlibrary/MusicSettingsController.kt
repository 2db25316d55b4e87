package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.ListPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.provider.DocumentsContract

/**
 * The music rows of the music settings screen: source, folder per source, and the pickers they
 * open. Writes the settings MusicUtils reads. A service source's folder is picked by the screen
 * (ProviderHost, the app's folder picker); the device's folder is a document tree picked in the
 * system picker, kept readable across restarts.
 */
class MusicSettingsController(private val activity: PreferenceActivity, private val host: ProviderHost) {

    /**
     * The screen opens the folder picker of a service source; its result comes back through
     * handleProviderResult.
     */
    interface ProviderHost {
        fun launchProviderFolderPicker(serviceName: String)
    }

    /** Wires the music rows of the screen. */
    fun bind() {
        activity.findPreference(KEY_FOLDER)?.setOnPreferenceClickListener {
            val source = MusicUtils.getSource(activity)
            if (source == SOURCE_LOCAL) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                activity.startActivityForResult(intent, REQUEST_LOCAL_FOLDER)
            } else
                host.launchProviderFolderPicker(source)
            true
        }
        // The change listeners run before the new value is stored: the rows are shown for it.
        activity.findPreference(KEY_SOURCE)?.setOnPreferenceChangeListener { _, value ->
            show(value as String, MusicUtils.isMusicEnabled(activity))
            true
        }
        activity.findPreference(KEY_ENABLED)?.setOnPreferenceChangeListener { _, value ->
            show(MusicUtils.getSource(activity), value as Boolean)
            true
        }
        refresh()
    }

    /** Shows the current settings in the rows again. */
    fun refresh() {
        show(MusicUtils.getSource(activity), MusicUtils.isMusicEnabled(activity))
    }

    /** Handles the result of a picker this controller started; false for any other request. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_LOCAL_FOLDER)
            return false
        val tree = data?.data
        if (resultCode == Activity.RESULT_OK && tree != null) {
            try {
                activity.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (t: Throwable) {
                Logger.log("music folder permission", t)
            }
            val title = try {
                DocumentsContract.getTreeDocumentId(tree).substringAfterLast(':').substringAfterLast('/')
            } catch (t: Throwable) {
                null
            }
            MusicUtils.setMusicLocation(activity, SOURCE_LOCAL, MusicLocation(tree.toString(), title?.ifEmpty { null } ?: tree.lastPathSegment))
            refresh()
        }
        return true
    }

    /**
     * Stores the folder picked for serviceName (data null: the picker was cancelled). The picker
     * answers with the folder's "path" (or its "id"); the id is kept encoded, as album ids are.
     */
    fun handleProviderResult(serviceName: String, data: Intent?) {
        val path = data?.getStringExtra("path") ?: data?.getStringExtra("id") ?: return
        MusicUtils.setMusicLocation(activity, serviceName, MusicLocation(Uri.encode(path), path))
        refresh()
    }

    private fun show(source: String, enabled: Boolean) {
        (activity.findPreference(KEY_SOURCE) as? ListPreference)?.let { list ->
            val index = list.findIndexOfValue(source)
            list.summary = if (index >= 0) list.entries[index] else null
        }
        activity.findPreference(KEY_FOLDER)?.let { folder ->
            val location = MusicUtils.getMusicLocation(activity, source)
            val legacy = if (source == SOURCE_LOCAL) null
                else PreferenceManager.getDefaultSharedPreferences(activity).getString("musicId", null)?.let { Uri.decode(it) }
            folder.summary = location?.title ?: location?.id ?: legacy ?: activity.getString(R.string.settings_musicpathdesc)
        }
        for (key in DEPENDENT_KEYS)
            activity.findPreference(key)?.isEnabled = enabled
    }

    companion object {
        private const val KEY_ENABLED = "music"
        private const val KEY_SOURCE = "musicSource"
        private const val KEY_FOLDER = "musicFolder"
        private const val SOURCE_LOCAL = "local"
        private const val REQUEST_LOCAL_FOLDER = 207
        private val DEPENDENT_KEYS = arrayOf(KEY_SOURCE, KEY_FOLDER, "musicRandom", "duck_music", "slideshowMusicPause")
        private val BOOLEAN_KEYS = arrayOf(KEY_ENABLED, "musicRandom", "duck_music", "slideshowMusicPause")
        private val SOURCES = setOf("dropbox", SOURCE_LOCAL)

        /**
         * Moves music settings of older versions to the current keys before the rows read them:
         * the check boxes need booleans (older values stored as text are converted, others
         * dropped) and the source list one of its values (else the service).
         */
        @JvmStatic
        fun migrateBeforePreferenceInflation(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            for (key in BOOLEAN_KEYS) {
                when (val value = prefs.all[key]) {
                    null, is Boolean -> {}
                    is String -> if (value.equals("true", true) || value.equals("false", true))
                        editor.putBoolean(key, value.toBoolean()) else editor.remove(key)
                    else -> editor.remove(key)
                }
            }
            val source = prefs.all[KEY_SOURCE]
            if (source != null && !(source is String && source in SOURCES))
                editor.putString(KEY_SOURCE, "dropbox")
            editor.apply()
        }
    }
}
