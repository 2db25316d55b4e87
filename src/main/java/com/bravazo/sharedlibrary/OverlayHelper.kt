package com.bravazo.sharedlibrary

import android.app.Activity
import android.os.Handler
import android.view.View

/**
 * The slideshow overlays of the gallery: caption and photo information, clock, weather and map,
 * and the system-bar lights.
 */
// SKELETON: the overlays.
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

    fun showOverlay() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Hides the system bars. */
    fun lightsOut() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Shows the system bars. */
    fun lightsOn() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Places the inflated overlay view in the corner named by location ("bottom-left"…). */
    fun addToLayout(overlay: View, location: String?) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Shows the photo information overlay; animate fades it in. */
    fun startInformation(animate: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmOverloads
    fun loadSlideshowCaption(reuse: Boolean = true) {
        // SKELETON: callback.loadSlideshowCaption and the overlay's fields.
        TODO("SKELETON")
    }

    /** Fills the metadata rows for the photo; true when a map is to be shown. */
    fun fillMetadata(image: HashMap<String, Any?>): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    fun showMap(image: HashMap<String, Any?>) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Loads the map of the next photo ahead of time. */
    fun prefetchMap(image: HashMap<String, Any?>) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Starts clock, weather and caption updates; first is the slideshow's first start. */
    fun startSlideshowOverlays(first: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    fun stopSlideshowOverlays() {
        // SKELETON
        TODO("SKELETON")
    }
}
