package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager

/**
 * When to ask for a store review. Happy moments (saving or sharing photos, a finished slideshow,
 * browsing thumbnails…) raise a score; the prompt comes once the score is high enough, at most
 * once per period, with the store's links from SharedConstants.
 */
object ReviewUtils {
    private const val PREF_REVIEW_IMMEDIATE = "review_immediate"

    /** The user's happiness score so far. */
    @JvmStatic
    fun score(activity: Activity): Int {
        // SKELETON
        TODO("SKELETON")
    }

    /** Photos were saved; may prompt for a review (tv and amazon pick the prompt and store). */
    @JvmStatic
    fun savePhotos(activity: Activity, tv: Boolean, amazon: Boolean, score: Int) {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun sharePhoto(activity: Activity, tv: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun listThumbnails(activity: Activity, tv: Boolean, amazon: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun showInfo(activity: Activity, tv: Boolean, amazon: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun afterSlideshow(activity: Activity, tv: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    /** The account sheet was opened; may offer the review there. */
    @JvmStatic
    fun accountSheet(activity: Activity, tv: Boolean, amazon: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    /** True when the store's own review prompt can be shown on this device. */
    @JvmStatic
    fun hasGooglePlayPrompt(activity: Activity, tv: Boolean): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Shows the store's review prompt; force skips the score check. */
    @JvmStatic
    fun askGooglePlay(activity: Activity, force: Boolean) {
        // SKELETON
        TODO("SKELETON")
    }

    /** A review is to be asked for as soon as the album screen is back. */
    @JvmStatic
    fun reviewImmediate(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_REVIEW_IMMEDIATE, false)

    @JvmStatic
    fun setReviewImmediate(context: Context, immediate: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_REVIEW_IMMEDIATE, immediate).apply()
    }
}
