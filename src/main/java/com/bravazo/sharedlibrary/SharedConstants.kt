package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.text.Html
import com.afollestad.materialdialogs.MaterialDialog
import java.util.Locale

/**
 * Settings shared by every app built on this library. The app copies its own configuration into
 * the mutable fields once, when its Constants class is initialized (see its static block).
 */
object SharedConstants {
    @JvmField var APPLICATION_CONTEXT: Context? = null

    @JvmField var DEBUG = false
    @JvmField var DEBUG_BUILD = false
    @JvmField var DEBUG_EMAIL = false
    @JvmField var DEBUG_HTTP = false
    @JvmField var DEBUG_NEWACCOUNT = false

    @JvmField var LOG_TAG = "sharedlibrary"
    @JvmField var PACKAGE = ""
    @JvmField var USERAGENT = ""

    @JvmField var AMAZON = false
    @JvmField var AMAZON_DEVICE = false
    @JvmField var AMAZON_DEVICE_FIREOS5 = false
    @JvmField var AMAZON_FIRE_PHONE = false
    @JvmField var AMAZON_TV = false
    @JvmField var AMAZON_NO_GIF = false
    @JvmField var AMAZON_STORE = false

    @JvmField var GOOGLE_PLAY_REVIEW_SHORT = ""
    @JvmField var GOOGLE_PLAY_REVIEW_LONG = ""
    @JvmField var AMAZON_REVIEW_SHORT = ""
    @JvmField var AMAZON_REVIEW_LONG = ""

    /** Package and activity class of the app's purchase FAQ screen. */
    @JvmField var FAQ_PACKAGE_NAME = ""
    @JvmField var FAQ_CLASS_NAME = ""

    /** Build flavour: true only for builds handed out outside the app stores. */
    @JvmField var SIDELOAD = false

    /** Build flavour: true when the service tab starts out sorted by name. */
    @JvmField var DEFAULT_SORT_BY_NAME = false

    /** True while a slideshow runs in the foreground; background work backs off meanwhile. */
    @JvmField var RUNNING_SLIDESHOW = false

    @JvmField var SCREEN_WIDTH = 0
    @JvmField var SCREEN_HEIGHT = 0

    private fun appPackage(): String = APPLICATION_CONTEXT?.packageName ?: PACKAGE

    val isGFolio: Boolean get() = appPackage() == "com.bravazo.gfolio"
    val isPixfolio: Boolean get() = appPackage() == "com.bravazo.photos2" || appPackage() == "com.bravazo.picfolio"
    val isSkyfolio: Boolean get() = appPackage() == "com.bravazo.skyfolio"
    val isNFolio: Boolean get() = appPackage() == "com.bravazo.nfolio"
    val isDFolio: Boolean get() = appPackage() == "com.bravazo.dropfolio"

    @JvmStatic
    fun isJapanese(): Boolean = Locale.getDefault().language == "ja"

    /** Before Android 7 the screen saver was still called Daydream. */
    @JvmStatic
    fun isLegacyDaydream(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.N

    /**
     * Fire TV, Android TV (television-qualified resources) and Chromebooks count as TV.
     */
    @JvmStatic
    fun isTV(context: Context): Boolean {
        if (AMAZON_TV)
            return true
        try {
            if (context.resources.getInteger(R.integer.isTelevision) == 1)
                return true
        } catch (t: Throwable) {
        }
        return try {
            context.packageManager.hasSystemFeature("org.chromium.arc.device_management")
        } catch (t: Throwable) {
            false
        }
    }

    /** True for large and xlarge screen layouts. */
    @JvmStatic
    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    /** A plain dialog with one OK button. Does nothing once the activity is finishing. */
    @JvmStatic
    fun okDialog(activity: Activity, title: String?, message: String?) {
        if (activity.isFinishing)
            return
        activity.runOnUiThread {
            try {
                val builder = MaterialDialog.Builder(activity)
                if (title != null)
                    builder.title(title)
                builder.content(message ?: "")
                    .positiveText(R.string.dialog_ok)
                    .show()
            } catch (t: Throwable) {
                Logger.log("okDialog", t)
            }
        }
    }

    /** Opens the url in the user's default browser; nothing happens when none is installed. */
    @JvmStatic
    fun openUrlWithPreferredBrowser(activity: Activity, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.log("No browser for $url", e)
        }
    }

    /**
     * With display set, the content (HTML) is shown in a dialog titled title. Otherwise url is
     * opened in a browser, and a failure to do so (no url, no browser) is thrown to the caller,
     * which then displays the content itself.
     */
    @JvmStatic
    fun openOrDisplayWebpage(activity: Activity, url: String, content: String, title: String, display: Boolean) {
        if (display) {
            MaterialDialog.Builder(activity)
                .title(title)
                .content(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(content))
                .positiveText(R.string.dialog_ok)
                .show()
        } else {
            if (url.isBlank())
                throw ActivityNotFoundException("No page to open")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        }
    }
}
