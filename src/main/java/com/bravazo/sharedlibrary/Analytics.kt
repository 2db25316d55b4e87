package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * App events, sent through Firebase Analytics (whether anything leaves the device is the
 * manifest's firebase_analytics_collection_enabled). A failure to log is never passed on to the
 * caller.
 */
object Analytics {
    private var sAnalytics: FirebaseAnalytics? = null
    private var sToken: String? = null

    /**
     * Starts Firebase Analytics for the app. key is the project token of the people-profiles
     * service that the store builds also feed (see initMixpanel); it is kept as it is.
     */
    @JvmStatic
    fun init(context: Context, key: String?) {
        sToken = key
        try {
            sAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)
        } catch (t: Throwable) {
            Logger.log("Analytics init", t)
        }
    }

    /**
     * The people-profiles service of the store builds has no library in this build, so there is
     * nothing to start for the activity beyond Firebase Analytics.
     */
    @JvmStatic
    fun initMixpanel(activity: Activity) {
        if (sAnalytics == null)
            init(activity, sToken)
    }

    @JvmStatic
    fun logEvent(name: String) {
        log(name, null)
    }

    /** A trial user used the paid feature action ("cast", "upload", "slideshow", "gallery"). */
    @JvmStatic
    fun logTrialAction(context: Context, action: String) {
        if (sAnalytics == null)
            init(context, sToken)
        val params = Bundle()
        params.putString("action", action)
        log("trial_action", params)
    }

    private fun log(name: String, params: Bundle?) {
        if (sAnalytics == null)
            SharedConstants.APPLICATION_CONTEXT?.let { init(it, sToken) }
        try {
            sAnalytics?.logEvent(name, params)
        } catch (t: Throwable) {
            Logger.log("Analytics $name", t)
        }
    }
}
