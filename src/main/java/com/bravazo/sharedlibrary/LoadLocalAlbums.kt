package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.preference.PreferenceManager
import java.io.File

/**
 * The albums (folders) of this device's storage volumes. One volume is active at a time, or
 * all of them combined (ALL_LOCAL_STORAGE, offered when PREF_SHOW_ALL_LOCAL_STORAGE is on).
 */
object LoadLocalAlbums {
    const val ALL_LOCAL_STORAGE = "all_local_storage"
    const val PREF_SHOW_ALL_LOCAL_STORAGE = "show_all_local_storage"

    private const val PREF_ACTIVE_STORAGE = "local_active_storage"

    /** Root paths of the storage volumes found by the last album load. */
    @JvmField
    var sStorageVolumes: MutableList<String> = ArrayList()

    /** The active volume's root path (or ALL_LOCAL_STORAGE), null before one was chosen. */
    @JvmStatic
    fun activeStorage(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACTIVE_STORAGE, null)

    @JvmStatic
    fun setActiveStorage(context: Context, storage: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ACTIVE_STORAGE, storage).apply()
    }

    @JvmStatic
    fun isAllLocalStorage(storage: String?): Boolean = ALL_LOCAL_STORAGE == storage

    /**
     * Whether the volume is browsed as a folder tree rather than as a flat list of photo folders:
     * the user's choice for that volume, flat by default.
     */
    @JvmStatic
    fun useTree(context: Context, storage: String): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val key = Uri.encode(storage)
        if (prefs.getBoolean("use_tree_override$key", false))
            return prefs.getBoolean("use_tree_$key", false)
        return false
    }

    /**
     * The user-facing name of the volume holding path ("Internal shared storage", an SD card's
     * label…); the device tab's name for ALL_LOCAL_STORAGE, the folder name when no volume
     * matches.
     */
    @JvmStatic
    fun labelForStorageVolume(context: Context, path: String?): String {
        if (path == null || isAllLocalStorage(path))
            return context.getString(R.string.tab_this_device)
        try {
            val manager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volume = manager.getStorageVolume(File(path))
            if (volume != null)
                return volume.getDescription(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                for (v in manager.storageVolumes) {
                    val dir = v.directory?.absolutePath ?: continue
                    if (path.startsWith(dir))
                        return v.getDescription(context)
                }
            }
        } catch (t: Throwable) {
            Logger.log("labelForStorageVolume", t)
        }
        return File(path).name.ifEmpty { path }
    }

    /** Forgets the album lists kept from earlier loads, so the next load reads MediaStore again. */
    @JvmStatic
    fun clearCaches() {
        // SKELETON: the album lists cached by the local album load.
        TODO("SKELETON")
    }
}
