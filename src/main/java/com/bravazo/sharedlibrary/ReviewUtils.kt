package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import java.util.concurrent.TimeUnit

/**
 * When to ask for a store review. Happy moments (saving or sharing photos, a finished slideshow,
 * browsing thumbnails…) raise a score; the prompt comes once the score is high enough, at most
 * once per period, with the store's links from SharedConstants.
 */
object ReviewUtils {
    private const val PREF_REVIEW_IMMEDIATE = "review_immediate"
    private const val PREF_SCORE = "review_score"
    private const val PREF_ASKED = "review_asked"
    private const val PREF_RATED = "review_rated"

    /** The score at which the prompt comes. */
    const val PROMPT_SCORE = 10
    private val PROMPT_INTERVAL = TimeUnit.DAYS.toMillis(90)

    private const val POINTS_SAVE = 3
    private const val POINTS_SHARE = 3
    private const val POINTS_SLIDESHOW = 2
    private const val POINTS_BROWSE = 1

    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    /** The user's happiness score so far. */
    @JvmStatic
    fun score(activity: Activity): Int =
        PreferenceManager.getDefaultSharedPreferences(activity).getInt(PREF_SCORE, 0)

    /**
     * Photos were saved (score: the score read before); may prompt for a review (tv and amazon
     * pick the prompt and store).
     */
    @JvmStatic
    fun savePhotos(activity: Activity, tv: Boolean, amazon: Boolean, score: Int) {
        setScore(activity, maxOf(score, score(activity)) + POINTS_SAVE)
        maybeAsk(activity, tv, amazon)
    }

    @JvmStatic
    fun sharePhoto(activity: Activity, tv: Boolean) {
        setScore(activity, score(activity) + POINTS_SHARE)
        maybeAsk(activity, tv, SharedConstants.AMAZON_STORE)
    }

    @JvmStatic
    fun listThumbnails(activity: Activity, tv: Boolean, amazon: Boolean) {
        setScore(activity, score(activity) + POINTS_BROWSE)
        maybeAsk(activity, tv, amazon)
    }

    @JvmStatic
    fun showInfo(activity: Activity, tv: Boolean, amazon: Boolean) {
        setScore(activity, score(activity) + POINTS_BROWSE)
        maybeAsk(activity, tv, amazon)
    }

    @JvmStatic
    fun afterSlideshow(activity: Activity, tv: Boolean) {
        setScore(activity, score(activity) + POINTS_SLIDESHOW)
        maybeAsk(activity, tv, SharedConstants.AMAZON_STORE)
    }

    /** The account sheet was opened; may offer the review there. */
    @JvmStatic
    fun accountSheet(activity: Activity, tv: Boolean, amazon: Boolean) {
        maybeAsk(activity, tv, amazon)
    }

    /** True when the store's own review prompt can be shown on this device. */
    @JvmStatic
    fun hasGooglePlayPrompt(activity: Activity, tv: Boolean): Boolean {
        if (tv || SharedConstants.AMAZON_STORE)
            return false
        return try {
            activity.packageManager.getPackageInfo(PLAY_STORE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Shows the store's review prompt now, whatever the score; unless force, not when the user
     * already went to rate or was asked within the period.
     */
    @JvmStatic
    fun askGooglePlay(activity: Activity, force: Boolean) {
        if (force || mayAsk(activity))
            ask(activity, false, false)
    }

    /** A review is to be asked for as soon as the album screen is back. */
    @JvmStatic
    fun reviewImmediate(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_REVIEW_IMMEDIATE, false)

    @JvmStatic
    fun setReviewImmediate(context: Context, immediate: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_REVIEW_IMMEDIATE, immediate).apply()
    }

    private fun setScore(activity: Activity, score: Int) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(PREF_SCORE, score).apply()
    }

    private fun maybeAsk(activity: Activity, tv: Boolean, amazon: Boolean) {
        if (score(activity) >= PROMPT_SCORE && mayAsk(activity))
            ask(activity, tv, amazon)
    }

    private fun mayAsk(activity: Activity): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        return !activity.isFinishing && !prefs.getBoolean(PREF_RATED, false) &&
            System.currentTimeMillis() - prefs.getLong(PREF_ASKED, 0) >= PROMPT_INTERVAL
    }

    /**
     * The prompt. On TV the short store link is shown to visit from another device; elsewhere
     * Rate opens the store's review page.
     */
    private fun ask(activity: Activity, tv: Boolean, amazon: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs.edit().putLong(PREF_ASKED, System.currentTimeMillis()).apply()
        Analytics.logEvent("review_prompt")
        val builder = MaterialDialog.Builder(activity).title(R.string.review_title)
        if (tv) {
            val link = if (amazon) SharedConstants.AMAZON_REVIEW_SHORT else SharedConstants.GOOGLE_PLAY_REVIEW_SHORT
            builder.content(activity.getString(R.string.review_message_tv, link))
                .positiveText(R.string.dialog_ok)
        } else {
            val link = if (amazon) SharedConstants.AMAZON_REVIEW_LONG else SharedConstants.GOOGLE_PLAY_REVIEW_LONG
            builder.content(R.string.review_message)
                .positiveText(R.string.review_rate)
                .negativeText(R.string.review_later)
                .onPositive { _, _ ->
                    Analytics.logEvent("review_rate")
                    prefs.edit().putBoolean(PREF_RATED, true).apply()
                    SharedConstants.openUrlWithPreferredBrowser(activity, link)
                }
        }
        builder.show()
    }
}
