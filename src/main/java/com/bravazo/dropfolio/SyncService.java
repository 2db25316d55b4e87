/*
 * Runs an Android service that keeps a local offline cache of remote photo folders, uploads new
 * camera files, and works through a queue of manual uploads. Start intents and power broadcasts
 * lead to powerOn. After its wifi and elapsed-time checks, powerOn schedules a StartSync timer
 * task, whose sync run calls autoUpload and then offline, which downloads thumbnails and photos
 * and prunes stale cache directories. Manual uploads arrive as serialized UploadData in an intent
 * and join m_uploads, where a single UploadSync task processes them; failures are written to a
 * private file and reloaded in onCreate. Bound clients read progress through MyServiceBinder,
 * while updateMessage feeds status text to downloadsChanged and the foreground notification
 * helpers.
 */
package com.bravazo.dropfolio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapCollection;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapUploadOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ICancellable so the static sync and upload helpers can poll this instance between
 * steps. shutdown and onDestroy raise the cancel state through m_cancel, and resetCancel lowers it
 * again at the start of each sync or instant upload.
 */
public class SyncService extends Service implements ICancellable
{
    /**
     * Base preference keys for the statistics written by commitCounts. Each key is suffixed with
     * the current user name, or with nothing for the default user, so the default user's last sync
     * time is stored under "SyncDate" alone.
     */
    public static final String SYNC_ALBUMS         = "SyncAlbums";
    public static final String SYNC_THUMBNAILS     = "SyncThumbnails";
    public static final String SYNC_PRINTS         = "SyncPrints";
    public static final String SYNC_DATE           = "SyncDate";
    public static final String SYNC_THUMBSIZE      = "SyncThumbSize";
    public static final String SYNC_PRINTSIZE      = "SyncPrintSize";

    /**
     * Notification ids: SYNC for the ongoing sync notification, UPLOADING for upload progress, and
     * FINISHED for the upload-failure notice. FINISHED is cancelled before any new sync or upload
     * notification is posted.
     */
    private static final int   SYNC                = 653;
    private static final int   UPLOADING           = 654;
    private static final int   FINISHED            = 655;

    /**
     * Running totals that count() fills for an album excluded from download, so files already
     * cached for it still count toward the stored statistics.
     */
    static class Counter
    {
        int  thumbnails = 0;
        int  photos     = 0;
        long thumbnailSizes  = 0;
        long photoSizes  = 0;
    }

    /**
     * Reports cancellation when m_cancel is set, or when a system property named "flickcancel"
     * exists in this process.
     */
    @Override
    public boolean isCancelled()
    {
        return m_cancel || (System.getProperty("flickcancel") != null);
    }

    /**
     * Clears m_cancel and removes the "smugcancel" system property. sync and InstantUpload call
     * this first so that an m_cancel left set by an earlier shutdown does not stop the new run.
     */
    @Override
    public void resetCancel()
    {
        m_cancel = false;
        System.getProperties().remove("smugcancel");
    }

    /**
     * m_started makes start() register its receivers only once per service lifetime, and onDestroy
     * clears it. m_active turns true after the first start() call and is never cleared, so the
     * search-cache cleanup can only be scheduled by the first start().
     */
    private boolean                          m_active              = false;
    private boolean                          m_started             = false;
    /**
     * Raised by shutdown and onDestroy so that a sync or offline pass already running returns at
     * its next isCancelled check.
     */
    private boolean                          m_cancel              = false;
    /**
     * Carries a forced start from powerOn into sync so that one run skips the wifi-only check;
     * sync clears it once past that check.
     */
    private boolean                          m_force               = false;
    /**
     * Registered in start() and unregistered in onDestroy. m_powerOffReceiver stays null when
     * SDKHelper.VERSION is 3, because that branch uses one battery-changed receiver for both plug
     * directions.
     */
    private BroadcastReceiver                m_powerOnReceiver     = null;
    private BroadcastReceiver                m_powerOffReceiver    = null;

    /**
     * The pending or running StartSync task. A non-null value is what MyServiceBinder.isRunning
     * reports, so the end paths of sync and offline reset it to null.
     */
    private StartSync                        m_startTimer          = null;
    private SearchDelete                     m_searchTimer         = null;
    /**
     * Last throwable seen during a sync; the next sync logs it once and then clears it.
     */
    private Throwable                        m_exception           = null;

    /**
     * Service-wide locks for a sync run, taken in powerOn or sync and released by cleanupLocks.
     * upload() takes separate local locks of its own.
     */
    private WifiManager.WifiLock             m_wifiLock            = null;
    private PowerManager.WakeLock            m_wakeLock            = null;
    /**
     * Status text returned by the binder's getLastStatus. Each assignment is followed by
     * downloadsChanged so that a bound client can refresh.
     */
    private String                           m_lastMessage         = "Connect power to start auto offline";
    /**
     * Watchers on the upload location tree; start() rebuilds them on every call while instant
     * upload is enabled, and onDestroy stops them.
     */
    private List<FileObserver>               m_fileObservers       = null;
    /**
     * Queue of manual uploads shared by checkUploadData, upload() and the binder, which lock on
     * the list object while they edit or read it. After a completed run it holds only the failed
     * items.
     */
    private List<UploadData>                 m_uploads             = null;
    /**
     * Per-item progress callbacks keyed by UploadData.m_url. The map is replaced by an empty one
     * when an upload run ends, on clear(), and in onDestroy.
     */
    private Map<String, UploadListener>      m_uploadListeners     = new HashMap<String, UploadListener>();

    private MyServiceBinder                  m_serviceBinder       = new MyServiceBinder();
    private UploadServiceListener            m_uploadServiceListener = null;
    private DownloadServiceListener          m_downloadServiceListener = null;

    /**
     * The single scheduled or running UploadSync. checkUploadData schedules a new one only while
     * this is null, and upload() clears it on each of its exits.
     */
    private UploadSync                       m_uploadTask          = null;
    /**
     * Set by the binder's cancel() and by onDestroy, and cleared by every checkUploadData, so a
     * new upload request undoes an earlier cancel-all.
     */
    private boolean                          m_cancelUploads       = false;

    /**
     * Only the exact text "download and upload" is replaced, and only when auto upload is off or
     * Constants.AMAZON is set. For example, "Auto download and upload done" becomes "Auto download
     * done"; a message without that phrase comes back unchanged.
     */
    public static String correctMessage(boolean autoUpload, String m)
    {
        if (Constants.AMAZON || !autoUpload)
        {
            m = m.replace("download and upload", "download");
        }
        return m;
    }

