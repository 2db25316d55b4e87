package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.json.JSONObject
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Licence state: the free trial, in-app purchases (store billing) and licences registered with
 * the vendor's licence server. Every gate of the app asks here.
 *
 * Entitled means a purchase the store reports, or the trial: it runs from the first login
 * ("app_first_login") for RemoteConfig "trial_days" days. Purchases are held only as the store
 * last reported them; the licence server records who bought, it grants nothing.
 */
object IAP {
    /** Preference holding the e-mail address a licence is registered to. */
    const val IAP_REGISTERED_EMAIL = "iap_registered_email"

    /** Where the licence server is (system property sharedlibrary.license); ends with "/". */
    @JvmField
    var LICENSE_SERVER: String = System.getProperty("sharedlibrary.license") ?: "https://www.photoapp.example/license/"

    /** One-time purchases. */
    internal const val SKU_PRO = "pro"
    internal const val SKU_BUSINESS = "business"
    /** The unlock of the older licensing scheme, before the trial. */
    internal const val SKU_LEGACY = "unlock"
    /** Subscriptions. */
    internal const val SKU_PRO_MONTHLY = "pro_monthly"
    internal const val SKU_PRO_YEARLY = "pro_yearly"

    private const val PREF_FIRST_LOGIN = "app_first_login"
    private const val PREF_FIRST_SEEN = "first_seen_time"
    private const val PREF_GOOGLE_PLAY_USER = "iap_google_play_user"
    private const val PREF_LICENSE_CODE = "iap_license_code"
    private const val PREF_SLIDESHOWS = "iap_slideshows"
    private const val PREF_SLIDESHOW_PROMPT = "iap_slideshow_prompt"
    private const val PREF_BUSINESS_PROMPT = "iap_business_prompt"
    private const val PREF_HAS_BEEN_SUBSCRIBER = "has_been_subscriber"

    /** A trial user is offered the purchase instead of every this many slideshows. */
    private const val SLIDESHOWS_PER_PROMPT = 5
    /** Slideshows after which a standard licence is offered the business one, at most monthly. */
    private const val BUSINESS_SLIDESHOWS = 100
    private val BUSINESS_PROMPT_INTERVAL = TimeUnit.DAYS.toMillis(30)

    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private var client: BillingClient? = null
    /** The store key given to init; kept, not read (the SystemUtils.de keys stay opaque here). */
    private var storeKey: String? = null

    @Volatile private var ready = false
    @Volatile private var ownedProducts: Set<String> = emptySet()
    @Volatile private var ownedSubscriptions: Set<String> = emptySet()
    @Volatile private var purchaseTokens: List<String> = emptyList()

    /** Run on the main thread whenever the store reported purchases (the open purchase screen). */
    internal var purchasesChanged: Runnable? = null

