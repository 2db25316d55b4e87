package com.bravazo.sharedlibrary

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.exoplayer.ExoPlayer

/**
 * The app's video players: a small pool of ExoPlayers, the video cache, and the preload of the
 * next video of a slideshow or gallery (PRELOAD_IMAGE is the item id being preloaded,
 * PRELOAD_URL the address it is preloaded from).
 */
object ExoUtils {
    /** Id of the item whose video is preloaded, null when none is. */
    @JvmStatic
    var PRELOAD_IMAGE: String? = null

    /** Address the preloaded video plays from. */
    @JvmStatic
    var PRELOAD_URL: String? = null

    /** The pooled players, the current one last. */
    @JvmStatic
    val sExoPlayers: MutableList<ExoPlayer> = ArrayList()

    /** The video cache; null until first needed (set to null to reopen it in a new place). */
    @JvmStatic
    var sCache: Cache? = null

    /** The player in use, null when the pool is empty. */
    @JvmStatic
    fun currentExoPlayer(): ExoPlayer? = sExoPlayers.lastOrNull()

    /** Builds the player pool (decoder settings from the display settings). */
    @JvmStatic
    fun initPool(context: Context) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Releases the pool and builds it again (after a decoder setting changed). */
    @JvmStatic
    fun reinitPool(context: Context) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Reads (once) which video formats the device's decoders handle. */
    @JvmStatic
    fun loadCapabilities() {
        // SKELETON
        TODO("SKELETON")
    }

    /**
     * Starts buffering the video of item id from url into a pooled player. factory reads the
     * source (null for local content); cacheKey, when set, keeps the data in the video cache.
     */
    @JvmStatic
    @JvmOverloads
    fun startPreload(context: Context, id: String?, url: String?, cacheKey: String?, factory: DataSource.Factory? = null) {
        // SKELETON
        TODO("SKELETON")
    }

    /** True while a preload is still buffering. */
    @JvmStatic
    fun isPreloadHappening(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Keeps the current preload when the page moves on, so swiping back plays it at once. */
    @JvmStatic
    fun saveLastPreload() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Stops every preload and forgets PRELOAD_IMAGE and PRELOAD_URL. */
    @JvmStatic
    fun clearPreloads() {
        // SKELETON
        TODO("SKELETON")
    }
}
