package com.bravazo.sharedlibrary

import android.net.Uri

/**
 * One slideshow music track. id identifies it within source ("dropbox", "local"…); uri is set
 * once the track can be played directly, otherwise the player asks for it to be resolved.
 */
data class MusicTrack(
    val id: String,
    val title: String?,
    val source: String,
    val uri: Uri?,
    val artist: String?,
)
