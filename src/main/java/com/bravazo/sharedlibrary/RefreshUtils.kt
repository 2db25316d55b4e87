package com.bravazo.sharedlibrary

import android.content.Context
import android.content.SharedPreferences

/**
 * When to reload a list (an album list keyed by LocalTabHelper.refreshVariable, or an album's
 * thumbnails keyed by its id). Start times of background reloads and end times of foreground
 * loads are kept per key.
 */
object RefreshUtils {
    private const val PREFS = "refresh_times"
    private const val BACKGROUND = "bg_"
    private const val FOREGROUND = "fg_"

    /** A background reload younger than this is taken to be still running. */
    private const val IN_PROGRESS_MS = 10_000L

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun lastRefresh(context: Context, key: String?): Long {
        val p = prefs(context)
        return maxOf(p.getLong(BACKGROUND + key, 0), p.getLong(FOREGROUND + key, 0))
    }

    /** Minimum age of a list before a background reload: longer lists are reloaded less often. */
    private fun backgroundInterval(count: Int): Long = when {
        count <= 100 -> 60_000L
        count <= 1000 -> 5 * 60_000L
        else -> 15 * 60_000L
    }

    /** True when the list of key, count entries long, was last loaded long enough ago. */
    @JvmStatic
    fun shouldBackgroundRefresh(context: Context, key: String?, count: Int): Boolean =
        System.currentTimeMillis() - lastRefresh(context, key) >= backgroundInterval(count)

    /**
     * True unless a background reload of key is still running: one started less than
     * IN_PROGRESS_MS ago and no load of key stored its list since. count -1 (no list yet) always
     * reloads.
     */
    @JvmStatic
    fun shouldForegroundRefresh(context: Context, key: String?, count: Int): Boolean {
        if (count < 0)
            return true
        val p = prefs(context)
        val started = p.getLong(BACKGROUND + key, 0)
        val finished = p.getLong(FOREGROUND + key, 0)
        val age = System.currentTimeMillis() - started
        return finished >= started || age < 0 || age >= IN_PROGRESS_MS
    }

    /** A background reload of key starts now. */
    @JvmStatic
    fun doingBackgroundRefresh(context: Context, key: String?) {
        prefs(context).edit().putLong(BACKGROUND + key, System.currentTimeMillis()).apply()
    }

    /** A foreground load of key has just stored a fresh list. */
    @JvmStatic
    fun doingForegroundRefresh(context: Context, key: String?) {
        prefs(context).edit().putLong(FOREGROUND + key, System.currentTimeMillis()).apply()
    }

    /** True when key was reloaded after time (epoch ms). */
    @JvmStatic
    fun hasRefreshedSince(context: Context, time: Long, key: String?): Boolean = lastRefresh(context, key) > time
}
