package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * App events, sent through Firebase Analytics. A failure to log is never passed on to the caller.
 */
object Analytics {
    private var sContext: Context? = null
    private var sToken: String? = null

    /** key is the token of the second analytics service; it is kept, not read. */
    @JvmStatic
    fun init(context: Context, key: String?) {
        sContext = context.applicationContext
        sToken = key
    }

    /**
     * The second analytics service of the store builds (people profiles) is not part of this
     * build, so there is nothing to start for the activity.
     */
    @JvmStatic
    fun initMixpanel(activity: Activity) {
        if (sContext == null)
            sContext = activity.applicationContext
    }

    @JvmStatic
    fun logEvent(name: String) {
        log(name, null)
    }

    /** A trial user tried the paid feature action ("cast", "upload", "slideshow"…). */
    @JvmStatic
    fun logTrialAction(context: Context, action: String) {
        if (sContext == null)
            sContext = context.applicationContext
        val params = Bundle()
        params.putString("action", action)
        log("trial_action", params)
    }

    private fun log(name: String, params: Bundle?) {
        val context = sContext ?: SharedConstants.APPLICATION_CONTEXT ?: return
        try {
            FirebaseAnalytics.getInstance(context).logEvent(name, params)
        } catch (t: Throwable) {
            Logger.log("Analytics $name", t)
        }
    }
}
