package com.bravazo.sharedlibrary.settings

import android.preference.PreferenceActivity
import com.bravazo.sharedlibrary.R

/**
 * Chooses how photos fill the screen ("cropToFill": "never", "orientation" or "always"). The
 * companion wires the row of the display settings that opens this screen.
 */
class CropToFillSettingsActivity : ChoiceSettingsActivity(PREF_KEY, "never", R.string.pref_cropToFill, R.array.cropToFill_entries, R.array.cropToFill_values) {

    companion object {
        const val PREF_KEY = "cropToFill"

        private val ROW = Row(PREF_KEY, CropToFillSettingsActivity::class.java, R.array.cropToFill_entries, R.array.cropToFill_values)

        /** Makes the "cropToFill" row of activity open this screen; summary describes it. */
        @JvmStatic
        fun configurePreference(activity: PreferenceActivity, summary: String) = ROW.configure(activity, summary)

        /** Shows the row's summary again (after this screen changed the setting). */
        @JvmStatic
        fun refreshPreferenceSummary(activity: PreferenceActivity) = ROW.refresh(activity)
    }
}
