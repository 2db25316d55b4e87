/*
 * Hosts the slideshow music settings, handing preference logic to MusicSettingsController, which
 * binds to the inflated preferences and calls back through ProviderHost to open a folder picker.
 * Picker results return through onActivityResult: the controller may consume any result first, and
 * ACTIVITY_SELECT results are then passed on as a provider result. Each resume refreshes the
 * controller after reapplying padding. Pausing records lock activity like the other settings
 * screens.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.MusicSettingsController;

public class SettingsMusicActivity extends AppCompatPreferenceActivity implements MusicSettingsController.ProviderHost {
	/**
	 * Created in onCreate after inflation, so the methods that use it check it for null first.
	 */
	private MusicSettingsController musicSettingsController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and addPreferencesFromResource, so the migration finishes
        // before the music preferences are inflated.
        MusicSettingsController.migrateBeforePreferenceInflation(this);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_slideshowmusic);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        enableBackButton();
        
		
		addPreferencesFromResource(R.layout.settings_music);
		// Constructed and bound only after the preference XML is inflated, so bind runs against
		// the inflated entries.
		musicSettingsController = new MusicSettingsController(this, this);
		musicSettingsController.bind();
    }

	@Override
	public void launchProviderFolderPicker(String serviceName)
	{
		// The picker opens in service mode with this screen's label and button text, and its
		// result returns under Constants.ACTIVITY_SELECT.
		Intent it = new Intent(this, AlbumSelector.class);
		it.putExtra("musicSourceType", LocalTabHelper.TYPE_SERVICE);
		it.putExtra("label", getString(R.string.settings_musicpathdesc));
		it.putExtra("button", getString(R.string.select));
		startActivityForResult(it, Constants.ACTIVITY_SELECT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The controller gets the first chance at every result; a true return stops all further
		// handling here.
		if (musicSettingsController != null && musicSettingsController.handleActivityResult(requestCode, resultCode, data))
			return;
		if (requestCode == Constants.ACTIVITY_SELECT)
		{
			if (musicSettingsController != null)
				musicSettingsController.handleProviderResult("dropbox", resultCode == RESULT_OK ? data : null);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// checkLogging runs before super.onDestroy each time this screen is destroyed.
		SelectAlbumActivity.checkLogging(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item); 
	}

	@Override
	protected void onPause()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}
	    super.onPause();
	}
	
	@Override
	protected void onResume()
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View v = findViewById(R.id.mainLayout);
		if (v != null)
		{
			// Padding follows the same formula as the other settings screens: margin plus
			// calibrate on three sides, and calibrate plus the TV offset on top.
			int margin = SDKHelper.scaleToDPI(this, 4);
			int padding = prefs.getInt("calibrate", 0);
			int tv = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			v.setPadding(margin + padding, padding + tv, margin + padding, margin + padding);
		}
		// Refreshes the controller after every resume, including the first one after onCreate.
		if (musicSettingsController != null)
			musicSettingsController.refresh();
		super.onResume();
	}
}
