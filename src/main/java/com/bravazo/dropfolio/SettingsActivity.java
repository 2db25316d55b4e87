package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * The settings hub (extras "account" and, from the gallery, "gallery"): leads to the display,
 * slideshow, music, download and sync, support and purchase settings screens, and hands the
 * strongest result they return (a new account, then a refresh) back to the screen that opened it.
 */
public class SettingsActivity extends AppCompatPreferenceActivity
{
	private static final int	SETTINGS_REQUEST = 1;

	private int					m_result = RESULT_CANCELED;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings);
		setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.layout.settings);
	}

	/**
	 * The screen behind a row of the hub, null for any other row.
	 */
	static Class<?> screenFor(String key)
	{
		if ("display".equals(key))
			return SettingsDisplayActivity.class;
		if ("slideshow".equals(key))
			return SettingsSlideshowActivity.class;
		if ("music".equals(key))
			return SettingsMusicActivity.class;
		if ("downloads".equals(key))
			return SettingsDownloadActivity.class;
		if ("support".equals(key))
			return SettingsSupportActivity.class;
		if ("purchase".equals(key))
			return SettingsPurchaseFAQActivity.class;
		return null;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		Class<?> screen = screenFor(preference.getKey());
		if (screen != null)
		{
			// The extras the hub was opened with go on to the screen.
			Intent intent = new Intent(this, screen);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startActivityForResult(intent, SETTINGS_REQUEST);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SETTINGS_REQUEST && rank(resultCode) > rank(m_result))
		{
			m_result = resultCode;
			setResult(m_result);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * How much a result asks of the caller: a new account outweighs a cascading refresh, which
	 * outweighs a full refresh, which outweighs a light one; anything else asks nothing.
	 */
	static int rank(int resultCode)
	{
		if (resultCode == Constants.RESULT_NEWACCOUNT)
			return 4;
		if (resultCode == Constants.RESULT_CASCADING_REFRESH)
			return 3;
		if (resultCode == Constants.RESULT_REFRESH)
			return 2;
		if (resultCode == Constants.RESULT_LIGHT_REFRESH)
			return 1;
		return 0;
	}

	@Override
	protected void onDestroy()
	{
		SelectAlbumActivity.checkLogging(this);
		super.onDestroy();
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
			// The same calibration padding as the other settings screens, with room at the top
			// on TV.
			int padding = prefs.getInt("calibrate", 0);
			view.setPadding(padding, padding + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), padding, padding);
		}
		super.onResume();
	}
}
