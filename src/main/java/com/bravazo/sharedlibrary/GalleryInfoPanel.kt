package com.bravazo.sharedlibrary

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.bravazo.sharedlibrary.database.PhotoMetadata
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The photo information panel of the gallery: at the side on wide screens and TV, at the
 * bottom otherwise. It shows what the photo's item knows (name, dates, size) at once, then what
 * the loader reads from the photo's EXIF data (camera, exposure, place). The photo moves beside
 * or above the panel while it is open. onDismiss runs when it closes.
 */
class GalleryInfoPanel(
    private val activity: Activity,
    private val container: FrameLayout,
    private val galleryLayout: View?,
    private val pager: View?,
    private val topToolbar: View?,
    private val bottomToolbar: View?,
    private val onDismiss: Runnable,
) {
    private var mPanel: ScrollView? = null
    private var mRows: LinearLayout? = null
    private var mShowing = false
    /** Counts the photos shown, so a load that finishes after the photo changed is dropped. */
    private var mGeneration = 0
    /** The gallery layout's own padding, given back when the panel closes. */
    private var mGalleryPadding: IntArray? = null

    /** Shows the panel for image; loader reads its metadata off the UI thread. */
    fun show(image: HashMap<String, Any?>, loader: PhotoInfoMetadataLoader) {
        val generation = ++mGeneration
        if (!mShowing) {
            mShowing = true
            val panel = mPanel ?: build()
            container.addView(panel)
            place()
        }
        fill(image, null, null, true)
        thread(isDaemon = true, name = "photo info") {
            var meta: PhotoMetadata? = null
            var place: String? = null
            try {
                meta = loader.load()
                val lat = meta?.latitude ?: number(image["latitude"])
                val lon = meta?.longitude ?: number(image["longitude"])
                if (lat != null && lon != null)
                    place = LocationUtils.readLocation(activity, lat.toDouble(), lon.toDouble())
            } catch (t: Throwable) {
                Logger.log("photo info", t)
            }
            activity.runOnUiThread {
                if (mShowing && generation == mGeneration)
                    fill(image, meta, place, false)
            }
        }
    }

    fun isShowing(): Boolean = mShowing

    fun dismiss() {
        if (!mShowing)
            return
        mShowing = false
        mGeneration++
        mPanel?.let { container.removeView(it) }
        mGalleryPadding?.let { galleryLayout?.setPadding(it[0], it[1], it[2], it[3]) }
        mGalleryPadding = null
        pager?.requestFocus()
        onDismiss.run()
    }

    /** A tap on the photo while the panel is open: the panel closes, as with dismiss. */
    fun hideOverlay() {
        dismiss()
    }

    /** True when the panel sits beside the photo rather than below it: on TV and wide landscape screens. */
    fun usesSidePanel(): Boolean {
        if (SharedConstants.isTV(activity))
            return true
        val metrics = activity.resources.displayMetrics
        val width = if (container.width > 0) container.width else metrics.widthPixels
        val height = if (container.height > 0) container.height else metrics.heightPixels
        return width > height && width / metrics.density >= SIDE_PANEL_MIN_DP
    }

    /** Keeps the panel clear of the bottom toolbar after it moved or changed size. */
    fun updateBottomToolbarClearance() {
        if (mShowing)
            place()
    }

    /** True when the panel consumed keyCode (back, D-pad scrolling). */
    fun handleKeyDown(keyCode: Int): Boolean {
        if (!mShowing)
            return false
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_DPAD_CENTER -> dismiss()
            KeyEvent.KEYCODE_DPAD_UP -> mPanel?.smoothScrollBy(0, -dp(SCROLL_STEP_DP))
            KeyEvent.KEYCODE_DPAD_DOWN -> mPanel?.smoothScrollBy(0, dp(SCROLL_STEP_DP))
            // Left and right turn to the next photo, whose information the gallery shows then.
            else -> return false
        }
        return true
    }

    private fun build(): ScrollView {
        val rows = LinearLayout(activity)
        rows.orientation = LinearLayout.VERTICAL
        val pad = dp(16)
        rows.setPadding(pad, pad, pad, pad)
        val panel = ScrollView(activity)
        panel.setBackgroundColor(PANEL_BACKGROUND)
        panel.isClickable = true
        panel.addView(rows)
        mPanel = panel
        mRows = rows
        return panel
    }

    /** Lays the panel out at the side or the bottom, clear of the toolbars, and the photo beside or above it. */
    private fun place() {
        val panel = mPanel ?: return
        val metrics = activity.resources.displayMetrics
        val clearance = bottomToolbar?.takeIf { it.visibility == View.VISIBLE }?.let { it.layoutParams?.height?.takeIf { h -> h > 0 } ?: it.height } ?: 0
        val width = if (container.width > 0) container.width else metrics.widthPixels
        val height = if (container.height > 0) container.height else metrics.heightPixels
        val params: FrameLayout.LayoutParams
        val galleryPadding = mGalleryPadding ?: galleryLayout?.let { intArrayOf(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom) }
        mGalleryPadding = galleryPadding
        if (usesSidePanel()) {
            val panelWidth = Math.min(dp(SIDE_PANEL_DP), (width * SIDE_SHARE).toInt())
            params = FrameLayout.LayoutParams(panelWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END)
            params.topMargin = topToolbar?.takeIf { it.visibility == View.VISIBLE }?.height ?: 0
            params.bottomMargin = clearance
            galleryPadding?.let { galleryLayout?.setPadding(it[0], it[1], it[2] + panelWidth, it[3]) }
        } else {
            val panelHeight = Math.max(dp(BOTTOM_PANEL_MIN_DP), (height * BOTTOM_SHARE).toInt())
            params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, panelHeight, Gravity.BOTTOM)
            params.bottomMargin = clearance
            galleryPadding?.let { galleryLayout?.setPadding(it[0], it[1], it[2], it[3] + panelHeight + clearance) }
        }
        panel.layoutParams = params
    }

    /** Shows the rows for image with what meta and place add; loading adds a spinner for what is still coming. */
    private fun fill(image: Map<String, Any?>, meta: PhotoMetadata?, place: String?, loading: Boolean) {
        val rows = mRows ?: return
        rows.removeAllViews()
        val name = (image["name"] ?: image[PhotoUtils.PROP_FILENAME] ?: image[PhotoUtils.PROP_TITLE])?.toString()
        if (!name.isNullOrEmpty()) {
            val title = text(name, TITLE_SP)
            title.setPadding(0, 0, 0, dp(8))
            rows.addView(title)
        }
        val dateTaken = number(image[PhotoUtils.PROP_DATE_TAKEN])?.toLong() ?: meta?.dateTaken
        row(R.string.date_taken, dateTaken?.let { formatDate(it) })
        row(R.string.date_updated, (number(image["date_long"]) ?: number(image[PhotoUtils.PROP_DATE_MODIFIED]))?.let { formatDate(it.toLong()) })
        row(R.string.info_size, (number(image["size"]) ?: number(image[PhotoUtils.PROP_SIZE]))?.let { SystemUtils.convertBytesToReadableSize(it.toLong()) })
        val width = number(image["width"])?.toInt() ?: meta?.width
        val height = number(image["height"])?.toInt() ?: meta?.height
        row(R.string.info_dimensions, if (width != null && height != null) "$width \u00D7 $height" else null)
        row(R.string.info_camera, camera(meta?.make, meta?.model))
        row(R.string.info_exposure_time, meta?.exposureTime?.let { exposure(it) })
        row(R.string.info_aperture, meta?.fNumber?.let { String.format(Locale.getDefault(), "f/%.1f", it) })
        row(R.string.info_iso, meta?.iso?.toString())
        row(R.string.info_focal_length, meta?.focalLength?.let { String.format(Locale.getDefault(), "%.0f mm", it) })
        val lat = meta?.latitude ?: number(image["latitude"])?.toDouble()
        val lon = meta?.longitude ?: number(image["longitude"])?.toDouble()
        row(R.string.info_place, place ?: if (lat != null && lon != null) String.format(Locale.US, "%.5f, %.5f", lat, lon) else null)
        if (loading)
            rows.addView(ProgressBar(activity), LinearLayout.LayoutParams(dp(32), dp(32)).apply { topMargin = dp(8) })
    }

    private fun row(label: Int, value: String?) {
        if (value.isNullOrEmpty())
            return
        val rows = mRows ?: return
        val labelView = text(activity.getString(label), LABEL_SP)
        labelView.alpha = 0.7f
        labelView.setPadding(0, dp(8), 0, 0)
        rows.addView(labelView)
        rows.addView(text(value, VALUE_SP))
    }

    private fun text(value: String, sp: Float): TextView {
        val view = TextView(activity)
        view.text = value
        view.setTextColor(Color.WHITE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        view.setTextIsSelectable(!SharedConstants.isTV(activity))
        return view
    }

    private fun formatDate(millis: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))

    /** "Canon EOS R5": the model alone when it already names the maker. */
    private fun camera(make: String?, model: String?): String? {
        val m = model?.trim()
        val mk = make?.trim()
        if (m.isNullOrEmpty())
            return mk?.ifEmpty { null }
        if (mk.isNullOrEmpty() || m.startsWith(mk, ignoreCase = true))
            return m
        return "$mk $m"
    }

    /** "1/250 s" for short exposures, "2 s" for long ones. */
    private fun exposure(seconds: Double): String =
        if (seconds < 1.0) "1/" + Math.round(1.0 / seconds) + " s" else String.format(Locale.getDefault(), "%.1f s", seconds).replace(Regex("[.,]0 s$"), " s")

    private fun number(value: Any?): Number? = when (value) {
        is Number -> value
        is String -> value.toDoubleOrNull()
        else -> null
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        const val SIDE_PANEL_MIN_DP = 600
        const val SIDE_PANEL_DP = 360
        const val SIDE_SHARE = 0.4f
        const val BOTTOM_PANEL_MIN_DP = 200
        const val BOTTOM_SHARE = 0.45f
        const val SCROLL_STEP_DP = 96
        const val TITLE_SP = 20f
        const val LABEL_SP = 12f
        const val VALUE_SP = 16f
        const val PANEL_BACKGROUND = 0xE0202020.toInt()
    }
}
