package com.bravazo.sharedlibrary

import android.content.Context
import android.preference.PreferenceManager
import androidx.media3.datasource.DataSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * Photos on network shares. The shares the user added are kept in the preferences; one of them
 * is active and backs the network tab.
 */
object LoadSMBPhotos {
    private const val PREF_CONNECTIONS = "smb_connections"
    private const val PREF_ACTIVE = "smb_active_connection"

    /** Key under which an album map carries its share (see loadIntoAlbumMap). */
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

    /**
     * Forgets the active share. Another added share, if any, becomes active; the network tab's
     * starting folder goes back to the root.
     */
    @JvmStatic
    fun disconnectActiveConnection(context: Context) {
        val active = activeConnection(context)
        val connections = loadSMBConnections(context).filter { it != active }
        saveSMBConnections(context, connections)
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        if (connections.isEmpty())
            editor.remove(PREF_ACTIVE)
        else
            editor.putString(PREF_ACTIVE, connections[0].toJSON().toString())
        editor.remove("startingLocation_network")
        editor.apply()
    }

    /** Puts the active share into album, so its loads reach the share without asking again. */
    @JvmStatic
    fun loadIntoAlbumMap(context: Context, album: HashMap<String, Any?>) {
        val connection = activeConnection(context) ?: return
        album[PROP_CONNECTION] = connection.toJSON().toString()
        album[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_NETWORK
    }

    /** Reads (once) and stores the EXIF metadata of a photo on the share. */
    @JvmStatic
    fun readMetadata(context: Context, image: HashMap<String, Any?>) {
        // SKELETON: open the file through the SMB client, MetaUtils.writePhotoMetadata.
        TODO("SKELETON")
    }

    /** A media data-source factory reading the video of image from its share, null if unreachable. */
    @JvmStatic
    fun exoSourceFactory(context: Context, image: HashMap<String, Any?>): DataSource.Factory? {
        // SKELETON: a DataSource over the SMB client's file stream.
        TODO("SKELETON")
    }
}
