package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File

/**
 * The app's video players: a small pool of ExoPlayers, the video cache, and the preload of the
 * next video of a slideshow or gallery (PRELOAD_IMAGE is the item id being preloaded,
 * PRELOAD_URL the address it is preloaded from).
 *
 * A preload prepares (paused) the item in a pooled player whose current MediaItem has the item id
 * as mediaId; the video screen plays it there when it finds that player in getSExoPlayers().
 * The players live on the main looper; calls from other threads are posted to it.
 */
object ExoUtils {
    private const val POOL_SIZE = 2
    private const val VIDEO_CACHE_BYTES = 512L * 1024 * 1024
    private const val PREF_DECODER_FALLBACK = "decoder_fallback"

    private var appContext: Context? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null

    @Volatile
    private var preloading = false
    @Volatile
    private var keepLastPreload = false
    @Volatile
    private var capabilitiesLoaded = false

    /** Software decoders ahead of hardware ones ("decoder_fallback", for videos the hardware can't play). */
    private val softwareFirst = MediaCodecSelector { mimeType, secure, tunneling ->
        MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling).sortedByDescending { it.softwareOnly }
    }

    /** Id of the item whose video is preloaded, null when none is. */
    @JvmStatic
    var PRELOAD_IMAGE: String? = null

    /** Address the preloaded video plays from. */
    @JvmStatic
    var PRELOAD_URL: String? = null

    /** The pooled players, the current one last. */
    @JvmStatic
    val sExoPlayers: MutableList<ExoPlayer> = ArrayList()

    /**
     * The video cache, opened on first use in the cache folder of the chosen storage volume. Set
     * it to null to close it (before the storage location moves); the next use opens it again in
     * the new place.
     */
    @JvmStatic
    var sCache: Cache? = null
        @Synchronized get() {
            if (field == null) {
                val context = appContext ?: SharedConstants.APPLICATION_CONTEXT ?: return null
                field = openCache(context)
            }
            return field
        }
        @Synchronized set(value) {
            val old = field
            if (old != null && old !== value) {
                clearPreloads()
                try {
                    (old as? SimpleCache)?.release()
                } catch (t: Throwable) {
                    Logger.log("release video cache", t)
                }
            }
            field = value
        }

    /** The player in use, null when the pool is empty. */
    @JvmStatic
    fun currentExoPlayer(): ExoPlayer? = sExoPlayers.lastOrNull()

    /**
     * Builds the player pool (decoder settings from the display settings), releasing any players
     * built before. The video cache belongs to the application context: a new one reopens it.
     */
    @JvmStatic
    fun initPool(context: Context) {
        val app = context.applicationContext
        if (appContext !== app) {
            sCache = null
            databaseProvider?.close()
            databaseProvider = null
            appContext = app
        }
        onMainThread {
            val fallback = PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PREF_DECODER_FALLBACK, false)
            for (player in sExoPlayers) {
                try {
                    player.release()
                } catch (t: Throwable) {
                    Logger.log("release player", t)
                }
            }
            sExoPlayers.clear()
            repeat(POOL_SIZE) { sExoPlayers.add(buildPlayer(app, fallback)) }
        }
    }

    /** Releases the pool and builds it again (after a decoder setting changed). */
    @JvmStatic
    fun reinitPool(context: Context) {
        PRELOAD_IMAGE = null
        PRELOAD_URL = null
        preloading = false
        keepLastPreload = false
        initPool(context)
    }

    /**
     * Reads (once) which video formats the device's decoders handle, off the UI thread, so the
     * first video does not wait for the decoder query.
     */
    @JvmStatic
    fun loadCapabilities() {
        if (capabilitiesLoaded)
            return
        capabilitiesLoaded = true
        Thread({
            val types = arrayOf(MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265, MimeTypes.VIDEO_VP9, MimeTypes.VIDEO_AV1,
                MimeTypes.VIDEO_MP4V, MimeTypes.VIDEO_H263, MimeTypes.AUDIO_AAC)
            for (type in types) {
                try {
                    MediaCodecUtil.warmDecoderInfoCache(type, false, false)
                } catch (t: Throwable) {
                    Logger.log("decoder query $type", t)
                }
            }
        }, "ExoCapabilities").start()
    }

    /**
     * Starts buffering the video of item id from url into a pooled player. factory reads the
     * source (null for local content); cacheKey, when set, keeps the data in the video cache.
     */
    @JvmStatic
    @JvmOverloads
    fun startPreload(context: Context, id: String?, url: String?, cacheKey: String?, factory: DataSource.Factory? = null) {
        if (id == null || url == null)
            return
        PRELOAD_IMAGE = id
        PRELOAD_URL = url
        preloading = true
        val appContext = context.applicationContext
        onMainThread {
            if (sExoPlayers.isEmpty())
                initPool(appContext)
            // After saveLastPreload the current player keeps its item and the oldest one is used.
            if (keepLastPreload && sExoPlayers.size > 1)
                sExoPlayers.add(sExoPlayers.removeAt(0))
            keepLastPreload = false
            val player = sExoPlayers.last()
            try {
                var source: DataSource.Factory = factory ?: DefaultDataSource.Factory(appContext)
                val item = MediaItem.Builder().setUri(Uri.parse(url)).setMediaId(id)
                val cache = if (cacheKey != null) sCache else null
                if (cache != null) {
                    source = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(source)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    item.setCustomCacheKey(cacheKey)
                }
                player.stop()
                player.playWhenReady = false
                player.setMediaSource(ProgressiveMediaSource.Factory(source).createMediaSource(item.build()))
                player.prepare()
            } catch (t: Throwable) {
                Logger.log("startPreload", t)
                preloading = false
            }
        }
    }

    /** True while a preload is still buffering. */
    @JvmStatic
    fun isPreloadHappening(): Boolean = preloading

    /** Keeps the current preload when the page moves on, so swiping back plays it at once. */
    @JvmStatic
    fun saveLastPreload() {
        keepLastPreload = true
    }

    /** Stops every preload and forgets PRELOAD_IMAGE and PRELOAD_URL. */
    @JvmStatic
    fun clearPreloads() {
        PRELOAD_IMAGE = null
        PRELOAD_URL = null
        preloading = false
        keepLastPreload = false
        onMainThread {
            for (player in sExoPlayers) {
                try {
                    player.stop()
                    player.clearMediaItems()
                } catch (t: Throwable) {
                    Logger.log("clearPreloads", t)
                }
            }
        }
    }

    private fun buildPlayer(context: Context, decoderFallback: Boolean): ExoPlayer {
        val renderers = DefaultRenderersFactory(context).setEnableDecoderFallback(decoderFallback)
        if (decoderFallback)
            renderers.setMediaCodecSelector(softwareFirst)
        val player = ExoPlayer.Builder(context, renderers).setLooper(Looper.getMainLooper()).build()
        player.addListener(object : Player.Listener {
            override fun onIsLoadingChanged(isLoading: Boolean) {
                if (player === currentExoPlayer() && PRELOAD_IMAGE != null && player.currentMediaItem?.mediaId == PRELOAD_IMAGE)
                    preloading = isLoading
            }

            override fun onPlayerError(error: PlaybackException) {
                Logger.log("preload", error)
                if (player === currentExoPlayer())
                    preloading = false
            }
        })
        return player
    }

    /** The LRU video cache in the cache folder of the storage volume chosen in "storageLocation". */
    private fun openCache(context: Context): Cache? {
        return try {
            val chosen = PreferenceManager.getDefaultSharedPreferences(context).getString("storageLocation", null)
            val base = context.externalCacheDirs.filterNotNull().firstOrNull { chosen != null && it.absolutePath.startsWith(chosen) }
                ?: context.externalCacheDir ?: context.cacheDir
            val provider = databaseProvider ?: StandaloneDatabaseProvider(context).also { databaseProvider = it }
            SimpleCache(File(base, "video"), LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_BYTES), provider)
        } catch (t: Throwable) {
            Logger.log("open video cache", t)
            null
        }
    }
}

private val mainThreadHandler = Handler(Looper.getMainLooper())

/** Runs block at once on the main thread, or posts it there from another thread. */
internal fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper())
        block()
    else
        mainThreadHandler.post(block)
}
