package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context

/**
 * Licence state: the free trial, in-app purchases (store billing) and licences registered with
 * the vendor's licence server. Every gate of the app asks here.
 */
object IAP {
    /** Preference holding the e-mail address a licence is registered to. */
    const val IAP_REGISTERED_EMAIL = "iap_registered_email"

    /** Sets up store billing with the app's store key; amazon picks the Amazon store. */
    @JvmStatic
    fun init(context: Context, key: String?, amazon: Boolean) {
        // SKELETON: connect the store billing client.
        TODO("SKELETON")
    }

    /** Re-registers a licence already stored on this device with the licence server. */
    @JvmStatic
    fun registerExisting(context: Context) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Asks the store for the current purchases again. */
    @JvmStatic
    fun refreshPurchases(activity: Activity) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Paid, or still within the trial. */
    @JvmStatic
    fun isEntitled(context: Context): Boolean {
        // SKELETON: never answers entitled by default.
        TODO("SKELETON")
    }

    /** Within the trial and not paid. */
    @JvmStatic
    fun isTrial(context: Context): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Milliseconds of trial left, 0 once expired. */
    @JvmStatic
    fun trialRemaining(context: Context): Long {
        // SKELETON
        TODO("SKELETON")
    }

    /** The app runs as a free (trial then purchase) app rather than a paid download. */
    @JvmStatic
    fun isFree(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun isBusiness(context: Context): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun isLifetime(context: Context): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Bought under an older licensing scheme. */
    @JvmStatic
    fun isLegacy(context: Context): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun isRegistered(activity: Activity): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** The store account email was seen but is not registered with the licence server yet. */
    @JvmStatic
    fun needsGooglePlayRegistration(activity: Activity): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Registers email's store purchases with the licence server. */
    @JvmStatic
    fun registerGooglePlay(context: Context, email: String?) {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun saveGooglePlayUser(activity: Activity, email: String?) {
        // SKELETON
        TODO("SKELETON")
    }

    /** The licence code shown in the support screen (grouped for reading out). */
    @JvmStatic
    fun getFormattedLicenseCode(activity: Activity): String {
        // SKELETON
        TODO("SKELETON")
    }

    /** Signs the licence state out with the account. */
    @JvmStatic
    fun logout(activity: Activity) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Counts a slideshow (trial prompts are paced by it). */
    @JvmStatic
    fun incrementSlideshow(context: Context) {
        // SKELETON
        TODO("SKELETON")
    }

    /** The purchase screen may be offered now. */
    @JvmStatic
    fun canShow(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun canShowOnSlideshow(activity: Activity): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    @JvmStatic
    fun showOnSlideshow(activity: Activity) {
        // SKELETON
        TODO("SKELETON")
    }

    /** A standard licence would gain from the business upgrade. */
    @JvmStatic
    fun promptBusinessUpgrade(activity: Activity): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Opens the purchase screen; business shows the business offer, onboarding the paywall. */
    @JvmStatic
    @JvmOverloads
    fun show(activity: Activity, business: Boolean = false, onboarding: Boolean = false) {
        // SKELETON: start IAPActivity.
        TODO("SKELETON")
    }
}
