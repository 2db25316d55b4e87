package com.bravazo.sharedlibrary

import android.content.Context
import com.bravazo.sharedlibrary.database.DatabaseManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * Place names for photo coordinates, looked up with a reverse-geocoding service (the
 * OpenStreetMap Nominatim API) and kept in the library database. Names are stored per coordinates
 * rounded to three decimals (about 100 m), so nearby photos share one lookup.
 */
object LocationUtils {
    /**
     * Base URL of the reverse-geocoding service, ending with "/"; the system property
     * sharedlibrary.geocode points it at another host (e.g. "http://localhost:8126/").
     */
    @JvmField
    var GEOCODE_HOST: String = System.getProperty("sharedlibrary.geocode") ?: "https://nominatim.openstreetmap.org/"

    internal fun key(latitude: Double, longitude: Double): String =
        String.format(Locale.US, "%.3f,%.3f", latitude, longitude)

    /** The stored place name for the coordinates, null when none was looked up yet. */
    @JvmStatic
    fun readLocation(context: Context, latitude: Double, longitude: Double): String? =
        DatabaseManager.getInstance(context).readLocation(key(latitude, longitude))

    /**
     * Looks up the place name of the coordinates and stores it. Blocks; call off the UI thread. A
     * failed lookup stores nothing, so a later call tries again.
     */
    @JvmStatic
    fun writeLocation(context: Context, latitude: Double, longitude: Double) {
        try {
            val name = lookup(latitude, longitude) ?: return
            DatabaseManager.getInstance(context).writeLocation(key(latitude, longitude), name)
        } catch (t: Throwable) {
            Logger.log("writeLocation", t)
        }
    }

    /** "City, Country" (or the nearest named area) for the coordinates; null when the service knows no place there. */
    private fun lookup(latitude: Double, longitude: Double): String? {
        val url = (GEOCODE_HOST + "reverse").toHttpUrl().newBuilder()
            .addQueryParameter("format", "jsonv2")
            .addQueryParameter("lat", String.format(Locale.US, "%.6f", latitude))
            .addQueryParameter("lon", String.format(Locale.US, "%.6f", longitude))
            .addQueryParameter("zoom", "10")
            .addQueryParameter("accept-language", Locale.getDefault().toLanguageTag())
            .build()
        val request = Request.Builder().url(url)
            .header("User-Agent", SharedConstants.USERAGENT.ifEmpty { SharedConstants.LOG_TAG })
            .build()
        HttpUtils.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                throw IOException("HTTP ${response.code} from $url")
            val json = JSONObject(response.body?.string() ?: "")
            if (json.has("error"))
                return null
            val address = json.optJSONObject("address")
            val place = address?.let { a ->
                listOf("city", "town", "village", "municipality", "hamlet", "county", "state")
                    .map { a.optString(it) }.firstOrNull { it.isNotEmpty() }
            }
            val country = address?.optString("country").orEmpty()
            return when {
                !place.isNullOrEmpty() && country.isNotEmpty() && place != country -> "$place, $country"
                !place.isNullOrEmpty() -> place
                country.isNotEmpty() -> country
                else -> json.optString("display_name").ifEmpty { null }
            }
        }
    }
}
