package com.bravazo.sharedlibrary

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Answers of the purchase FAQ rows (licences, restoring purchases, subscriptions) shared by the
 * apps' FAQ and support screens.
 */
object FAQUtils {
    private const val PURCHASE_PAGE = "https://www.photoapp.example/pro"

    /**
     * Handles a tap on the FAQ row key; true when the key was one of the FAQ rows. Off TV the
     * answer opens in the browser; on TV, or when no browser opens it, it is shown in-app. From
     * the answer the purchase screen can be opened.
     */
    @JvmStatic
    fun handlePreference(activity: Activity, key: String?): Boolean {
        if (key == null)
            return false
        val business = when (key) {
            "oneTime" -> false
            "business" -> true
            else -> return false
        }
        Analytics.logEvent("action_faq_$key")
        if (!SharedConstants.isTV(activity)) {
            try {
                SharedConstants.openOrDisplayWebpage(activity, PURCHASE_PAGE, "", "", false)
                return true
            } catch (t: Throwable) {
                Logger.log("FAQ page not opened", t)
            }
        }
        val title = activity.getString(if (business) R.string.business_license else R.string.pref_oneTime)
        val answer = activity.getString(if (business) R.string.faq_business_license_answer else R.string.pref_oneTime_summary)
        MaterialDialog.Builder(activity)
            .title(title)
            .content(answer)
            .positiveText(R.string.iap_title)
            .negativeText(R.string.dialog_ok)
            .onPositive { _, _ -> IAP.show(activity, business) }
            .show()
        return true
    }
}
