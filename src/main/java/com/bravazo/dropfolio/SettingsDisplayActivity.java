/*
 * Builds the display settings screen from the settings_display preference resource, then prunes
 * it. Preferences are removed by device type (TV or not), API level, stored flags, billing state
 * and Play services availability. Clicks are routed through onPreferenceTreeClick to dialogs,
 * other activities or cache work. The PIN lock switch is backed by the "lock" preference, which is
 * set by the lock setup's result in onActivityResult and cleared directly on click.
 * evaluateBiometrics runs after each of these changes so the biometrics switch follows the lock
 * state.
 */
package com.bravazo.dropfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.BiometricAuthHelper;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoStorageUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.settings.CropToFillSettingsActivity;
import com.bravazo.sharedlibrary.settings.SlideBackgroundSettingsActivity;

public class SettingsDisplayActivity extends AppCompatPreferenceActivity
{
    /**
     * Request code 1 is the PIN setup launched from the "pin" click. Only a successful result
     * turns the lock on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			Application.enableLock(getBaseContext());
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("lock", true);
			editor.apply();
		}
		// Runs whatever the result, so a cancelled setup still leaves biometrics disabled and
		// unchecked.
		evaluateBiometrics();
    }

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
		
        setTitle(R.string.settings_general);
        final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    	Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
        enableBackButton();

        // Must come before any findPreference call, because every lookup below relies on this
        // hierarchy.
        addPreferencesFromResource(R.layout.settings_display);
        configureCropToFillPreference();
        configureSlideBackgroundPreference();
        CropToFillSettingsActivity.refreshPreferenceSummary(this);
        SlideBackgroundSettingsActivity.refreshPreferenceSummary(this);
        PhotoStorageUtils.configureCacheSizePreference(this, SDKHelper.usesPhotoCacheStorage(this));
        removeChromecastPreferenceIfUnavailable();
		// On TV, forceLandscape, maxBrightness, swipeToRefresh, overlay and videoSwipeGestures are
		// removed. On other devices, calibration, scrollToTop, rotatetv and showZoomPosition are
		// removed instead.
		if (SDKHelper.isTV(this))
		{
            Preference p = findPreference("videoSurfaceView");
            if (p != null)
            	p.setSummary(com.bravazo.sharedlibrary.R.string.video_accelerate_summary_tv);
			Preference pgp = findPreference("photosCategory");
			Preference forceLandscapePref = this.getPreferenceScreen().getPreferenceManager().findPreference("forceLandscape");
			((PreferenceCategory)pgp).removePreference(forceLandscapePref);
			Preference maxBrightnessPref = this.getPreferenceScreen().getPreferenceManager().findPreference("maxBrightness");
			((PreferenceCategory)pgp).removePreference(maxBrightnessPref);
			Preference ggp = findPreference("generalCategory");
			Preference swipeToRefreshPref = this.getPreferenceScreen().getPreferenceManager().findPreference("swipeToRefresh");
			((PreferenceCategory)ggp).removePreference(swipeToRefreshPref);
			Preference overlayPref = this.getPreferenceScreen().getPreferenceManager().findPreference("overlay");
			((PreferenceCategory)ggp).removePreference(overlayPref);
			Preference viddcp = findPreference("videosCategory");
			Preference swipeGesturesPref = this.getPreferenceScreen().getPreferenceManager().findPreference("videoSwipeGestures");
			((PreferenceCategory)viddcp).removePreference(swipeGesturesPref);
		}
		else
		{
			Preference ggp = findPreference("generalCategory");
			Preference calibrationPref = this.getPreferenceScreen().getPreferenceManager().findPreference("calibration");
			((PreferenceCategory)ggp).removePreference(calibrationPref);
			Preference scrollToTopPref = this.getPreferenceScreen().getPreferenceManager().findPreference("scrollToTop");
			((PreferenceCategory)ggp).removePreference(scrollToTopPref);
			Preference pgp = findPreference("photosCategory");
			Preference rotateTVPref = this.getPreferenceScreen().getPreferenceManager().findPreference("rotatetv");
			((PreferenceCategory)pgp).removePreference(rotateTVPref);
			Preference showZoomPositionPref = this.getPreferenceScreen().getPreferenceManager().findPreference("showZoomPosition");
			((PreferenceCategory)pgp).removePreference(showZoomPositionPref);
		}
		
		// With the new animation settings flag set, the older swipeAnimation entry is hidden.
		if (prefs.getBoolean("new_animation_settings", false))
		{
			Preference pgp = findPreference("photosCategory");
			Preference swipeAnimationPref = this.getPreferenceScreen().getPreferenceManager().findPreference("swipeAnimation");
			((PreferenceCategory)pgp).removePreference(swipeAnimationPref);		
		}

		// Below API level 59 the whole theme category goes. Otherwise the theme list stays and
		// theme_photos is removed.
		if (Build.VERSION.SDK_INT < 59)
		{
			Preference tgp = findPreference("themeCategory");
			PreferenceScreen ps = this.getPreferenceScreen();
			ps.removePreference(tgp);
		}
		else
		{
	        Preference tgp = findPreference("themeCategory");
			android.preference.ListPreference listPref = (android.preference.ListPreference)this.getPreferenceScreen().getPreferenceManager().findPreference("theme");
			listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object objValue)
				{
					// Stores the new theme itself before assignTheme runs, so assignTheme sees the
					// new value right away. Returning true lets the list accept the change.
					final SharedPreferences.Editor prefEdit = prefs.edit();
					prefEdit.putString("theme", objValue.toString());
					prefEdit.apply();
					SelectAlbumActivity.assignTheme(SettingsDisplayActivity.this);
					return true;
				}
			});
			Preference tppgp2 = findPreference("theme_photos");
			((PreferenceCategory)tgp).removePreference(tppgp2);
		}
		
		Preference ggp = findPreference("generalCategory");
		// The switch shows the "lock" flag rather than a value of its own, so it matches the
		// actual lock state.
		SwitchPreference pinPreference = (SwitchPreference)this.getPreferenceScreen().getPreferenceManager().findPreference("pin");
		pinPreference.setChecked(prefs.getBoolean("lock", false));

		// pauseVideos is hidden whenever the resource defines it.
		Preference pauseVideosPref = this.getPreferenceScreen().getPreferenceManager().findPreference("pauseVideos");
		if (pauseVideosPref != null)
			((PreferenceCategory)ggp).removePreference(pauseVideosPref);
		
		// Read-only mode cannot be toggled here when it is forced or on TV.
		if (prefs.getBoolean("force_read_only", false) || SDKHelper.isTV(this))
		{
			Preference readonlyPref = this.getPreferenceScreen().getPreferenceManager().findPreference("readonly");
			if (readonlyPref != null)
			{
				((PreferenceCategory)ggp).removePreference(readonlyPref);
			}
		}

		// Lifetime purchasers always match. Otherwise, if remote config "iap_pro_is_lifetime" is
		// true, nobody else matches; if it is false, trial or unentitled users match. For example,
		// an entitled non-trial user with that flag false does not match, and the title is left as
		// it is.
		if (IAP.isLifetime(this) || (RemoteConfig.bool("iap_pro_is_lifetime")? false:((IAP.isTrial(this) || !IAP.isEntitled(this)))))
		{
			findPreference("photosCategory");
			Preference rotateTVPref = findPreference("rotatetv");
			// On non-TV devices rotatetv was already removed above, so this lookup returns null
			// and nothing changes.
			if (rotateTVPref != null)
			{
				rotateTVPref.setTitle(getResources().getString(com.bravazo.sharedlibrary.R.string.settings_business_rotate_screen));
				rotateTVPref.setSummary(rotateTVPref.getSummary() + " " + getResources().getString(com.bravazo.sharedlibrary.R.string.setting_business_required));
			}
		}
		// Only one of the two VLC entries stays: the "vlc" screen when usevlc is off, the "usevlc"
		// switch when it is on.
		if (!prefs.getBoolean("usevlc", false))
		{
			Preference vddcp = findPreference("videosCategory");
			Preference vlcPref = this.getPreferenceScreen().getPreferenceManager().findPreference("usevlc");
			((PreferenceCategory)vddcp).removePreference(vlcPref);
		}
		else
		{
			Preference vddcp = findPreference("videosCategory");
			Preference vlcPref = this.getPreferenceScreen().getPreferenceManager().findPreference("vlc");
			((PreferenceCategory)vddcp).removePreference(vlcPref);
		}

		// The network tab option is not shown on this screen.
		Preference networkPref = this.getPreferenceScreen().getPreferenceManager().findPreference("show_network_tab");
		this.getPreferenceScreen().removePreference(networkPref);

    	// Runs last, once the pin switch has been set from "lock".
    	evaluateBiometrics();
	}

	private void configureCropToFillPreference()
	{
		CropToFillSettingsActivity.configurePreference(this, getString(com.bravazo.sharedlibrary.R.string.fill_summary));
	}

	private void configureSlideBackgroundPreference()
	{
		SlideBackgroundSettingsActivity.configurePreference(this, getString(R.string.slide_background_summary));
	}

	/**
	 * Shows a blocking progress dialog and deletes the on-disk photo cache on an AsyncTask thread;
	 * the returned count is not used.
	 */
	private void clearPhotoCache()
	{
		final MaterialDialog dialog = MyProgressDialog.show(this, getString(com.bravazo.sharedlibrary.R.string.clear_photo_cache), getString(com.bravazo.sharedlibrary.R.string.disable_cache_emptying), true, false);
		new AsyncTask<Object,Void,Long>()
		{
			@Override
			protected Long doInBackground(Object... params)
			{
				return PhotoStorageUtils.clearPhotoCache(SDKHelper.getPhotoStorageRoot(SettingsDisplayActivity.this));
			}

			@Override
			protected void onPostExecute(Long result)
			{
				// The dialog may already be gone if the activity was torn down during the clear.
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				Bravazo.clearMemoryCaches();
				// Asks the caller to do a light refresh after returning, since cached images are
				// gone from both disk and memory.
				setResult(Constants.RESULT_LIGHT_REFRESH);
				if (!isFinishing())
					Toast.makeText(SettingsDisplayActivity.this, com.bravazo.sharedlibrary.R.string.clear_photo_cache_cleared, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference)
	{
		if ("clear_photo_cache".equals(preference.getKey()))
		{
			clearPhotoCache();
			return true;
		}
		if (preference.getKey().equals("calibration"))
		{
			CalibrateActivity.startActivity(this);
			return true;
		}
		else if (preference.getKey().equals("pin"))
		{
			final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Lock off: launches lock setup with type 0, and onActivityResult sets "lock" once it
			// succeeds. Lock on: clears the flag, drops the stored lock configuration and
			// recomputes biometrics, which also turns them off.
			if (!prefs.getBoolean("lock", false))
			{
				Intent intent = new Intent(this, SnapAppLockActivity.class);
				intent.putExtra("type", 0);
				startActivityForResult(intent, 1);
			}
			else
			{
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("lock", false);
				editor.apply();
				LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
				evaluateBiometrics();
			}
		}
		if (preference.getKey().equals("overlay"))
		{
			// The stored "overlay" int is the index into this array: 0 auto-hide, 1 tap to toggle,
			// 2 off. The current value preselects the matching row.
			CharSequence[] lst = {getResources().getString(R.string.autohide), getResources().getString(R.string.taptotoggle), getResources().getString(R.string.Off)};
			final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			int current = prefs.getInt("overlay", 0);
			MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.overlay).items(lst).itemsCallbackSingleChoice(current, new MaterialDialog.ListCallbackSingleChoice()
			{
				@Override
				public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text)
				{
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("overlay", which);
					SDKHelper.commit(editor);
					return true;
				}
			}).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
		else if (preference.getKey().equals("startingFolder"))
		{
			Intent intent = new Intent();
			intent.setClass(this, AlbumSelector.class);
			intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
			startActivity(intent);
			return true;
		}
		else if (preference.getKey().equals("folderThumbnail"))
		{
			// Thumbnails are drawn from memory caches, so these are cleared and a full refresh is
			// requested from the caller.
			Bravazo.clearMemoryCaches();
			setResult(Constants.RESULT_REFRESH);
			return true;
		}
		else if (preference.getKey().equals("vlc"))
		{
			Intent intent = new Intent();
			intent.setClass(this, SettingsVLCActivity.class);
			startActivity(intent);
			return true;		}
		else if (preference.getKey().equals("decoder_fallback"))
		{
			// Releases the current player only when the pool holds at least one, then rebuilds the
			// pool so the new decoder setting takes effect.
			if (ExoUtils.getSExoPlayers().size() > 0)
				ExoUtils.currentExoPlayer().release();
			ExoUtils.reinitPool(this);
			return true;
		}
		if (preference.getKey().equals("readonly"))
		{
			Analytics.logEvent("action_readonly");
			final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// When on, any old password is dropped and the user may set a new one. Confirming with
			// an empty field leaves read-only on with no password.
			boolean on = prefs.getBoolean("readonly", false);
			if (on)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				editor.remove("readonlyPassword");
				editor.apply();
				View layout = getLayoutInflater().inflate(R.layout.readonly, null);
				((TextView)layout.findViewById(R.id.password_label)).setText(com.bravazo.sharedlibrary.R.string.readonly_establish);
				final EditText pw = (EditText)layout.findViewById(R.id.password);
				new MaterialDialog.Builder(this).customView(layout, false)
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.showListener(new DialogInterface.OnShowListener()
						{
							@Override
							public void onShow(DialogInterface dialog)
							{
								pw.requestFocus();
							}
						})
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								if (pw.getText().length() > 0)
								{
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("readonlyPassword", pw.getText().toString());
									editor.apply();
								}
							}
						})
						.show();
			}
			else
			{
				// When turning off with a stored password, the password must be entered. With no
				// stored password, the switch change is accepted by the default handling.
				final String current = prefs.getString("readonlyPassword", null);
				if (current != null && !current.equals(""))
				{
					final View layout = getLayoutInflater().inflate(R.layout.readonly, null);
					((TextView)layout.findViewById(R.id.password_label)).setText(com.bravazo.sharedlibrary.R.string.readonly_enter);
					final EditText pw = (EditText)layout.findViewById(R.id.password);
					new MaterialDialog.Builder(this).customView(layout, false)
							.positiveText(R.string.dialog_ok)
							.negativeText(R.string.dialog_cancel)
							.autoDismiss(false)
							.showListener(new DialogInterface.OnShowListener()
							{
								@Override
								public void onShow(DialogInterface dialog)
								{
									pw.requestFocus();
								}
							})
							.dismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									// Every close path ends here. A match turns read-only off;
									// Cancel leaves it on. For example, with stored "abc", typing
									// "abd" then Cancel sets readonly true and re-checks the
									// switch.
									boolean same = current.equals(pw.getText().toString());
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("readonly", !same);
									editor.apply();
									((SwitchPreference) preference).setChecked(!same);
								}
							})
							.onNegative(new MaterialDialog.SingleButtonCallback()
							{
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which)
								{
									dialog.dismiss();
								}
							})
							.onPositive(new MaterialDialog.SingleButtonCallback()
							{
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which)
								{
									// A mismatch is only logged and the dialog stays open for
									// another try.
									EditText pw = (EditText) dialog.findViewById(R.id.password);
									if (current.equals(pw.getText().toString()))
										dialog.dismiss();
									else
										Bravazo.log("Passwords did not match");
								}
							})
							.show();
					return true;
				}
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
	        case android.R.id.home:
	        	// The toolbar's up button simply closes this screen.
	        	finish();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// With the lock enabled, records the last-active time on the app lock when leaving this
		// screen.
		if (prefs.getBoolean("lock", false))
		{
			LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		View v = findViewById(R.id.mainLayout);
		if (v != null)
		{
			// Padding combines a DPI-scaled base, the "calibrate" offset and extra top space on
			// TV. If scW is 8, calibrate is 10 and scaleH is 16, then left, right and bottom get
			// 18 and top gets 26.
			int scW = SDKHelper.scaleToDPI(this, 4);
			int scH = prefs.getInt("calibrate", 0);
			int scaleH = SDKHelper.isTV(this)?SDKHelper.scaleToDPI(this, 8):0;
			v.setPadding(scW+scH, scH+scaleH, scW+scH, scW+scH);
		}

		// Refreshed on every return, so changes made in those sub-screens show in the summaries.
		CropToFillSettingsActivity.refreshPreferenceSummary(this);
		SlideBackgroundSettingsActivity.refreshPreferenceSummary(this);
		super.onResume();
	}

	private void removeChromecastPreferenceIfUnavailable()
	{
		// The Chromecast button is dropped on Amazon devices, without Play services, or on TV. The
		// earlier checks short-circuit the later ones.
		boolean shouldRemove = Constants.AMAZON_DEVICE;
		if (!shouldRemove)
		{
			shouldRemove = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS;
		}
		if (!shouldRemove)
			shouldRemove = SDKHelper.isTV(this);

		if (shouldRemove)
		{
			Preference root = findPreference("generalCategory");
			Preference chromecast = findPreference("allowChromecastButton");
			if (root != null && chromecast != null)
				((PreferenceCategory)root).removePreference(chromecast);
		}
	}

	@SuppressWarnings("deprecation")
	public void evaluateBiometrics()
	{
		// Looked up before the null check; it is only used to remove the biometrics entry.
		Preference ggp = findPreference("generalCategory");
        Preference biometricsPreference = this.getPreferenceScreen().getPreferenceManager().findPreference("biometrics");
        if (biometricsPreference != null)
        {
	        try
	        {
				if (SDKHelper.isTV(this) || !BiometricAuthHelper.canAuthenticate(this))
				{
					((PreferenceCategory)ggp).removePreference(biometricsPreference);
				}
				else
				{
					final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
					if (prefs.getBoolean("lock", false))
						biometricsPreference.setEnabled(true);
					else
					{
						biometricsPreference.setEnabled(false);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("biometrics", false);
						editor.apply();
					}
					((SwitchPreference)biometricsPreference).setChecked(prefs.getBoolean("biometrics", false));
				}
	        }
	        catch (Throwable t)
	        {
	        	Bravazo.log("", t);
	        }
        }
	}

}
