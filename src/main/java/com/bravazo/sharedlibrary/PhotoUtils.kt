package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

/**
 * Items are HashMaps. Items that live on this device or on a network share carry their tab type
 * under PROP_LOCAL_TYPE (TYPE_LOCAL or TYPE_NETWORK); items of the online service carry none.
 * Local items keep MediaStore-style columns (sizes in bytes, dates in epoch milliseconds).
 */
object PhotoUtils {
    const val TYPE_SERVICE = 0
    const val TYPE_LOCAL = 1
    const val TYPE_NETWORK = 2

    const val IMAGE_URI = "content://media/external/images/media"
    const val VIDEO_URI = "content://media/external/video/media"

    @JvmStatic val PROP_ID = "id"
    @JvmStatic val PROP_TITLE = "title"
    @JvmStatic val PROP_LOCAL_TYPE = "localType"
    @JvmStatic val PROP_PARENTPATH = "parentPath"
    @JvmStatic val PROP_FILENAME = "_display_name"
    @JvmStatic val PROP_SIZE = "_size"
    @JvmStatic val PROP_DATE_TAKEN = "datetaken"
    @JvmStatic val PROP_DATE_MODIFIED = "date_modified"

    /** Key of an item's content URI (local) or "smb://host/share/path" address (network). */
    internal const val PROP_URI = "uri"

    /** The item's tab type; items without one belong to the service. */
    @JvmStatic
    fun getType(data: Map<String, Any?>?): Int = (data?.get(PROP_LOCAL_TYPE) as? Number)?.toInt() ?: TYPE_SERVICE

    /** On this device or on a network share: anything not read through the service. */
    @JvmStatic
    fun isLocal(data: Map<String, Any?>?): Boolean {
        val type = getType(data)
        return type == TYPE_LOCAL || type == TYPE_NETWORK
    }

    @JvmStatic
    fun isLocal(json: JSONObject?): Boolean {
        if (json == null || !json.has(PROP_LOCAL_TYPE))
            return false
        val type = json.optInt(PROP_LOCAL_TYPE, TYPE_SERVICE)
        return type == TYPE_LOCAL || type == TYPE_NETWORK
    }

    /** On this device only. */
    @JvmStatic
    fun isLocalType(data: Map<String, Any?>?): Boolean = getType(data) == TYPE_LOCAL

    @JvmStatic
    fun isNetwork(data: Map<String, Any?>?): Boolean = getType(data) == TYPE_NETWORK

    @JvmStatic
    fun isService(data: Map<String, Any?>?): Boolean = !isLocal(data)

    @JvmStatic
    fun isNetworkVideo(data: Map<String, Any?>?): Boolean = isNetwork(data) && "video" == data?.get("type")

    /** True when the active tab is this device or a network share. */
    @JvmStatic
    fun isNetworkOrLocalActive(context: Context): Boolean = LocalTabHelper.activeTab(context) != TYPE_SERVICE

    @JvmStatic
    fun activeNetwork(context: Context): SMBConnection? = LoadSMBPhotos.activeConnection(context)

    /**
     * The item's content URI (local) or "smb://host/share/path" address (network). A local item
     * without a stored URI gets the MediaStore URI of its id.
     */
    @JvmStatic
    fun uri(data: Map<String, Any?>): String? {
        val stored = data[PROP_URI] as? String
        if (stored != null)
            return stored
        if (isLocalType(data)) {
            val id = data[PROP_ID]?.toString() ?: return null
            return (if ("video" == data["type"]) VIDEO_URI else IMAGE_URI) + "/" + id
        }
        return null
    }

