package com.bravazo.dropfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Grid of albums whose column count and width are recomputed from the screen on every
 * configuration change.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private LocalTabHelper mLocalTabHelper;

	public void configView() {
		SDKHelper.enableOverflowMenu(this);

		WindowManager wm = (WindowManager) SelectAlbumActivity.this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		GridView lv = (GridView) findViewById(R.id.grid);
		lv.setVisibility(View.VISIBLE);
		if (LocalTabHelper.isList(getBaseContext())) {
			lv.setNumColumns(1);
			lv.setVerticalSpacing(2);
			lv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		} else {
			// The "calibrate" inset is taken off both sides. Each formula below is (width -
			// 2*(n-1)) / n, fitting n columns plus the 2 px gaps set further down; e.g. width 1080
			// with 2 columns gives (1080-2)/2 = 539.
			int width = metrics.widthPixels - (2 * settings.getInt("calibrate", 0));
			int columnWidth;
			int cols;
			if (SDKHelper.isTV(this)) {
				if (Constants.WINDOWS) {
					if (metrics.widthPixels > metrics.heightPixels) {
						columnWidth = (width - 10) / 6;
					} else {
						columnWidth = (width - 6) / 4;
					}
				} else {
					columnWidth = (width - 8) / 5;
				}
			} else if (SDKHelper.isTablet(this)) {
				if (metrics.widthPixels > metrics.heightPixels) {
					// isInMultiWindowMode exists only from API 24, so the version check has to
					// come first.
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
						columnWidth = (width - 4) / 3;
					} else if ((width - 12) / 320 > 7) {
						columnWidth = (width - 10) / 6;
					} else {
						columnWidth = (width - 8) / 5;
					}
				} else {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
						columnWidth = (width - 2) / 2;
					} else if ((width - 6) / 320 > 4) {
						columnWidth = (width - 6) / 4;
					} else {
						columnWidth = (width - 4) / 3;
					}
				}
			} else {
				if (metrics.widthPixels > metrics.heightPixels) {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
						columnWidth = (width - 2) / 2;
					} else {
						columnWidth = (width - 6) / 4;
					}
				} else {
					columnWidth = (width - 2) / 2;
				}

			}
			// Integer division brings back the n the width was built for; with 1080 and 539,
			// 1080/539 = 2.
			cols = width / columnWidth;
			lv.setHorizontalSpacing(2);
			lv.setVerticalSpacing(2);
			lv.setColumnWidth(columnWidth);
			// Stays -1 until the grid branch has run once; list mode never updates it.
			m_columnWidth = columnWidth;
			lv.setNumColumns(cols);
			lv.setStretchMode(GridView.NO_STRETCH);
		}
		// In multi-window mode onAttachedToWindow is run a second time, 100 ms after this pass.
		if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onAttachedToWindow();
				}
			}, 100);
		}

		if (mLocalTabHelper != null) {
			mLocalTabHelper.applyFloatingContentPadding(lv);
		}
	}

	/**
	 * The grid is exposed as an AbsListView so callers can treat it like a list.
	 */
	public AbsListView getListView() {
		WindowManager wm = (WindowManager) SelectAlbumActivity.this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		AbsListView lv = (AbsListView) findViewById(R.id.grid);
		return lv;
	}

	int m_columnWidth = -1;

	public int getColumnWidth() {
		return m_columnWidth;
	}

	/**
	 * A new size or orientation changes the column math, so the grid is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configView();
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}

	public void setListAdapter(ListAdapter listAdapter) {
		getListView().setAdapter(listAdapter);
		// On TV the grid takes focus so D-pad input has a target once items are shown.
		if (SDKHelper.isTV(this)) {
			getListView().requestFocus();
		}
	}

	public void startNewAccount() {
		startNewAccount(false);
	}

	public void startNewAccount(boolean add) {
		startNewAccount(add, false);
	}

	/**
	 * TV devices always get the TV login screen, whatever useTVLogin says. The result comes back
	 * under request code 201.
	 */
	public void startNewAccount(boolean add, boolean useTVLogin) {
		AltLoginActivity.resetManager(this);
		Intent intent = new Intent();
		if (add)
			intent.putExtra("add", true);
		if (useTVLogin || SDKHelper.isTV(this))
			intent.setClass(this, TVLoginActivity.class);
		else
			intent.setClass(this, AltLoginActivity.class);
		startActivityForResult(intent, 201);
	}

	/**
	 * Writes first-run defaults or migrates older settings, then counts the launch.
	 */
	public void displayIntroDialog() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor ed = settings.edit();
		// Written on every call, not only on first run.
		ed.putBoolean("allowHidden", true);
		ed.apply();

		// first launch: write the default settings
		if (settings.getBoolean("introDialog", true)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("introDialog", false);
			editor.putBoolean("swipe", true);
			editor.putBoolean("honorHidden", false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("2.2", false);
			editor.putBoolean("wifi", true);
			editor.putBoolean("showThumbnailHint", true);
			editor.putBoolean("showImageHint", true);
			editor.putBoolean("showOverlayHint", true);
			editor.putBoolean("nookStart", true);
			editor.putBoolean("nookStart2", true);
			editor.putBoolean("allFolders", true);
			editor.putBoolean("allowScrollMultiple", false);
			editor.putBoolean("newMounts", true);
			editor.putBoolean("newTransitions", true);
			editor.putBoolean("instantuploadWIFI", true);
			editor.putBoolean("pauseVideos", false);
			editor.putBoolean("muteVideos", false);
			editor.putBoolean("2up", true);
			editor.putInt("overlay", 0);
			editor.putString("slideshowInterval", "10");
			editor.putBoolean("slideshowVideos", true);
			editor.putBoolean("synchronize", false);
			editor.putBoolean("targetSDK23", true);
			editor.putBoolean("allowHidden", true);
			if (!RemoteConfig.bool("iap_free")) {
				editor.putBoolean("showedKenBurns", true);
			}
			editor.putBoolean("initAutoUpload", true);
			editor.putBoolean("idmd5", true);
			editor.putBoolean("2021login", true);
			editor.putBoolean("sharelinks", true);
			// Set to at least 901 so a fresh install does not see What's New notes for versions it
			// never had.
			editor.putInt("whatsnew", Math.max(901, Constants.WHATS_NEW_VERSION));
			// The migration flags are set up front so the later-launch branch skips every
			// migration for new installs.
			editor.putBoolean("migrated2021", true);
			editor.putBoolean("migrated2021July", true);

			editor.putString("theme_photos", "20");
			editor.putString("theme", "0");
			if (SDKHelper.isTV(this)) {
				editor.putString("theme", "20");
				editor.putBoolean("synchronize", false);
			}

			editor.putString("swipeAnimation", SDKHelper.isTV(this) ? "normalfade" : "normal");
			editor.putString("slideshowAnimation", "normalfade");
			editor.putBoolean("slideshowOverscan", false);
			editor.putBoolean("slideshowClock", false);

			Locale locale = java.util.Locale.getDefault();
			// Units are only preset when the default locale's country is US; elsewhere the key
			// stays unset.
			if (locale != null && locale.getCountry() != null && java.util.Locale.getDefault().getCountry().equals("US")) {
				editor.putString("units", SDKHelper.isEnglish() ? "imperial" : "metric");
			}
			if (android.os.Build.VERSION.SDK_INT >= 25) {
				editor.putString("slideBackground", "blur");
				editor.putString("slideshowBackground", "blur");
			} else {
				editor.putString("slideBackground", "black");
				editor.putString("slideshowBackground", "black");
			}
			editor.putBoolean("new_overscan_settings", true);
			editor.putBoolean("new_animation_settings", true);
			editor.putBoolean("newAutoUpdate", true);
			editor.putBoolean("migratedStartingLocation", true);

			editor.putBoolean("videoSurfaceView", !SDKHelper.isTV(this));
			editor.putBoolean("clearedVideoCache", true);
			editor.putBoolean("slideshowAutoRefresh", true);
			editor.putString("cropToFill", "never");
			editor.putBoolean("resetTVReview", true);
			editor.putBoolean("record_trial_actions", true);
			editor.putBoolean("hide_search_filter", true);
			editor.putBoolean("slideshowDate", false);
			editor.putBoolean("weatherCurrent", false);
			editor.putBoolean("exo_cache", true);
			editor.putBoolean("videoUsePhotoBackground", true);
			editor.putBoolean("showFilter", false);
			editor.putBoolean("hide_starting_setting", true);
			editor.putBoolean("can_show_yearly", true);
			editor.putBoolean("duck_music", true);
			editor.putString("overlayMargin", "16");
			editor.putBoolean("exif_timestamps", true);
			editor.putBoolean("enable_local_photos", true);
			editor.putBoolean("legacyDaydream", false);
			editor.putBoolean(LoadLocalAlbums.PREF_SHOW_ALL_LOCAL_STORAGE, true);
			editor.putLong("app_first_login", System.currentTimeMillis());

			// A trial length is only stored when the free in-app mode is on.
			if (RemoteConfig.bool("iap_free")) {
				editor.putLong("trialdays", RemoteConfig.number("trial_days"));
			}

			editor.putBoolean("init_network_sort", true);
			editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 4);

			if (SharedConstants.DEFAULT_SORT_BY_NAME) {
				editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_SERVICE), 0);
				editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_SERVICE), 4);
			}

			Analytics.logEvent("first_init");
			SDKHelper.commit(editor);

			SnapWeatherOperations.loadDefaultLocation(this);

			// On TV (not Chromebook) calibration starts instead of the wizard, and the early
			// return skips the use-count increment below.
			if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this)) {
				CalibrateActivity.startActivity(this);
				return;
			} else
				showStartWizard();
		} else {
			// later launches: migrate settings written by older versions
			if (!settings.getBoolean("init_network_sort", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
				editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 4);
				editor.apply();
			}
			if (!settings.getBoolean("exo_cache", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("exo_cache", true);
				editor.apply();
			}
			if (!settings.getBoolean("resetTVReview", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("resetTVReview", true);
				editor.remove("lastReviewTime");
				editor.apply();
			}
			if (!settings.getBoolean("migratedStartingLocation", false)) {
				if (!settings.getString("startingLocation", "").equals("")) {
					SDKHelper.setSessionString(this,"startingLocation", settings.getString("startingLocation", ""));
					SDKHelper.setSessionString(this,"startingLocationLabel", settings.getString("startingLocationLabel", ""));
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("migratedStartingLocation", true);
				editor.apply();
			}
			if (settings.getBoolean("overscan", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("cropToFill", "size");
				editor.remove("overscan");
				editor.apply();
			}
			if (settings.getBoolean("videoRotation", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("videoSurfaceView", false);
				editor.apply();
			}
			// The flag is set only when both backgrounds and both overscan values already match;
			// otherwise this check runs again next launch.
			if (!settings.getBoolean("new_overscan_settings", false)) {
				if (settings.getString("slideshowBackground", "black").equals(settings.getString("slideBackground", "black")) &&
						settings.getBoolean("slideshowOverscan", false) == settings.getBoolean("overscan", false)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("new_overscan_settings", true);
					editor.apply();
				}
			}
			// The flag is set only for the two default animations; any other value keeps this
			// check running on later launches.
			if (!settings.getBoolean("new_animation_settings", false)) {
				if (settings.getString("swipeAnimation", "normal").equals("normal") ||
						settings.getString("swipeAnimation", "normal").equals("normalfade")) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("new_animation_settings", true);
					editor.apply();
				}
			}
			if (!settings.getBoolean("newAutoUpdate", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("slideshowAutoRefresh", true);
				editor.putBoolean("newAutoUpdate", true);
				editor.apply();
			}
			if (!settings.getBoolean("migrated2021", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("migrated2021", true);
				editor.putString("theme_photos", "20");
				editor.putString("theme", "20");
				try {
					Map<String, ?> prefs = settings.getAll();
					Set<String> keys = prefs.keySet();
					for (String key : keys) {
						// For a key "abc.sort" the album key is "abc" and the reverse flag lives
						// in "abc.sort.reverse", which itself does not end in ".sort".
						if (key.endsWith(".sort")) {
							String albumKey = key.substring(0, key.lastIndexOf(".sort"));
							int value = (Integer) prefs.get(key);
							// A missing or non-boolean reverse entry throws here and ends the
							// loop; edits queued before that are still applied below.
							boolean reverse = (Boolean) prefs.get(albumKey + ".sort.reverse");
							if (value > 0) {
								editor.putInt("sortThumbnails" + albumKey, value);
								if (value == 1 || value == 2) {
									editor.putBoolean("reverseSortThumbnails", !reverse);
								} else if (value == 4 || value == 5) {
									editor.putBoolean("reverseSortThumbnails", !reverse);
								}
							}
							Bravazo.log("Sam - migrating sort in " + key + " for " + albumKey);
							editor.remove(key);
							editor.remove(albumKey + ".sort.reverse");
						}
					}
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				try {
					// A comma-separated list; each album in it gets its own "sync" flag set to
					// false, and the list key is removed even when empty.
					String albumTokens = settings.getString("syncAlbums", "");
					if (albumTokens.length() > 0) {
						StringTokenizer tokenizer = new StringTokenizer(albumTokens, ",");
						while (tokenizer.hasMoreTokens()) {
							String token = tokenizer.nextToken();
							editor.putBoolean("sync" + token, false);
							Bravazo.log("Sam - migrating sync to false for " + token);
						}
					}
					editor.remove("syncAlbums");
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				editor.apply();
			}
			if (!settings.getBoolean("migrated2021July", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("units", SDKHelper.isEnglish() ? "imperial" : "metric");
				editor.putBoolean("migrated2021July", true);
				if (settings.getBoolean("slideshowAlbumTitle", false)) {
					editor.putBoolean("slideshowCaptions", false);
				}
				editor.apply();
				// The default weather location is only loaded when none was stored.
				String weatherLocation = settings.getString("weatherLocation", null);
				if (weatherLocation == null) {
					SnapWeatherOperations.loadDefaultLocation(this);
				}
			}
			// Shows the notes for versions between 901 and the current one that this install has
			// not yet seen.
			WhatsNew.show(this, 901, Constants.WHATS_NEW_VERSION);
		}


		// Runs after both branches, so each call counts one launch except the TV calibration path.
		int usecount = settings.getInt("usecount", 0) + 1;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("usecount", usecount);
		SDKHelper.commit(editor);
	}

}
