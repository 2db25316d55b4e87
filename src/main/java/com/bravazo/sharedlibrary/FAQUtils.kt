package com.bravazo.sharedlibrary

import android.app.Activity

/**
 * Answers of the purchase FAQ rows (licences, restoring purchases, subscriptions) shared by the
 * apps' FAQ and support screens.
 */
object FAQUtils {
    /** Handles a tap on the FAQ row key; true when the key was one of the FAQ rows. */
    @JvmStatic
    fun handlePreference(activity: Activity, key: String?): Boolean {
        if (key == null)
            return false
        // SKELETON: the purchase FAQ rows and their answers (several open IAP).
        TODO("SKELETON")
    }
}
