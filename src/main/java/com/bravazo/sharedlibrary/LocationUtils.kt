package com.bravazo.sharedlibrary

import android.content.Context
import com.bravazo.sharedlibrary.database.DatabaseManager
import java.util.Locale

/**
 * Place names for photo coordinates. Names are stored per coordinates rounded to three decimals
 * (about 100 m), so nearby photos share one lookup.
 */
object LocationUtils {
    internal fun key(latitude: Double, longitude: Double): String =
        String.format(Locale.US, "%.3f,%.3f", latitude, longitude)

    /** The stored place name for the coordinates, null when none was looked up yet. */
    @JvmStatic
    fun readLocation(context: Context, latitude: Double, longitude: Double): String? =
        DatabaseManager.getInstance(context).readLocation(key(latitude, longitude))

    /** Looks up the place name of the coordinates and stores it. Blocks; call off the UI thread. */
    @JvmStatic
    fun writeLocation(context: Context, latitude: Double, longitude: Double) {
        // SKELETON: reverse geocoding through the map service (host from a setting), then
        // DatabaseManager.writeLocation(key(latitude, longitude), name).
        TODO("SKELETON")
    }
}
