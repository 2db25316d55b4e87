package com.bravazo.sharedlibrary

import android.app.Activity
import android.util.Log
import com.bravazo.dropfolio.Constants
import java.util.Date

/**
 * Debug log. Lines go to logcat while SharedConstants.DEBUG is on, and are also collected in
 * logBuilder while DEBUG_EMAIL is on, so send can mail them.
 */
object Logger {
    @JvmField var logBuilder: StringBuilder? = StringBuilder()

    /** Past this many characters the collected log is dropped before the next line is added. */
    private const val LOG_SIZE = 96 * 1024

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
                var builder = logBuilder
                if (builder == null || builder.length > LOG_SIZE)
                    builder = StringBuilder().also { logBuilder = it }
                builder.append(Date()).append(' ').append(text).append('\n')
                if (t != null)
                    builder.append(Log.getStackTraceString(t)).append('\n')
            }
        }
    }

    /** Mails the collected log to the app's support address, through the mail app the user picks. */
    @JvmStatic
    fun send(activity: Activity) {
        val text = synchronized(this) { logBuilder?.toString() ?: "" }
        activity.runOnUiThread {
            try {
                Constants.sendEmail(activity, text)
            } catch (t: Throwable) {
                Log.e(SharedConstants.LOG_TAG, "Unable to send log", t)
            }
        }
    }
}
