package com.bravazo.sharedlibrary.settings

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * A screen that picks one value of a setting: its choices (entries, with the stored values),
 * the current one checked; a pick is stored under key and closes the screen.
 */
abstract class ChoiceSettingsActivity(
    private val key: String,
    private val defaultValue: String,
    private val title: Int,
    private val entries: Int,
    private val values: Int,
) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val toolbar = Toolbar(this)
        layout.addView(toolbar)
        val list = ListView(this)
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(title)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val choices = resources.getStringArray(values)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, resources.getStringArray(entries))
        list.setItemChecked(choices.indexOf(prefs.getString(key, defaultValue)), true)
        list.setOnItemClickListener { _, _, position, _ ->
            prefs.edit().putString(key, choices[position]).apply()
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Wiring of the settings row that opens a choice screen. */
    internal class Row(
        private val key: String,
        private val screen: Class<out ChoiceSettingsActivity>,
        private val entries: Int,
        private val values: Int,
    ) {
        private var mSummary: CharSequence? = null

        /** Makes the row of activity open the screen; summary describes the setting. */
        fun configure(activity: PreferenceActivity, summary: String) {
            mSummary = summary
            @Suppress("DEPRECATION")
            val preference = activity.findPreference(key) ?: return
            preference.intent = Intent(activity, screen)
            refresh(activity)
        }

        /** The row shows the current choice, or the description while nothing was chosen. */
        fun refresh(activity: PreferenceActivity) {
            @Suppress("DEPRECATION")
            val preference = activity.findPreference(key) ?: return
            val current = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null)
            val index = activity.resources.getStringArray(values).indexOf(current)
            val summary = if (index >= 0) activity.resources.getStringArray(entries)[index] else mSummary
            if (summary != null)
                preference.summary = summary
        }
    }
}
