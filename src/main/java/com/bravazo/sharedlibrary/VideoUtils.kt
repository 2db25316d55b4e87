package com.bravazo.sharedlibrary

import android.app.Activity
import android.preference.PreferenceManager
import java.util.Locale

object VideoUtils {
    private val VIDEO_EXTENSIONS = setOf(
        "mp4", "m4v", "mov", "3gp", "3g2", "mkv", "webm", "avi", "flv",
        "mpg", "mpeg", "mts", "m2ts", "ts", "wmv",
    )

    /** True when name (a file name, any case) has a video extension the app lists as video. */
    @JvmStatic
    fun isSupportedVideo(name: String?): Boolean =
        VIDEO_EXTENSIONS.contains(StringUtils.getFileExtension(name).lowercase(Locale.ENGLISH))

    /**
     * True when the video name is to be handed to VLC rather than played in the app: WMV always
     * (only VLC plays it; its row in the VLC settings is locked on); every type while the older
     * switch "usevlc" is on; otherwise when "allowVLC" is on and the row of its type ("vlcAVI",
     * "vlcMKV"…) is checked.
     */
    @JvmStatic
    fun isVLC(activity: Activity, name: String?): Boolean {
        if (name == null)
            return false
        val ext = StringUtils.getFileExtension(name).uppercase(Locale.ENGLISH)
        if (ext.isEmpty())
            return false
        if (ext == "WMV")
            return true
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        if (prefs.getBoolean("usevlc", false))
            return true
        if (!prefs.getBoolean("allowVLC", false))
            return false
        return prefs.getBoolean("vlc$ext", false)
    }
}
