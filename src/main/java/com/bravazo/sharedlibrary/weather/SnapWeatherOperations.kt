package com.bravazo.sharedlibrary.weather

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.bravazo.sharedlibrary.HttpUtils
import com.bravazo.sharedlibrary.IStopProgress
import com.bravazo.sharedlibrary.Logger
import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.SharedConstants
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * Place lookups and weather for the slideshow's weather overlay, from the Open-Meteo service
 * (place search and forecast; no key needed).
 */
object SnapWeatherOperations {
    private const val SEARCH_URL = "https://geocoding-api.open-meteo.com/v1/search"
    private const val FORECAST_URL = "https://api.open-meteo.com/v1/forecast"

    /**
     * Where the weather service is reached: null for its real hosts, or a base URL
     * ("http://localhost:8125", from the "sharedlibrary.weather" system property) that takes every
     * request in their place.
     */
    @JvmField
    var WEATHER_HOST: String? = System.getProperty("sharedlibrary.weather")

    /** Weather now at a place: temperature and wind speed in the units asked for, and the WMO weather code. */
    internal class Current(val temperature: Float, val windSpeed: Float, val code: Int)

    /** One day of the forecast: its date ("2024-06-01"), WMO weather code and temperature range. */
    internal class Day(val date: String, val code: Int, val low: Float, val high: Float)

    internal class Weather(val current: Current, val days: List<Day>)

    /** The stored name of a chosen place: "City, State" (the state only when it has one). */
    @JvmStatic
    fun cityName(geolocation: Geolocation): String {
        val state = geolocation.state
        return if (state.isNullOrEmpty()) geolocation.name else geolocation.name + ", " + state
    }

    /**
     * Looks up places named search and shows them in listView (items are Geolocation); the
     * activity's progress dialog is stopped (IStopProgress) when done.
     */
    @JvmStatic
    fun updateLocations(search: String, listView: ListView, activity: Activity) {
        thread(isDaemon = true, name = "weather search") {
            val places = try {
                search(search)
            } catch (t: Throwable) {
                Logger.log("updateLocations", t)
                null
            }
            activity.runOnUiThread {
                (activity as? IStopProgress)?.stopProgress()
                if (activity.isFinishing)
                    return@runOnUiThread
                if (places == null) {
                    Toast.makeText(activity, R.string.weather_unreachable, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, places)
                listView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Stores a default weather place ("weatherLocation", "weatherCountry", "weatherLat",
     * "weatherLon") from the device's rough position when none is set: the city its time zone is
     * named after ("Europe/Paris": Paris), found by the place search, preferring the country of
     * the device's locale. Runs in the background.
     */
    @JvmStatic
    fun loadDefaultLocation(context: Context) {
        val app = context.applicationContext
        val zone = TimeZone.getDefault().id
        val slash = zone.lastIndexOf('/')
        if (slash < 0)
            return
        val city = zone.substring(slash + 1).replace('_', ' ')
        val country = Locale.getDefault().country
        thread(isDaemon = true, name = "weather default") {
            try {
                val places = search(city)
                val place = places.firstOrNull { it.country.equals(country, ignoreCase = true) } ?: places.firstOrNull() ?: return@thread
                val prefs = PreferenceManager.getDefaultSharedPreferences(app)
                if (prefs.getString("weatherLocation", null) != null)
                    return@thread
                prefs.edit()
                    .putString("weatherLocation", cityName(place))
                    .putString("weatherCountry", place.country)
                    .putFloat("weatherLat", place.lat.toFloat())
                    .putFloat("weatherLon", place.lon.toFloat())
                    .apply()
            } catch (t: Throwable) {
                Logger.log("loadDefaultLocation", t)
            }
        }
    }

    /** Places named name (country is the two-letter code). Blocks. */
    @Throws(IOException::class)
    internal fun search(name: String): List<Geolocation> {
        val url = serviceUrl(SEARCH_URL).toHttpUrl().newBuilder()
            .addQueryParameter("name", name)
            .addQueryParameter("count", "20")
            .addQueryParameter("language", Locale.getDefault().language)
            .addQueryParameter("format", "json")
            .build()
        val results = get(url.toString()).optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).map { i ->
            val place = results.getJSONObject(i)
            Geolocation(place.getString("name"), place.optString("admin1").ifEmpty { null }, place.optString("country_code").ifEmpty { null },
                place.getDouble("latitude"), place.getDouble("longitude"))
        }
    }

    /**
     * The weather now and for the next days at (lat, lon): °F and mph when imperial, else °C and
     * km/h. Blocks.
     */
    @Throws(IOException::class)
    internal fun weather(lat: Double, lon: Double, imperial: Boolean, days: Int): Weather {
        val url = serviceUrl(FORECAST_URL).toHttpUrl().newBuilder()
            .addQueryParameter("latitude", lat.toString())
            .addQueryParameter("longitude", lon.toString())
            .addQueryParameter("current", "temperature_2m,weather_code,wind_speed_10m")
            .addQueryParameter("daily", "weather_code,temperature_2m_max,temperature_2m_min")
            .addQueryParameter("temperature_unit", if (imperial) "fahrenheit" else "celsius")
            .addQueryParameter("wind_speed_unit", if (imperial) "mph" else "kmh")
            .addQueryParameter("forecast_days", days.toString())
            .addQueryParameter("timezone", "auto")
            .build()
        val json = get(url.toString())
        val now = json.getJSONObject("current")
        val current = Current(now.getDouble("temperature_2m").toFloat(), now.getDouble("wind_speed_10m").toFloat(), now.getInt("weather_code"))
        val daily = json.optJSONObject("daily") ?: return Weather(current, emptyList())
        val dates = daily.getJSONArray("time")
        val list = (0 until dates.length()).map { i ->
            Day(dates.getString(i), daily.getJSONArray("weather_code").getInt(i),
                daily.getJSONArray("temperature_2m_min").getDouble(i).toFloat(), daily.getJSONArray("temperature_2m_max").getDouble(i).toFloat())
        }
        return Weather(current, list)
    }

    /** Whether temperatures and speeds are shown in °F and mph ("units"; by default where the locale's country uses them). */
    internal fun imperial(context: Context): Boolean {
        val units = PreferenceManager.getDefaultSharedPreferences(context).getString("units", null)
        return if (units != null) units == "imperial" else Locale.getDefault().country in setOf("US", "LR", "MM")
    }

    /** A symbol for a WMO weather code. */
    internal fun symbol(code: Int): String = when (code) {
        0 -> "\u2600"                       // clear
        1, 2 -> "\u26C5"                    // partly cloudy
        3 -> "\u2601"                       // overcast
        45, 48 -> "\uD83C\uDF2B"            // fog
        in 51..67, in 80..82 -> "\uD83C\uDF27" // drizzle, rain, showers
        in 71..77, 85, 86 -> "\u2744"       // snow
        in 95..99 -> "\u26C8"               // thunderstorm
        else -> "\u2601"
    }

    private fun serviceUrl(url: String): String {
        val host = WEATHER_HOST ?: return url
        return url.replaceFirst(Regex("^https://[^/]+"), host.trimEnd('/'))
    }

    private fun get(url: String): JSONObject {
        val builder = Request.Builder().url(url)
        if (SharedConstants.USERAGENT.isNotEmpty())
            builder.header("User-Agent", SharedConstants.USERAGENT)
        HttpUtils.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful)
                throw IOException("HTTP ${response.code} from $url")
            return JSONObject(text)
        }
    }
}
