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
     * True when the video name is to be handed to VLC: "allowVLC" is on and the row of its type
     * ("vlcAVI", "vlcMKV"…) is checked. WMV has no switch of its own and always goes to VLC while
     * VLC is allowed.
     */
    @JvmStatic
    fun isVLC(activity: Activity, name: String?): Boolean {
        if (name == null)
            return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        if (!prefs.getBoolean("allowVLC", false))
            return false
        val ext = StringUtils.getFileExtension(name).uppercase(Locale.ENGLISH)
        if (ext.isEmpty())
            return false
        if (ext == "WMV")
            return true
        return prefs.getBoolean("vlc$ext", false)
    }
}
