package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.util.concurrent.TimeUnit

/**
 * The purchase screen: the offers of the store, the trial state, restore, and the licence-server
 * exchanges (extras: "reminder" text of a trial reminder, "business" the business offer only,
 * "onboarding" opened at the end of the onboarding wizard).
 */
class IAPActivity : AppCompatActivity() {

    private var business = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.iap)
        business = intent.getBooleanExtra(EXTRA_BUSINESS, false)
        val onboarding = intent.getBooleanExtra(EXTRA_ONBOARDING, false)

        val reminder = intent.getStringExtra(EXTRA_REMINDER)
        if (reminder != null) {
            val reminderView = view<TextView>(R.id.iap_reminder)
            reminderView.text = reminder
            reminderView.visibility = View.VISIBLE
        }
        view<TextView>(R.id.iap_title).setText(if (business) R.string.business_license else R.string.iap_title)
        view<TextView>(R.id.iap_features).setText(if (business) R.string.iap_business_features else R.string.iap_features)

        // With iap_pro_is_lifetime Pro is sold once only: no subscriptions and no separate
        // business licence. The yearly offer is for installs that may be shown it.
        val proIsLifetime = RemoteConfig.bool("iap_pro_is_lifetime")
        val canShowYearly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("can_show_yearly", false)
        offer(R.id.iap_yearly, IAP.SKU_PRO_YEARLY, !business && !proIsLifetime && canShowYearly)
        offer(R.id.iap_monthly, IAP.SKU_PRO_MONTHLY, !business && !proIsLifetime)
        offer(R.id.iap_lifetime, IAP.SKU_PRO, !business)
        offer(R.id.iap_business, IAP.SKU_BUSINESS, business || !proIsLifetime)

        view<View>(R.id.iap_restore).setOnClickListener { restore() }
        val close = view<Button>(R.id.iap_close)
        if (onboarding && IAP.isTrial(this))
            close.setText(R.string.iap_continue_trial)
        close.setOnClickListener {
            Analytics.logEvent("iap_close")
            finish()
        }
        IAP.purchasesChanged = Runnable { if (!isFinishing) showState() }
    }

    override fun onResume() {
        super.onResume()
        IAP.refreshPurchases(this)
        showState()
    }

    override fun onDestroy() {
        IAP.purchasesChanged = null
        super.onDestroy()
    }

    private fun <T : View> view(id: Int): T = ActivityCompat.requireViewById(this, id)

    private fun offer(id: Int, sku: String, shown: Boolean) {
        val button = view<View>(id)
        button.visibility = if (shown) View.VISIBLE else View.GONE
        button.setOnClickListener {
            Analytics.logEvent("iap_buy_$sku")
            if (!IAP.purchase(this, sku))
                Toast.makeText(this, R.string.iap_store_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    /** What the user has now: a licence, the days of trial left, or the ended trial. */
    private fun showState() {
        val state = view<TextView>(R.id.iap_state)
        when {
            IAP.isEntitled(this) && !IAP.isTrial(this) -> state.setText(R.string.iap_owned)
            IAP.isTrial(this) -> {
                val days = minOf(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1)
                state.text = getString(R.string.iap_trial_left, days)
            }
            else -> state.setText(R.string.iap_trial_ended)
        }
    }

    /** Asks the store again and, off the UI thread, the licence server to restore for this user. */
    private fun restore() {
        Analytics.logEvent("iap_restore")
        IAP.refreshPurchases(this)
        Toast.makeText(this, R.string.iap_restore_checking, Toast.LENGTH_SHORT).show()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val user = prefs.getString(IAP.IAP_REGISTERED_EMAIL, null) ?: prefs.getString("crashlyticsUserId", null)
        Thread { sendRestore(this, (user ?: "") + " iap_screen") }.start()
    }

    companion object {
        const val EXTRA_BUSINESS = "business"
        const val EXTRA_ONBOARDING = "onboarding"
        const val EXTRA_REMINDER = "reminder"

        /**
         * Sends this install's licence data to the licence server. Blocks; call off the UI thread.
         * Once the server has accepted it ("reported_support_code") it is not sent again.
         */
        @JvmStatic
        fun sendLicenseData(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val accepted = IAP.post("license", linkedMapOf(
                "app" to context.packageName,
                "code" to IAP.licenseCode(context),
                "support" to prefs.getString("crashlyticsUserId", null),
                "email" to prefs.getString(IAP.IAP_REGISTERED_EMAIL, null),
                "first_login" to prefs.getLong("app_first_login", 0).toString(),
                "purchases" to IAP.purchaseTokens().joinToString(","),
                "device" to Build.MANUFACTURER + " " + Build.MODEL))
            if (accepted)
                prefs.edit().putBoolean("reported_support_code", true).apply()
            else
                Logger.log("IAP: licence data refused")
        }

        /**
         * Asks the licence server to restore purchases for user. Blocks; call off the UI thread.
         * The user is told the outcome; on acceptance the store is asked again, since the
         * purchases themselves only ever come from the store.
         */
        @JvmStatic
        fun sendRestore(activity: Activity, user: String?) {
            val accepted = IAP.post("restore", linkedMapOf(
                "app" to activity.packageName,
                "user" to user,
                "code" to IAP.licenseCode(activity),
                "purchases" to IAP.purchaseTokens().joinToString(",")))
            activity.runOnUiThread {
                if (accepted)
                    IAP.refreshPurchases(activity)
                if (!activity.isFinishing)
                    Toast.makeText(activity, if (accepted) R.string.iap_restored else R.string.iap_restore_refused, Toast.LENGTH_LONG).show()
            }
        }
    }
}
