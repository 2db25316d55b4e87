package com.bravazo.sharedlibrary

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

object SystemUtils {
    /**
     * Values written "b64:…" are kept opaque in this build: they are handed on unchanged and
     * nothing here reads them.
     */
    @JvmStatic
    fun de(value: String): String = value

    /** "1.5 KB", "23.4 MB"… with 1024 steps; null or negative gives "0 B". */
    @JvmStatic
    fun convertBytesToReadableSize(bytes: Long?): String {
        val b = bytes ?: 0L
        if (b < 1024)
            return "${maxOf(b, 0L)} B"
        val units = arrayOf("KB", "MB", "GB", "TB", "PB")
        var value = b.toDouble() / 1024.0
        var unit = 0
        while (value >= 1024.0 && unit < units.size - 1) {
            value /= 1024.0
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
    }

    /**
     * True when t or any of its causes has a message (or class name) containing text, ignoring
     * case.
     */
    @JvmStatic
    fun exceptionContains(t: Throwable?, text: String): Boolean {
        val needle = text.lowercase(Locale.ROOT)
        var cause = t
        var depth = 0
        while (cause != null && depth < 20) {
            if (cause.toString().lowercase(Locale.ROOT).contains(needle))
                return true
            if (cause.cause === cause)
                break
            cause = cause.cause
            depth++
        }
        return false
    }

    /** Lets the window draw behind the system bars; views then pad themselves with the insets. */
    @JvmStatic
    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /** Height of the system bars at the bottom of view's window, 0 when not known yet. */
    @JvmStatic
    fun bottomEdgePadding(view: View?): Int {
        if (view == null)
            return 0
        val insets = ViewCompat.getRootWindowInsets(view) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
    }

    @JvmStatic
    fun isSystemLowMemory(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return info.lowMemory
    }
}
