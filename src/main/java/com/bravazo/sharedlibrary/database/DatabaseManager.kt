/*
 * Keeps two SQLite tables of text keyed by a string: place names for coordinate keys, and photo
 * metadata JSON for photo keys. Both tables have the same key, info and updated-time columns.
 * Writes replace any row with the same key, reads give null for an absent key, and getInstance
 * shares one helper per application context.
 */
package com.bravazo.sharedlibrary.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The library's database: photo metadata read from files, and place names looked up for
 * coordinates.
 */
class DatabaseManager private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_LOCATIONS (" +
                "$COL_KEY TEXT PRIMARY KEY, " +
                "$COL_INFO TEXT NOT NULL, " +
                "$COL_UPDATED INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE $TABLE_METADATA (" +
                "$COL_KEY TEXT PRIMARY KEY, " +
                "$COL_INFO TEXT NOT NULL, " +
                "$COL_UPDATED INTEGER NOT NULL)"
        )
    }

    /**
     * Any version change drops both tables, so every stored place name and metadata row is lost
     * and the tables are recreated empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LOCATIONS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_METADATA")
        onCreate(db)
    }

    /** Forgets every stored place name. */
    fun deleteAllLocations() {
        writableDatabase.delete(TABLE_LOCATIONS, null, null)
    }

    /** The stored place name of key (rounded coordinates, see LocationUtils), or null. */
    internal fun readLocation(key: String): String? {
        // The key is the primary key, so the cursor holds at most one row; use closes the cursor
        // on return as well.
        readableDatabase.query(TABLE_LOCATIONS, arrayOf(COL_INFO), "$COL_KEY = ?", arrayOf(key), null, null, null).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    internal fun writeLocation(key: String, info: String) {
        val values = ContentValues()
        values.put(COL_KEY, key)
        values.put(COL_INFO, info)
        values.put(COL_UPDATED, System.currentTimeMillis())
        // CONFLICT_REPLACE means a second write of the same key leaves one row with the newer info
        // and timestamp.
        writableDatabase.insertWithOnConflict(TABLE_LOCATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The stored metadata (JSON text) of the photo key, or null. */
    internal fun readMetadata(key: String): String? {
        readableDatabase.query(TABLE_METADATA, arrayOf(COL_INFO), "$COL_KEY = ?", arrayOf(key), null, null, null).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    internal fun writeMetadata(key: String, json: String) {
        val values = ContentValues()
        values.put(COL_KEY, key)
        values.put(COL_INFO, json)
        values.put(COL_UPDATED, System.currentTimeMillis())
        writableDatabase.insertWithOnConflict(TABLE_METADATA, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    internal fun deleteMetadata(key: String) {
        // Deleting a key that has no row changes nothing and does not fail.
        writableDatabase.delete(TABLE_METADATA, "$COL_KEY = ?", arrayOf(key))
    }

    companion object {
        private const val DB_NAME = "sharedlibrary.db"
        private const val DB_VERSION = 1
        private const val TABLE_LOCATIONS = "locations"
        private const val TABLE_METADATA = "metadata"
        private const val COL_KEY = "key"
        private const val COL_INFO = "info"
        private const val COL_UPDATED = "updated"

        @Volatile
        private var sInstance: DatabaseManager? = null

        /** The one helper of the running application. */
        @JvmStatic
        fun getInstance(context: Context): DatabaseManager {
            // Falls back to the given context when it has no application context, and the identity
            // checks below compare against that object.
            val app = context.applicationContext ?: context
            // Lock-free fast path: the @Volatile field makes a helper published by another thread
            // visible here.
            sInstance?.let { if (it.appContext === app) return it }
            synchronized(this) {
                val current = sInstance
                if (current != null && current.appContext === app)
                    return current
                // A helper built for a different context is closed before it is replaced, so only
                // one stays open.
                current?.close()
                return DatabaseManager(app).also { sInstance = it }
            }
        }
    }
}
