/*
 * Builds the support and help settings screen, whose entries show stored identifiers and open help
 * pages, info dialogs or an email form. onCreate inflates the preference resource and removes
 * entries depending on the TV and Amazon TV flags. onPreferenceTreeClick switches on the clicked
 * key: branches that return true end handling there, and the rest go on to
 * FAQUtils.handlePreference and then to the superclass. mAdvanced counts taps on the version entry
 * for as long as the activity instance lives. onPause stamps the app lock's last-active time, and
 * onResume pads the main layout by the stored calibration offset.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.database.DatabaseManager;
import com.bravazo.sharedlibrary.settings.DefaultSettings;
import com.bravazo.sharedlibrary.FAQUtils;

@SuppressWarnings("deprecation")
public class SettingsSupportActivity extends AppCompatPreferenceActivity
	{
	/**
	 * Taps on the "version" entry in this instance. The test is for equality with 10, so the
	 * advanced settings are added once, on the tenth tap; taps 11 and later only keep counting.
	 */
	private int mAdvanced;
	
	public SettingsSupportActivity()
		{
		super();
		mAdvanced = 0;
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
		setTitle(R.string.settings_support);
		IAP.refreshPurchases(this);
		setSupportActionBar((Toolbar)findViewById(R.id.actionbar));
		enableBackButton();
		// The resource must be inflated before any findPreference call below, or those calls
		// return null and the casts and setSummary calls fail.
		addPreferencesFromResource(R.layout.settings_support);
		// On TV the FAQ entry is removed, and the click handler also ignores "faq" on TV.
		if (SDKHelper.isTV(this))
			{
			Preference pCat = findPreference("mainCategory");
			Preference faq = findPreference("faq");
			((PreferenceCategory)pCat).removePreference(faq);
			}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Preference cat = findPreference("mainCategory");
		Preference pref = findPreference("emailSupport");
		// The summary formats the support address together with the stored user id, with "unknown"
		// when no id is stored.
		pref.setSummary(getResources().getString(com.bravazo.sharedlibrary.R.string.settings_email_support, "support@photoapp.example", sharedPreferences.getString("crashlyticsUserId", "unknown")));
		pref = findPreference("supportCode");
		// The same id is shown on its own, with "--" when it is absent.
		pref.setSummary(sharedPreferences.getString("crashlyticsUserId", "--"));
		pref = findPreference("googlePlayID");
		pref.setSummary("D-" + IAP.getFormattedLicenseCode(this));
		pref = findPreference("version");
		pref.setSummary("7.9.11 (901)");
		// The "slideshowstops" entry stays only when Constants.AMAZON_TV is true.
		if (!Constants.AMAZON_TV)
			{
			Preference pCat = findPreference("faqCategory");
			Preference faq = findPreference("slideshowstops");
			((PreferenceCategory)pCat).removePreference(faq);
			}
		Bravazo.log("Help Activity", new Throwable("Help Activity"));
		}
	
	/**
	 * Keys "emailSupport", "faq", "version" and "clear_locations" do their work and then fall
	 * through, so FAQUtils and the superclass still see them. A branch that returns true hides the
	 * click from both.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference)
		{
		if ("restoreDefaultSettings".equals(preference.getKey()))
			{
			// Asks for confirmation first. Only the positive button changes anything.
			final MaterialDialog dialog = new MaterialDialog.Builder(this)
															.title(com.bravazo.sharedlibrary.R.string.restore_default_settings)
															.content(com.bravazo.sharedlibrary.R.string.restore_default_settings_message)
															.positiveText(com.bravazo.sharedlibrary.R.string.restore_settings)
															.positiveFocus(true)
															.onPositive(new MaterialDialog.SingleButtonCallback()
																	{
																		@Override
																		public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
																			{
																			// If the restore succeeds, background sync is
																			// cancelled, SDKHelper's static storage locations
																			// and the memory caches are dropped, and the screen
																			// closes. If it fails, only a toast is shown.
																			if (DefaultSettings.restore(SettingsSupportActivity.this))
																				{
																				SyncWorker.cancel(SettingsSupportActivity.this);
																				SDKHelper.sDataDirectoryLocation = null;
																				SDKHelper.sUserStorageLocation = null;
																				Bravazo.clearMemoryCaches();
																				Toast.makeText(SettingsSupportActivity.this, com.bravazo.sharedlibrary.R.string.default_settings_restored, Toast.LENGTH_SHORT).show();
																				finish();
																				}
																			else
																				{
																				Toast.makeText(SettingsSupportActivity.this, com.bravazo.sharedlibrary.R.string.default_settings_restore_failed, Toast.LENGTH_SHORT).show();
																				}
																			}
																	})
															.negativeText(2131951782)
															.build();
			// The rounded background goes on the dialog's window after build and before show.
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
			// Returning true keeps the restore click away from FAQUtils and the superclass.
			return true;
			}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preference.getKey().equals("emailSupport"))
			{
			// Mail is offered only when the build is not Amazon and the device is not a TV.
			// Otherwise the click does nothing here.
			if (!Constants.AMAZON && !SDKHelper.isTV(this))
				{
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("text/plain");
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@photoapp.example"});
				// The subject ends with the stored user id, or with nothing when none is stored.
				email.putExtra(Intent.EXTRA_SUBJECT, "dFolio for Dropbox - " + sharedPreferences.getString("crashlyticsUserId", ""));
				startActivity(Intent.createChooser(email, "Send mail..."));
				}
			}
		else if (preference.getKey().equals("faq"))
			{
			if (!SDKHelper.isTV(this))
				{
				SharedConstants.openUrlWithPreferredBrowser(this, "https://www.photoapp.example/help/");
				}
			}
		else if (preference.getKey().equals("version"))
			{
			// Tapping the version ten times reveals the advanced settings
			if (++mAdvanced == 10)
				addPreferencesFromResource(R.layout.settings_advanced);
			}
		else if (preference.getKey().equals("missingPhotos"))
			{
			// The event is logged before the dialog opens; this branch has no browser path.
			Analytics.logEvent("action_missingPhotos");
			SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_missing_photos), getResources().getString(com.bravazo.sharedlibrary.R.string.dropbox_limit));
			return (true);
			}
		else if (preference.getKey().equals("distorted"))
			{
			Analytics.logEvent("action_distorted");
			// Off TV it tries the browser, and any Throwable is swallowed so control drops to the
			// dialog, which is also the TV path. The videos, business and slideshowstops branches
			// repeat this pattern.
			if (!SDKHelper.isTV(this))
				{
				try
					{
					SharedConstants.openUrlWithPreferredBrowser(this, "https://www.photoapp.example/portrait");
					return (true);
					}
				catch (Throwable t)
					{
					}
				}
			SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_distorted), getResources().getString(com.bravazo.sharedlibrary.R.string.faq_distorted_answer));
			return (true);
			}
		else if (preference.getKey().equals("purchase"))
			{
			Analytics.logEvent("action_help_purchase");
			// The null default means the restore request is skipped when no user id is stored.
			final String user = sharedPreferences.getString("crashlyticsUserId", null);
			if (user != null)
				{
				// sendRestore runs on its own thread so the UI is not blocked, and it runs
				// whichever page is shown next.
				new Thread(new Runnable()
					{
					@Override
					public void run()
						{
						IAPActivity.sendRestore(SettingsSupportActivity.this, user + " help_screen");
						}
					}).start();
				}
			if (!SDKHelper.isTV(this))
				{
				try
					{
					// If this throws, control falls to the fallback below, which formats the
					// answer text with the license name.
					SharedConstants.openOrDisplayWebpage(this, "", " " + getResources().getString(R.string.pro_license) + " ", getResources().getString(R.string.pro_license), false);
					return (true);
					}
				catch (Throwable t)
					{
					}
				}
			// faq_purchase_answer is filled in by String.format with the pro license name.
			SharedConstants.openOrDisplayWebpage(this, "", String.format(getResources().getString(com.bravazo.sharedlibrary.R.string.faq_purchase_answer), getResources().getString(R.string.pro_license)), getResources().getString(R.string.pro_license), true);
			return (true);
			}
		else if (preference.getKey().equals("videos"))
			{
			Analytics.logEvent("action_help_videos");
			if (!SDKHelper.isTV(this))
				{
				try
					{
					SharedConstants.openUrlWithPreferredBrowser(this, "https://www.photoapp.example/vlc");
					return (true);
					}
				catch (Throwable t)
					{
					}
				}
			SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_videos), getResources().getString(com.bravazo.sharedlibrary.R.string.faq_videos_answer));
			return (true);
			}
		else if (preference.getKey().equals("business"))
			{
			if (!SDKHelper.isTV(this))
				{
				try
					{
					SharedConstants.openUrlWithPreferredBrowser(this, "https://www.photoapp.example/pro");
					return (true);
					}
				catch (Throwable t)
					{
					}
				}
			SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_business_license), getResources().getString(R.string.faq_business_license_answer));
			return (true);
			}
		else if (preference.getKey().equals("slideshowstops"))
			{
			if (!SDKHelper.isTV(this))
				{
				try
					{
					SharedConstants.openUrlWithPreferredBrowser(this, "https://www.photoapp.example/slideshowstops");
					return (true);
					}
				catch (Throwable t)
					{
					}
				}
			SharedConstants.okDialog(this, getResources().getString(com.bravazo.sharedlibrary.R.string.faq_slideshowstops), getResources().getString(com.bravazo.sharedlibrary.R.string.faq_slideshowstops_answer));
			return (true);
			}
		else if (preference.getKey().equals("clear_locations"))
			{
			// Location rows are deleted on a worker thread. There is no return here, so the key
			// still reaches FAQUtils and the superclass.
			new Thread(new Runnable()
				{
				@Override
				public void run()
					{
					DatabaseManager.getInstance(SettingsSupportActivity.this.getBaseContext()).deleteAllLocations();
					Bravazo.log("Alex - deleted all locations");
					}
				}).start();
			}
		// Any key not handled above is offered to FAQUtils; if it declines, the default handling
		// applies.
		if (FAQUtils.handlePreference(this, preference.getKey()))
			return (true);
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	
	@Override
	protected void onDestroy()
		{
		// checkLogging runs before super.onDestroy, while the activity is still intact.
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
			finish();
			return (true);
			}
		
		return super.onOptionsItemSelected(item);
		}
	
	@Override
	protected void onPause()
		{
		// Only when the "lock" preference is on does the app lock record the moment the user left
		// this screen. Null checks cover a lock manager or lock that isn't set up.
		SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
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
			// Example: if scaleToDPI gives 8 and "calibrate" is 6, then left, right and bottom get
			// 14 and top gets 6 on a phone. On TV the top gets 6 plus the scaled 8dp. The top
			// never includes the base pad.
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
