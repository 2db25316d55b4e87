package com.bravazo.dropfolio;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

/**
 * The slideshow settings screen (used in place of SettingsActivity by SCREENSPACE builds): timing,
 * order, transitions and videos, the overlays (captions, date, clock, weather with its place,
 * map), and the nightly sleep window. The gallery reads every key directly.
 */
public class SettingsSlideshowActivity extends AppCompatPreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_slideshow);
		setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.layout.settings_slideshow);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		String key = preference.getKey();
		if ("weatherLocation".equals(key))
		{
			// GeolocationLookupActivity stores the chosen place; onResume shows it.
			startActivity(new Intent(this, GeolocationLookupActivity.class));
			return true;
		}
		if ("sleepStart".equals(key) || "sleepEnd".equals(key))
		{
			pickTime(key);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Asks for the start ("sleepStart") or end ("sleepEnd") of the sleep window and stores it as
	 * the hour and minute preferences the gallery reads (sleepStartHour, sleepStartMinute…).
	 */
	private void pickTime(final String key)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The defaults are the gallery's: asleep from midnight to 7:00.
		int hour = prefs.getInt(key + "Hour", "sleepStart".equals(key) ? 0 : 7);
		int minute = prefs.getInt(key + "Minute", 0);
		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(key + "Hour", hourOfDay);
				editor.putInt(key + "Minute", minute);
				SDKHelper.commit(editor);
				showSummaries();
			}
		}, hour, minute, android.text.format.DateFormat.is24HourFormat(this));
		dialog.show();
	}

	/**
	 * Shows the weather place and the sleep times in their rows.
	 */
	private void showSummaries()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Preference weather = findPreference("weatherLocation");
		if (weather != null)
		{
			String location = prefs.getString("weatherLocation", null);
			if (location == null)
				weather.setSummary(R.string.pref_weatherLocation_summary);
			else
				weather.setSummary(location);
		}
		Preference start = findPreference("sleepStart");
		if (start != null)
			start.setSummary(formatTime(prefs.getInt("sleepStartHour", 0), prefs.getInt("sleepStartMinute", 0)));
		Preference end = findPreference("sleepEnd");
		if (end != null)
			end.setSummary(formatTime(prefs.getInt("sleepEndHour", 7), prefs.getInt("sleepEndMinute", 0)));
	}

	private String formatTime(int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		return android.text.format.DateFormat.getTimeFormat(this).format(calendar.getTime());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View view = findViewById(R.id.mainLayout);
		if (view != null)
		{
			int padding = prefs.getInt("calibrate", 0);
			view.setPadding(padding, padding + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), padding, padding);
		}
		showSummaries();
		super.onResume();
	}
}
