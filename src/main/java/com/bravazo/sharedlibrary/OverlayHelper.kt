package com.bravazo.sharedlibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bravazo.sharedlibrary.weather.CurrentConditionsMeasureFormatter
import com.bravazo.sharedlibrary.weather.CurrentConditionsMeasureUnit
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The slideshow overlays of the gallery: caption and photo information (the caption block,
 * R.layout.overlay, with the photo's map), and the clock block (time, date and weather), each
 * placed in a corner of the gallery. The settings: "slideshowClock", "slideshowDate",
 * "weatherCurrent" and "weatherForecast" (at "weatherLat"/"weatherLon", in "units"),
 * "slideshowMap", "slideshowFilename", "slideshowClockLocation" and "overlayMargin" (dp).
 * In edge-to-edge mode the overlays keep clear of the system bars while those show.
 */
class OverlayHelper(private val activity: Activity, private val callback: Callback) {

    /** What the overlays need to know of the gallery. */
    interface Callback {
        fun isSlideshow(): Boolean
        fun isSlideshowPaused(): Boolean
        fun loadSlideshowCaption(reuse: Boolean)
        /** The current weather conditions already loaded may be shown again. */
        fun reuseCurrent(): Boolean
        /** The forecast already loaded may be shown again. */
        fun reuseForecast(): Boolean
    }

    /** Runs the timed overlay updates of a slideshow. */
    @JvmField
    var mSlideshowHandler: Handler? = null

    /** The overlays placed by addToLayout, with their location. */
    private val mPlaced = LinkedHashMap<View, String>()
    private var mBarsShown = false

    private var mClock: LinearLayout? = null
    private var mTime: TextView? = null
    private var mDate: TextView? = null
    private var mCurrent: TextView? = null
    private var mForecast: TextView? = null

    private var mWeather: SnapWeatherOperations.Weather? = null
    /** When mWeather was loaded, and for which place and units ("lat,lon,imperial"). */
    private var mWeatherTime = 0L
    private var mWeatherKey: String? = null

    private val mMaps = LruCache<String, Bitmap>(MAP_CACHE)
    /** Loads weather and maps one at a time; its thread ends when idle. */
    private val mExecutor: ExecutorService = ThreadPoolExecutor(0, 1, IDLE_SECONDS, TimeUnit.SECONDS, LinkedBlockingQueue()) { r -> Thread(r, "overlays").apply { isDaemon = true } }

    private val mTick = object : Runnable {
        override fun run() {
            updateClock()
            // The next tick comes at the start of the next minute.
            mSlideshowHandler?.postDelayed(this, MINUTE_MS - System.currentTimeMillis() % MINUTE_MS)
        }
    }

    private val mWeatherRefresh = object : Runnable {
        override fun run() {
            loadWeather()
            mSlideshowHandler?.postDelayed(this, WEATHER_REFRESH_MS)
        }
    }

    /** Puts the clock block into the gallery, hidden until a slideshow starts it. */
    fun showOverlay() {
        if (mClock != null)
            return
        val clock = LinearLayout(activity)
        clock.orientation = LinearLayout.VERTICAL
        clock.setBackgroundResource(R.color.semitransparent)
        val pad = dp(8)
        clock.setPadding(pad, pad, pad, pad)
        mTime = text(clock, TIME_SP)
        mDate = text(clock, LINE_SP)
        mCurrent = text(clock, LINE_SP)
        mForecast = text(clock, LINE_SP)
        clock.visibility = View.GONE
        mClock = clock
        addToLayout(clock, prefs().getString("slideshowClockLocation", "top-right"))
    }

    /** The system bars are hidden: the overlays go back to the screen's edges. */
    fun lightsOut() {
        mBarsShown = false
        mPlaced.keys.forEach { place(it) }
    }

    /** The system bars show: the overlays keep clear of them. */
    fun lightsOn() {
        mBarsShown = true
        mPlaced.keys.forEach { place(it) }
    }

    /**
     * Places the inflated overlay view in the corner named by location ("top-left",
     * "top-right", "bottom-left", "bottom-right"; "top", "bottom" or "center" alone centre it),
     * over the photos and under the gallery's controls.
     */
    fun addToLayout(overlay: View, location: String?) {
        val parent = activity.findViewById<FrameLayout>(R.id.framelayout) ?: return
        val where = location ?: "bottom-left"
        var vertical = Gravity.CENTER_VERTICAL
        if (where.contains("top"))
            vertical = Gravity.TOP
        else if (where.contains("bottom"))
            vertical = Gravity.BOTTOM
        var horizontal = Gravity.CENTER_HORIZONTAL
        if (where.contains("left"))
            horizontal = Gravity.START
        else if (where.contains("right"))
            horizontal = Gravity.END
        overlay.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, vertical or horizontal)
        val photos = parent.findViewById<View>(R.id.galleryItem)
        parent.addView(overlay, if (photos != null && photos.parent === parent) parent.indexOfChild(photos) + 1 else parent.childCount)
        mPlaced[overlay] = where
        place(overlay)
    }

    /** Shows the photo information overlay; animate fades it in. */
    fun startInformation(animate: Boolean) {
        callback.loadSlideshowCaption(true)
        val caption = activity.findViewById<View>(R.id.slideshowCaption) ?: return
        if (animate && caption.visibility == View.VISIBLE) {
            caption.alpha = 0f
            caption.animate().alpha(1f).setDuration(FADE_MS).start()
        }
    }

    /**
     * Fills the caption block for the photo shown (reuse as the gallery's caption takes it) and
     * brings the clock block's time up to date.
     */
    @JvmOverloads
    fun loadSlideshowCaption(reuse: Boolean = true) {
        callback.loadSlideshowCaption(reuse)
        if (mClock?.visibility == View.VISIBLE)
            updateClock()
    }

    /**
     * Fills the information line of the caption block for the photo: its file name (always
     * outside a slideshow, with "slideshowFilename" in one), its place and, outside a
     * slideshow, its camera. True when a map is to be shown ("slideshowMap" and a position).
     */
    fun fillMetadata(image: HashMap<String, Any?>): Boolean {
        val prefs = prefs()
        val slideshow = callback.isSlideshow() || callback.isSlideshowPaused()
        val map = prefs.getBoolean("slideshowMap", false) && position(image) != null
        val parts = ArrayList<String>()
        if (!slideshow || prefs.getBoolean("slideshowFilename", false)) {
            var name = (image["name"] ?: image[PhotoUtils.PROP_FILENAME])?.toString()
            if (name != null && prefs.getBoolean("slideshowHideExtension", false))
                name = StringUtils.removeFileExtension(name)
            if (!name.isNullOrEmpty())
                parts.add(name)
        }
        if (!slideshow || map) {
            position(image)?.let { (lat, lon) -> LocationUtils.readLocation(activity, lat, lon) }?.let { parts.add(it) }
        }
        if (!slideshow) {
            MetaUtils.readPhotoMetadata(activity, image)?.let { meta ->
                listOfNotNull(meta.make, meta.model).joinToString(" ").takeIf { it.isNotBlank() }?.let { parts.add(it) }
            }
        }
        val info = activity.findViewById<TextView>(R.id.information)
        if (info != null) {
            info.text = parts.joinToString("\n")
            info.visibility = if (parts.isEmpty()) View.GONE else View.VISIBLE
        }
        return map
    }

    /** Shows the map of the photo's position in the caption block ("slideshowMap"), or hides it. */
    fun showMap(image: HashMap<String, Any?>) {
        val caption = activity.findViewById<ViewGroup>(R.id.slideshowCaption) ?: return
        var view = caption.findViewById<ImageView>(R.id.slideshowMap)
        val position = position(image)
        if (!prefs().getBoolean("slideshowMap", false) || position == null) {
            view?.visibility = View.GONE
            return
        }
        if (view == null) {
            view = ImageView(activity)
            view.id = R.id.slideshowMap
            caption.addView(view, LinearLayout.LayoutParams(dp(MAP_DP), dp(MAP_DP)).apply { topMargin = dp(4) })
        }
        view.visibility = View.VISIBLE
        val key = tileKey(position.first, position.second)
        view.tag = key
        view.setImageBitmap(mMaps.get(key)?.let { marked(it, position.first, position.second) })
        if (mMaps.get(key) == null) {
            val target: ImageView = view
            mExecutor.execute {
                val tile = loadTile(position.first, position.second) ?: return@execute
                val marked = marked(tile, position.first, position.second)
                activity.runOnUiThread {
                    if (target.tag == key)
                        target.setImageBitmap(marked)
                }
            }
        }
    }

    /** Loads the map of the next photo ahead of time. */
    fun prefetchMap(image: HashMap<String, Any?>) {
        val position = position(image) ?: return
        if (!prefs().getBoolean("slideshowMap", false) || mMaps.get(tileKey(position.first, position.second)) != null)
            return
        mExecutor.execute { loadTile(position.first, position.second) }
    }

    /**
     * Starts the clock block's updates: time and date each minute, weather every half hour.
     * resumed is true when a paused slideshow goes on: weather loaded for the same place and units
     * in the last half hour is shown again then, and otherwise only as far as the callback allows.
     */
    fun startSlideshowOverlays(resumed: Boolean) {
        showOverlay()
        // The caption block joins the slideshow where the gallery has not put it up yet.
        if (activity.findViewById<View>(R.id.slideshowCaption) == null)
            addToLayout(View.inflate(activity, R.layout.overlay, null), prefs().getString("slideshowInformationLocation", "bottom-left"))
        val clock = mClock ?: return
        val handler = mSlideshowHandler ?: Handler(Looper.getMainLooper()).also { mSlideshowHandler = it }
        handler.removeCallbacks(mTick)
        handler.removeCallbacks(mWeatherRefresh)
        val prefs = prefs()
        val showTime = prefs.getBoolean("slideshowClock", false)
        val showDate = prefs.getBoolean("slideshowDate", false)
        val showCurrent = prefs.getBoolean("weatherCurrent", false)
        val showForecast = prefs.getBoolean("weatherForecast", false)
        val weather = (showCurrent || showForecast) && weatherKey() != null
        mTime?.visibility = if (showTime) View.VISIBLE else View.GONE
        mDate?.visibility = if (showDate) View.VISIBLE else View.GONE
        mCurrent?.visibility = if (weather && showCurrent) View.VISIBLE else View.GONE
        mForecast?.visibility = if (weather && showForecast) View.VISIBLE else View.GONE
        if (!showTime && !showDate && !weather) {
            clock.visibility = View.GONE
            return
        }
        clock.visibility = View.VISIBLE
        mTick.run()
        if (!weather)
            return
        val fresh = mWeather != null && mWeatherKey == weatherKey() && System.currentTimeMillis() - mWeatherTime < WEATHER_REFRESH_MS
        val reuse = resumed || ((!showCurrent || callback.reuseCurrent()) && (!showForecast || callback.reuseForecast()))
        if (fresh && reuse) {
            showWeather()
            handler.postDelayed(mWeatherRefresh, WEATHER_REFRESH_MS - (System.currentTimeMillis() - mWeatherTime))
        } else {
            mWeatherRefresh.run()
        }
    }

    fun stopSlideshowOverlays() {
        mSlideshowHandler?.removeCallbacks(mTick)
        mSlideshowHandler?.removeCallbacks(mWeatherRefresh)
        mClock?.visibility = View.GONE
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(activity)

    private fun updateClock() {
        val now = Date()
        mTime?.text = android.text.format.DateFormat.getTimeFormat(activity).format(now)
        val pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd")
        mDate?.text = SimpleDateFormat(pattern, Locale.getDefault()).format(now)
    }

    /** "lat,lon,imperial" of the weather place, null while none is set. */
    private fun weatherKey(): String? {
        val prefs = prefs()
        if (!prefs.contains("weatherLat") || !prefs.contains("weatherLon"))
            return null
        return "${prefs.getFloat("weatherLat", 0f)},${prefs.getFloat("weatherLon", 0f)},${SnapWeatherOperations.imperial(activity)}"
    }

    private fun loadWeather() {
        val key = weatherKey() ?: return
        val parts = key.split(",")
        mExecutor.execute {
            try {
                val weather = SnapWeatherOperations.weather(parts[0].toDouble(), parts[1].toDouble(), parts[2].toBoolean(), FORECAST_DAYS + 1)
                activity.runOnUiThread {
                    mWeather = weather
                    mWeatherTime = System.currentTimeMillis()
                    mWeatherKey = key
                    showWeather()
                }
            } catch (t: Throwable) {
                Logger.log("weather", t)
            }
        }
    }

    /** "☁ 21 °C · 12 km/h" and, per coming day, "Tue ☀ 24° / 13°". */
    private fun showWeather() {
        val weather = mWeather ?: return
        val imperial = mWeatherKey?.endsWith("true") == true
        val locale = Locale.getDefault()
        val current = weather.current
        val temperature = CurrentConditionsMeasureFormatter.format(current.temperature,
            if (imperial) CurrentConditionsMeasureUnit.FAHRENHEIT else CurrentConditionsMeasureUnit.CELSIUS, locale, 0)
        val wind = CurrentConditionsMeasureFormatter.format(current.windSpeed,
            if (imperial) CurrentConditionsMeasureUnit.MILES_PER_HOUR else CurrentConditionsMeasureUnit.KILOMETERS_PER_HOUR, locale, 0)
        mCurrent?.text = SnapWeatherOperations.symbol(current.code) + " " + temperature + " \u00B7 " + wind
        val dayFormat = SimpleDateFormat("EEE", locale)
        val dateParser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        mForecast?.text = weather.days.drop(1).take(FORECAST_DAYS).joinToString("\n") { day ->
            val name = try { dayFormat.format(dateParser.parse(day.date)!!) } catch (t: Throwable) { day.date }
            "$name ${SnapWeatherOperations.symbol(day.code)} ${Math.round(day.high)}\u00B0 / ${Math.round(day.low)}\u00B0"
        }
    }

    /** Sets the margins of a placed overlay: "overlayMargin", plus the system bars while they show. */
    private fun place(overlay: View) {
        val params = overlay.layoutParams as? FrameLayout.LayoutParams ?: return
        val margin = dp(prefs().getString("overlayMargin", "16")?.toIntOrNull() ?: 16)
        val bars = if (mBarsShown) ViewCompat.getRootWindowInsets(overlay)?.getInsets(WindowInsetsCompat.Type.systemBars()) else null
        params.setMargins(margin + (bars?.left ?: 0), margin + (bars?.top ?: 0), margin + (bars?.right ?: 0), margin + (bars?.bottom ?: 0))
        overlay.layoutParams = params
    }

    private fun text(parent: LinearLayout, sp: Float): TextView {
        val view = TextView(activity)
        view.setTextColor(Color.WHITE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        view.setShadowLayer(4f, 0f, 0f, Color.BLACK)
        view.visibility = View.GONE
        parent.addView(view)
        return view
    }

    /** The photo's position (from its EXIF data or its source), null when it has none. */
    private fun position(image: Map<String, Any?>): Pair<Double, Double>? {
        val lat = (image["latitude"] as? Number)?.toDouble() ?: return null
        val lon = (image["longitude"] as? Number)?.toDouble() ?: return null
        return Pair(lat, lon)
    }

    /** The map tile holding (lat, lon) at MAP_ZOOM, "zoom/x/y", as the tile service names it. */
    private fun tileKey(lat: Double, lon: Double): String {
        val (x, y) = tilePoint(lat, lon)
        return "$MAP_ZOOM/${x.toInt()}/${y.toInt()}"
    }

    /** (lat, lon) in tiles of the Web Mercator grid at MAP_ZOOM; the fractions place it inside its tile. */
    private fun tilePoint(lat: Double, lon: Double): Pair<Double, Double> {
        val n = (1 shl MAP_ZOOM).toDouble()
        val latRad = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        val x = (lon + 180.0) / 360.0 * n
        val y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n
        return Pair(x.coerceIn(0.0, n - 1e-9), y.coerceIn(0.0, n - 1e-9))
    }

    /** The tile of (lat, lon), from the cache or the tile service; null when it can't be had. Blocks. */
    private fun loadTile(lat: Double, lon: Double): Bitmap? {
        val key = tileKey(lat, lon)
        mMaps.get(key)?.let { return it }
        return try {
            val request = Request.Builder().url(mapUrl(key))
                .header("User-Agent", SharedConstants.USERAGENT.ifEmpty { activity.packageName })
                .build()
            HttpUtils.client.newCall(request).execute().use { response ->
                val bytes = response.body?.bytes()
                if (!response.isSuccessful || bytes == null)
                    return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { mMaps.put(key, it) }
            }
        } catch (t: Throwable) {
            Logger.log("map tile", t)
            null
        }
    }

    /** A copy of tile with a pin where (lat, lon) is. */
    private fun marked(tile: Bitmap, lat: Double, lon: Double): Bitmap {
        val copy = tile.copy(Bitmap.Config.ARGB_8888, true)
        val (x, y) = tilePoint(lat, lon)
        val px = ((x - Math.floor(x)) * copy.width).toFloat()
        val py = ((y - Math.floor(y)) * copy.height).toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val canvas = Canvas(copy)
        paint.color = Color.WHITE
        canvas.drawCircle(px, py, copy.width / 20f, paint)
        paint.color = PIN_COLOR
        canvas.drawCircle(px, py, copy.width / 28f, paint)
        return copy
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    companion object {
        private const val TILE_URL = "https://tile.openstreetmap.org/"

        /**
         * Where the map tiles come from: null for the tile service itself, or a base URL
         * ("http://localhost:8127", from the "sharedlibrary.map" system property) that serves
         * them in its place.
         */
        @JvmField
        var MAP_HOST: String? = System.getProperty("sharedlibrary.map")

        private fun mapUrl(key: String): String = (MAP_HOST?.trimEnd('/')?.plus("/") ?: TILE_URL) + key + ".png"

        private const val IDLE_SECONDS = 30L
        private const val MINUTE_MS = 60_000L
        private const val WEATHER_REFRESH_MS = 30 * MINUTE_MS
        private const val FORECAST_DAYS = 3
        private const val FADE_MS = 300L
        private const val TIME_SP = 36f
        private const val LINE_SP = 16f
        private const val MAP_DP = 128
        private const val MAP_ZOOM = 12
        private const val MAP_CACHE = 8
        private const val PIN_COLOR = 0xFFE53935.toInt()
    }
}
