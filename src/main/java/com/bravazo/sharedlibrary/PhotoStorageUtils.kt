package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import java.io.File

/**
 * Where photos are cached. Installs that already keep their photos beside the offline downloads
 * go on doing so; new installs keep the cache in a directory of its own, which is trimmed to
 * maxPhotoCacheBytes and can be cleared without touching the offline downloads.
 */
object PhotoStorageUtils {
    private const val PREF_USE_CACHE = "photo_cache_storage"
    private const val PREF_CACHE_SIZE = "photo_cache_size"
    private const val DEFAULT_CACHE_MB = 2048L
    private const val PHOTOS = "photos/"

    /** Decides once per install whether the separate photo cache is used. */
    @JvmStatic
    fun initPhotoCacheStorage(context: Context, offlineRoot: File) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.contains(PREF_USE_CACHE)) {
            val existing = offlineRoot.listFiles()?.isNotEmpty() == true
            prefs.edit().putBoolean(PREF_USE_CACHE, !existing).apply()
        }
    }

    @JvmStatic
    fun usePhotoCacheStorage(context: Context, offlineRoot: File): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (!prefs.contains(PREF_USE_CACHE))
            initPhotoCacheStorage(context, offlineRoot)
        return prefs.getBoolean(PREF_USE_CACHE, false)
    }

    /** The signed-in user's sub-directory ("USER_<name>/"), "" before anyone signed in. */
    @JvmStatic
    fun userDirectory(context: Context): String {
        val user = PreferenceManager.getDefaultSharedPreferences(context).getString("currentUser", null)
        return if (user == null) "" else "USER_" + Uri.encode(user) + "/"
    }

    /**
     * The cache's path below the data directory, e.g. "<prefix>dropfolio/cache/photos/USER_x/":
     * the place cacheRoot gives on that volume.
     */
    @JvmStatic
    fun cacheLocation(prefix: String, logTag: String, userDirectory: String): String = prefix + logTag + "/cache/" + PHOTOS + userDirectory

    /**
     * The cache directory of userDirectory in the app's cache storage on the volume chosen in
     * "storageLocation" (else the primary one), created when missing. The photos have a folder of
     * their own there, apart from the other caches (videos…).
     */
    @JvmStatic
    fun cacheRoot(context: Context, userDirectory: String): File {
        val chosen = PreferenceManager.getDefaultSharedPreferences(context).getString("storageLocation", null)
        val base = context.externalCacheDirs.filterNotNull().firstOrNull { chosen != null && it.absolutePath.startsWith(chosen) }
            ?: context.externalCacheDir ?: context.cacheDir
        return ensureDirectory(File(base, PHOTOS + userDirectory))
    }

    @JvmStatic
    fun ensureDirectory(directory: File): File {
        if (!directory.exists())
            directory.mkdirs()
        return directory
    }

    @JvmStatic
    fun ensureParentDirectory(file: File) {
        val parent = file.parentFile
        if (parent != null && !parent.exists())
            parent.mkdirs()
    }

    /**
     * The cached photoFile when it exists, else the offline download offlineFile when that
     * exists, else photoFile (where a new download goes). Without the separate cache both are the
     * same place.
     */
    @JvmStatic
    fun existingFile(photoFile: File, offlineFile: File, usesCache: Boolean): File {
        if (!usesCache || photoFile.exists())
            return photoFile
        return if (offlineFile.exists()) offlineFile else photoFile
    }

    /** The first of the two directories that holds files, else photoDirectory. */
    @JvmStatic
    fun existingDirectoryWithFiles(photoDirectory: File, offlineDirectory: File): File {
        if (photoDirectory.listFiles()?.isNotEmpty() == true)
            return photoDirectory
        if (offlineDirectory.listFiles()?.isNotEmpty() == true)
            return offlineDirectory
        return photoDirectory
    }

    /** The cache limit set in the display settings ("photo_cache_size", in MB). */
    @JvmStatic
    fun maxPhotoCacheBytes(): Long {
        val context = SharedConstants.APPLICATION_CONTEXT ?: return DEFAULT_CACHE_MB * 1024 * 1024
        val value = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CACHE_SIZE, null)
        val mb = value?.toLongOrNull() ?: DEFAULT_CACHE_MB
        return mb * 1024 * 1024
    }

    /**
     * Deletes the least recently modified files under root until the cache holds at most
     * maxBytes - reservedBytes; returns the bytes freed.
     */
    @JvmStatic
    fun enforceCacheSize(root: File, maxBytes: Long, reservedBytes: Long): Long {
        val files = root.walkTopDown().filter { it.isFile }.toMutableList()
        var total = files.sumOf { it.length() }
        val limit = maxOf(0L, maxBytes - reservedBytes)
        if (total <= limit)
            return 0
        files.sortBy { it.lastModified() }
        var freed = 0L
        for (file in files) {
            if (total <= limit)
                break
            val size = file.length()
            if (file.delete()) {
                total -= size
                freed += size
            }
        }
        deleteEmptyDirectories(root)
        return freed
    }

    /** Deletes everything below root (root itself stays); returns the bytes freed. */
    @JvmStatic
    fun clearPhotoCache(root: File): Long {
        var freed = 0L
        root.listFiles()?.forEach { child ->
            child.walkBottomUp().forEach { f ->
                val size = if (f.isFile) f.length() else 0L
                if (f.delete())
                    freed += size
            }
        }
        return freed
    }

    private fun deleteEmptyDirectories(root: File) {
        root.walkBottomUp().filter { it.isDirectory && it != root }.forEach { dir ->
            if (dir.list()?.isEmpty() == true)
                dir.delete()
        }
    }

    /**
     * The cache-size and clear-cache rows of the display settings are only enabled while the
     * separate cache is used; the size row shows the current limit.
     */
    @JvmStatic
    fun configureCacheSizePreference(activity: PreferenceActivity, usesCache: Boolean) {
        @Suppress("DEPRECATION")
        val size = activity.findPreference(PREF_CACHE_SIZE)
        @Suppress("DEPRECATION")
        val clear = activity.findPreference("clear_photo_cache")
        size?.isEnabled = usesCache
        clear?.isEnabled = usesCache
        if (size != null && usesCache)
            size.summary = SystemUtils.convertBytesToReadableSize(maxPhotoCacheBytes())
    }
}
