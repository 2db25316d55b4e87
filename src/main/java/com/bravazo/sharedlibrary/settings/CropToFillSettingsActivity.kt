package com.bravazo.sharedlibrary.settings

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceActivity
import androidx.appcompat.app.AppCompatActivity

/**
 * Chooses how photos fill the screen ("cropToFill": "never", "orientation" or "always"). The
 * companion wires the row of the display settings that opens this screen.
 */
// SKELETON: the choice list of this screen.
class CropToFillSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SKELETON: show the three choices, store the picked one under "cropToFill", finish.
    }

    companion object {
        const val PREF_KEY = "cropToFill"

        private var sSummary: CharSequence? = null

        /** Makes the "cropToFill" row of activity open this screen and show summary. */
        @JvmStatic
        fun configurePreference(activity: PreferenceActivity, summary: String) {
            sSummary = summary
            @Suppress("DEPRECATION")
            val preference = activity.findPreference(PREF_KEY) ?: return
            preference.intent = Intent(activity, CropToFillSettingsActivity::class.java)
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
