package com.bravazo.sharedlibrary

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.DocumentsContract
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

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

    /** The audio types a music folder is searched for (as GetMusicAsyncTask does for Dropbox). */
    private val AUDIO_EXTENSIONS = setOf("aac", "mp3", "m4a", "wav", "flac", "ogg", "oga")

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

    /** Stores the folder chosen on this device for source. */
    internal fun setMusicLocation(context: Context, source: String, location: MusicLocation) {
        val json = JSONObject().put("id", location.id).put("title", location.title)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LOCATION + source, json.toString()).apply()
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

    /**
     * Loads the tracks of a source other than the service: for "local", the audio files of the
     * folder chosen on this device (a folder path, or a document tree picked in the system
     * picker), sorted by name; the player shuffles them if asked.
     */
    @JvmStatic
    fun loadTracksAsync(context: Context, source: String, callback: TrackLoadCallback) {
        val appContext = context.applicationContext
        Thread({
            try {
                if (source != "local")
                    throw IllegalArgumentException("Unknown music source: $source")
                val location = getMusicLocation(appContext, source) ?: throw FileNotFoundException("No music folder chosen")
                val tracks = if (location.id.startsWith("content:"))
                    treeTracks(appContext, Uri.parse(location.id))
                else
                    folderTracks(File(location.id))
                onMainThread { callback.onTracksLoaded(tracks) }
            } catch (t: Throwable) {
                onMainThread { callback.onError(t) }
            }
        }, "MusicTracks").start()
    }

    private fun isAudio(name: String?): Boolean =
        AUDIO_EXTENSIONS.contains(StringUtils.getFileExtension(name).lowercase(Locale.ENGLISH))

    private fun folderTracks(folder: File): List<MusicTrack> {
        val files = folder.listFiles() ?: throw FileNotFoundException(folder.path)
        return files.filter { it.isFile && isAudio(it.name) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            .map { MusicTrack(it.absolutePath, it.name, "local", Uri.fromFile(it), null) }
    }

    private fun treeTracks(context: Context, tree: Uri): List<MusicTrack> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val projection = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        val tracks = ArrayList<MusicTrack>()
        val cursor = context.contentResolver.query(children, projection, null, null, null) ?: throw FileNotFoundException(tree.toString())
        cursor.use {
            while (it.moveToNext()) {
                val name = it.getString(1)
                if (isAudio(name)) {
                    val uri = DocumentsContract.buildDocumentUriUsingTree(tree, it.getString(0))
                    tracks.add(MusicTrack(uri.toString(), name, "local", uri, null))
                }
            }
        }
        return tracks.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title ?: it.id })
    }

    /**
     * Plays a track list in the background of a slideshow, one track after the other, from the
     * start again after the last. Tracks without a playable uri are handed to the listener, which
     * resolves them and calls playResolved (or onTrackFailed). It runs on the main looper; calls
     * from other threads are posted there.
     */
    class BackgroundPlayer(context: Context, private val listener: Listener) {

        interface Listener {
            fun onTrackNeedsResolution(track: MusicTrack)
        }

        private val appContext = context.applicationContext
        private val player: ExoPlayer = ExoPlayer.Builder(appContext)
            .setLooper(Looper.getMainLooper())
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
            .build()
        private var tracks: List<MusicTrack> = emptyList()
        private var index = 0
        /** Tracks failed in a row; when all have, the player stops instead of going round. */
        private var failures = 0
        private var current: MusicTrack? = null
        private var released = false
        @Volatile
        private var playing = false

        init {
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        failures = 0
                        advance()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Logger.log("music track failed", error)
                    current?.let { onTrackFailed(it) }
                }
            })
        }

        /** The tracks to play (shuffled if asked), from the first; start: begin playing now. */
        fun setTracks(tracks: List<MusicTrack>, shuffle: Boolean, start: Boolean) = onMain {
            this.tracks = if (shuffle) tracks.shuffled() else ArrayList(tracks)
            index = 0
            failures = 0
            current = null
            player.stop()
            player.clearMediaItems()
            playing = start && this.tracks.isNotEmpty()
            if (playing)
                load()
        }

        /** Plays track from uri, reading it through factory. */
        fun playResolved(track: MusicTrack, uri: Uri, factory: DataSource.Factory) = onMain {
            if (track != current)
                return@onMain
            val item = MediaItem.Builder().setUri(uri).setMediaId(track.id).build()
            player.setMediaSource(ProgressiveMediaSource.Factory(factory).createMediaSource(item))
            player.prepare()
            player.playWhenReady = playing
        }

        /** Skips a track that can't be played. */
        fun onTrackFailed(track: MusicTrack) = onMain {
            if (track != current)
                return@onMain
            failures++
            if (failures >= tracks.size) {
                current = null
                playing = false
                player.stop()
                return@onMain
            }
            advance()
        }

        fun next() = onMain {
            failures = 0
            advance()
        }

        /** True while the music is meant to play (it may still be loading). */
        fun isPlaying(): Boolean = playing

        fun play() = onMain {
            playing = tracks.isNotEmpty()
            if (!playing)
                return@onMain
            if (player.mediaItemCount == 0 || current == null)
                load()
            else {
                if (player.playbackState == Player.STATE_IDLE)
                    player.prepare()
                player.play()
            }
        }

        fun pause() = onMain {
            playing = false
            player.pause()
        }

        fun stop() = onMain {
            playing = false
            player.stop()
        }

        fun release() = onMain {
            playing = false
            current = null
            released = true
            player.release()
        }

        /** 0 (silent) to 1 (full); ducked to 0.2 under a playing video. */
        fun setVolume(volume: Float) = onMain {
            player.volume = volume
        }

        private fun advance() {
            if (tracks.isEmpty())
                return
            index = (index + 1) % tracks.size
            load()
        }

        private fun load() {
            val track = tracks.getOrNull(index) ?: return
            current = track
            player.stop()
            player.clearMediaItems()
            val uri = track.uri
            if (uri != null)
                playResolved(track, uri, DefaultDataSource.Factory(appContext))
            else
                listener.onTrackNeedsResolution(track)
        }

        private fun onMain(block: () -> Unit) = onMainThread {
            if (!released)
                block()
        }
    }
}
