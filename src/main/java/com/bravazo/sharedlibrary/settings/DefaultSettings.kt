package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.content.res.XmlResourceParser
import android.preference.PreferenceManager
import com.bravazo.dropfolio.R
import com.bravazo.sharedlibrary.Logger
import org.xmlpull.v1.XmlPullParser

object DefaultSettings {
    /** The app's settings screens: the keys of their rows are the user's settings. */
    private val SCREENS = intArrayOf(
        R.layout.settings,
        R.layout.settings_display,
        R.layout.settings_slideshow,
        R.layout.settings_music,
        R.layout.settings_download,
        R.layout.settings_vlc,
    )

    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    /** Rows of the screens that are not plain settings: read-only mode and the lock stay on. */
    private val KEPT = setOf("readonly", "readonlyPassword", "pin", "biometrics")

    /**
     * Puts every user setting back to its default: each setting of the settings screens is
     * forgotten, so it reads as on a new install. Everything else in the preferences (sign-in,
     * licence, purchase and trial data) is kept, and so are read-only mode with its password and the
     * PIN and biometric lock. True on success.
     */
    @JvmStatic
    fun restore(activity: Activity): Boolean {
        return try {
            val keys = HashSet<String>()
            for (screen in SCREENS)
                keys.addAll(settingKeys(activity.resources.getXml(screen)))
            val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            for (key in keys - KEPT)
                editor.remove(key)
            editor.commit()
        } catch (t: Throwable) {
            Logger.log("restore default settings", t)
            false
        }
    }

    /** The android:key of every row of a preference screen. */
    private fun settingKeys(parser: XmlResourceParser): List<String> {
        val keys = ArrayList<String>()
        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG)
                    parser.getAttributeValue(ANDROID_NS, "key")?.let { keys.add(it) }
                event = parser.next()
            }
        } finally {
            parser.close()
        }
        return keys
    }
}
