/*
 * Shows release notes once per version: reads the last version seen from default preferences,
 * keeps the notes newer than it within the given range, newest first, and stores the current
 * version before showing them.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog

object WhatsNew {
    private const val PREF_WHATS_NEW = "whatsnew"

    /**
     * Shows the notes of the versions after the last one this install saw ("whatsnew"), from
     * firstVersion up to currentVersion, then records currentVersion. The notes are the
     * whats_new_notes items, "VERSION|text".
     */
    @JvmStatic
    fun show(activity: Activity, firstVersion: Int, currentVersion: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val seen = prefs.getInt(PREF_WHATS_NEW, 0)
        // This install already saw currentVersion, so there is nothing to show; a fresh install
        // reads 0.
        if (seen >= currentVersion)
            return
        val notes = activity.resources.getStringArray(R.array.whats_new_notes)
            .mapNotNull { item ->
                val bar = item.indexOf('|')
                // Items without a leading number before the bar are dropped: "12|Fix" gives (12,
                // "Fix"), and "|Fix" is skipped.
                val version = if (bar > 0) item.substring(0, bar).trim().toIntOrNull() else null
                if (version == null) null else version to item.substring(bar + 1).trim()
            }
            .filter { (version, _) -> version in firstVersion..currentVersion && version > seen }
            .sortedByDescending { it.first }
            .map { it.second }
        // Stored even when no dialog follows, so these notes are not offered again.
        prefs.edit().putInt(PREF_WHATS_NEW, currentVersion).apply()
        if (notes.isEmpty() || activity.isFinishing)
            return
        MaterialDialog.Builder(activity)
            .title(R.string.whats_new_title)
            .content(notes.joinToString("\n\n"))
            .positiveText(R.string.dialog_ok)
            .show()
    }
}
