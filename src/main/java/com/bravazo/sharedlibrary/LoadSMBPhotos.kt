package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.preference.PreferenceManager
import androidx.exifinterface.media.ExifInterface
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import com.hierynomus.smbj.share.File as ShareFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale

/**
 * Photos on network shares. The shares the user added are kept in the preferences; one of them
 * is active and backs the network tab.
 *
 * Items of a share carry PROP_LOCAL_TYPE TYPE_NETWORK, their path in the share under
 * SMBFile.PROP_PATH (and "path"), the share's key under PROP_CONNECTION, their address
 * "smb://host/share/path" as uri, and that address Uri-encoded as id. A starting folder chosen in
 * the folder picker is "smb." + the Uri-encoded path.
 */
object LoadSMBPhotos {
    private const val PREF_CONNECTIONS = "smb_connections"
    private const val PREF_ACTIVE = "smb_active_connection"

    /** Key under which an item map names its share (SMBConnection.key, without the password). */
    internal const val PROP_CONNECTION = "smbConnection"

    /** The shares the user added, in the order they were added. */
    @JvmStatic
    fun loadSMBConnections(context: Context): List<SMBConnection> {
        val text = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CONNECTIONS, null) ?: return ArrayList()
        val result = ArrayList<SMBConnection>()
        try {
            val array = JSONArray(text)
            for (i in 0 until array.length())
                result.add(SMBConnection.fromJSON(array.getJSONObject(i)))
        } catch (t: Throwable) {
            Logger.log("loadSMBConnections", t)
        }
        return result
    }

    private fun saveSMBConnections(context: Context, connections: List<SMBConnection>) {
        val array = JSONArray()
        connections.forEach { array.put(it.toJSON()) }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_CONNECTIONS, array.toString()).apply()
    }

    /** The active share, null when none was added or it was disconnected. */
    @JvmStatic
    fun activeConnection(context: Context): SMBConnection? {
        val text = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACTIVE, null) ?: return null
        return try {
            SMBConnection.fromJSON(JSONObject(text))
        } catch (t: Throwable) {
            Logger.log("activeConnection", t)
            null
        }
    }

    /** Makes connection the active share, adding it to the list when it is new. */
    @JvmStatic
    fun makeActiveConnection(context: Context, connection: SMBConnection) {
        val connections = loadSMBConnections(context).toMutableList()
        if (!connections.contains(connection)) {
            connections.add(connection)
            saveSMBConnections(context, connections)
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ACTIVE, connection.toJSON().toString()).apply()
    }

    /** Takes connection off the list of added shares (it stays active until another is made active). */
    internal fun removeConnection(context: Context, connection: SMBConnection) {
        saveSMBConnections(context, loadSMBConnections(context).filter { it != connection })
    }

    /**
     * Forgets the active share and signs out of it. Another added share, if any, becomes active;
     * the network tab's starting folder goes back to the root.
     */
    @JvmStatic
    fun disconnectActiveConnection(context: Context) {
        val active = activeConnection(context)
        active?.disconnect()
        val connections = loadSMBConnections(context).filter { it != active }
        saveSMBConnections(context, connections)
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        if (connections.isEmpty())
            editor.remove(PREF_ACTIVE)
        else
            editor.putString(PREF_ACTIVE, connections[0].toJSON().toString())
        editor.remove(LocalTabHelper.startingLocationKey(LocalTabHelper.TYPE_NETWORK))
        editor.remove(LocalTabHelper.startingLocationLabelKey(LocalTabHelper.TYPE_NETWORK))
        editor.apply()
    }

    /**
     * Puts the active share into album, so its loads reach the share, and the album's path in the
     * share, read from its id ("smb." + encoded path, or an item id); a root id leaves no path.
     */
    @JvmStatic
    fun loadIntoAlbumMap(context: Context, album: HashMap<String, Any?>) {
        val connection = activeConnection(context) ?: return
        album[PROP_CONNECTION] = connection.key
        album[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_NETWORK
        album[SMBFile.PROP_PATH] = pathFromId(album[PhotoUtils.PROP_ID] as? String)
    }

    /** The share path an id names: "smb.%2FTrip" and Uri.encode("smb://host/share/Trip") give "/Trip"; others null. */
    private fun pathFromId(id: String?): String? {
        if (id == null)
            return null
        if (id.startsWith("smb."))
            return SMBConnection.normalize(Uri.decode(id.substring(4)))
        val decoded = Uri.decode(id)
        if (decoded.startsWith("smb://")) {
            val rest = decoded.substring(6)
            val share = rest.indexOf('/', rest.indexOf('/') + 1)
            return if (share < 0) "/" else SMBConnection.normalize(rest.substring(share))
        }
        return null
    }

    /** The item's path in its share; the share's root when it has none. */
    internal fun pathOf(item: Map<String, Any?>): String =
        (item[SMBFile.PROP_PATH] as? String)?.let { SMBConnection.normalize(it) }
            ?: pathFromId(item[PhotoUtils.PROP_ID] as? String) ?: "/"

    /** The added share the item names (the active one when it names none). */
    internal fun connectionOf(context: Context, item: Map<String, Any?>): SMBConnection {
        val key = item[PROP_CONNECTION] as? String
        val active = activeConnection(context)
        val connection = if (key == null || active?.key == key) active else loadSMBConnections(context).firstOrNull { it.key == key }
        return connection ?: throw SMBException(R.string.network_share_not_connected, null, null)
    }

    /** The root of the active share as album items; empty when no share was added. */
    internal fun loadAlbums(context: Context): JSONArray {
        val connection = activeConnection(context) ?: return JSONArray()
        return listing(context, connection, "/")
    }

    /** The folders, photos and videos in album, as items. */
    internal fun loadChildren(context: Context, album: Map<String, Any?>): JSONArray =
        listing(context, connectionOf(context, album), pathOf(album))

    private fun listing(context: Context, connection: SMBConnection, path: String): JSONArray {
        val showDotFiles = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dot_files", false)
        val result = JSONArray()
        for (entry in connection.list(path)) {
            if (entry.name.startsWith(".") && !showDotFiles)
                continue
            val type = if (entry.isDirectory) "folder" else PhotoUtils.mediaType(entry.name) ?: continue
            result.put(toJSON(connection, entry, type))
        }
        return result
    }

    private fun toJSON(connection: SMBConnection, entry: SMBFile, type: String): JSONObject {
        val url = connection.url(entry.path)
        return JSONObject().apply {
            put(PhotoUtils.PROP_ID, Uri.encode(url))
            put("type", type)
            put(PhotoUtils.PROP_TITLE, entry.name)
            put("name", entry.name)
            put("description", entry.name)
            put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_NETWORK)
            put(SMBFile.PROP_PATH, entry.path)
            put("path", entry.path)
            put(PhotoUtils.PROP_URI, url)
            put(PROP_CONNECTION, connection.key)
            put("date_long", entry.lastModified)
            put(PhotoUtils.PROP_DATE_MODIFIED, entry.lastModified)
            if (type == "folder") {
                put("ext", "")
            } else {
                put("ext", entry.name.substring(entry.name.lastIndexOf('.').coerceAtLeast(0)))
                put(PhotoUtils.PROP_FILENAME, entry.name)
                put("size", entry.size)
                put(PhotoUtils.PROP_SIZE, entry.size)
            }
        }
    }

    /**
     * Writes the item's bitmap to file: thumbnail size or screen size, turned upright by its EXIF
     * orientation; a GIF shown full is copied as it is, so it stays animated; a video gives a frame.
     */
    internal fun downloadBitmap(context: Context, item: Map<String, Any?>, file: File, thumbnail: Boolean) {
        val connection = connectionOf(context, item)
        val path = pathOf(item)
        if ("video" == item["type"]) {
            BitmapUtils.writeBitmap(videoFrame(connection, path, thumbnail), file, thumbnail)
            return
        }
        val bytes = connection.openInputStream(path).use { it.readBytes() }
        if (!thumbnail && path.lowercase(Locale.ENGLISH).endsWith(".gif")) {
            PhotoStorageUtils.ensureParentDirectory(file)
            file.writeBytes(bytes)
            return
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return
        val width = if (thumbnail) LoadLocalBitmap.THUMBNAIL_SIZE else SharedConstants.SCREEN_WIDTH + BitmapUtils.SCREEN_SIZE_ADDITION
        val height = if (thumbnail) LoadLocalBitmap.THUMBNAIL_SIZE else SharedConstants.SCREEN_HEIGHT + BitmapUtils.SCREEN_SIZE_ADDITION
        options.inJustDecodeBounds = false
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth, options.outHeight, width, height)
        var bitmap: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        bitmap = if (thumbnail) BitmapUtils.resizeBitmap(bitmap, LoadLocalBitmap.THUMBNAIL_SIZE, LoadLocalBitmap.THUMBNAIL_SIZE)
            else BitmapUtils.resizeBitmap(bitmap, SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT)
        val rotation = try {
            ExifInterface(ByteArrayInputStream(bytes)).rotationDegrees
        } catch (t: Throwable) {
            0
        }
        BitmapUtils.writeBitmap(BitmapUtils.rotateBitmap(bitmap, rotation), file, thumbnail)
    }

    private fun videoFrame(connection: SMBConnection, path: String, thumbnail: Boolean): Bitmap? {
        val file = connection.openFile(path)
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(ShareMediaDataSource(file))
            val frame = retriever.frameAtTime ?: return null
            return if (thumbnail) BitmapUtils.resizeBitmap(frame, LoadLocalBitmap.THUMBNAIL_SIZE, LoadLocalBitmap.THUMBNAIL_SIZE)
                else BitmapUtils.resizeBitmap(frame, SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT)
        } finally {
            runCatching { retriever.release() }
            runCatching { file.close() }
        }
    }

    /** Random access to a share's file for the platform's media retriever. */
    private class ShareMediaDataSource(private val file: ShareFile) : MediaDataSource() {
        private val size = file.fileInformation.standardInformation.endOfFile

        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (position >= this.size)
                return -1
            return file.read(buffer, position, offset, size)
        }

        override fun getSize(): Long = size

        override fun close() {}
    }

    /** Deletes the item's file from its share. */
    internal fun delete(context: Context, item: Map<String, Any?>) {
        connectionOf(context, item).delete(pathOf(item))
        MetaUtils.deletePhotoMetadata(context, item)
    }

    /** Renames the item's file to newName in its folder, and points the item at its new path. */
    internal fun rename(context: Context, item: HashMap<String, Any?>, newName: String) {
        val connection = connectionOf(context, item)
        val path = pathOf(item)
        val newPath = SMBConnection.normalize(path.substringBeforeLast('/') + "/" + newName)
        connection.rename(path, newPath)
        val url = connection.url(newPath)
        item[SMBFile.PROP_PATH] = newPath
        item["path"] = newPath
        item[PhotoUtils.PROP_URI] = url
        item[PhotoUtils.PROP_ID] = Uri.encode(url)
        item[PhotoUtils.PROP_FILENAME] = newName
    }

    /** Reads (once) and stores the EXIF metadata of a photo on the share. */
    @JvmStatic
    fun readMetadata(context: Context, image: HashMap<String, Any?>) {
        if (!MetaUtils.supportsMetadata(image) || MetaUtils.readPhotoMetadata(context, image) != null)
            return
        val input = connectionOf(context, image).openInputStream(pathOf(image))
        MetaUtils.writePhotoMetadata(context, image, input)
    }

    /**
     * A media data-source factory reading the video of image from its share, null if the share is
     * no longer added. The sources read the item's file whatever URI the player asks for.
     */
    @JvmStatic
    fun exoSourceFactory(context: Context, image: HashMap<String, Any?>): DataSource.Factory? {
        val connection = try {
            connectionOf(context, image)
        } catch (e: SMBException) {
            Logger.log("exoSourceFactory", e)
            return null
        }
        val path = pathOf(image)
        return DataSource.Factory { ShareDataSource(connection, path) }
    }

    /** The player's view of a file on a share: reads from the requested position on. */
    private class ShareDataSource(private val connection: SMBConnection, private val path: String) : BaseDataSource(true) {
        private var file: ShareFile? = null
        private var uri: Uri? = null
        private var position = 0L
        private var remaining = 0L
        private var opened = false

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            transferInitializing(dataSpec)
            val file = try {
                connection.openFile(path)
            } catch (e: SMBException) {
                throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            }
            this.file = file
            val size = file.fileInformation.standardInformation.endOfFile
            if (dataSpec.position > size)
                throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
            position = dataSpec.position
            remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else size - position
            opened = true
            transferStarted(dataSpec)
            return remaining
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0)
                return 0
            if (remaining == 0L)
                return C.RESULT_END_OF_INPUT
            val read = file!!.read(buffer, position, offset, minOf(length.toLong(), remaining).toInt())
            if (read <= 0)
                return C.RESULT_END_OF_INPUT
            position += read
            remaining -= read
            bytesTransferred(read)
            return read
        }

        override fun getUri(): Uri? = uri

        override fun close() {
            uri = null
            runCatching { file?.close() }
            file = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }
}