    private val purchasesUpdated = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            Analytics.logEvent("iap_purchase")
            val context = SharedConstants.APPLICATION_CONTEXT
            updatePurchases(context, purchases.filter { it.skus.any { sku -> isSubscription(sku) } }, true, false)
            updatePurchases(context, purchases.filter { it.skus.none { sku -> isSubscription(sku) } }, false, false)
        } else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.log("Purchase failed: " + result.responseCode + " " + result.debugMessage)
        }
    }

    /**
     * Sets up store billing with the app's store key; amazon picks the Amazon store, whose SDK is
     * not part of this build: there no purchases are ever reported.
     */
    @JvmStatic
    fun init(context: Context, key: String?, amazon: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getLong(PREF_FIRST_SEEN, 0) == 0L)
            prefs.edit().putLong(PREF_FIRST_SEEN, System.currentTimeMillis()).apply()
        client?.endConnection()
        client = null
        ready = false
        ownedProducts = emptySet()
        ownedSubscriptions = emptySet()
        purchaseTokens = emptyList()
        storeKey = key
        if (amazon) {
            Logger.log("IAP: Amazon store not available")
            return
        }
        client = BillingClient.newBuilder(context.applicationContext)
            .setListener(purchasesUpdated)
            .enablePendingPurchases()
            .build()
        connect(context.applicationContext)
    }

    private fun connect(context: Context) {
        val store = client ?: return
        store.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (client !== store)
                    return
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    ready = true
                    queryPurchases(context)
                } else {
                    Logger.log("IAP: store setup failed " + billingResult.responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                ready = false
            }
        })
    }

    private fun queryPurchases(context: Context) {
        val store = client ?: return
        store.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            if (client === store && result.responseCode == BillingClient.BillingResponseCode.OK)
                updatePurchases(context, purchases, false, true)
        }
        store.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
            if (client === store && result.responseCode == BillingClient.BillingResponseCode.OK)
                updatePurchases(context, purchases, true, true)
        }
    }

    /**
     * Takes the store's report of purchases of one type: a full answer (replace) or the outcome
     * of a purchase flow.
     */
    private fun updatePurchases(context: Context?, purchases: List<Purchase>, subscriptions: Boolean, replace: Boolean) {
        val bought = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        val skus = bought.flatMap { it.skus }.toSet()
        if (subscriptions)
            ownedSubscriptions = if (replace) skus else ownedSubscriptions + skus
        else
            ownedProducts = if (replace) skus else ownedProducts + skus
        purchaseTokens = (purchaseTokens + bought.map { it.purchaseToken }).distinct()
        if (subscriptions && skus.isNotEmpty() && context != null)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_HAS_BEEN_SUBSCRIBER, true).apply()
        purchasesChanged?.run()
    }

    private fun isSubscription(sku: String) = sku == SKU_PRO_MONTHLY || sku == SKU_PRO_YEARLY

    private fun isPurchased(): Boolean =
        ownedSubscriptions.any { isSubscription(it) } ||
            ownedProducts.any { it == SKU_PRO || it == SKU_BUSINESS || it == SKU_LEGACY }

    /**
     * Registers a store account seen at an earlier login that the licence server has not
     * accepted yet; the exchange runs on its own thread.
     */
    @JvmStatic
    fun registerExisting(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val user = prefs.getString(PREF_GOOGLE_PLAY_USER, null) ?: return
        if (user == prefs.getString(IAP_REGISTERED_EMAIL, null))
            return
        val appContext = context.applicationContext
        Thread { registerGooglePlay(appContext, user) }.start()
    }

    /** Asks the store for the current purchases again. */
    @JvmStatic
    fun refreshPurchases(activity: Activity) {
        if (client == null)
            return
        if (ready)
            queryPurchases(activity.applicationContext)
        else
            connect(activity.applicationContext)
    }

    /** Paid, or still within the trial. */
    @JvmStatic
    fun isEntitled(context: Context): Boolean = isPurchased() || isTrial(context)

    /** Within the trial and not paid. */
    @JvmStatic
    fun isTrial(context: Context): Boolean = !isPurchased() && trialRemaining(context) > 0

    /**
     * Milliseconds of trial left, 0 once expired. Before the first login the whole trial is
     * still ahead.
     */
    @JvmStatic
    fun trialRemaining(context: Context): Long {
        val length = TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days"))
        val start = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_FIRST_LOGIN, 0)
        if (start <= 0)
            return length
        return (start + length - System.currentTimeMillis()).coerceIn(0, length)
    }

    /** The app runs as a free (trial then purchase) app rather than a paid download. */
    @JvmStatic
    fun isFree(): Boolean = RemoteConfig.bool("iap_free")

    @JvmStatic
    fun isBusiness(context: Context): Boolean = SKU_BUSINESS in ownedProducts

    /** Bought once (not a subscription). */
    @JvmStatic
    fun isLifetime(context: Context): Boolean =
        ownedProducts.any { it == SKU_PRO || it == SKU_BUSINESS || it == SKU_LEGACY }

    /** Bought under an older licensing scheme. */
    @JvmStatic
    fun isLegacy(context: Context): Boolean = SKU_LEGACY in ownedProducts

    /** The licence server accepted a registration of this install. */
    @JvmStatic
    fun isRegistered(activity: Activity): Boolean =
        PreferenceManager.getDefaultSharedPreferences(activity).getString(IAP_REGISTERED_EMAIL, null) != null

    /** The store account email was seen but is not registered with the licence server yet. */
    @JvmStatic
    fun needsGooglePlayRegistration(activity: Activity): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val user = prefs.getString(PREF_GOOGLE_PLAY_USER, null) ?: return false
        return user != prefs.getString(IAP_REGISTERED_EMAIL, null)
    }

    /**
     * Registers email's store purchases with the licence server. Blocks; call off the UI thread.
     * Only the server's acceptance makes email the registered one; a refusal leaves it to be
     * tried again at the next start.
     */
    @JvmStatic
    fun registerGooglePlay(context: Context, email: String?) {
        if (email == null)
            return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(PREF_GOOGLE_PLAY_USER, email).apply()
        val accepted = post("register", linkedMapOf(
            "app" to context.packageName,
            "email" to email,
            "code" to licenseCode(context),
            "purchases" to purchaseTokens.joinToString(",")))
        if (accepted)
            prefs.edit().putString(IAP_REGISTERED_EMAIL, email).apply()
        else
            Logger.log("IAP: licence registration refused for this install")
    }

    @JvmStatic
    fun saveGooglePlayUser(activity: Activity, email: String?) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PREF_GOOGLE_PLAY_USER, email).apply()
    }

    /** The licence code shown in the support screen (grouped for reading out). */
    @JvmStatic
    fun getFormattedLicenseCode(activity: Activity): String = licenseCode(activity).chunked(4).joinToString("-")

    /** This install's licence code: made once, at random, and kept. */
    internal fun licenseCode(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        synchronized(this) {
            prefs.getString(PREF_LICENSE_CODE, null)?.let { return it }
            val random = SecureRandom()
            val code = String(CharArray(12) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })
            prefs.edit().putString(PREF_LICENSE_CODE, code).commit()
            return code
        }
    }

    /** Signs the licence state out with the account. */
    @JvmStatic
    fun logout(activity: Activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .remove(IAP_REGISTERED_EMAIL)
            .remove(PREF_GOOGLE_PLAY_USER)
            .apply()
    }

    /** Counts a slideshow (trial prompts are paced by it). */
    @JvmStatic
    fun incrementSlideshow(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt(PREF_SLIDESHOWS, prefs.getInt(PREF_SLIDESHOWS, 0) + 1).apply()
    }

    /** The purchase screen may be offered now: the store is connected. */
    @JvmStatic
    fun canShow(): Boolean = client != null && ready

    /** Every SLIDESHOWS_PER_PROMPT slideshows a trial user is offered the purchase first. */
    @JvmStatic
    fun canShowOnSlideshow(activity: Activity): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val count = prefs.getInt(PREF_SLIDESHOWS, 0)
        return canShow() && count - prefs.getInt(PREF_SLIDESHOW_PROMPT, 0) >= SLIDESHOWS_PER_PROMPT
    }

    @JvmStatic
    fun showOnSlideshow(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        prefs.edit().putInt(PREF_SLIDESHOW_PROMPT, prefs.getInt(PREF_SLIDESHOWS, 0)).apply()
        Analytics.logEvent("iap_show_slideshow")
        show(activity)
    }

    /**
     * A standard licence would gain from the business upgrade: it runs many slideshows. Offered
     * at most once in BUSINESS_PROMPT_INTERVAL.
     */
    @JvmStatic
    fun promptBusinessUpgrade(activity: Activity): Boolean {
        if (!isPurchased() || isBusiness(activity) || !canShow())
            return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        return prefs.getInt(PREF_SLIDESHOWS, 0) >= BUSINESS_SLIDESHOWS &&
            System.currentTimeMillis() - prefs.getLong(PREF_BUSINESS_PROMPT, 0) >= BUSINESS_PROMPT_INTERVAL
    }

    /** Opens the purchase screen; business shows the business offer, onboarding the paywall. */
    @JvmStatic
    @JvmOverloads
    fun show(activity: Activity, business: Boolean = false, onboarding: Boolean = false) {
        if (business)
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(PREF_BUSINESS_PROMPT, System.currentTimeMillis()).apply()
        Analytics.logEvent(if (business) "iap_show_business" else "iap_show")
        val intent = Intent(activity, IAPActivity::class.java)
        intent.putExtra(IAPActivity.EXTRA_BUSINESS, business)
        intent.putExtra(IAPActivity.EXTRA_ONBOARDING, onboarding)
        activity.startActivity(intent)
    }

    /**
     * Starts the store's purchase flow for sku; the store reports the outcome to the listener set
     * in init. False when the store can't start it.
     */
    internal fun purchase(activity: Activity, sku: String): Boolean {
        val store = client
        if (store == null || !ready)
            return false
        val params = BillingFlowParams.newBuilder()
            .setSku(sku)
            .setType(if (isSubscription(sku)) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP)
            .build()
        val result = store.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK)
            Logger.log("IAP: purchase flow not started " + result.responseCode)
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /** The store purchase tokens known now, for the licence server. */
    internal fun purchaseTokens(): List<String> = purchaseTokens

    /**
     * POSTs fields to the licence server's route. True only when it answers {"status":"ok"};
     * a refusal, an error answer or no answer is false.
     */
    internal fun post(route: String, fields: Map<String, String?>): Boolean {
        val body = fields.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v ?: "", "UTF-8")
        }
        return try {
            val answer = HttpUtils.postForm(LICENSE_SERVER + route, null, body)
            JSONObject(answer).optString("status") == "ok"
        } catch (t: Throwable) {
            Logger.log("IAP: licence server $route", t)
            false
        }
    }
}
