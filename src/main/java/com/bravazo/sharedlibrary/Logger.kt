package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Intent
import android.util.Log

/**
 * Debug log. Lines go to logcat while SharedConstants.DEBUG is on, and are also collected in
 * logBuilder while DEBUG_EMAIL is on, so send can mail them.
 */
object Logger {
    @JvmField var logBuilder: StringBuilder? = StringBuilder()

    private const val MAX_LOG_CHARS = 1_000_000

    @JvmStatic
    fun log(message: String?) {
        log(message, null)
    }

    @JvmStatic
    fun log(t: Throwable?) {
        log("", t)
    }

    @JvmStatic
    fun log(message: String?, t: Throwable?) {
        if (!SharedConstants.DEBUG && !SharedConstants.DEBUG_EMAIL)
            return
        val text = message ?: ""
        if (SharedConstants.DEBUG) {
            if (t != null)
                Log.d(SharedConstants.LOG_TAG, text, t)
            else
                Log.d(SharedConstants.LOG_TAG, text)
        }
        if (SharedConstants.DEBUG_EMAIL) {
            synchronized(this) {
                val builder = logBuilder ?: StringBuilder().also { logBuilder = it }
                builder.append(System.currentTimeMillis()).append(' ').append(text).append('\n')
                if (t != null)
                    builder.append(Log.getStackTraceString(t)).append('\n')
                if (builder.length > MAX_LOG_CHARS)
                    builder.delete(0, builder.length - MAX_LOG_CHARS)
            }
        }
    }

    /** Hands the collected log to a mail (or other send) app chosen by the user. */
    @JvmStatic
    fun send(activity: Activity) {
        val text = synchronized(this) { logBuilder?.toString() ?: "" }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, SharedConstants.LOG_TAG + " log")
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, null)
        activity.runOnUiThread {
            try {
                activity.startActivity(chooser)
            } catch (t: Throwable) {
                Log.e(SharedConstants.LOG_TAG, "Unable to send log", t)
            }
        }
    }
}
