package com.bravazo.sharedlibrary.settings

import android.preference.PreferenceActivity
import com.bravazo.sharedlibrary.R

/**
 * Chooses what shows around photos that leave part of the screen free ("slideBackground":
 * "black", "blur", "blur_dark", "muted", "muted_light" or "muted_dark"). The companion wires the
 * row of the display settings that opens this screen.
 */
class SlideBackgroundSettingsActivity : ChoiceSettingsActivity(PREF_KEY, "black", R.string.pref_slideBackground, R.array.slideBackground_entries, R.array.slideBackground_values) {

    companion object {
        const val PREF_KEY = "slideBackground"

        private val ROW = Row(PREF_KEY, SlideBackgroundSettingsActivity::class.java, R.array.slideBackground_entries, R.array.slideBackground_values)

        /** Makes the "slideBackground" row of activity open this screen; summary describes it. */
        @JvmStatic
        fun configurePreference(activity: PreferenceActivity, summary: String) = ROW.configure(activity, summary)

        /** Shows the row's summary again (after this screen changed the setting). */
        @JvmStatic
        fun refreshPreferenceSummary(activity: PreferenceActivity) = ROW.refresh(activity)
    }
}