    /** A JSON object turned into an item map; nested objects and arrays are kept as JSON. */
    @JvmStatic
    fun fromJSON(json: JSONObject): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            map[key] = if (value == JSONObject.NULL) null else value
        }
        // Dates and sizes are longs in item maps even when JSON parsed them as ints.
        for (key in arrayOf(PROP_SIZE, PROP_DATE_TAKEN, PROP_DATE_MODIFIED, "size", "date_long", "date_taken_long")) {
            val v = map[key]
            if (v is Number)
                map[key] = v.toLong()
        }
        return map
    }

    /**
     * File names of local and network items come from paths and share names: characters that
     * can't be in a file name are replaced by '_'. Service file names are returned as they are.
     */
    @JvmStatic
    fun conformFilename(filename: String, data: Map<String, Any?>?, thumbnail: Boolean): String {
        if (!isLocal(data))
            return filename
        return filename.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    /** Writes the local or network item's bitmap (thumbnail or screen size) to file. */
    @JvmStatic
    fun downloadBitmap(context: Context, data: Map<String, Any?>, file: File, thumbnail: Boolean) {
        PhotoStorageUtils.ensureParentDirectory(file)
        if (isLocalType(data)) {
            val id = data[PROP_ID]?.toString()?.toLongOrNull() ?: throw FileNotFoundException("No local id")
            val name = (data["name"] ?: data[PROP_FILENAME] ?: "").toString().lowercase()
            LoadLocalBitmap.downloadBitmap(context, id, file, thumbnail, "video" == data["type"], name.endsWith(".gif"))
        } else {
            LoadSMBPhotos.downloadBitmap(context, data, file, thumbnail)
        }
    }

    /**
     * The albums of the local (TYPE_LOCAL) or network (TYPE_NETWORK) source, as JSON items: the
     * device's photo folders, or the active share's root.
     */
    @JvmStatic
    fun getAlbums(context: Context, type: Int): JSONArray =
        if (type == TYPE_NETWORK) LoadSMBPhotos.loadAlbums(context) else LoadLocalAlbums.loadAlbums(context)

    /** The children (images, videos and sub-folders) of a local or network album, as JSON items. */
    @JvmStatic
    fun getChildren(context: Context, album: Map<String, Any?>): JSONArray =
        if (isNetwork(album)) LoadSMBPhotos.loadChildren(context, album) else LoadLocalAlbums.loadChildren(context, album)

    /**
     * Deletes a local or network item; false when a local delete waits for Android's
     * confirmation.
     */
    @JvmStatic
    fun delete(activity: Activity, data: HashMap<String, Any?>): Boolean {
        if (isLocalType(data))
            return LoadLocalPhotos.delete(activity, data)
        LoadSMBPhotos.delete(activity, data)
        return true
    }

    /**
     * Renames a local or network item to newName; false when a local rename waits for Android's
     * confirmation.
     */
    @JvmStatic
    fun rename(activity: Activity, data: HashMap<String, Any?>, newName: String): Boolean {
        if (isLocalType(data))
            return LoadLocalPhotos.rename(activity, data, newName)
        LoadSMBPhotos.rename(activity, data, newName)
        return true
    }

    /** "photo" or "video" for a file name the app shows, null for other files. */
    internal fun mediaType(name: String): String? {
        val ext = StringUtils.getFileExtension(name).lowercase(Locale.ENGLISH)
        return when {
            PHOTO_EXTENSIONS.contains(ext) -> "photo"
            VideoUtils.isSupportedVideo(name) -> "video"
            else -> null
        }
    }

    private val PHOTO_EXTENSIONS = setOf(
        "jpg", "jpeg", "png", "gif", "heic", "webp", "avif", "nef", "cr2", "3fr", "arw", "dng", "crw", "bmp", "dcs",
        "mrw", "nrw", "orf", "pef", "psd", "r3d", "raf", "rw2", "rwl", "tif", "tiff", "x3f",
    )

    /**
     * String resource id telling that external storage in state can't be used (shared with a
     * computer, unmounted, removed, read-only…).
     */
    @JvmStatic
    fun getStorageStateMessage(state: String?): Int = R.string.error_nosdcard

    /**
     * The text for an error dialog about t when the library knows the failure (a network share's
     * error, an unreachable host); else extras, which may be null so the caller words it itself.
     */
    @JvmStatic
    fun exceptionMessage(context: Context, t: Throwable?, extras: String?): String? {
        var cause: Throwable? = t
        while (cause != null) {
            if (cause is SMBException)
                return context.resources.getString(cause.resourceText, cause.argument)
            if (cause is UnknownHostException || cause is SocketTimeoutException)
                return context.resources.getString(R.string.error_no_internet)
            cause = if (cause.cause === cause) null else cause.cause
        }
        return extras
    }
}
