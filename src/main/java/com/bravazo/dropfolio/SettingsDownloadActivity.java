/*
 * Builds the download and upload settings screen from a preference resource, then removes entries
 * and enables or disables others based on values in the default SharedPreferences. Clicks arrive
 * in onPreferenceTreeClick, which updates dependent entries, starts SyncService, opens child
 * screens or shows dialogs, and for keys that fall through reschedules the SyncWorker on API 24
 * and up. Turning auto upload on runs from the confirmation dialog to onAutoUpload, then to a
 * permission request if needed, then to onRequestPermissionsResult, and finally to
 * onAutoUploadPermission. Choosing a download location follows the same pattern through
 * onDownloadLocation and onDownloadLocationPermission. m_account is restored in onCreate and
 * passed to the location screens.
 */
package com.bravazo.dropfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;

public class SettingsDownloadActivity extends AppCompatPreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Stays null until onCreate restores it, and is then sent as the "account" extra to
	 * UploadLocationActivity and DownloadLocationActivity.
	 */
	private Account m_account = null;
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_downloads);
        
		View v = findViewById(R.id.mainLayout);
		// "calibrate" is a pixel inset applied to every side, with extra top space on TV; onResume
		// runs right after and replaces this padding with one that also adds a 4 dp margin.
		int padding = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("calibrate", 0);
		v.setPadding(padding, padding + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), padding, padding);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        enableBackButton();


        getIntent();
        m_account = Account.restore(this);

		// The preference XML must be inflated before any findPreference call below, or those
		// lookups return null and the setEnabled calls throw.
		addPreferencesFromResource(R.layout.settings_download);

		
		// The download entries are usable only while "synchronize" is on; an unset value counts as
		// on, the same default used in onPreferenceTreeClick.
		getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency").setEnabled(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("synchronize", true));
		getPreferenceScreen().getPreferenceManager().findPreference("synchronizeVideos").setEnabled(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("synchronize", true));
		getPreferenceScreen().getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("synchronize", true));
		
		if (!Constants.AMAZON)
		{
			// These auto upload entries follow "autoupload", which counts as off when unset, and
			// they are set before any of them can be removed below.
			getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autoupload", false));
			getPreferenceScreen().getPreferenceManager().findPreference("autouploadvideos").setEnabled(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autoupload", false));
			getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autoupload", false));
			Preference instantuploadWIFIPref = findPreference("instantuploadWIFI");
			// The Wi-Fi entry needs both switches: for example, with autoupload on and
			// autouploadInstantly off it stays disabled.
			if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autoupload", false))
				instantuploadWIFIPref.setEnabled(false);
			else
				instantuploadWIFIPref.setEnabled(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autouploadInstantly", false));			
		}
		// With no stored "currentUser", only the placeholder fakeAutoUpload is removed. With a
		// user, the real auto upload entries are removed and the placeholder remains.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("currentUser", null) == null)
		{
			Preference uploadCategory = findPreference("uploadCategory");
			Preference fakeUpload = findPreference("fakeAutoUpload");
			((PreferenceCategory)uploadCategory).removePreference(fakeUpload);
		}
		else
		{
			Preference uploadCategory = findPreference("uploadCategory");
			Preference autoUpload = findPreference("autoupload");
			((PreferenceCategory)uploadCategory).removePreference(autoUpload);
			((PreferenceCategory)uploadCategory).removePreference(findPreference("uploadLocation"));
			((PreferenceCategory)uploadCategory).removePreference(findPreference("autouploadInstantly"));
			((PreferenceCategory)uploadCategory).removePreference(findPreference("autouploadvideos"));
			((PreferenceCategory)uploadCategory).removePreference(findPreference("instantuploadWIFI"));
		}
		// downloadFrequency is always taken off the screen, so later lookups of that key return
		// null; this is why onPreferenceTreeClick checks it for null.
		Preference downloadCategoryPreference = findPreference("downloadCategory");
		Preference downloadFrequencyPreference = getPreferenceScreen().getPreferenceManager().findPreference("downloadFrequency");
		((PreferenceCategory) downloadCategoryPreference).removePreference(downloadFrequencyPreference);
		// The manufacturer names are compared case-insensitively, and a match hides the
		// syncLocation entry.
		if ("google".equalsIgnoreCase(Build.MANUFACTURER) || "oneplus".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
			Preference downloadLocationPreference = getPreferenceScreen().getPreferenceManager().findPreference("syncLocation");
			((PreferenceCategory)downloadCategoryPreference).removePreference(downloadLocationPreference);
		}
		
		// "resizeUpload" is stored as a string and must parse as an integer. When it is "0" or
		// unset, the resize entry is hidden.
		String resize = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("resizeUpload", "0");
		if (Integer.valueOf(resize).intValue() == 0)
		{
			Preference uploadCategory = findPreference("uploadCategory");
			Preference uploadPref = findPreference("resizeUpload");
			((PreferenceCategory)uploadCategory).removePreference(uploadPref);
		}
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
    	// Checkboxes and switches have already toggled and saved their new value before this runs,
    	// so the reads below see the state the user just chose. Branches that return true skip the
    	// worker rescheduling and super; the others fall through to both.
    	if (preference.getKey().equals("synchronize"))
    	{
    		Analytics.logEvent("action_offline");
    		Analytics.logTrialAction(this, "offline");
    		boolean sync = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("synchronize", true);
    		Preference p = preferenceScreen.getPreferenceManager().findPreference("downloadFrequency");
    		// Null here because onCreate removed downloadFrequency from the screen.
    		if (p != null)
    			p.setEnabled(sync);
    		preferenceScreen.getPreferenceManager().findPreference("synchronizeVideos").setEnabled(sync);
    		preferenceScreen.getPreferenceManager().findPreference("thumbnailsOnly").setEnabled(sync);
    		// Turning sync off tells SyncService to stop through the "forceoff" extra. Any
    		// Throwable from startService is swallowed so the click handling still completes.
    		if (!sync)
    		{
    			try
    			{
    				Intent it = new Intent();
    				it.setClass(this, SyncService.class);
    				it.putExtra("forceoff", true);
    				startService(it);
    			}
    			catch (Throwable e)
    			{
    			}
    		}
		}
    	else if (preference.getKey().equals("syncStats"))
    	{
			Intent it = new Intent();
			it.setClass(this, SyncStatsActivity.class);
			startActivity(it);
    		return true;
    	}
    	else if (preference.getKey().equals("forceSync"))
    	{
			// Opens the same stats screen as syncStats, but with "startSync" set.
			Intent it = new Intent();
			it.setClass(this, SyncStatsActivity.class);
			it.putExtra("startSync", true);
			startActivity(it);
    		return true;
    	}
    	else if (preference.getKey().equals("uploadLocation"))
    	{
			Intent it = new Intent();
			it.setClass(this, UploadLocationActivity.class);
			it.putExtra("account", m_account);
			startActivity(it);
    		return true;
    	}
		else if (preference.getKey().equals("autouploadvideos"))
		{
    		boolean on = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autouploadvideos", false);
    		// The video warning is shown only when the switch turns on; turning it off shows
    		// nothing.
    		if (on)
    		{
				final MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.setting_autouploadvideo).
						content(R.string.videowarning).
						positiveText(R.string.dialog_ok).
						positiveFocus(true).
						build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
    		}
		}
		else if (preference.getKey().equals("autouploadInstantly"))
		{
			// SyncService is started with no extras whether instant upload was switched on or off,
			// and the Wi-Fi entry then follows the new value.
			try
			{
				Intent it = new Intent();
				it.setClass(this, SyncService.class);
				startService(it);
			}
			catch (Throwable e)
			{
			}
			boolean instantlyOn = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autouploadInstantly", false);
			preferenceScreen.getPreferenceManager().findPreference("instantuploadWIFI").setEnabled(instantlyOn);
		}
		else if (preference.getKey().equals("autoupload"))
		{
			Analytics.logEvent("action_autoupload");
			Analytics.logTrialAction(this, "autoupload");
	    	// Declared final because both dialog callbacks capture it to write "autouploadtime".
	    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		boolean on = prefs.getBoolean("autoupload", false);
    		if (on)
    		{
    			// Both buttons end in onAutoUpload. "Only new photos" stores the current time as
    			// autouploadtime, and "all photos" stores 0. Backing out, the only way the dialog is
    			// cancelled, turns the switch off again.
    			final MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.areyousure).
    					content(R.string.autouploadquestion).
						positiveText(R.string.onlynewphotos).
						onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								Bravazo.log("Turned auto upload on, setting last upload time to: " + System.currentTimeMillis());
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("autouploadtime", System.currentTimeMillis());
								SDKHelper.commit(editor);
								dialog.dismiss();
								onAutoUpload();
							}
						}).
						negativeText(R.string.allphotos).
						onNegative(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								Bravazo.log("Turned auto upload on, setting last upload time to: 0");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("autouploadtime", 0);
								SDKHelper.commit(editor);
								dialog.dismiss();
								onAutoUpload();
							}
						}).autoDismiss(false).cancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								((SwitchPreference) preference).setChecked(false);
							}
						}).build();
    			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
    			dialog.show();
    		}
    		else
    		{
    			// Switching auto upload off disables its sub-entries and sends "forceoff" to
    			// SyncService, with failures ignored.
    			preferenceScreen.getPreferenceManager().findPreference("uploadLocation").setEnabled(false);
    			preferenceScreen.getPreferenceManager().findPreference("autouploadvideos").setEnabled(false);
    			preferenceScreen.getPreferenceManager().findPreference("autouploadInstantly").setEnabled(false);
    			try
    			{
    				Intent it = new Intent();
    				it.setClass(this, SyncService.class);
    				it.putExtra("forceoff", true);
    				startService(it);
    			}
    			catch (Throwable e)
    			{
    			}
    		}
		}
		else if (preference.getKey().equals("downloadFrequency"))
		{
			displayDownloadFrequency();
			return true;
		}
		else if (preference.getKey().equals("syncLocation"))
		{
			onDownloadLocation();
    		return true;
		}

		// Reached by every key whose branch does not return, including autoupload, synchronize and
		// unknown keys. The worker is cancelled and then scheduled again. For autoupload this
		// happens while the confirmation dialog is still open.
		if (Build.VERSION.SDK_INT >= 24)
		{
			SyncWorker.cancel(SettingsDownloadActivity.this);
			SyncWorker.schedule(SettingsDownloadActivity.this);
		}
		
	    return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

	public void displayDownloadFrequency()
	{
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// There are eight labels, so the stored index runs from 0 to 7, and the saved index
		// (default 0) is preselected.
		CharSequence[] vals = { "Connect Power (daily)", "Connect Power (every 2 days)", "Connect Power (every 3 days)", "Connect Power (every week)", "Always Powered (daily)", "Always Powered (every 2 days)", "Always Powered (every 3 days)", "Always Powered (every week)" };
		int which = prefs.getInt("downloadFrequency", 0);

		final MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.whenstartautodownload).items(vals).
				itemsCallbackSingleChoice(which, new MaterialDialog.ListCallbackSingleChoice()
				{
					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text)
					{
						// Example: picking "Always Powered (every 2 days)" stores 5, and 5 >= 4
						// calls SyncService.schedule. Picking index 2 only stores the value.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("downloadFrequency", which);
						SDKHelper.commit(editor);
						// "Always Powered" choices start at index 4
		        		if (which >= 4)
		        			SyncService.schedule(SettingsDownloadActivity.this);
						return true;
					}
				}).build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();

	}

	public void onDownloadLocation()
	{
		// Below API 33, WRITE_EXTERNAL_STORAGE must be granted before the location screen opens.
		// From 33 on, the check is skipped and the screen opens directly.
		if ((Build.VERSION.SDK_INT < 33) && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
		{
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
		}
		else
			onDownloadLocationPermission();
	}
	
	public void onDownloadLocationPermission()
	{
		Intent it = new Intent();
		it.setClass(this, DownloadLocationActivity.class);
		it.putExtra("account", m_account);
		// Started for a result with request code 87; this class does not override
		// onActivityResult, so the superclass receives that result.
		startActivityForResult(it, 87);
	}
	
	public void onAutoUpload()
	{
		// The request is skipped if READ_EXTERNAL_STORAGE is granted, or on API 33+ if
		// READ_MEDIA_IMAGES is granted. Example: API 34 with READ_MEDIA_IMAGES granted goes
		// straight to onAutoUploadPermission, while API 30 without storage access requests
		// READ_EXTERNAL_STORAGE plus ACCESS_MEDIA_LOCATION.
		if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
			(Build.VERSION.SDK_INT < 33 || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)))
		{
			if (Build.VERSION.SDK_INT < 29)
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
			}
			else
			{
				// This check is reached only at API 29 or above.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.ACCESS_MEDIA_LOCATION }, 2);
				else
					ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_MEDIA_LOCATION }, 2);
			}
		}
		else
			onAutoUploadPermission();
	}
	
	// Request code 2: auto upload media access, 3: download location storage access
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 2)
		{
			// Only the first result is checked: on API 33+ that is READ_MEDIA_IMAGES, and the
			// video and location results do not affect the outcome. A denial or an empty result
			// array unchecks the autoupload switch, which also saves it as off.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				onAutoUploadPermission();
			else
			{
				SwitchPreference autouploadPref = (SwitchPreference)getPreferenceScreen().getPreferenceManager().findPreference("autoupload");
				autouploadPref.setChecked(false);
			}
		}
		else if (requestCode == 3)
		{
			// A denial leaves the screen as it is, and the location screen is not opened.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				onDownloadLocationPermission();
		}
	}
	
	public void onAutoUploadPermission()
	{
		// Reached only after media access is confirmed. It enables the upload entries again; the
		// Wi-Fi entry still depends on autouploadInstantly.
		getPreferenceScreen().getPreferenceManager().findPreference("uploadLocation").setEnabled(true);
		getPreferenceScreen().getPreferenceManager().findPreference("autouploadvideos").setEnabled(true);
		getPreferenceScreen().getPreferenceManager().findPreference("autouploadInstantly").setEnabled(true);

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Preference instantuploadWIFIPref = findPreference("instantuploadWIFI");
		instantuploadWIFIPref.setEnabled(prefs.getBoolean("autouploadInstantly", false));
		
		// Runs before UploadLocationActivity is started, so the default computation has finished
		// when that screen opens.
		UploadLocationActivity.calculateDefault(this);
		
		Intent syncIntent = new Intent();
		syncIntent.setClass(this, SyncService.class);
		startService(syncIntent);

		Intent it = new Intent();
		it.setClass(this, UploadLocationActivity.class);
		it.putExtra("account", m_account);
		startActivity(it);
		
		// Same cancel-then-schedule step as in onPreferenceTreeClick, so the worker starts again
		// now that access is granted.
		if (Build.VERSION.SDK_INT >= 24)
		{
			SyncWorker.cancel(SettingsDownloadActivity.this);
			SyncWorker.schedule(SettingsDownloadActivity.this);
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The toolbar's back arrow closes this screen.
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item); 
	}

	@Override
	protected void onPause()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Only when the app lock is on does leaving this screen record a last-active time, and
		// both the manager and its lock are null-checked first.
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
			// Example: if scaleToDPI(this, 4) returns 8 and calibrate is 10, left, right and
			// bottom get 18 and top gets 10. On TV, top gets 10 plus the scaled 8 dp. The top edge
			// never receives the margin.
			int margin = SDKHelper.scaleToDPI(this, 4);
			int padding = prefs.getInt("calibrate", 0);
			int tv = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			v.setPadding(margin + padding, padding + tv, margin + padding, margin + padding);
		}
		super.onResume();
	}
}
