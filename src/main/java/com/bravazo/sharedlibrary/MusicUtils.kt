package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import androidx.media3.datasource.DataSource
import org.json.JSONObject

/**
 * Slideshow music: which source it comes from, where its folder is, loading its tracks and
 * playing them in the background.
 *
 * Settings: "music" (on/off), "musicSource" (default "dropbox"), and per source the chosen
 * folder under "musicLocation_<source>" (JSON with id and title; see MusicSettingsController).
 */
object MusicUtils {
    private const val PREF_ENABLED = "music"
    private const val PREF_SOURCE = "musicSource"
    private const val PREF_LOCATION = "musicLocation_"

    /** Receives the tracks of a music source, on the UI thread. */
    interface TrackLoadCallback {
        fun onTracksLoaded(tracks: List<MusicTrack>)
        fun onError(t: Throwable)
    }

    @JvmStatic
    fun isMusicEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ENABLED, false)

    /** The chosen music source ("dropbox", "local"…). */
    @JvmStatic
    fun getSource(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SOURCE, "dropbox") ?: "dropbox"

    /** The folder chosen on this device for source, null when none was. */
    @JvmStatic
    fun getMusicLocation(context: Context, source: String): MusicLocation? {
        val text = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LOCATION + source, null) ?: return null
        return try {
            val json = JSONObject(text)
            MusicLocation(json.getString("id"), json.optString("title").takeIf { json.has("title") })
        } catch (t: Throwable) {
            Logger.log("getMusicLocation", t)
            null
        }
    }

    /**
     * Identifies the current music choice (source and folder); a change of it means the loaded
     * tracks are stale.
     */
    @JvmStatic
    fun getSelectionKey(context: Context): String {
        val source = getSource(context)
        val folder = getMusicLocation(context, source)?.id
            ?: PreferenceManager.getDefaultSharedPreferences(context).getString("musicId", null)
        return source + "|" + (folder ?: "")
    }

    /** Loads the tracks of a source other than the service (local music and the like). */
    @JvmStatic
    fun loadTracksAsync(context: Context, source: String, callback: TrackLoadCallback) {
        // SKELETON: query the source's tracks off the UI thread, hand them to callback.
        TODO("SKELETON")
    }

    /**
     * Plays a track list in the background of a slideshow, one track after the other. Tracks
     * without a playable uri are handed to the listener, which resolves them and calls
     * playResolved (or onTrackFailed).
     */
    // SKELETON: player built on media3 ExoPlayer.
    class BackgroundPlayer(private val context: Context, private val listener: Listener) {

        interface Listener {
            fun onTrackNeedsResolution(track: MusicTrack)
        }

        fun setTracks(tracks: List<MusicTrack>, shuffle: Boolean, start: Boolean) {
            // SKELETON
            TODO("SKELETON")
        }

        /** Plays track from uri, reading it through factory. */
        fun playResolved(track: MusicTrack, uri: Uri, factory: DataSource.Factory) {
            // SKELETON
            TODO("SKELETON")
        }

        /** Skips a track that can't be played. */
        fun onTrackFailed(track: MusicTrack) {
            // SKELETON
            TODO("SKELETON")
        }

        fun next() {
            // SKELETON
            TODO("SKELETON")
        }

        fun isPlaying(): Boolean {
            // SKELETON
            TODO("SKELETON")
        }

        fun play() {
            // SKELETON
            TODO("SKELETON")
        }

        fun pause() {
            // SKELETON
            TODO("SKELETON")
        }

        fun stop() {
            // SKELETON
            TODO("SKELETON")
        }

        fun release() {
            // SKELETON
            TODO("SKELETON")
        }

        /** 0 (silent) to 1 (full); ducked to 0.2 under a playing video. */
        fun setVolume(volume: Float) {
            // SKELETON
            TODO("SKELETON")
        }
    }
}