    /**
     * Below API 24 this sets a repeating wake-up alarm that restarts the service with the
     * "schedule" extra; onStart then calls powerOn if the battery reports a power source.
     * Cancelling the same PendingIntent first keeps a single alarm in place. From API 24 the
     * method does nothing.
     */
    public static void schedule(Context context)
    {
        if (Build.VERSION.SDK_INT < 24)
        {
            // start this service again once a day
            Bravazo.log("Scheduling syncservice");
            Intent intent = new Intent();
            intent.setClass(context, SyncService.class);
            intent.putExtra("schedule", true);
            PendingIntent pintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pintent);
            long interval = 86400000L;
            Bravazo.log("Scheduling syncservice - canceled pending, next run at: " + System.currentTimeMillis() + interval);
            // The first run comes 120000 ms (two minutes) from now, followed by inexact repeats
            // every 86400000 ms.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000L, interval, pintent);
        }
    }

	/**
	 * Pushes a status change to the bound download listener, if a client has registered one
	 * through the binder.
	 */
	public void downloadsChanged()
	{
		if (m_downloadServiceListener != null)
		{
			m_downloadServiceListener.downloadsChanged();
		}
	}

	/**
	 * Set in onCreate and used by the instance notification helpers; the static helpers look up
	 * their own manager.
	 */
	private NotificationManager m_notificationManager;
	/**
	 * Looks up startForeground and stopForeground by reflection, nulling both when they are
	 * missing. It then restores manual uploads that failed in an earlier run into m_uploads so the
	 * binder can list them, and calls start() to set up watchers and receivers.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		SelectAlbumActivity.checkLogging(this);

        m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try
		{
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		}
		catch (NoSuchMethodException e)
		{
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
			Bravazo.log("", e);
		}

		// An empty result leaves m_uploads null, so getUploadData returns a fresh empty list until
		// an upload intent arrives.
		List<UploadData> failedManualUploads = readManualUploadFailures(this);
		if (failedManualUploads != null && failedManualUploads.size() > 0)
		{
			m_uploads = failedManualUploads;
		}
		start();
	}

	/**
	 * Handles each start intent and does nothing unless a saved account can be restored. Upload
	 * data in the intent is merged first. At most one action extra is then honoured, in the fixed
	 * order poweron, poweroff, wifioff, forceon, forceoff, instantupload, schedule. Every path
	 * except instantupload ends in start().
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		Account account = null;
		try
		{
			account = Account.restore(this);
		}
		catch (Throwable e)
		{
			Bravazo.log("Error opening account file:");
			return;
		}
		if (account == null)
		{
			return;
		}

		if (intent != null)
		{
			checkUploadData(intent);
		}

		if (intent != null && intent.getBooleanExtra("poweron", false))
		{
			powerOn();
		}
		else if (intent != null && intent.getBooleanExtra("poweroff", false))
		{
			powerOff();
		}
		else if (intent != null && intent.getBooleanExtra("wifioff", false))
		{
			wifiOff();
		}
		else if (intent != null && intent.getBooleanExtra("forceon", false))
		{
			powerOn(true);
		}
		else if (intent != null && intent.getBooleanExtra("forceoff", false))
		{
			powerOff();
		}
		else if (intent != null && intent.getBooleanExtra("instantupload", false))
		{
			Bravazo.log("SyncService...  onStart... scheduling instant upload");
			// Runs InstantUpload after 8000 ms on a new Timer thread. The early return skips
			// start(), which would otherwise stop and recreate every FileObserver on each new
			// file.
			new Timer().schedule(new InstantUpload(), 8000L);
			return;
		}
		else if (intent != null && intent.getBooleanExtra("schedule", false))
		{
			/*
			 * 1 = The device is plugged in to an AC charger.
			 * 2 = The device is plugged in to USB.
			 * 4 = The device is plugged in to wireless charger
			 */
			Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// Registering with a null receiver only returns the current sticky battery intent
			// without subscribing; any positive EXTRA_PLUGGED value counts as powered.
			if (batteryIntent != null)
			{
				int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0)
				{
					powerOn();
				}
			}
		} 
		start();
	}

	/**
	 * Recursively watches path and every subdirectory present right now, skipping any path
	 * containing "/.", which excludes hidden directories and everything below them. A directory
	 * created later gets no watcher until start() rebuilds the list.
	 */
	private void createFileObservers(List<FileObserver> fileObservers, String path)
	{
		if (path == null || path.indexOf("/.") != -1)
		{
			return;
		}
		Bravazo.log("registering FileObserver on: " + path);
		// Only writes that are closed and files moved in are reported, so a half-written file does
		// not trigger an upload.
		FileObserver fileObserver = new FileObserver(path,  FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)
		{
			@Override
			public void onEvent(int event, String path)
			{
				Bravazo.log("SyncService...  FileObserver... " + event + " " + path);
				if (event == FileObserver.CLOSE_WRITE || (event == FileObserver.MOVED_TO))
				{
					// ".probe" is ignored. The match is a substring test on the lowercased name,
					// so "a.jpg.tmp" also qualifies, as does any name containing "video".
					if (path != null && !path.equals(".probe"))
					{
						path = path.toLowerCase();
						if (path.contains(".jpg") || path.contains(".jpeg") || path.contains(".mp4") || path.contains(".3gp") || path.contains(".m4v") || path.contains("video"))
						{
							Intent intent = new Intent();
							intent.setClass(SyncService.this, SyncService.class);
							intent.putExtra("instantupload", true);
							// Routes the event back through onStart, which delays the instant
							// upload. Several events in a row each schedule their own
							// InstantUpload, and autoUpload being synchronized makes them run one
							// after another.
							startService(intent);
						}
					}
				}
			}
		};

		fileObserver.startWatching(); //START OBSERVING
		fileObservers.add(fileObserver);
		File file = new File(path);
		if (file.exists() && file.isDirectory())
		{
			File[] files = file.listFiles();
			if (files != null)
			{
				for (File subfile : files)
				{
					if (subfile != null && subfile.isDirectory())
					{
						createFileObservers(fileObservers, subfile.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Rebuilds or drops the FileObservers on every call. Only on the first allowed call does it
	 * register power receivers, possibly set the daily alarm, and start a sync when already
	 * plugged in. Syncing counts as allowed when "synchronize" (default true) or "autoupload" is
	 * on.
	 */
	public void start()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings.getString("currentUser", null);
		boolean allowed = settings.getBoolean("synchronize", true) || settings.getBoolean("autoupload", false);

		Bravazo.log("SyncService...  onStart... isStarted? " + m_started + " allowed? " + allowed);
		// Instant upload needs both "autoupload" and "autouploadInstantly". Old watchers are
		// stopped first so that each call leaves exactly one set.
		if (settings.getBoolean("autoupload", false) && settings.getBoolean("autouploadInstantly", false))
		{
			if (m_fileObservers != null)
			{
				for (FileObserver fileObserver : m_fileObservers)
				{
					fileObserver.stopWatching();
				}
				m_fileObservers = null;
			}

			// Falls back to the DCIM folder under external storage when "uploadLocation" is not
			// set.
			File uploadLocation = new File(settings.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
			m_fileObservers = new ArrayList<FileObserver>();

			createFileObservers(m_fileObservers, uploadLocation.getAbsolutePath());
		}
		else if (m_fileObservers != null)
		{
			for (FileObserver fileObserver : m_fileObservers)
			{
				fileObserver.stopWatching();
			}
			m_fileObservers = null;
		}

    if (!m_started && allowed)
    {
      m_started = true;
      // A "downloadFrequency" of 4 or more selects the alarm-based daily restart. powerOn
      // subtracts 4 to get the index for Constants.getFrequency, so a stored 5 uses index 1.
      int frequency = settings.getInt("downloadFrequency", 0);
      if (frequency >= 4)
      {
        SyncService.schedule(this);
      }

      // With SDKHelper.VERSION 3, a single ACTION_BATTERY_CHANGED receiver maps plugged to powerOn
      // and unplugged to powerOff. That broadcast is sticky and repeats on battery level changes,
      // and each delivery calls one of the two again.
      if (SDKHelper.VERSION == 3)
      {
        m_powerOnReceiver = new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent)
          {
            if (intent != null)
            {
              int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
              if (plugged > 0)
              {
                Bravazo.log("SyncService - receiving a power on... " + plugged);
                powerOn();
              }
              else
              {
                Bravazo.log("SyncService - receiving a power off... " + plugged);
                powerOff();
              }
            }
          }
        };

        registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      }
      else
      {
        // Otherwise separate receivers handle connect and disconnect. From API 24 the connect
        // receiver does nothing, so on those versions plugging in alone does not start a sync
        // here.
        m_powerOnReceiver = new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent)
          {
            if (Build.VERSION.SDK_INT < 24)
            {
              powerOn();
            }
          }
        };

        registerReceiver(m_powerOnReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));

        m_powerOffReceiver = new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent)
          {
            powerOff();
          }
        };
        registerReceiver(m_powerOffReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        Bravazo.log("SyncService...  Power On and Off receivers registered");
      }

			// Connect broadcasts fire only on a change, so the current plug state is read once
			// here to start a sync when the device is already charging.
			Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryIntent != null)
			{
				Bravazo.log("SyncService - got a battery changed event...");
				int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (plugged > 0)
				{
					Bravazo.log("SyncService - emulating a power on... " + plugged);
					powerOn();
				}
			}
		}
		else if (!m_active && !allowed)
		{
			if (m_searchTimer != null)
			{
				m_searchTimer.cancel();
				m_searchTimer = null;
			}
			m_searchTimer = new SearchDelete();
			Bravazo.log("service started...  deleting search cache...");
			new Timer().schedule(m_searchTimer, 30000L);
		}
		m_active = true;
	}

	/**
	 * Returns true unless the "wifi" preference (default true) demands wifi while the active
	 * network is missing or not wifi. offline checks this before every thumbnail and photo
	 * download, and scheduled auto uploads check it before each file.
	 */
	public static boolean isNetworkAllowed(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		if (settings.getBoolean("wifi", true) == true) // WIFI only
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return true;
	}

	private void powerOn()
	{
		powerOn(false);
	}

	/**
	 * Decides whether to schedule a sync. A forced call skips the wifi check; otherwise a sync is
	 * due when the last recorded sync is older than the configured frequency, or at any time while
	 * auto upload is on. It takes wake and wifi locks, then schedules StartSync after 1 s when
	 * forced, 40 s normally, or 10 ms from API 24.
	 */
	public void powerOn(boolean force)
	{
		m_force = force;
		boolean wifi = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The early return leaves existing locks and any pending StartSync untouched and only
		// updates the status text.
		if (!force && settings.getBoolean("wifi", true) == true) // WIFI only
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
			{
				Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
				m_lastMessage = "Auto offline didn't start since connection is not WIFI";
				downloadsChanged();
				stopSyncNotification(this);
				return;
			}
			wifi = true;
		}

		// Releases locks from an earlier call before new ones are created, so repeated power
		// events do not leave extra locks held.
		cleanupLocks();
		String loggedInUser = settings.getString("currentUser", null);
		String sync = (loggedInUser==null) ? "" : loggedInUser;

		Bravazo.log("SyncService - power connected...  kicking off timer to kick off sync... forced=" + force);
		// With no user logged in the key is just "SyncDate". When no sync has ever run the stored
		// value is 0, diff then equals the current epoch time, and the first sync is always due.
		long lastUpdate = settings.getLong(SYNC_DATE + sync, 0);
		long diff = new Date().getTime() - lastUpdate;

		Bravazo.log("power connected...  checking last sync..." + (diff / 1000) + " seconds have passed");
		// Only one StartSync may be pending, so an earlier one is cancelled and replaced; this
		// restarts the delay.
		if (m_startTimer != null)
		{
			Bravazo.log("power connected...  m_startTimer != null, so cancelling it...");
			m_startTimer.cancel();
			m_startTimer = null;
		}

		// Values 4 and above share the same interval table as 0 to 3, so a stored 6 and a stored 2
		// both use index 2.
		int frequency = settings.getInt("downloadFrequency", 0);
		if (frequency >= 4)
		{
			frequency -= 4;
		}
		long freq = Constants.getFrequency(frequency);
		Bravazo.log("power connected...  download frequency is set to " + freq + "ms");

		// A sync runs when it is forced, when enough time has passed, or whenever auto upload is
		// on, because auto upload needs a run regardless of the offline interval.
		if (force || diff > freq || settings.getBoolean("autoupload", false))
		{
			try
			{
				PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A new wake lock object replaces the field each time; the previous one was
				// released by cleanupLocks just above.
				m_wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dFolioWakeLock");
				if (!m_wakeLock.isHeld())
				{
					m_wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}

				// The wifi lock is taken only when the wifi check above passed. If wifi is not
				// required, wifi stays false here and sync() takes the lock later when the device
				// is on wifi.
				if (wifi && (m_wifiLock == null || !m_wifiLock.isHeld()))
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						try
						{
							WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "dFolioWifiLock");
							if (!m_wifiLock.isHeld())
							{
								m_wifiLock.acquire();
								Bravazo.log("acquired wifi lock");
							}
						}
						catch (Throwable ignore)
						{
							Bravazo.log("unable to get wifi lock");
						}
					}
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("unable to acquire wake lock", t);
			}
			m_startTimer = new StartSync(force);

			Bravazo.log("power connected...  scheduling sync...");
			long duration = 40000L; // 40 seconds
			if (force)
			{
				m_lastMessage = "Starting auto offline...";
				updateSyncNotification("Starting auto offline...");
				downloadsChanged();
				duration = 1000L;
			}
			else
			{
				m_lastMessage = "AC power connected.  Auto offline will start soon...";
				updateSyncNotification("AC power connected.  Auto offline will start soon...");
				downloadsChanged();
				if (Build.VERSION.SDK_INT >= 24)
				{
					duration = 10;
				}
			}
			try
			{
				new Timer().schedule(m_startTimer, duration);
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
				stopSyncNotification(this);
			}
		}
		else
		{
			// Not due yet and auto upload off, so only the status text changes and no locks are
			// held.
			m_lastMessage = "Auto offline skipped. Not enough time has passed since last download.";
			downloadsChanged();
			stopSyncNotification(this);
		}
	}

	/**
	 * Stops any scheduled or running sync because the power was disconnected or the user asked;
	 * the work is done by shutdown.
	 */
	public void powerOff()
	{
		Bravazo.log("SyncService - power disconnected...  stop any scheduled or running sync...");

		shutdown("Auto offline and upload stopped due to power disconnect or user action.");
		stopSyncNotification(this);
	}

	public void wifiOff()
	{
		Bravazo.log("SyncService - wifi disconnected...  stop any scheduled or running sync...");

		shutdown("Auto offline and upload stopped due to loss of WIFI connection.");
		stopSyncNotification(this);
	}

	/**
	 * TimerTask.cancel does not interrupt a run already under way, which is why m_cancel is also
	 * set. The flag and the message apply only while m_startTimer is non-null; otherwise only the
	 * search timer, the locks and the notification are cleared.
	 */
	private void shutdown(String message)
	{
		if (m_startTimer != null)
		{
			m_startTimer.cancel();
			m_startTimer = null;
			m_cancel = true;
			m_lastMessage = message;
			downloadsChanged();
		}

		if (m_searchTimer != null)
		{
			m_searchTimer.cancel();
			m_searchTimer = null;
		}
		cleanupLocks();
		stopSyncNotification(this);
	}

	/**
	 * Sets both cancel flags so the sync, offline and upload loops stop at their next check. It
	 * then unregisters receivers and watchers, drops the queue and listeners, and stops both
	 * foreground notifications. The binder is nulled, so later onBind calls return null.
	 */
	@Override
	public void onDestroy()
	{
		Bravazo.log("SyncService...  onDestroy... ");
		m_force = false;
		m_cancel = true;
		m_cancelUploads = true;
		m_started = false;
		if (m_fileObservers != null)
		{
			for (FileObserver fileObserver : m_fileObservers)
			{
				fileObserver.stopWatching();
			}
			m_fileObservers = null;
		}

		if (m_powerOnReceiver != null)
		{
			unregisterReceiver(m_powerOnReceiver);
			m_powerOnReceiver = null;
		}
		if (m_powerOffReceiver != null)
		{
			unregisterReceiver(m_powerOffReceiver);
			m_powerOffReceiver = null;
		}

		if (m_startTimer != null)
		{
			m_startTimer.cancel();
			m_startTimer = null;
			m_lastMessage = "Auto offline stopped due to Android OS";
			downloadsChanged();
			stopSyncNotification(this);
		}

		if (m_searchTimer != null)
		{
			m_searchTimer.cancel();
			m_searchTimer = null;
		}

		if (m_uploadTask != null)
		{
			m_uploadTask.cancel();
			m_uploadTask = null;
		}
		m_uploads = null;
		m_uploadListeners = new HashMap<String, UploadListener>();

		m_serviceBinder = null;
		m_uploadServiceListener = null;
		m_downloadServiceListener = null;

		stopForegroundCompat(SYNC, false);
		stopForegroundCompat(UPLOADING, false);

		cleanupLocks();

		super.onDestroy();
	}

	/**
	 * Releases and forgets both service-wide locks. A release failure is only printed.
	 */
	public void cleanupLocks()
	{
		try
		{
			if (m_wakeLock != null)
			{
				m_wakeLock.release();
				m_wakeLock = null;
			}
			if (m_wifiLock != null)
			{
				m_wifiLock.release();
				m_wifiLock = null;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Timer task created by powerOn. It hands its force value to sync, while the wifi decision
	 * inside sync reads m_force.
	 */
	public class StartSync extends TimerTask
	{
		boolean force = false;

		public StartSync(boolean fce)
		{
			force = fce;
		}

		@Override
		public void run()
		{
			Bravazo.log("Timer task...  starting sync...");
			sync(force);
		}
	}

	/**
	 * Timer task from start() that clears cached search results. Every error is logged, so an
	 * exception cannot escape to the Timer thread.
	 */
	public class SearchDelete extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				Bravazo.log("Timer task...  deleting search results...");
				searchDelete();
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_serviceBinder;
	}

	/**
	 * Deletes every top-level entry in the cache root whose name starts with ".SEARCH", together
	 * with its contents. delete gets no cancel token, so it always runs to the end.
	 */
	public void searchDelete()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String baseDataDirectory = SDKHelper.getDataDirectoryProperty(this);
		try
		{
			String cacheRoot = baseDataDirectory + SDKHelper.getStorageLocation(this);
			File[] files = new File(cacheRoot).listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					String name = file.getName();
					if (name.startsWith(".SEARCH"))
					{
						Bravazo.log("Delete search cache: " + file);
						delete(file, null);
					}
				}
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("UserException while deleting search cache", e);
		}
	}

	/**
	 * Keeps two sync runs from overlapping; it is set on entry and cleared in the finally block.
	 */
	boolean mRunning;
	/**
	 * One automatic run on a timer thread. It requires entitlement, rechecks wifi unless forced,
	 * takes any missing locks, restores the account, and runs autoUpload against the root albums.
	 * Unless "synchronize" is off, it then runs offline on the starting albums. Cancellation is
	 * checked between steps, and the finally block always releases the locks and clears mRunning.
	 */
	public void sync(boolean b)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.getString("currentUser", null);
		boolean autoUpload = settings.getBoolean("autoupload", false);

		if (IAP.isEntitled(getApplicationContext()) && !mRunning)
		{
			try
			{
				mRunning = true;
				resetCancel();
				Bravazo.log("SyncService - running");

				if (!m_force && settings.getBoolean("wifi", true) == true) // WIFI only
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
					{
						Bravazo.log("SyncService - network type is not wifi...  skipping power on... ");
						m_lastMessage = correctMessage(autoUpload, "Auto offline and upload didn't start since connection is not WIFI");
						downloadsChanged();
						m_startTimer = null;
						stopSyncNotification(this);
						return;
					}
				}
				// The forced start applies to this run only; later runs check wifi again.
				m_force = false;
				m_lastMessage = correctMessage(autoUpload, "Auto offline and upload in progress...");
				downloadsChanged();

				updateSyncNotification(m_lastMessage);

				// Locks taken in powerOn may still be held; only missing ones are created.
				if (m_wakeLock == null || !m_wakeLock.isHeld())
				{
					try
					{
						PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
						m_wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dFolioWakeLock");
						if (!m_wakeLock.isHeld())
						{
							m_wakeLock.acquire();
							Bravazo.log("acquired wake lock");
						}
					}
					catch (Throwable t)
					{
						Bravazo.log("unable to acquire wake lock", t);
					}
				}
				// Here the wifi lock is taken whenever the current network is wifi, even if the
				// preference does not require wifi.
				if (m_wifiLock == null || !m_wifiLock.isHeld())
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						try
						{
							WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							m_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "dFolioWifiLock");
							if (!m_wifiLock.isHeld())
							{
								m_wifiLock.acquire();
								Bravazo.log("acquired wifi lock");
							}
						}
						catch (Throwable tt)
						{
							Bravazo.log("unable to acquire wifi lock", tt);
						}
					}
				}
				if (m_exception != null)
				{
					Bravazo.log("SyncService - Died on last run due to: " + m_exception, m_exception);
					m_exception = null;
				}
				Account account = null;
				try
				{
					account = Account.restore(this);
				}
				catch (Throwable ee)
				{
					Bravazo.log("Error opening account file");
					m_exception = ee;
					m_startTimer = null;
					m_lastMessage = correctMessage(autoUpload, "Auto offline and upload failed.  Unable to open account file.");
					downloadsChanged();
					stopSyncNotification(this);
					return;
				}

				if (isCancelled())
				{
					m_lastMessage = correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action.");
					downloadsChanged();
					stopSyncNotification(this);
					return;
				}
				if (account != null)
				{
					Bravazo bravazo = Bravazo.getInstance(this, account);
					if (isCancelled())
					{
						m_lastMessage = correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action.");
						downloadsChanged();
						stopSyncNotification(this);
						return;
					}

					try
					{
						// The root album list lets autoUpload find the target folder by its saved
						// id.
						SnapAlbum[] albums = bravazo.getRealRootAlbums(this, 0, false);
						// Passes this instance as both the status target and the cancel token.
						// manual=false makes autoUpload check the wifi preference for each file
						// and record failure levels.
						autoUpload(this, this, bravazo, albums, false, this);
						if (isCancelled())
						{
							m_lastMessage = correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action.");
							downloadsChanged();
							stopSyncNotification(this);
							return;
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						m_exception = e;
						m_startTimer = null;
						m_lastMessage = correctMessage(autoUpload, "Auto offline and upload failed.  Unable to refresh folders.");
						downloadsChanged();
						stopSyncNotification(this);
						return;
					}
					// With offline sync off the run ends after the upload; m_startTimer is cleared
					// so the binder no longer reports a run.
					if (settings.getBoolean("synchronize", true) == false)
					{
						m_startTimer = null;
						m_lastMessage = correctMessage(autoUpload, "Auto upload complete");
						downloadsChanged();
						stopSyncNotification(this);
						return;
					}
					SnapAlbum[] albums = null;
					try
					{
						// The starting albums are the list that offline walks and compares against
						// cached directories.
						albums = bravazo.getStartingAlbums(this, true, LocalTabHelper.TYPE_SERVICE);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						m_exception = e;
						m_startTimer = null;
						m_lastMessage = correctMessage(autoUpload, "Auto offline and upload failed.  Unable to refresh folders.");
						downloadsChanged();
						stopSyncNotification(this);
						return;
					}
					offline(this, this, bravazo, albums, this);
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
				m_exception = t;
			}
			finally
			{
				cleanupLocks();
				mRunning = false;
			}
		}
	}

	/**
	 * Makes the local cache match the given albums. For each album not excluded, it lists the
	 * images, maps the expected thumbnail and photo paths to URLs, keeps matching cached files and
	 * deletes the others, then downloads what is missing while free space above the reserve
	 * remains. Afterwards it removes cache directories of albums not in the list, clears contact
	 * and group image caches, and stores totals with a new sync date. service may be null, in
	 * which case status and notification calls do nothing.
	 */
	public static void offline(Context context, SyncService service, Bravazo bravazo, SnapAlbum[] albums, ICancellable cancelledTask)
	{

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoUpload = settings.getBoolean("autoupload", false);

		if (!cancelledTask.isCancelled() && IAP.isEntitled(context))
		{
			// A running slideshow blocks the whole offline pass before any file is touched.
			if(SharedConstants.RUNNING_SLIDESHOW)
			{
				updateMessage(service, "Auto offline stopped since app is running slideshow.");
				if (service != null)
				{
					stopSyncNotification(service);
				}
				return;
			}

			// Totals for the stored statistics. albumCount counts the albums that reach the
			// download stage, plus excluded albums that already have cached files.
			Map<String, String> syncAlbums = new HashMap<String,String>();
			int albumCount = 0;
			int thumbnailCount = 0;
			int printCount = 0;
			long thumbnails = 0;
			long prints = 0;

			//
			// create a list of sync albums
			//
			String albumList = settings.getString("syncAlbums", "");
			// "syncAlbums" is a comma-separated list of album ids to exclude from download.
			if (albumList.length() > 0)
			{
				StringTokenizer st = new StringTokenizer(albumList, ",");
				while (st.hasMoreTokens())
				{
					String synckey = st.nextToken();
					syncAlbums.put(synckey, synckey);
				}
			}
			// A preference "sync" + album id set to false (the album's offline switch turned off)
			// adds that album to the exclusion set, alongside the comma-separated "syncAlbums"
			// list. For example, "sync123" = false excludes album "123".
			Map<String,?> allprefs = settings.getAll();
			for (String key : allprefs.keySet())
			{
				if (key.startsWith("sync") && Boolean.FALSE.equals(allprefs.get(key)))
				{
					String albumid = key.substring(4);
					syncAlbums.put(albumid, albumid);
				}
			}

			// An album is also excluded when any of its categories appears in the comma-separated
			// "syncCategories".
			Map<String, String> syncCategories = new HashMap<String,String>();
			albumList = settings.getString("syncCategories", "");
			if (albumList.length() > 0)
			{
				StringTokenizer st = new StringTokenizer(albumList, ",");
				while (st.hasMoreTokens())
				{
					String synckey = st.nextToken();
					syncCategories.put(synckey, synckey);
				}
			}

			String baseDataDirectory = SDKHelper.getDataDirectoryProperty(context);
			// filteredAlbums starts as the given array and grows as subfolders are discovered, so
			// it can end up longer than albums.
			SnapAlbum[] filteredAlbums = albums;
			if (filteredAlbums != null)
			{
				int i = 0;

				updateMessage(service, "Auto offline in progress.  Inspecting folders...");
				// A while loop over the length is used because folder entries found inside an
				// album are appended to filteredAlbums and handled later in the same loop.
				while (i < filteredAlbums.length)
				{
					updateMessage(service, "Auto offline in progress.  Inspecting folder " + (i + 1) + " of " + filteredAlbums.length);
					SnapAlbum album = filteredAlbums[i++];
					if (cancelledTask.isCancelled())
					{
						updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
						stopSyncNotification(service);
						return;
					}

					String id = (String)album.get("id");
					// These two list ids are never synced or counted.
					if ("CONTACTLIST".equals(id) || "GROUPLIST".equals(id))
					{
						continue;
					}
					boolean skip = syncAlbums.containsKey(id);

					//check categories
					List<SnapCollection> categories = (List<SnapCollection>)album.get("category");
					if(categories != null)
					{
						for(SnapCollection category : categories)
						{
							if(syncCategories.containsKey(category.getId()))
							{
								skip = true;
								break;
							}
						}
					}

					if (skip)
					{
						// no download for this folder, only count what is already stored
						try
						{
							// The cache for an album is <data dir><storage location>.<id
							// filename>; an excluded album's files are left in place and only
							// counted.
							String fname = baseDataDirectory + SDKHelper.getStorageLocation(context) + "." + SDKHelper.getIDFilename(context, id);
							File dir = new File(fname);
							if (dir.exists())
							{
								Counter counter = new Counter();
								count(dir, counter, cancelledTask);
								// An excluded album adds to the totals only when its cache holds
								// at least one file.
								if (counter.thumbnails != 0 || counter.photos != 0)
								{
									albumCount++;
									thumbnailCount += counter.thumbnails;
									thumbnails += counter.thumbnailSizes;
									printCount += counter.photos;
									prints += counter.photoSizes;
								}
							}
						}
						catch (Throwable t)
						{
							Bravazo.log("Exception while counting photos", t);
						}
						continue;
					}

					// albumCount is also the folder number shown in progress messages, such as
					// "Processing folder 3 of 7".
					albumCount++;
					if (cancelledTask.isCancelled())
					{
						updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
						stopSyncNotification(service);
						return;
					}

					Map<String, String> thumbs = new HashMap<String, String>();
					Map<String, String> prnts = new HashMap<String, String>();
					Map<String, Boolean> downsample = new HashMap<String, Boolean>();
					Map<String, SnapImage> snapimages = new HashMap<String, SnapImage>();
					long free;
					try
					{
						List<SnapImage> images = bravazo.getImages(context, album, 0, true, "");
						if (images != null)
						{
							for (SnapImage image : images)
							{
								// A folder entry becomes a new SnapAlbum sharing the image's data,
								// so its contents are listed and cached as their own album later
								// in the loop.
								if ("folder".equals(image.get("type")))
								{
									SnapAlbum aloom = new SnapAlbum();
									aloom.m_data = image.m_data;
									aloom.put("title", image.get("name"));
									aloom.put("folder", true);
									// Arrays cannot grow, so each folder found produces a copy one
									// element longer. For example, five albums plus one subfolder
									// give length 6, and the loop then reaches index 5.
									SnapAlbum[] tmp = new SnapAlbum[filteredAlbums.length + 1];
									for (int index = 0; index < filteredAlbums.length; ++index)
									{
										tmp[index] = filteredAlbums[index];
									}
									tmp[filteredAlbums.length] = aloom; //add one
									filteredAlbums = tmp;
								}
								else
								{
									// The cache layout is <root>/.<album id>/.<image id>/. The
									// thumbnail file drops a trailing ".jpg" and adds "-Ti.jpg",
									// so "IMG1.jpg" becomes "IMG1-Ti.jpg"; each part passes
									// through getIDFilename.
									String thumb = image.getURLForType(context, "album");
									String thumbID = (String)image.get("id");
									if (thumbID.endsWith(".jpg"))
									{
										thumbID = thumbID.substring(0, thumbID.lastIndexOf('.'));
									}
									thumbID += "-Ti.jpg";
									String fname = baseDataDirectory + SDKHelper.getStorageLocation(context) + "." + SDKHelper.getIDFilename(context, id) + "/." + SDKHelper.getIDFilename(context, (String)image.get("id")) + "/";
									File dir = new File(fname);
									File file = new File(dir, SDKHelper.getIDFilename(context, thumbID));
									thumbs.put(file.getAbsolutePath(), thumb);
									snapimages.put(file.getAbsolutePath(), image);

									thumb = image.getURLForType(context, "image");
									thumbID = (String)image.get("id");
									// For the full image only a ".jpg" suffix is stripped before
									// ".jpg" is added back, so "IMG1.jpg" stays "IMG1.jpg",
									// "IMG2.png" becomes "IMG2.png.jpg", and a ".gif" keeps its
									// name unchanged.
									boolean isGif = thumbID.toLowerCase(Locale.US).endsWith(".gif");
									if (thumbID.endsWith(".jpg"))
									{
										thumbID = thumbID.substring(0, thumbID.lastIndexOf('.'));
									}
									if (!isGif)
									{
										thumbID += ".jpg";
									}
									thumbID = SDKHelper.getIDFilename(context, thumbID);
									file = new File(dir, thumbID);
									prnts.put(file.getAbsolutePath(), thumb);
									snapimages.put(file.getAbsolutePath(), image);
									// Marks photos that downloadBitmap should fetch downsampled,
									// keyed by the same local path.
									if (image.get("downsample") != null)
									{
										downsample.put(file.getAbsolutePath(), true);
									}

									// Without "idmd5" the video key equals the photo key, so this
									// put replaces the photo URL with the remote path. With
									// "idmd5", ".mp4" is appended instead, adding a separate entry
									// that the download loop streams through the Dropbox client.
									if (settings.getBoolean("synchronizeVideos", false) && "video".equals(image.get("type")))
									{
										String path = file.getAbsolutePath();

										// Set extension for cached Video
										boolean needsID = settings.getBoolean("idmd5", false);
										if (needsID)
										{
											path += ".mp4";
										}

										Bravazo.log("Adding video to download queue: " + path);

										String vpath = (String)image.get("path");
										prnts.put(path, vpath);
									}
								}
							}
						}
						// Reconciles the existing cache. Every nonempty file in each image
						// subfolder either matches an expected path, in which case it is counted
						// and removed from the download maps, or it is deleted. Zero-length files
						// stay in the maps and are therefore downloaded again.
						String fname = baseDataDirectory + SDKHelper.getStorageLocation(context) + "." + SDKHelper.getIDFilename(context, id) + "/";
						File reference = new File(fname);
						File[] subfiles = reference.listFiles();
						// listFiles returns null when the path does not exist or is not a
						// directory; delete then removes a stray plain file of that name.
						if (subfiles == null)
						{
							reference.delete();
						}
						else
						{
							for (File subfile : subfiles)
							{
								// An entry named ".thumbnail" is kept as it is.
								if (subfile.getName().equals(".thumbnail"))
								{
								}
								else
								{
									File[] files = subfile.listFiles();
									if (files != null)
									{
										boolean foundFile = false;
										boolean foundImage = false;
										for (File file : files)
										{
											if (file.length() > 0)
											{
												String fpath = file.getAbsolutePath();

												if (thumbs.get(fpath) != null)
												{
													thumbnailCount++;
													thumbnails += file.length();
													foundImage = true;
													thumbs.remove(fpath);
												}
												else if (prnts.get(fpath) != null)
												{
													printCount++;
													prints += file.length();
													foundImage = true;
													prnts.remove(fpath);
												}
												else
												{
													Bravazo.log("SyncService - Deleting file: " + file.getAbsolutePath());
													file.delete();
													foundFile = true;
												}
											}
										}
										// File.delete fails on a directory that still holds
										// entries, such as zero-length files, so such a folder
										// survives this step.
										if (foundFile && !foundImage) // only stale files were found in this folder
										{
											Bravazo.log("SyncService - Deleting directory: " + subfile.getAbsolutePath());
											subfile.delete();
										}
										if (cancelledTask.isCancelled())
										{
											updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
											stopSyncNotification(service);
											return;
										}
									}
									else
									{
										// listFiles returned null, so this entry is a plain file
										// rather than an image folder, and it is deleted.
										Bravazo.log("SyncService - Deleting directory: " + subfile.getAbsolutePath());
										subfile.delete();
									}
								}
							}
						}

						fname = baseDataDirectory + SDKHelper.getStorageLocation(context);
						File dir = new File(fname);
						dir.mkdirs();
						// Free bytes are block size times available blocks, for example 4096 ×
						// 250000 = 1,024,000,000. Downloading goes on only if this exceeds
						// Constants.getReserveSpace, and from then on free holds the budget above
						// that reserve.
						StatFs file = new StatFs(dir.getPath());
						free = file.getBlockSizeLong() * file.getAvailableBlocksLong();
						Bravazo.log("SD space available: " + (free - Constants.getReserveSpace(context)));
						if (free <= Constants.getReserveSpace(context))
						{
							updateMessage(service, correctMessage(autoUpload, "Auto offline stopped since free storage is less than the reserve of " + Constants.getReserveSpace(context)));

							commitCounts(context, albumCount, thumbnailCount, printCount, thumbnails, prints, false);
							if (service != null)
							{
								service.m_startTimer = null;
							}
							stopSyncNotification(service);
							return;
						}

						free -= Constants.getReserveSpace(context);
					}
					catch (Throwable t)
					{
						// An error while listing or reconciling one album ends the whole run; the
						// totals so far are saved without a new sync date.
						Bravazo.log("Exception while processing sync", t);
						if (service != null)
						{
							service.m_exception = t;
						}
						commitCounts(context, albumCount, thumbnailCount, printCount, thumbnails, prints, false);
						if (service != null)
						{
							service.m_startTimer = null;
						}
						String errorMessage = t.getMessage();
						if (errorMessage == null)
						{
							errorMessage = t.toString();
						}
						updateMessage(service, "Auto offline failed due to error: " + errorMessage);
						stopSyncNotification(service);
						return;
					}

					try
					{
						if (cancelledTask.isCancelled())
						{
							updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
							stopSyncNotification(service);
							return;
						}

						// A 1-based counter that appears in the progress text, such as "Downloaded
						// thumbnail 3 of 10".
						int downloaded = 1;
						for (String path : thumbs.keySet())
						{
							try
							{
								if (cancelledTask.isCancelled())
								{
									updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
									stopSyncNotification(service);
									return;
								}

								if (!isNetworkAllowed(context))
								{
									updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped since network is not WIFI."));
									stopSyncNotification(service);
									return;
								}

								Bravazo.log("Downloading thumbnail - " + path);
								int idx = path.lastIndexOf('/');
								String fname = path.substring(0, idx);
								(new File(fname)).mkdirs();

								SnapImage image = snapimages.get(path);
								Account accnt = bravazo.getAccount();
								File f = new File(path);
								// Sizes are read from the file on disk after the call, so the
								// totals reflect what was actually written.
								Bravazo.downloadBitmap(context, null, accnt, f, image, true, false);

								thumbnailCount++;

								f = new File(path);
								long length = f.length();
								thumbnails = thumbnails + length;
								free = free - length;

								// Counts are saved after each file, so the stored totals stay
								// current if the run stops partway through.
								commitCounts(context, albumCount, thumbnailCount, printCount, thumbnails, prints, false);

								updateMessage(service, "Processing folder " + albumCount + " of " + filteredAlbums.length + ". Downloaded thumbnail " + downloaded + " of " + thumbs.size() + "...");

								// The budget is reduced after each download, so the last file can
								// push it below zero by up to its own size. That ends this album's
								// thumbnails, and the photo loop below is then skipped.
								if (free < 0)
								{
									break;
								}
								downloaded++;
							}
							catch (UserException usr)
							{
								if  (usr.getCause() != null)
								{
									Bravazo.log("UserException while downloading thumbnails, cause -", usr.getCause());
								}
								else
								{
									Bravazo.log("UserException while downloading thumbnails, cause -", usr);
								}
							}
						}

						// Photos are fetched only while budget remains and "thumbnailsOnly" is
						// off.
						if (free > 0 && !settings.getBoolean("thumbnailsOnly", false))
						{
							downloaded = 1;
							for (String path : prnts.keySet())
							{
								try
								{
									if (cancelledTask.isCancelled())
									{
										updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
										stopSyncNotification(service);
										return;
									}

									if (!isNetworkAllowed(context))
									{
										updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped since network is not WIFI."));
										stopSyncNotification(service);
										return;
									}
									int idx = path.lastIndexOf('/');
									String fname = path.substring(0, idx);
									(new File(fname)).mkdirs();
									SnapImage image = snapimages.get(path);
									// Videos and GIFs bypass bitmap handling. The stored remote
									// path is streamed straight into the file with the Dropbox
									// client, and the output is closed even if the download
									// throws.
									if (path.endsWith(".mp4") || path.endsWith(".gif"))
									{
										Bravazo.log("Downloading non-jpg - " + path + " = " + prnts.get(path));
										File f = new File(path);
										FileOutputStream output = new FileOutputStream(f);
										try
										{
											DbxDownloader<FileMetadata> dl = Account.getDropBoxClient().files().download((String)prnts.get(path));
											dl.download(output);
											dl.close();
										}
										finally
										{
											output.close();
										}
									}
									else
									{
										Bravazo.log("Downloading photo - " + path);

										Account accnt = bravazo.getAccount();
										File f = new File(path);
										// Photos flagged during listing are downloaded with
										// downsampling.
										boolean downsampleImage = downsample.get(path) != null;
										Bravazo.downloadBitmap(context, null, accnt, f, image, false, downsampleImage);
									}
									File f = new File(path);
									long length = f.length();
									printCount++;
									prints = prints + length;
									free = free - length;

									commitCounts(context, albumCount, thumbnailCount, printCount, thumbnails, prints, false);

									updateMessage(service, "Processing folder " + albumCount + " of " + filteredAlbums.length + ". Downloaded photo " + (downloaded++) + " of " + prnts.size() + "...");

									if (free < 0)
									{
										break;
									}
									// Below API 31, a 100 ms pause follows each photo download.
									if (Build.VERSION.SDK_INT < 31)
									{
										Thread.sleep(100);
									}

								}
								catch (UserException usr)
								{
									if  (usr.getCause() != null)
									{
										Bravazo.log("UserException while downloading photos, cause -", usr.getCause());
									}
									else
									{
										Bravazo.log("UserException while downloading photos, cause -", usr);
									}
								}
							}
						}
					}
					catch (Throwable t)
					{
						Bravazo.log("Exception while downloading photos", t);
					}
				}

				// After all albums, every top-level cache entry whose name starts with "." is
				// deleted recursively, except names starting with ".contact" and entries that
				// belong to a processed album, subfolders included.
				try
				{
					String fname = baseDataDirectory + SDKHelper.getStorageLocation(context);
					File dir = new File(fname);
					File[] files = dir.listFiles();
					if (files != null)
					{
						for (File file : files)
						{
							String name = file.getName();
							if (cancelledTask.isCancelled())
							{
								updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
								stopSyncNotification(service);
								return;
							}

							if (!name.startsWith(".") || name.startsWith(".contact"))
							{
								continue;
							}
							// Removes the leading dot, so ".abc" is compared as "abc" against each
							// album's id filename.
							int starterCache=1;
							name = name.substring(starterCache);
							boolean found = false;
							for (SnapAlbum album : filteredAlbums)
							{
								if (name.equals(SDKHelper.getIDFilename(context, String.valueOf(album.get("id"))))) // if it is not our directory, then delete all files under it
								{
									found = true;
									break;
								}
							}

							if (cancelledTask.isCancelled())
							{
								updateMessage(service, correctMessage(autoUpload, "Auto offline and upload stopped due to power disconnect or user action."));
								stopSyncNotification(service);
								return;
							}
							if (!found)
							{
								delete(file, cancelledTask);
							}
						}
					}
				}
				catch (Throwable t)
				{
					Bravazo.log("UserException while deleting photos", t);
				}
			}

			// Buddy icons and the CONTACT_IMAGES and GROUP_IMAGES files are cleared on every run
			// that reaches this point, even when albums was null.
			try
			{
				String dir = baseDataDirectory + SDKHelper.getStorageLocation(context) + ".buddyicons/";
				File[] files = (new File(dir)).listFiles();
				if (files != null)
				{
					for (File file : files)
					{
						if (file != null && file.exists())
						{
							file.delete();
						}
					}
				}

				String[] fileNames = context.fileList();
				if (fileNames != null)
				{
					for (String file : fileNames)
					{
						if (file.startsWith("CONTACT_IMAGES"))
						{
							Bravazo.log("Deleting contact image file:" + file);
							context.deleteFile(file);
						}
						else if (file.startsWith("GROUP_IMAGES"))
						{
							Bravazo.log("Deleting group image file:" + file);
							context.deleteFile(file);
						}
					}
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("Exception while processing sync", t);
				if (service != null)
				{
					service.m_exception = t;
				}
			}

			// true stamps the sync date that powerOn compares against the frequency.
			commitCounts(context, albumCount, thumbnailCount, printCount, thumbnails, prints, true);

			Bravazo.log("Sync Service - Synchronization Finished " + albumCount + " images: " + printCount + " thumbnails: " + thumbnailCount);
			if (service != null)
			{
				service.m_startTimer = null;
			}
			updateMessage(service, correctMessage(autoUpload, "Auto offline and upload complete"));
			stopSyncNotification(service);
		}
		else
		{
			updateMessage(service, "Auto offline stopped due to power disconnect or user action.");
			if (service != null)
			{
				stopSyncNotification(service);
			}
		}
	}

	/**
	 * Status update without touching the notification.
	 */
	public static void updateMessage(SyncService syncService, String message)
	{
		updateMessage(syncService, message, false);
	}

	/**
	 * Stores the status text and notifies the bound listener, and with updateNotification also
	 * reposts the sync notification. A null service makes it do nothing, so static callers can
	 * pass null.
	 */
	public static void updateMessage(SyncService syncService, String message, boolean updateNotification)
	{
		if (syncService != null)
		{
			syncService.m_lastMessage = message;
			syncService.downloadsChanged();
			if (updateNotification)
			{
				syncService.updateSyncNotification(syncService.m_lastMessage);
			}
		}
	}

	/**
	 * Uploads new local photos, and videos when enabled, to the configured folder. It runs only
	 * for the default user (no "currentUser"), on an entitled install, with "autoupload" on. Files
	 * modified after "autouploadtime" are collected, those already recorded in U1 are dropped, and
	 * the rest are uploaded one by one; a pass with no failures advances "autouploadtime" to now.
	 * Being static synchronized, two calls never run at once.
	 */
	public static synchronized void autoUpload(Context context, SyncService service, Bravazo bravazo, SnapAlbum[] albums, boolean manual, ICancellable cancelledTask)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String loggedInUser = settings.getString("currentUser", null);
		// A logged-in non-default user disables auto upload entirely.
		if (loggedInUser != null)
		{
			updateMessage(service, "Current logged in user is not default user.  Skipping auto upload.");
			Bravazo.log("Current logged in user is not default user.  Skipping auto upload.");
			return;
		}

		if (!IAP.isEntitled(context))
		{
			updateMessage(service, "Trial has expired.  Skipping auto upload.");
			Bravazo.log("Trial has expired.  Skipping auto upload.");
			return;
		}
		if (settings.getBoolean("autoupload", false))
		{
			Bravazo.log("starting autoupload...");
			try
			{
				if (!SDKHelper.isConnected(context))
				{
					Bravazo.log("not connected, so exiting auto upload");
					return;	
				}
				SnapAlbum album = null;
				long currentTime = settings.getLong("autouploadtime", 0);
				Bravazo.log("using a cutoff time of " + currentTime);
				boolean videos = settings.getBoolean("autouploadvideos", false);
				String albumid = settings.getString("autouploadalbum", null);
				String albumName = settings.getString("autouploadalbumPath", null);
				// Targets the root album whose id matches "autouploadalbum" when one exists.
				if (albumid != null)
				{
					for (SnapAlbum ualbum : albums)
					{
						if (albumid.equals(ualbum.get("id")))
						{
							album = ualbum;
						}
					}
				}
				// Otherwise it builds a SnapAlbum from the saved id, with path set to the
				// URL-decoded id, or to "autouploadalbumPath" when that is saved. For example, id
				// "%2FCamera" gives path "/Camera".
				if (album == null)
				{
					album = new SnapAlbum();

					album.put("id", albumid);
					album.put("path", Uri.decode(albumid));
					if (albumName != null)
					{
						album.put("path", albumName);
					}
				}
				updateMessage(service, "Looking for files to auto upload...", true);

				List<String> filesToAutoUpload = new ArrayList<String>();
				File file = new File(settings.getString("uploadLocation", Environment.getExternalStorageDirectory() + "/DCIM"));
				scanFiles(context, file, filesToAutoUpload, videos, currentTime);
				if (cancelledTask.isCancelled())
				{
					updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
					return;
				}
				// Only file paths are sorted. From API 29 the list holds MediaStore URIs in the
				// newest-first order of the query.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				{
					Collections.sort(filesToAutoUpload);
				}
				Bravazo.log("scanned files, found " + filesToAutoUpload.size() + " to possibly upload");

				if (filesToAutoUpload.size() == 0)
				{
					updateMessage(service, "Auto upload did not find new files to upload.");
					Bravazo.log("Setting last upload time to: " + (System.currentTimeMillis()));
					return;
				}

				// U1 records each finished upload under its path relative to the upload location:
				// "/x/DCIM/Camera/a.jpg" with base "/x/DCIM" becomes "/Camera/a.jpg". Content URIs
				// from API 29 do not contain the base and are kept whole.
				Map<String, String> completedUploads = readUploads(context);
				List<String> potentialAutoUploads = new ArrayList<String>();
				for (String autoUpload : filesToAutoUpload)
				{
					String hashFile = getHash(file.getAbsolutePath(), autoUpload);
					if (!completedUploads.containsKey(hashFile))
					{
						Bravazo.log("Adding file to upload list: " + autoUpload);
						potentialAutoUploads.add(autoUpload);
					}
				}

				filesToAutoUpload = potentialAutoUploads;
				if (filesToAutoUpload.size() == 0)
				{
					updateMessage(service, "Auto upload did not find new files to upload.");
					Bravazo.log("Potentials already uploaded, setting last upload time to: " + (System.currentTimeMillis()));
					return;
				}

				if (cancelledTask.isCancelled())
				{
					updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
					return;
				}

				updateMessage(service, "Found " + filesToAutoUpload.size() + " new files to auto upload...");
				try
				{
					Thread.sleep(4000);
				}
				catch (Throwable ignore)
				{
				}
				boolean failed = false;
				// Each file holds the keys of files that failed one, two or three times; the
				// escalation below moves keys between them.
				Map<String, String> levelOneFailures = readFailures(context, 1);
				Map<String, String> levelTwoFailures = readFailures(context, 2);
				Map<String, String> levelThreeFailures = readFailures(context, 3);

				int count = 0;
				for (String pathName : filesToAutoUpload)
				{
					long filesize = 0;
					String fileName = null;
					// Determine file name and size
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					{
						fileName = pathName.substring(pathName.lastIndexOf('/') + 1);
					}
					else
					{
						// From API 29, pathName is a content URI. Name and size come from
						// OpenableColumns on the first row, and stay null and 0 when the query
						// fails or lacks those columns.
						Cursor returnCursor =
							context.getContentResolver().query(Uri.parse(pathName), null, null, null, null);
						try
						{
							returnCursor.moveToFirst();

							// read size and display name from the first row
							int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
							if (sizeIndex >= 0)
								filesize = returnCursor.getLong(sizeIndex);

							int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							if (nameIndex >= 0)
								fileName = returnCursor.getString(nameIndex);
						}
						catch (Throwable t)
						{
							Bravazo.log("", t);
						}
						finally
						{
							if (returnCursor != null)
							{
								returnCursor.close();
							}
						}
					}

					UploadData ud = new UploadData();
					ud.m_album = albumid;
					ud.m_caption = fileName;
					ud.m_hidden = true;
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
					{
						ud.m_url = Uri.fromFile(new File(pathName)).toString();
						ud.m_size = new File(pathName).length();
					}
					else
					{
						ud.m_url = pathName;
						ud.m_size = filesize;
					}
					count++;
					updateMessage(service, "Uploading " + count + " of " + filesToAutoUpload.size() + "...");
					try
					{

						// Scheduled runs check the wifi preference before each file; manual runs
						// from InstantUpload do their own single check up front.
						if (!manual && !isNetworkAllowed(context))
						{
							updateMessage(service, "Auto offline and upload stopped since network is not WIFI.");
							if (service != null)
							{
								stopSyncNotification(service);
							}
							return;
						}

						SnapUploadOperations.upload(context, ud);
						// Recorded as done right after the upload, so it is not sent again even if
						// cancellation stops the loop immediately after.
						storeUpload(context, file.getAbsolutePath(), pathName);
						if (cancelledTask.isCancelled())
						{
							updateMessage(service, "Auto offline and upload stopped due to power disconnect or user action.");
							return;
						}
					}
					catch (Throwable t)
					{
						// Timestamps the most recent upload error in preferences.
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong("last_sync_errors", System.currentTimeMillis());
						editor.apply();

						failed = true;
						Throwable tt = t;
						// Walks down at most six UserException layers to reach the underlying
						// error; a wrapper with no cause stays as it is.
						int y = 0;
						while (tt instanceof UserException && y++ < 6)
						{
							if (tt.getCause() != null)
							{
								tt = tt.getCause();
							}
						}
						boolean failure = true;
						if (tt != null)
						{
							String msg = tt.getMessage();
							if (msg != null)
							{
								msg = msg.toLowerCase();
								// Messages that look like network errors do not count toward the
								// failure levels, so such files are retried on later runs without
								// limit.
								if (msg.contains("socket") || msg.contains("unknownhost") || msg.contains("connectexception") || msg.contains("ioexception"))
								{
									failure = false;
								}
							}
						}
						// On wifi and in scheduled runs, each other failure moves the file up one
						// level: none to F1, F1 to F2, F2 to F3. A failure while it is in F3
						// writes it to U1 as done, so the fourth such failing run stops it from
						// being retried.
						if (!manual && SDKHelper.isWIFI(context) && failure)
						{
							String hash = getHash(file.getAbsolutePath(), pathName);
							if (levelThreeFailures.containsKey(hash))
							{
								Bravazo.log("File has failed four times to upload: " + hash);
								storeUpload(context, file.getAbsolutePath(), pathName);
								levelThreeFailures.remove(hash);
								saveFailures(context, levelThreeFailures.keySet(), 3);
							}
							else if (levelTwoFailures.containsKey(hash))
							{
								Bravazo.log("File has failed three times to upload: " + hash);
								levelThreeFailures.put(hash, null);
								levelTwoFailures.remove(hash);
								saveFailures(context, levelThreeFailures.keySet(), 3);
								saveFailures(context, levelTwoFailures.keySet(), 2);
							}
							else if (levelOneFailures.containsKey(hash))
							{
								Bravazo.log("File has failed two times to upload: " + hash);
								levelTwoFailures.put(hash, null);
								levelOneFailures.remove(hash);
								saveFailures(context, levelTwoFailures.keySet(), 2);
								saveFailures(context, levelOneFailures.keySet(), 1);
							}
							else
							{
								Bravazo.log("File has failed to upload: " + hash);
								levelOneFailures.put(hash, null);
								saveFailures(context, levelOneFailures.keySet(), 1);
							}
						}
						String errorMessage = tt.getMessage();
						if (errorMessage == null)
						{
							errorMessage = tt.toString();
						}
						updateMessage(service, "Upload " + count + " failed due to " + errorMessage);
						Bravazo.log("Exception while auto uploading...", tt);
					}
				}

				// Any failure leaves "autouploadtime" unchanged so the next run rescans the same
				// window; files already in U1 are then filtered out.
				if (!failed)
				{
					updateMessage(service, "Auto upload completed.");
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("autouploadtime", System.currentTimeMillis());
					SDKHelper.commit(editor);
					Bravazo.log("Finished auto upload with no failures");
				}
				else
				{
					updateMessage(service, "Auto upload completed with errors. Try again later.");
					Bravazo.log("Finished auto upload with failures");
				}

				// Refreshes the root and target folder listings for manual runs, or when no
				// offline pass follows in sync().
				if (manual || !settings.getBoolean("synchronize", true))
				{
					bravazo.getRealRootAlbums(context, 0, true);
					bravazo.getImages(context, album, 0, true, (String)album.get("path"));
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("Exception while auto uploading...", t);
			}
		}
	}

	/**
	 * Collects upload candidates modified after currentTime (ms). Before API 29 it walks the
	 * directory tree, skipping hidden directories, taking photos by extension and videos only when
	 * asked. From API 29 it queries MediaStore images, plus videos when asked.
	 */
	public static void scanFiles(Context context, File file, List<String> filesToAutoUpload, boolean videos, long currentTime)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			File[] files = file.listFiles();
			if (files != null)
			{
				Bravazo.log("scanFiles " + files.length + " files for directory: " + file.getAbsolutePath());
				for (File filex : files)
				{
					if (filex.isDirectory())
					{
						if (!filex.getName().startsWith("."))
						{
							scanFiles(context, filex, filesToAutoUpload, videos, currentTime);
						}
					}
					else if (filex.lastModified() > currentTime)
					{
						Bravazo.log("scanFiles " + filex.getName() + " last modified: " + filex.lastModified() + " > " + currentTime);
						String name = filex.getName().toLowerCase();
						if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".heic"))
						{
							filesToAutoUpload.add(filex.getAbsolutePath());
						}
						else if (videos && (name.endsWith(".3gp") || name.endsWith(".mp4") || name.endsWith(".m4v")))
						{
							filesToAutoUpload.add(filex.getAbsolutePath());
						}
					}
					else
					{
						Bravazo.log("scanFiles " + filex.getName() + " last modified " + filex.lastModified() + " < " + currentTime);
					}
				}
			}
		}
		else
		{
			scanMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filesToAutoUpload, currentTime);
			if (videos)
			{
				scanMediaStore(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filesToAutoUpload, currentTime);
			}
		}
	}

	/**
	 * Reads media rows newest first and stops at the first row that is not newer than currentTime,
	 * so only recent rows are visited. Any error is logged and leaves the rows added so far in the
	 * list.
	 */
	public static void scanMediaStore(Context context, Uri mediaStoreUri, List<String> filesToAutoUpload, long currentTime)
	{
		final String orderBy = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;

		try
		{
			cursor = resolver.query(mediaStoreUri, null, null, null, orderBy);
			if (cursor == null)
				return;

			// The do-while runs only when getCount is positive, so an empty cursor adds nothing.
			cursor.moveToFirst();
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
			int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
			int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
			int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
			if (cursor.getCount() > 0) {
				do {
					long id = cursor.getLong(idColumn);
					String type = cursor.getString(mimeTypeColumn);
					long dateModified = cursor.getLong(dateColumn);
					// DATE_MODIFIED is stored in seconds, so 120 becomes 120000 ms before it is
					// compared with the millisecond cutoff.
					dateModified *= 1000;
					if (dateModified <= currentTime) {
						break;
					}

					String name = cursor.getString(nameColumn);
					if (name != null)
						name = name.toLowerCase(Locale.US);
					int relPath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
					String path = cursor.getString(relPath);
					boolean includeFile = false;
					// A row is included when its relative path is null or under DCIM or Pictures,
					// it is not under DCIM/<app name>, and its name is null or ends in one of the
					// listed photo or video extensions.
					if (path == null || path.startsWith(Environment.DIRECTORY_DCIM) || path.startsWith(Environment.DIRECTORY_PICTURES)) {
						if (path == null || !path.contains(Environment.DIRECTORY_DCIM + "/" + context.getResources().getString(R.string.app_name))) {
							if (name == null || name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".3gp") || name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".mov")) {
								includeFile = true;
							}
						}
					}
					if (includeFile) {
						Uri fUri = ContentUris.withAppendedId(mediaStoreUri, id);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							// With ACCESS_MEDIA_LOCATION granted, setRequireOriginal requests the
							// unredacted file so that location metadata is kept.
							int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION);
							if (hasPermission == PackageManager.PERMISSION_GRANTED) {
								try {
									fUri = MediaStore.setRequireOriginal(fUri);
								} catch (Throwable t) {
									Bravazo.log("", t);
								}
							}
						}
						filesToAutoUpload.add(fUri.toString());
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("Dana -", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Key used in U1 and F1 to F3: pathName with every occurrence of basePath removed.
	 */
	public static String getHash(String basePath, String pathName)
	{
		return pathName.replace(basePath, "");
	}

	/**
	 * Appends one modified-UTF string to the private U1 file, which readUploads reads back until
	 * end of file.
	 */
	public static void storeUpload(Context context, String basePath, String pathName)
	{
		if (pathName == null)
		{
			return;
		}
		try
		{
			String hash = getHash(basePath, pathName);
			FileOutputStream fout = SDKHelper.openFileOutput(context, "U1", Context.MODE_APPEND);
			DataOutputStream dout = new DataOutputStream(fout);
			dout.writeUTF(hash);
			dout.close();
			fout.flush();
			dout.close();
			fout.close();
			Bravazo.log("Stored " + pathName + " with hash " + hash + " in Uploads");
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception saving upload", t);
		}
	}

	/**
	 * Loads U1 into a map used as a set with null values. A missing file gives an empty map; an
	 * empty existing file makes the first readUTF throw EOFException, which is logged and also
	 * gives an empty map.
	 */
	public static Map<String, String> readUploads(Context context)
	{
		try
		{
			Map<String, String> uploads = new HashMap<String, String>();
			FileInputStream fi = SDKHelper.openFileInput(context, "U1");
			DataInputStream di = new DataInputStream(fi);
			// readUTF never returns null, so the loop ends only through the EOFException at end of
			// file.
			String url = di.readUTF();
			while (url != null)
			{
				try
				{
					uploads.put(url, null);
					url = di.readUTF();
				}
				catch (EOFException e)
				{
					break;
				}
			}

			di.close();
			fi.close();

			return uploads;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception reading uploads", t);
		}
		return new HashMap<String, String>();
	}

	/**
	 * Same format as U1, read from F1, F2 or F3 depending on level.
	 */
	public static Map<String, String> readFailures(Context context, int level)
	{
		try
		{
			Map<String, String> uploads = new HashMap<String, String>();
			FileInputStream fi = SDKHelper.openFileInput(context, "F" + level);
			DataInputStream di = new DataInputStream(fi);
			String url = di.readUTF();
			while (url != null)
			{
				try
				{
					uploads.put(url, null);
					url = di.readUTF();
				}
				catch (EOFException e)
				{
					break;
				}
			}

			di.close();
			fi.close();

			return uploads;
		}
		catch (EOFException e)
		{
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception reading failures", t);
		}
		return new HashMap<String, String>();
	}

	/**
	 * Rewrites the level file with exactly the given keys, since MODE_PRIVATE truncates it,
	 * whereas storeUpload appends.
	 */
	public static void saveFailures(Context context, Collection<String> uploads, int level)
	{
		try
		{
			FileOutputStream fout = SDKHelper.openFileOutput(context, "F" + level, Context.MODE_PRIVATE);
			DataOutputStream dout = new DataOutputStream(fout);
			for (String upload : uploads)
			{
				dout.writeUTF(upload);
			}
			dout.close();
			fout.flush();
			dout.close();
			fout.close();
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception saving upload", t);
		}
	}

	/**
	 * Stores the totals under keys suffixed with the user name. lastUpdate also stamps SYNC_DATE
	 * with the current time, which powerOn measures from.
	 */
	public static void commitCounts(Context context, int albums, int thumbnails, int prints, long thumbnailSize, long printSize, boolean lastUpdate)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String loggedInUser = settings.getString("currentUser", null);
		String sync = (loggedInUser==null) ? "" : loggedInUser;
		SharedPreferences.Editor editor = settings.edit();
		if (lastUpdate)
		{
			long newTime = new Date().getTime();
			editor.putLong(SYNC_DATE + sync, newTime);
		}
		editor.putInt(SYNC_ALBUMS + sync, albums);
		editor.putInt(SYNC_THUMBNAILS + sync, thumbnails);
		editor.putInt(SYNC_PRINTS + sync, prints);
		editor.putLong(SYNC_THUMBSIZE + sync, thumbnailSize);
		editor.putLong(SYNC_PRINTSIZE + sync, printSize);
		SDKHelper.commit(editor);
	}

	/**
	 * Removes the tree depth first. A cancel returns before the parent is deleted and leaves a
	 * partial tree; a null token never cancels.
	 */
	private static void delete(File f, ICancellable cancelledTask)
	{
		if (f != null)
		{
			File[] subfiles = f.listFiles();
			if (subfiles != null)
			{
				for (File subfile : subfiles)
				{
					if (cancelledTask != null && cancelledTask.isCancelled())
					{
						return;
					}
					if (subfile.isDirectory())
					{
						delete(subfile, cancelledTask);
					}
					else
					{
						Bravazo.log("SyncService - Deleting file: " + subfile.getAbsolutePath());
						subfile.delete();
					}
				}
			}
			f.delete();
		}
	}

	/**
	 * Recursively tallies files below f into counter and stops early on cancellation.
	 */
	private static void count(File f, Counter counter, ICancellable cancelledTask)
	{
		if (f != null)
		{
			File[] subfiles = f.listFiles();
			if (subfiles != null)
			{
				for (File subfile : subfiles)
				{
					if (cancelledTask.isCancelled())
					{
						return;
					}
					if (subfile.isDirectory())
					{
						count(subfile, counter, cancelledTask);
					}
					else
					{
						// A file is a thumbnail when "-Ti" appears after position 0: "IMG1-Ti.jpg"
						// counts as a thumbnail, while a name starting with "-Ti" counts as a
						// photo.
						boolean thumbnail = subfile.getName().indexOf("-Ti") > 0;
						if (thumbnail)
						{
							counter.thumbnails++;
							counter.thumbnailSizes += subfile.length();
						}
						else
						{
							counter.photos++;
							counter.photoSizes += subfile.length();
						}
					}
				}
			}
		}
	}

	/**
	 * Handed to clients in onBind; exposes run state, status text and the manual upload queue. Its
	 * methods run on the caller's thread while the timer tasks run on their own.
	 */
	public class MyServiceBinder extends Binder implements SyncServiceBinder
	{
		@Override
		public boolean isRunning()
		{
			// True while a StartSync is scheduled or running.
			return m_startTimer != null;
		}
		@Override
		public String getLastStatus()
		{
			return m_lastMessage;
		}
		@Override
		public List<UploadData> getUploadData()
		{
			// Returns a copy so callers can iterate while uploads change the queue.
			if (m_uploads == null)
			{
				return new ArrayList<UploadData>();
			}
			else
			{
				List<UploadData> uds = new ArrayList<UploadData>(m_uploads);
				return uds;
			}
		}
		@Override
		public void setListener(UploadData ud, UploadListener uploadListener)
		{
			// A second listener for the same URL replaces the first.
			m_uploadListeners.put(ud.m_url, uploadListener);
		}
		/**
		 * Setting -3 under the item's lock stops a pending upload from starting. An upload already
		 * running is aborted through its uploader. While a run is under way the item stays in the
		 * queue, which the run walks by index, and the run leaves it out when it ends.
		 */
		@Override
		public void cancel(UploadData ud)
		{
			synchronized (ud)
			{
				ud.m_status = -3;
				if (ud.mUploader != null)
				{
					try
					{
						ud.mUploader.abort();
						ud.mUploader = null;
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
				}
			}
			synchronized (m_uploads)
			{
				if (m_uploadTask == null)
					m_uploads.remove(ud);
			}
			if (m_uploadServiceListener != null)
			{
				m_uploadServiceListener.uploadsChanged();
			}
		}
		@Override
		public void setUploadServiceListener(UploadServiceListener listener)
		{
			m_uploadServiceListener = listener;
		}
		/**
		 * Marks every item not finished (status 2) as failed (-2) and keeps only those. The
		 * running upload loop sees m_cancelUploads when it takes its next item and exits without
		 * uploading it.
		 */
		@Override
		public void cancel()
		{
			m_cancelUploads = true;
			if (m_uploads == null)
				return;
			synchronized(m_uploads)
			{
				List<UploadData> save = new ArrayList<UploadData>();
				for (UploadData ud : m_uploads)
				{
					if (ud.m_status != 2)
					{
						ud.m_status = -2;
						save.add(ud);
					}
				}
				m_uploads = save;
			}
			if (m_uploadServiceListener != null)
			{
				m_uploadServiceListener.uploadsChanged();
			}
		}
		/**
		 * Detaches the upload listeners only; the download listener stays registered.
		 */
		@Override
		public void clear()
		{
			m_uploadServiceListener = null;
			m_uploadListeners = new HashMap<String, UploadListener>();
		}
		@Override
		public void setDownloadServiceListener(DownloadServiceListener downloadServiceListener)
		{
			m_downloadServiceListener = downloadServiceListener;
		}
		@Override
		public void removeDownloadServiceListener()
		{
			m_downloadServiceListener = null;
			
		}
	}

	/**
	 * Timer task started about 8 s after a FileObserver event. It honours "instantuploadWIFI",
	 * lists albums and calls autoUpload in manual mode, so the per-file wifi checks and failure
	 * levels are skipped. The finally block always removes the sync notification.
	 */
	public class InstantUpload extends TimerTask
	{
		@Override
		public void run()
		{
			resetCancel();
			Bravazo.log("Timer task...  instant upload...");
			try
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (settings.getBoolean("instantuploadWIFI", false))
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
					{
						Bravazo.log("SyncService - network type is not wifi...  skipping instant upload... ");
						m_lastMessage = "Instant upload didn't start since connection is not WIFI";
						downloadsChanged();
						return;
					}
				}
				Account account = Account.restore(SyncService.this);
				Bravazo bravazo = Bravazo.getInstance(SyncService.this, account);
				SnapAlbum[] albums = Bravazo.filterAlbums(bravazo.getAlbums(SyncService.this, 0, false, true, true, LocalTabHelper.TYPE_SERVICE));
				autoUpload(SyncService.this, SyncService.this, bravazo, albums, true, SyncService.this);
			}
			catch (UserException e)
			{
				Bravazo.log("", e);
			}
			finally
			{
				stopSyncNotification(SyncService.this);
			}
		}
	}

	/**
	 * Merges serialized UploadData from the intent. Without reset, queued items with the same
	 * m_url are dropped and the new ones are appended, so [a, b] plus [b', c] gives [a, b', c].
	 * With reset or no queue, the new list replaces the queue and the stored failures file is
	 * deleted. One UploadSync is scheduled 4 s later when none is pending.
	 */
	private void checkUploadData(Intent intent)
	{
		m_cancelUploads = false;
		@SuppressWarnings("unchecked")
		ArrayList<UploadData> newUploads = (ArrayList<UploadData>)intent.getSerializableExtra("UploadData");
		boolean reset = intent.getBooleanExtra("reset", false);

		if (newUploads != null)
		{
			Bravazo.log("SyncService - CheckUploadData found " + newUploads.size() + " new uploads");
			if (m_uploads != null && !reset)
			{
				Map<String, UploadData> hash = new HashMap<String, UploadData>();
				for (UploadData ud : newUploads)
				{
					hash.put(ud.m_url, ud);
				}
				synchronized (m_uploads)
				{
					List<UploadData> list = new ArrayList<UploadData>(m_uploads);
					for (int x = 0; x < list.size(); ++ x)
					{
						UploadData ud = list.get(x);
						UploadData test = hash.get(ud.m_url);
						if (test != null)
						{
							m_uploads.remove(ud);
						}
					}
					m_uploads.addAll(newUploads);
				}
			}
			else
			{
				m_uploads = new ArrayList<UploadData>(newUploads);
				resetManualUploadFailures();
			}
			Bravazo.log("SyncService - m_uploads is now uploading " + m_uploads.size() + " photos");

			if (m_uploadServiceListener != null)
			{
				m_uploadServiceListener.uploadsChanged();
			}
			if (m_uploadTask == null)
			{
				m_uploadTask = new UploadSync();
				new Timer().schedule(m_uploadTask, 4000L);
			}
		}
	}

	/**
	 * Timer task that runs upload() for the manual queue.
	 */
	public class UploadSync extends TimerTask
	{
		@Override
		public void run()
		{
			upload();
		}
	}

	/**
	 * Writes each failed UploadData as a serialized object, overwriting the file; onCreate reloads
	 * it through readManualUploadFailures.
	 */
	private void persistManualUploadFailures(List<UploadData> uploadFailures)
	{
		try
		{
			Bravazo.log("Persisting manual upload failures: " + uploadFailures.size());
			FileOutputStream fout = SDKHelper.openFileOutput(this, "UploadFailures", Context.MODE_PRIVATE);
			ObjectOutputStream dout = new ObjectOutputStream(fout);
			for (UploadData upload : uploadFailures)
			{
				UploadData obj = upload;
				dout.writeObject(obj);
			}
			dout.close();
			fout.flush();
			dout.close();
			fout.close();
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception saving manual upload failures", t);
		}
	}

	/**
	 * Reads objects until readObject throws at end of stream, or fails on a missing file, and
	 * keeps the ones read so far; errors are silent.
	 */
	public static List<UploadData> readManualUploadFailures(Context context)
	{
		List<UploadData> manualUploadFailures = new ArrayList<UploadData>();
		try
		{
			FileInputStream fi = SDKHelper.openFileInput(context, "UploadFailures");
			ObjectInputStream di = new ObjectInputStream(fi);
			Object obj = null;
			while ((obj = di.readObject()) != null)
			{
				UploadData upload = (UploadData)obj;
				manualUploadFailures.add(upload);
			}
		}
		catch (Throwable t)
		{
		}
		Bravazo.log("read manual upload failures: " + manualUploadFailures.size());
		return manualUploadFailures;
	}

	private void resetManualUploadFailures()
	{
		SDKHelper.deleteFile(this, "UploadFailures");
	}

	public void updateSyncNotification(String message)
	{
		updateSyncNotification(this, message);
	}

	/**
	 * From API 24 only. It clears the upload-failure notice, then posts an ongoing sync
	 * notification that opens SyncStatsActivity, using a minimum-importance channel from API 26.
	 */
	public static void updateSyncNotification(Context context, String message)
	{
		if (Build.VERSION.SDK_INT >= 24)
		{
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(FINISHED);
			// Notification
			Intent intent = new Intent();
			intent.setClass(context, SyncStatsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, SDKHelper.getImmutable());
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.ic_menu_upload)
					.setContentTitle("dFolio")
					.setContentText("Synchronizing with website. This can take a very long time.")
					.setStyle(new NotificationCompat.BigTextStyle().bigText("Synchronizing with website. This can take a very long time."))
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setOnlyAlertOnce(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				String id = SyncService.class.getName();
				CharSequence name = context.getResources().getString(R.string.settings_autostats);
				int importance = NotificationManager.IMPORTANCE_MIN;
				NotificationChannel mChannel = new NotificationChannel(id, name, importance);
				mChannel.enableVibration(false);
				notificationManager.createNotificationChannel(mChannel);
				builder.setChannelId(id);
			}
			startForegroundCompat(notificationManager, context, SYNC, builder.build(), false);
		}
	}

	/**
	 * Ends the sync foreground state from API 24; a null service is ignored.
	 */
	private static void stopSyncNotification(SyncService syncService)
	{
		if (Build.VERSION.SDK_INT >= 24 && syncService != null)
		{
			syncService.stopForegroundCompat(SYNC, false);
		}
	}

	/**
	 * A currentIndex greater than totalUploads marks the end, since upload() passes n+1 and n.
	 * With no failures the notification stays cancelled; otherwise a dismissable failure notice is
	 * posted under FINISHED. Otherwise an ongoing progress notification such as "Uploading 3 of
	 * 10" is posted through startForegroundCompat as an upload.
	 */
	private void updateUploadNotification(int currentIndex, int totalUploads, List<UploadData> failures, boolean isManual)
	{
		// cancel the previous notifications
		m_notificationManager.cancel(FINISHED);

		Notification notification = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_menu_upload)
				.setContentTitle("dFolio Upload");
		builder.setContentText(totalUploads > 1 ? "Starting upload of " + totalUploads + " photos to Dropbox" : "Starting upload of " + totalUploads + " photo to Dropbox");
		builder.setWhen(System.currentTimeMillis());

		notification = builder.build();
		if (notification != null)
		{
			// Notification
			Intent intent = new Intent();
			if (isManual)
			{
				intent.setClass(SyncService.this, UploaderActivity.class);
				intent.putExtra("TAB", 1);
				intent.setAction("TAB");
			}
			else
			{
				intent.setClass(SyncService.this, SyncStatsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, SDKHelper.getImmutable());

			if (currentIndex > totalUploads)
			{
				if (failures.isEmpty())
				{
					m_notificationManager.cancel(FINISHED);
				}
				else
				{
					builder = new NotificationCompat.Builder(this)
							.setContentIntent(pendingIntent)
							.setSmallIcon(R.drawable.ic_menu_upload)
							.setContentTitle("dFolio Upload Failed")
							.setContentText("Upload failed for " + failures.size() + " photos to Dropbox")
							.setAutoCancel(true)
							.setWhen(System.currentTimeMillis());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						String id = SyncService.this.getClass().getName();
						CharSequence name = getResources().getString(R.string.menu_upload);
						int importance = NotificationManager.IMPORTANCE_LOW;
						NotificationChannel mChannel = new NotificationChannel(id, name, importance);
						mChannel.enableVibration(false);
						((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
						builder.setChannelId(id);
					}
					notification = builder.build();

					m_notificationManager.notify(FINISHED, notification);
				}
			}
			else
			{
				builder = new NotificationCompat.Builder(this)
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_menu_upload)
						.setContentTitle("dFolio Upload")
						.setContentText("Uploading " + currentIndex + " of " + totalUploads + " photos to Dropbox")
						.setWhen(System.currentTimeMillis())
						.setOngoing(true)
						.setOnlyAlertOnce(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					String id = SyncService.this.getClass().getName();
					CharSequence name = getResources().getString(R.string.menu_upload);
					int importance = NotificationManager.IMPORTANCE_LOW;
					NotificationChannel mChannel = new NotificationChannel(id, name, importance);
					mChannel.enableVibration(false);
					((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
					builder.setChannelId(id);
				}
				notification = builder.build();
				startForegroundCompat(UPLOADING, notification, true);

			}
		}
	}

	private void stopUploadNotification()
	{
		stopForegroundCompat(UPLOADING, true);
	}

	/**
	 * Works through m_uploads by index on the UploadSync thread, holding its own wake and wifi
	 * locks, which the finally block releases. For each item it skips a cancelled one (-3),
	 * otherwise sets status 1, notifies the listener, uploads, records -2 and a readable error on
	 * failure, notifies again and notes the album. At the end the queue becomes the failure list,
	 * which is persisted, and touched albums are refreshed.
	 */
	private void upload()
	{
		SelectAlbumActivity.checkLogging(this);
		WifiManager.WifiLock wifiLock = null;
		PowerManager.WakeLock wakeLock = null;
		try
		{
			Bravazo.log("SyncService - starting uploads...");
			try
			{
				PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dFolioWakeLock2");
				if (!wakeLock.isHeld())
				{
					wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}
			}
			catch (Throwable t)
			{
			}

			NetworkInfo networkInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				try
				{
					WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "dFolioWifiLock2");
					if (!wifiLock.isHeld())
					{
						wifiLock.acquire();
						Bravazo.log("acquired wifi lock");
					}
				}
				catch (Throwable ignore)
				{
				}
			}

			// Stored failures are deleted at the start; a completed run writes a fresh list at the
			// end.
			resetManualUploadFailures();

			if (!m_cancelUploads)
			{
				Account account = Account.restore(SyncService.this);
				Bravazo bravazo = Bravazo.getInstance(this, account);

				int currentIndex = 0;
				Map<String, Integer> albums = new HashMap<String, Integer>();
				List<UploadData> uploadFailures = new ArrayList<UploadData>();
				while (true)
				{
					UploadData upload = null;
					boolean done = false;
					// Taking the next item and detecting the end share the list lock, so
					// checkUploadData edits cannot interleave with them.
					synchronized (m_uploads)
					{
						if (m_uploads == null || m_uploads.size() <= currentIndex)
						{
							done = true;
							Bravazo.log("uploads complete, so exiting after " + currentIndex + " with upload size of " + m_uploads.size());
							// Passing currentIndex + 1 against currentIndex is the end signal for
							// updateUploadNotification.
							updateUploadNotification(currentIndex + 1, currentIndex, uploadFailures, true);
							// After the run the queue holds only failed uploads, which the binder
							// shows. The task is cleared under the same lock, so a request that
							// joins the queue from now on schedules a new one.
							m_uploads = uploadFailures;
							m_uploadTask = null;
						}
						else
						{
							// The queue is walked by index rather than by removal, so items
							// appended by checkUploadData during the run are picked up.
							upload = m_uploads.get(currentIndex++);
							updateUploadNotification(currentIndex, m_uploads.size(), uploadFailures, true);
						}
					}
					if (done)
					{
						Bravazo.log("uploads finished, refreshing and exiting");
						m_uploadListeners = new HashMap<String, UploadListener>();

						try
						{
							refresh(bravazo, albums);
						}
						catch (Throwable t)
						{
							Bravazo.log("", t);
						}

						if (m_uploadServiceListener != null)
						{
							m_uploadServiceListener.uploadsChanged();
						}

						persistManualUploadFailures(uploadFailures);
						stopUploadNotification();

						return;
					}
					// On a stop-all, m_uploads stays as the binder's cancel() left it, and no
					// failures file is written on this path.
					if (m_cancelUploads)
					{
						m_uploadTask = null;
						Bravazo.log("m_cancelUploads is true, so exiting");
						stopUploadNotification();

						m_uploadListeners = new HashMap<String, UploadListener>();
						refresh(bravazo, albums);

						return;
					}

					boolean b = true;
					try
					{
						// Shares the item lock with the binder's cancel(UploadData): a cancel
						// before this point makes the item be skipped, and one after it aborts
						// through mUploader.
						synchronized(upload)
						{
							if (upload.m_status == -3)
							{
								b = false;
							}
							else
							{
								upload.m_status = 1;
								b = true;
							}
						}
						if (b)
						{
							if (m_uploadListeners != null)
							{
								UploadListener uploadListener = m_uploadListeners.get(upload.m_url);
								if (uploadListener != null)
								{
									uploadListener.changed(upload);
								}
							}
							SnapUploadOperations.upload(this, upload);
						}
					}
					catch (Throwable t)
					{
						upload.m_status = -2;
						// Error text preference: the PhotoUtils message, then a UserException's
						// cause message or its resource text, then the raw message.
						String message = PhotoUtils.exceptionMessage(this, t, null);
						if (message != null)
						{
							upload.m_error = message;
						}
						else if (t instanceof UserException)
						{
							if (t.getCause() != null)
							{
								upload.m_error = t.getCause().getMessage();
							}
							else
							{
								upload.m_error = getResources().getString(((UserException)t).getResourceText());
							}
						}
						else
						{
							upload.m_error = t.getMessage();
						}
						t.printStackTrace();
					}
					// Only items marked -2 join the failure list; skipped and successful items are
					// dropped when the queue is replaced.
					if (upload.m_status == -2)
					{
						uploadFailures.add(upload);
					}
					if (m_uploadListeners != null)
					{
						UploadListener uploadListener = m_uploadListeners.get(upload.m_url);
						if (uploadListener != null)
						{
							uploadListener.changed(upload);
						}
					}
					// Keyed by album id, so repeated albums are refreshed once.
					albums.put(upload.m_album, 0);
				}
			}
			else
			{
				Bravazo.log("m_cancelUploads is true, so exiting");
				m_uploadListeners = new HashMap<String, UploadListener>();
				m_uploadTask = null;
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
			m_uploadTask = null;
		}
		finally
		{
			try
			{
				if (wakeLock != null)
				{
					wakeLock.release();
				}
				if (wifiLock != null)
				{
					wifiLock.release();
				}
			}
			catch (Throwable t)
			{
			}
		}
	}

	/**
	 * Reloads the album list, then each touched album's image list through a SnapAlbum built from
	 * its id, with path and title set to the URL-decoded id. Only UserException is caught here.
	 */
	public void refresh(Bravazo bravazo, Map<String, Integer> albums)
	{
		Iterator<String> iter = albums.keySet().iterator();
		try
		{
			bravazo.getAlbums(this, 0, true, LocalTabHelper.TYPE_SERVICE);

			while (iter.hasNext())
			{
				String album = iter.next();
				SnapAlbum pseudoAlbum = new SnapAlbum();
				pseudoAlbum.put("id", album);
				pseudoAlbum.put("path", Uri.decode(album));
				pseudoAlbum.put("type", "folder");
				pseudoAlbum.put("title", Uri.decode(album));
				bravazo.getImages(this, pseudoAlbum, 0, true, (String)pseudoAlbum.get("path"));
			}
		}
		catch (UserException e)
		{
			e.printStackTrace();
		}
	}

	//
	// foreground methods looked up by reflection in onCreate
	//
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Parameter types for the getMethod lookups in onCreate: startForeground(int, Notification)
	 * and stopForeground(boolean).
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {boolean.class};

	void startForegroundCompat(int id, Notification notification, boolean isUpload)
	{
		startForegroundCompat(m_notificationManager, this, id, notification, isUpload);
	}

	/**
	 * From API 24, unless SyncWorker.api31() holds, ForegroundService or UploadForegroundService
	 * (chosen by isUpload) hosts the foreground state; when it holds, only the notification is
	 * posted. Below 24 the context must be a Service, which goes foreground itself. The
	 * notification is then posted under id in every case.
	 */
	public static void startForegroundCompat(NotificationManager nm, Context context, int id, Notification notification, boolean isUpload)
	{
		if (Build.VERSION.SDK_INT >= 24)
		{
			if (!SyncWorker.api31())
			{
				if (isUpload)
				{
					UploadForegroundService.startService(context, id, notification);
				}
				else
				{
					ForegroundService.startService(context, id, notification);
				}
			}
		}
		else
		{
			// Support for old versions of Android
			((Service) context).startForeground(id, notification);
			nm.notify(id, notification);
		}

		nm.notify(id, notification);
	}

	/**
	 * Blocks the calling thread for one second first. When SyncWorker.api31() holds, only the
	 * notification for id is cancelled; otherwise the matching helper service is stopped. Below
	 * API 24 this service leaves the foreground and removes its notification.
	 */
	void stopForegroundCompat(int id, boolean isUpload)
	{
		try
		{
			Thread.sleep(1000L);
		}
		catch (Throwable ignore)
		{
		}
		if (Build.VERSION.SDK_INT >= 24)
		{
			if (SyncWorker.api31())
			{
				// On this path only the notification was posted, so only it is removed; the
				// finished-upload notice stays.
				m_notificationManager.cancel(id);
			}
			else
			{
				if (isUpload)
				{
					UploadForegroundService.stopService();
				}
				else
				{
					ForegroundService.stopService();
				}
			}
		}
		else
		{
			stopForeground(true);
		}
	}
}
