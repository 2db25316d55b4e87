package com.bravazo.sharedlibrary.settings

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceActivity
import androidx.appcompat.app.AppCompatActivity

/**
 * Chooses what shows around photos that leave part of the screen free ("slideBackground":
 * "black", "white", "blur", "blur_dark"…). The companion wires the row of the display
 * settings that opens this screen.
 */
// SKELETON: the choice list of this screen.
class SlideBackgroundSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SKELETON: show the background choices, store the picked one under "slideBackground",
        // finish.
    }

    companion object {
        const val PREF_KEY = "slideBackground"

        private var sSummary: CharSequence? = null

        /** Makes the "slideBackground" row of activity open this screen and show summary. */
        @JvmStatic
        fun configurePreference(activity: PreferenceActivity, summary: String) {
            sSummary = summary
            @Suppress("DEPRECATION")
            val preference = activity.findPreference(PREF_KEY) ?: return
            preference.intent = Intent(activity, SlideBackgroundSettingsActivity::class.java)
            preference.summary = summary
        }

        /** Shows the row's summary again (after this screen changed the setting). */
        @JvmStatic
        fun refreshPreferenceSummary(activity: PreferenceActivity) {
            @Suppress("DEPRECATION")
            val preference = activity.findPreference(PREF_KEY) ?: return
            if (sSummary != null)
                preference.summary = sSummary
        }
    }
}
