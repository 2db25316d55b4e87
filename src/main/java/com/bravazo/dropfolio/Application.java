/*
 * Initializes process-wide state at startup: the shared context, crash reporting, analytics,
 * in-app purchases, remote config, the player pool, screen size, locale, app lock, and scheduled
 * sync. When the "english" pref is set, or on Amazon store builds while "introDialog" is still
 * true, it forces the locale to English. It keeps the previous locale in oldLocale so it can be
 * restored when the option goes off. Remote config values are copied into Constants only after the
 * async fetch completes, so earlier reads see the prior values.
 */
package com.bravazo.dropfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.CrashlyticUtils;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.Locale;

public class Application extends MultiDexApplication {

	/**
	 * Assigned at the start of onCreate.
	 */
	public static Application sInstance;
	public static Object sRenderScriptLock = new Object();
    private Locale locale = null;
    /**
     * Non-null only while English is forced; it holds the locale to return to.
     */
    private Locale oldLocale = null;

    /**
     * A system configuration change replaces the forced locale, so English is reapplied here. When
     * English is no longer wanted and oldLocale is set, the saved locale is put back into the
     * configuration and oldLocale is cleared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Configuration updatedConfig = new Configuration(newConfig);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (((Constants.AMAZON_STORE && prefs.getBoolean("introDialog", true)) || prefs.getBoolean("english", false))
                && !newConfig.locale.equals(Locale.ENGLISH)) {
            updatedConfig.locale = Locale.ENGLISH;
            Locale.setDefault(Locale.ENGLISH);
            getBaseContext().getResources().updateConfiguration(updatedConfig, getBaseContext().getResources().getDisplayMetrics());
        } else {
		    if (oldLocale != null) {
                updatedConfig.locale = oldLocale;
                Locale.setDefault(newConfig.locale);
                oldLocale = null;
                getBaseContext().getResources().updateConfiguration(updatedConfig, getBaseContext().getResources().getDisplayMetrics());
            }
        }
    }

    public RenderScript mRenderScript = null;

	@Override
	public void onCreate() {
		super.onCreate();

		Application.sInstance = this;

		SharedConstants.APPLICATION_CONTEXT = this.getApplicationContext();
		SDKHelper.initPhotoStorageLocation(this.getApplicationContext());
        CrashlyticUtils.start(this, "D");
        Analytics.init(this.getApplicationContext(), SystemUtils.de("b64:JiI6eks8JjsgWjUzdjZROlImXn8="));
        SelectAlbumActivity.checkLogging(this.getApplicationContext());

        // Defaults are set before the fetch so RemoteConfig lookups have values until fetched ones
        // activate.
        RemoteConfig.remoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);
        RemoteConfig.remoteConfig().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                Bravazo.log("Remote config onComplete");

                Constants.MAX_ALBUM_SIZE = (int)RemoteConfig.number("max_album_size");
                // The remote number is scaled by 0x100000 (2^20); for example, 200 becomes
                // 209,715,200.
                Constants.TV_RESERVE_FREE_SPACE = RemoteConfig.number("tv_reserve_free_space") * 0x100000L;
            }
        });
        // The IAP key is chosen by store, and the boolean matches AMAZON_STORE.
        if (Constants.AMAZON_STORE)
            IAP.init(this.getApplicationContext(), SystemUtils.de("b64:AB0TQCw/CT46LDkvWQ8PBw4KLH49FxEKOBwfHEMqMT8="), true);
        else
            IAP.init(this.getApplicationContext(), SystemUtils.de("b64:Bh8GSSwvOTgnOBkBXCoUOiYWJVYDNw4xFjYsFmUUEz8="), false);
        IAP.registerExisting(this.getApplicationContext());
		ExoUtils.initPool(this.getApplicationContext());
		// If reading the display metrics fails, it is logged and SCREEN_WIDTH/SCREEN_HEIGHT keep
		// their previous values.
		try {
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			DisplayMetrics km = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(km);
			SharedConstants.SCREEN_WIDTH = km.widthPixels;
			SharedConstants.SCREEN_HEIGHT = km.heightPixels;
		} catch (Throwable t) {
			Bravazo.log("", t);
		}

        refreshLocale();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (Constants.AMAZON_DEVICE) {
			long then = prefs.getLong("dream_launch", 0);
			long now = System.currentTimeMillis();
			// Both sides are milliseconds. With no stored "dream_launch" the difference is the
			// full current time, so the restart branch is not taken.
			if (now - then < RemoteConfig.number("daydream_restart")) {
				DreamService service = new DreamService();
				service.mRestart = true;
				service.onDreamingStarted();
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Forced true on every process start.
		editor.putBoolean("enable_local_photos", true);
		SDKHelper.commit(editor);
        // A stored "lock" pref re-enables the app lock on each start and resets LAST_ACTIVE_MILLIS
        // to 0.
        if (prefs.getBoolean("lock", false)) {
            Application.enableLock(getBaseContext());
            editor = prefs.edit();
            editor.putLong("LAST_ACTIVE_MILLIS", 0);
            SDKHelper.commit(editor);
        }
        // TVs get theme "20" only when no theme is stored yet.
        if (SDKHelper.isTV(this) && prefs.getString("theme", null) == null) {
            editor = prefs.edit();
            editor.putString("theme", "20");
            SDKHelper.commit(editor);
        }

        // On API 29+ with autoupload on, the start time is recorded once; the "initAutoUpload"
        // flag stops it from being overwritten later.
        if (Build.VERSION.SDK_INT >= 29 && !prefs.getBoolean("initAutoUpload", false) && prefs.getBoolean("autoupload", false)) {
            editor = prefs.edit();
            editor.putLong("autouploadtime", System.currentTimeMillis());
            editor.putBoolean("initAutoUpload", true);
            SDKHelper.commit(editor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SyncWorker.schedule(getBaseContext());
        }
	}

    /**
     * The lock shows after 60,000 ms, counted only while the app is in the background.
     */
    public static void enableLock(Context ctx) {
        LockManager<SnapAppLockActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(ctx, SnapAppLockActivity.class);

        lockManager.getAppLock().setTimeout(60000L);
		lockManager.getAppLock().setOnlyBackgroundTimeout(true);
        lockManager.getAppLock().setLogoId(R.drawable.icon);
    }

	/**
	 * With "english" on and a non-English locale, the current default is remembered once and
	 * English applied. With "english" off and a remembered locale, that locale is restored and
	 * forgotten. Otherwise nothing changes.
	 */
	public void refreshLocale() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
        if (prefs.getBoolean("english", false)) {
            if (!config.locale.equals(Locale.ENGLISH)) {
                if (oldLocale == null) {
                    oldLocale = Locale.getDefault();
                }
                Locale.setDefault(locale = Locale.ENGLISH);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        } else if (oldLocale != null) {
            Locale.setDefault(oldLocale);
            config.locale = oldLocale;
            oldLocale = null;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
