package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.dropfolio.tasks.PrefetchSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.WizardActivity;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
    private Account m_account = null;
    private Bravazo m_bravazo = null;
    private MaterialDialog m_progressDialog = null;
    private boolean m_categories = false;
    private boolean m_albumLaunch = false;
    private SnapImage[] m_albums = null;
	private String m_startingFolder = null;

	public boolean foundNothing = false;
	public String foundPhotos = null;
	public String foundPictures = null;
	private Object mProgressLock = new Object();
	Timer mProgressTimer = new Timer();
	private SwipeRefreshLayout mSwipeLayout = null;

	public void showStartWizard() {
		Analytics.logEvent("onboard_start");
		WizardActivity.sHandler = new WizardActivity.Handler() {
			@Override
			public int trialBackground() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				// An expired-trial login and a non-personal trial use the same background id.
				if (preferences.getBoolean("expired_trial_login", false))
					return 2131230916;
				else if (RemoteConfig.bool("personal_trial")) {
					if (SDKHelper.isTV(SelectAlbumActivity.this))
						return com.bravazo.sharedlibrary.R.drawable.me6;
					return com.bravazo.sharedlibrary.R.drawable.me4;
				} else
					return 2131230916;
			}

			@Override
			public String trialDescription() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				long firstSeen = preferences.getLong("first_seen_time", 0);

				if (preferences.getBoolean("expired_trial_login", false) && firstSeen > 0)
					return getResources().getString(com.bravazo.sharedlibrary.R.string.free_trial_expired, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(firstSeen)));
				else {
					// Whole days left plus one, capped by the configured length. With 36 hours
					// left and trial_days 14, this gives min(14, 1+1) = 2. With exactly 14 days
					// left, it gives min(14, 15) = 14.
					long trialDays = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
					String trialDesc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial, trialDays);
					if (RemoteConfig.bool("personal_trial"))
						trialDesc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial2, trialDays);
					return trialDesc;
				}
			}

			@Override
			public int limitBackground() {
				return 2131230917;
			}

			@Override
			public int limitIsLoaded() {
				// Three states: -1 nothing found, 1 albums listed, 0 no adapter yet.
				if (foundNothing)
					return -1;
				ListAdapter adapter = getListAdapter();
				if (adapter != null)
					return adapter.getCount() > 0 ? 1 : -1;

				return 0;
			}

			@Override
			public void limitChoices(View setGridView) {
			}

			@Override
			public void pickEverything() {
				Analytics.logEvent("onboard_pick_everything");

				// Clearing both session strings means the next refresh starts from the root.
				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", null);
				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", null);
				refresh();
			}

			@Override
			public void pickPhotos() {
				Analytics.logEvent("onboard_pick_photos");

				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPhotos);
				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_photos));
				refresh();
			}

			@Override
			public void pickPictures() {
				Analytics.logEvent("onboard_pick_pictures");

				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPictures);
				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_pictures));
				refresh();
			}

			@Override
			public void pickFolder(WizardActivity activity) {
				Analytics.logEvent("onboard_pick_folder");

				Intent selectFolder = new Intent();
				selectFolder.setClass(activity, AlbumSelector.class);
				selectFolder.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
				// Started from the wizard activity, so the folder result goes to the wizard and
				// not to this activity.
				activity.startActivityForResult(selectFolder, 33);
			}

			@Override
			public void pickCompleted() {
				Analytics.logEvent("onboard_pick_folder_complete");
				refresh();
				addUploadButton();
			}

			@Override
			public void pickNext() {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);

				// Prefetch runs only while "prefetchcomplete" is unset, and only for albums
				// already listed by an AlbumListAdapter.
				if (!sharedPrefs.getBoolean("prefetchcomplete", false)) {
					ListAdapter adapter = getListAdapter();
					if (adapter instanceof AlbumListAdapter) {
						SnapImage[] albums = ((AlbumListAdapter) adapter).getAlbums();
						PrefetchSlideshowTask pfTask = new PrefetchSlideshowTask(SelectAlbumActivity.this, getBravazo(), Bravazo.filterAlbums(albums));

						pfTask.executeOnExecutor(PrefetchSlideshowTask.sExecutor);
					}
				}
			}

			@Override
			public void showPage(String page) {
				checkTrial();
			}
		};

		int offScreen = 0;
		// A non-entitled user is flagged as an expired-trial login, which the handler above reads
		// for its background and text, and is sent to the paywall.
		if (!IAP.isEntitled(this)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("expired_trial_login", true);
			editor.apply();
			offScreen = 1;
		}
		if (IAP.isTrial(this) || offScreen != 0) {
			Analytics.logEvent("iap_start_trial");
			Analytics.logEvent("iap_onboard_start");
			Intent wizard = new Intent(this, WizardActivity.class);
			wizard.putExtra(WizardActivity.JOBS, true);
			wizard.putExtra("paywall", true);
			// The paywall is opened for a result. The non-paywall wizard below is not.
			this.startActivityForResult(wizard, WizardActivity.PAYWALL_FINISH);
		} else {
			Intent wizard = new Intent(this, WizardActivity.class);
			wizard.putExtra(WizardActivity.JOBS, true);
			this.startActivity(wizard);
		}
	}

	public void populateList() {
		displayIntroDialog();
		populateList(false, LocalTabHelper.activeTab(this));
	}

	@SuppressWarnings("unchecked")
	public void populateList(boolean ignoreCache, int tab) {
		// Dismiss any dialog or pending timer left from an earlier load before starting a new one,
		// including on the early return below.
		stopProgress();
		if (m_account == null) {
			Bravazo.log("ERROR: m_accounts is null");
			return;
		}
		m_bravazo = Bravazo.getInstance(this, m_account);

		// An "album" extra means the albums were passed in. They are shown directly with the saved
		// sort (order defaults to 2, reverse to false) and no async load or progress dialog.
		Object[] objA = (Object[]) getIntent().getSerializableExtra("album");
		if (objA != null) {
			m_albumLaunch = true;
			m_albums = new SnapImage[objA.length];
			for (int ii = 0; ii < objA.length; ++ii)
				m_albums[ii] = (SnapImage) objA[ii];
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			int order = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), 2);
			boolean reverse = preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
			m_albums = m_bravazo.applySort(m_albums, order, reverse, tab);
			Bravazo.log("SelectAlbumActivity::Before loading preset albums " + m_progressDialog);
			setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
			SDKHelper.invalidateOptionsMenu(this);

		} else {
			// Cancel any earlier pending dialog timer so two loads never schedule two dialogs.
			if (mProgressTimer != null)
				mProgressTimer.cancel();
			mProgressTimer = new java.util.Timer();
			// The dialog appears only if loading is still running when the delay ends.
			// stopProgress nulls mProgressTimer under mProgressLock, so a load that finishes first
			// never shows it.
			mProgressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					SelectAlbumActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//stopProgress clears the timer under the same lock
							synchronized (mProgressLock) {
								if (mProgressTimer != null) {
									String app = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
									String loading = SelectAlbumActivity.this.getResources().getString(R.string.loading);
									m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, app, loading, true, false);
								}
							}
						}
					});
				}
			}, ignoreCache ? 0 : 1000);	//Show the progress dialog after a delay unless loading is forced
			// stopProgress is expected to end the progress shown by this task. Until then the
			// timer may still show the dialog.
			new GetAlbumsAsyncTask(this, ignoreCache, tab).execute();
		}
	}

	/**
	 * Returns the preset albums only when they came from the intent, otherwise null.
	 */
	public SnapImage[] getAlbums() {
		if (m_albumLaunch)
			return m_albums;
		return null;
	}


	@Override
	public void stopProgress() {
        Bravazo.log("SelectAlbumActivity::stopProgress " + m_categories + " " + m_progressDialog);
		// Timer cancel errors are swallowed so that the swipe indicator and dialog below are
		// always cleared.
		synchronized(mProgressLock) {
			try {
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			}
			catch(Throwable x) {
				
			}
		}
		if (mSwipeLayout != null)
			mSwipeLayout.setRefreshing(false);
		// dismiss can throw once the activity's window is gone. The field is cleared either way so
		// no later call retries it.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog) {
        Bravazo.log("SelectAlbumActivity::set progressDialog " + m_categories + " " + m_progressDialog);
		// This dialog becomes the one stopProgress later dismisses.
		m_progressDialog = progressDialog;
	}

	public void checkDialog() {
		checkTrial();

		if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
			String local = LoadLocalAlbums.activeStorage(this);
			if (local != null) {
				TextView textView = (TextView)findViewById(R.id.folder);
				textView.setText(LoadLocalAlbums.labelForStorageVolume(this, local));
				textView.requestLayout();
			}
		}


		// Hide the empty message first so it only shows when the list below is still empty.
		findViewById(R.id.emptyfolder).setVisibility(View.GONE);

		if (getListView().getCount() == 0) {
			if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
				String emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_local);

				((TextView) findViewById(R.id.emptyfolder)).setText(emptyMsg);
				findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
			} else if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_NETWORK) {
				String emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_network);

				if (LoadSMBPhotos.activeConnection(this) != null) {
					emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_folder);
				}

				((TextView) findViewById(R.id.emptyfolder)).setText(emptyMsg);
				findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
			} else {
				String emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.error_empty_account);

				((TextView) findViewById(R.id.emptyfolder)).setText(emptyMsg);
				findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
				// An empty account view with a starting folder set falls back to the root once.
				// Resetting to "" makes the check fail next time, so refresh cannot loop.
				if (!SDKHelper.getSessionString(this, "startingLocation", "").equals("")) {
					SDKHelper.setSessionString(this, "startingLocation", "");
					SDKHelper.setSessionString(this, "startingLocationLabel", "");
					m_startingFolder = "";
					refresh();
				}
			}
		}
	}

	public void checkTrial() {
		// With no account, neither the banner nor the reminder is shown.
		if (m_account == null)
			return;

		final View trial = findViewById(R.id.trial_layout);
		if (IAP.isTrial(this)) {
			String notice;
			if (SDKHelper.isTV(this))
				notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv);
			else
				notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
			long trialDays = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1);

			TextView trialText = ((TextView) findViewById(R.id.trial_text));
			trialText.setText(String.format(notice, trialDays));
			// Set up only when the banner first becomes visible. Repeated calls then update the
			// text without stacking click or layout listeners.
			if (trial.getVisibility() != View.VISIBLE) {
				trial.setVisibility(View.VISIBLE);
				View listView = getListView();
				if (listView != null)
					listView.setNextFocusUpId(R.id.trial_layout);
				trial.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IAP.show(SelectAlbumActivity.this);
					}
				});
				ViewTreeObserver vto = trial.getViewTreeObserver();
				if (vto.isAlive()) {
					// The banner changes the header height, so sizes are recalculated after the
					// next layout. The listener removes itself and runs only once.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		} else if (!IAP.isEntitled(this)) {
			int message;
			if (SDKHelper.isTV(this))
				message = com.bravazo.sharedlibrary.R.string.trialexpired_tv;
			else
				message = com.bravazo.sharedlibrary.R.string.trialexpired_phone;

			((TextView) findViewById(R.id.trial_text)).setText(message);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Earlier subscribers get the subscription message in place of the trial one.
			if (preferences.getBoolean("has_been_subscriber", false))
				((TextView) findViewById(R.id.trial_text)).setText(com.bravazo.sharedlibrary.R.string.subscriptionexpired);
			if (trial.getVisibility() != View.VISIBLE) {
				trial.setVisibility(View.VISIBLE);
				View listView = getListView();
				if (listView != null)
					listView.setNextFocusUpId(R.id.trial_layout);
				trial.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IAP.show(SelectAlbumActivity.this);
					}
				});
				ViewTreeObserver vto = trial.getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		} else if (trial.getVisibility() != View.GONE) {
			trial.setVisibility(View.GONE);
			ViewTreeObserver vto = trial.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
		if (RemoteConfig.bool("iap_reminder")) {
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				if (IAP.isFree() && IAP.isTrial(this) && preferences.getLong("app_first_login", 0) > 0) {
					long remaining = IAP.trialRemaining(this);
					// Days are rounded up: 2.5 days left gives 3, and exactly 0 ms left gives 0.
					long days = TimeUnit.MILLISECONDS.toDays(remaining) + 1;
					if (remaining == 0L)
						days = 0L;
					long trialDays = preferences.getLong("trialdays", RemoteConfig.number("trial_days"));
					// At most one reminder per distinct day count. The default equals the trial
					// length, and the days < trialDays check skips the first day too.
					if (preferences.getLong("last_trial_reminder", trialDays) != days && days < trialDays) {
						// Recorded before the canShow and connection checks, so a day missed
						// offline is not shown later.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("last_trial_reminder", days);
						editor.apply();
						Analytics.logEvent("iap_trial_reminder");
						if (IAP.canShow() && SDKHelper.isConnected(this)) {
							String notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap, days);
							if (days == 1)
								notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_one);
							else if (days == 0)
								notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_zero);

							Intent iap = new Intent(this, IAPActivity.class);
							iap.putExtra("reminder", notice);
							startActivity(iap);
						}
					}
				}
			}
			catch(Throwable x) {
				Bravazo.log("", x);
			}
		}
	}
}
