package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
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

    /** Forgets the media kept from the last MediaStore read, so the next load reads MediaStore again. */
    @JvmStatic
    fun clearCaches() {
        sMedia = null
    }

    @Volatile
    private var sMedia: List<LoadLocalPhotos.Media>? = null

    /** The device's photos and videos, read once until clearCaches. */
    private fun media(context: Context): List<LoadLocalPhotos.Media> =
        sMedia ?: LoadLocalPhotos.queryMedia(context).also { sMedia = it }

    /**
     * Root paths of the mounted storage volumes: the volumes' directories (Android 11+), else the
     * volumes holding the app's external files folders, else the primary external storage.
     */
    private fun storageVolumes(context: Context): MutableList<String> {
        val roots = LinkedHashSet<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val manager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            for (volume in manager.storageVolumes) {
                val state = volume.state
                if (state == Environment.MEDIA_MOUNTED || state == Environment.MEDIA_MOUNTED_READ_ONLY)
                    volume.directory?.let { roots.add(it.absolutePath) }
            }
        }
        if (roots.isEmpty()) {
            for (dir in context.getExternalFilesDirs(null)) {
                val path = dir?.absolutePath ?: continue
                val index = path.indexOf("/Android/data/")
                if (index > 0)
                    roots.add(path.substring(0, index))
            }
        }
        if (roots.isEmpty())
            roots.add(Environment.getExternalStorageDirectory().absolutePath)
        return ArrayList(roots)
    }

    /**
     * The albums of the device tab, as items: one per folder holding photos or videos on the
     * active storage (all volumes when none or ALL_LOCAL_STORAGE is active); a volume browsed as a
     * tree gives its top folders and the photos at its root instead. Nothing without the
     * permission to read photos.
     */
    internal fun loadAlbums(context: Context): JSONArray {
        sStorageVolumes = storageVolumes(context)
        if (!LoadLocalPhotos.hasLocalPhotosPermission(context))
            return JSONArray()
        val volume = activeStorage(context)?.takeUnless { isAllLocalStorage(it) }
        val media = if (volume == null) media(context)
            else media(context).filter { it.path.startsWith(volume.trimEnd('/') + "/") }
        if (volume != null && useTree(context, volume))
            return children(context, volume, media)
        val result = JSONArray()
        for ((folder, items) in media.groupBy { it.folder }) {
            if (visible(context, folder))
                result.put(folderJSON(folder, items))
        }
        return result
    }

    /**
     * The photos and videos of a folder album and its sub-folders that hold any, as items; the
     * root albums for an album that names no folder ("root", ROOTPHOTOS…).
     */
    internal fun loadChildren(context: Context, album: Map<String, Any?>): JSONArray {
        val folder = folderOf(album) ?: return loadAlbums(context)
        return children(context, folder, media(context))
    }

    /**
     * The folder an album names by its path or id (absolute paths, or encoded as folder ids are),
     * null for the root.
     */
    private fun folderOf(album: Map<String, Any?>): String? {
        for (value in arrayOf(album["path"], album[PhotoUtils.PROP_ID])) {
            val text = (value as? String)?.let { if (it.startsWith("/")) it else Uri.decode(it) } ?: continue
            if (text.startsWith("/") && text.trimEnd('/').isNotEmpty() && !text.startsWith("/.ROOTPHOTOS"))
                return text.trimEnd('/')
        }
        return null
    }

    private fun children(context: Context, folder: String, media: List<LoadLocalPhotos.Media>): JSONArray {
        val prefix = folder.trimEnd('/') + "/"
        val result = JSONArray()
        val folders = LinkedHashMap<String, MutableList<LoadLocalPhotos.Media>>()
        for (item in media) {
            if (!item.path.startsWith(prefix))
                continue
            val rest = item.path.substring(prefix.length)
            val slash = rest.indexOf('/')
            if (slash < 0) {
                if (visible(context, item.path))
                    result.put(LoadLocalPhotos.toJSON(item))
            } else
                folders.getOrPut(prefix + rest.substring(0, slash)) { ArrayList() }.add(item)
        }
        for ((sub, items) in folders) {
            if (visible(context, sub))
                result.put(folderJSON(sub, items))
        }
        return result
    }

    /** Dot-named files and folders stay hidden unless "show_dot_files" is on. */
    private fun visible(context: Context, path: String): Boolean =
        !path.substringAfterLast('/').startsWith(".") ||
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dot_files", false)

    /**
     * The item of a folder; items are the photos and videos in it and below it. Its id is the
     * encoded path, so that it names no sub-folder where it is used in a file name.
     */
    private fun folderJSON(folder: String, items: List<LoadLocalPhotos.Media>): JSONObject = JSONObject().apply {
        val name = folder.substringAfterLast('/')
        val modified = items.maxOfOrNull { it.dateModified } ?: 0L
        put(PhotoUtils.PROP_ID, Uri.encode(folder))
        put("type", "folder")
        put(PhotoUtils.PROP_TITLE, name)
        put("name", name)
        put("description", name)
        put("ext", "")
        put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_LOCAL)
        put("path", folder)
        put(PhotoUtils.PROP_PARENTPATH, folder.substringBeforeLast('/'))
        put("date_long", modified)
        put(PhotoUtils.PROP_DATE_MODIFIED, modified)
    }
}
