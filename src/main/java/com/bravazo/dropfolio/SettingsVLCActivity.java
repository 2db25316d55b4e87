/*
 * Builds the screen that picks which video formats go to the external VLC player. onCreate
 * inflates the format toggles, sets their enabled state from "allowVLC" through evaluateEnabled,
 * and shows a warning banner. When the remote flag "vlc_modern_formats" is off, it removes the
 * MKV, MP4 and MOV toggles that are not already on. A click on "installVLC" opens a store page,
 * and a click on "allowVLC" runs evaluateEnabled again. onPause and onResume keep the same
 * app-lock stamp and calibration padding as the support screen.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;

public class SettingsVLCActivity extends AppCompatPreferenceActivity
	{
	@Override
	public void onStart()
		{
		super.onStart();
		}
	
	@Override
	public void onStop()
		{
		super.onStop();
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(com.bravazo.sharedlibrary.R.string.settings_vlc);
		setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
		enableBackButton();
		addPreferencesFromResource(R.layout.settings_vlc);
		// This runs before the optional toggles are removed. Later calls from the click handler
		// find them gone, which is why those three lookups are null-checked.
		evaluateEnabled();
		// The warning is shown by default, and its text is hidden below whenever an optional
		// toggle is removed.
		findViewById(R.id.warning_layout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.warning_layout_text)).setText(com.bravazo.sharedlibrary.R.string.vlc_warning);
		((TextView)findViewById(R.id.warning_layout_text)).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		if (!RemoteConfig.bool("vlc_modern_formats"))
			{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Only toggles stored as off are removed; one already switched on stays on screen.
			if (!preferences.getBoolean("vlcMKV", false))
				{
				Preference vlcMKV = findPreference("vlcMKV");
				if (vlcMKV != null)
					{
					PreferenceCategory pCat = (PreferenceCategory)findPreference("typesCategory");
					// Removing a toggle hides just the warning's text view, not warning_layout
					// itself.
					pCat.removePreference(vlcMKV);
					((TextView)findViewById(R.id.warning_layout_text)).setVisibility(View.GONE);
					}
				}
			if (!preferences.getBoolean("vlcMP4", false))
				{
				Preference vlcMKV = findPreference("vlcMP4");
				if (vlcMKV != null)
					{
					PreferenceCategory pCat = (PreferenceCategory)findPreference("typesCategory");
					pCat.removePreference(vlcMKV);
					((TextView)findViewById(R.id.warning_layout_text)).setVisibility(View.GONE);
					}
				}
			if (!preferences.getBoolean("vlcMOV", false))
				{
				Preference vlcMKV = findPreference("vlcMOV");
				if (vlcMKV != null)
					{
					PreferenceCategory pCat = (PreferenceCategory)findPreference("typesCategory");
					pCat.removePreference(vlcMKV);
					((TextView)findViewById(R.id.warning_layout_text)).setVisibility(View.GONE);
					}
				}
			}
		}
	
	/**
	 * Enables every format toggle still on the screen when "allowVLC" is on, and disables them all
	 * when it is off.
	 */
	private void evaluateEnabled()
		{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The false default leaves every toggle disabled until the user opts in.
		boolean allowVLC = preferences.getBoolean("allowVLC", false);
		Preference vlcAVI = getPreferenceScreen().getPreferenceManager().findPreference("vlcAVI");
		vlcAVI.setEnabled(allowVLC);
		Preference vlcFLV = getPreferenceScreen().getPreferenceManager().findPreference("vlcFLV");
		vlcFLV.setEnabled(allowVLC);
		Preference vlcM4V = getPreferenceScreen().getPreferenceManager().findPreference("vlcM4V");
		vlcM4V.setEnabled(allowVLC);
		Preference vlcMKV = getPreferenceScreen().getPreferenceManager().findPreference(("vlcMKV"));
		if (vlcMKV != null)
			vlcMKV.setEnabled(allowVLC);
		Preference vlcMP4 = getPreferenceScreen().getPreferenceManager().findPreference(("vlcMP4"));
		if (vlcMP4 != null)
			vlcMP4.setEnabled(allowVLC);
		Preference vlcMPG = getPreferenceScreen().getPreferenceManager().findPreference("vlcMPG");
		vlcMPG.setEnabled(allowVLC);
		Preference vlcMPEG = getPreferenceScreen().getPreferenceManager().findPreference("vlcMPEG");
		vlcMPEG.setEnabled(allowVLC);
		Preference vlcMOV = getPreferenceScreen().getPreferenceManager().findPreference("vlcMOV");
		if (vlcMOV != null)
			vlcMOV.setEnabled(allowVLC);
		Preference vlcMPG2 = getPreferenceScreen().getPreferenceManager().findPreference("vlcMPG");
		vlcMPG2.setEnabled(allowVLC);
		Preference vlcMPEG2 = getPreferenceScreen().getPreferenceManager().findPreference("vlcMPEG");
		vlcMPEG2.setEnabled(allowVLC);
		Preference vlcMTS = getPreferenceScreen().getPreferenceManager().findPreference("vlcMTS");
		vlcMTS.setEnabled(allowVLC);
		Preference vlcWEBM = getPreferenceScreen().getPreferenceManager().findPreference("vlcWEBM");
		vlcWEBM.setEnabled(allowVLC);
		Preference vlcWMV = getPreferenceScreen().getPreferenceManager().findPreference("vlcWMV");
		// WMV is always disabled and given an explanatory summary, whatever "allowVLC" holds.
		vlcWMV.setSummary(com.bravazo.sharedlibrary.R.string.setting_wmv_summary);
		vlcWMV.setEnabled(false);
		Preference vlc3GP = getPreferenceScreen().getPreferenceManager().findPreference("vlc3GP");
		vlc3GP.setEnabled(allowVLC);
		}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
		{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (preference.getKey().equals("installVLC"))
			{
			try
				{
				// The store link is chosen by Constants.AMAZON_STORE or Constants.AMAZON_DEVICE;
				// otherwise a market details link is used.
				String url = (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE) ? "amzn://apps/android?p=org.videolan.vlc" : "market://details?id=org.videolan.vlc";
				Intent productview = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK opens the store outside this activity's task.
				productview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(productview);
				}
			catch (Throwable t)
				{
				// Any failure to open the store, such as no app handling the link, is logged and
				// the screen stays as it is.
				Bravazo.log("", t);
				}
			}
		else if (preference.getKey().equals("allowVLC"))
			{
			// The stored "allowVLC" value is read again so the format toggles update at once after
			// the click.
			evaluateEnabled();
			}
		// Every click, handled here or not, still goes on to the default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		}
	
	@Override
	protected void onDestroy()
		{
		// checkLogging runs before super.onDestroy, as on the support screen.
		SelectAlbumActivity.checkLogging(this);
		super.onDestroy();
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home)
			{
			// The toolbar's home arrow closes this screen.
			finish();
			return (true);
			}
		
		return super.onOptionsItemSelected(item);
		}
	
	
	@Override
	protected void onPause()
		{
		SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The app lock's last-active time is stamped only when the "lock" preference is on.
		if (sps.getBoolean("lock", false))
			{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null)
				{
				final AppLock appLock = lockManager.getAppLock();
				if (appLock != null)
					appLock.setLastActiveMillis();
				}
			}
		super.onPause();
		}
	
	@Override
	protected void onResume()
		{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View view = findViewById(R.id.mainLayout);
		if (view != null)
			{
			// Example: if the base pad is 8 and "calibrate" is 6, then the sides and bottom get 14
			// and the top gets 6, plus 8dp more on TV.
			int pad = SDKHelper.scaleToDPI(this, 4);
			int shift = sharedPreferences.getInt("calibrate", 0);
			int actionBar = 0;
			if (SDKHelper.isTV(this))
				actionBar = SDKHelper.scaleToDPI(this, 8);
			pad += shift;
			view.setPadding(pad, shift + actionBar, pad, pad);
			}
		
		super.onResume();
		}
	}
