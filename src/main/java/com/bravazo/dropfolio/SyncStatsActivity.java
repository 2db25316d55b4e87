/*
 * Shows the offline sync figures for the current user, read from preferences whose keys are
 * SyncService's constants followed by the user name. The screen binds to SyncService without
 * starting it. While bound, it shows the service's last status and a Stop button when the service
 * is running, and it gets downloadsChanged callbacks that refresh the figures. Commands go to the
 * service as startService intents carrying one boolean extra, "forceon" or "forceoff". Deleting
 * the downloads asks for confirmation first. It then stops the sync, shows a progress dialog held
 * in m_progressDialog, and runs DeleteDownloadsAsyncTask with this activity.
 */
package com.bravazo.dropfolio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.DeleteDownloadsAsyncTask;

import java.text.DateFormat;
import java.util.Date;

/**
 * Offline sync status: what is synchronized (SyncService's counts, kept per account in the
 * SyncAlbums, SyncThumbnails… preferences), how much space it takes, what the service last did,
 * and the actions to sync now ("startSync" does it on opening), to stop, or to delete the
 * downloads (DeleteDownloadsAsyncTask).
 */
public class SyncStatsActivity extends SnapCompatLockActivity implements IProgress, DownloadServiceListener
{
	/**
	 * Set only while the delete task runs; stopProgress clears it.
	 */
	private MaterialDialog		m_progressDialog = null;
	/**
	 * Non-null only while connected; populate and onDestroy check it before use.
	 */
	private SyncServiceBinder	m_binder = null;

	private final ServiceConnection m_connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// A service that gives no binder (as Android's null binding) is not followed.
			if (!(service instanceof SyncServiceBinder))
				return;
			m_binder = (SyncServiceBinder) service;
			// From now on, changes made by the service reach the screen through downloadsChanged.
			m_binder.setDownloadServiceListener(SyncStatsActivity.this);
			// Refreshes at once so the status line and the Stop button reflect the live service.
			populate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The next populate shows an empty status and hides the Stop button.
			m_binder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncstats);
		SDKHelper.homeUp(this);
		setTitle(R.string.pref_syncStats);

		findViewById(R.id.syncnow).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSync();
			}
		});
		findViewById(R.id.stopsync).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendToService("forceoff");
			}
		});
		findViewById(R.id.deletedownloads).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDelete();
			}
		});

		// Runs only on a fresh start, so recreating the activity, as on rotation, does not send
		// the command again.
		if (savedInstanceState == null && getIntent().getBooleanExtra("startSync", false))
			startSync();
		// Flag 0: the screen follows the service while it runs but does not start it.
		bindService(new Intent(this, SyncService.class), m_connection, 0);
		// Fills the figures from preferences before the binding completes; onServiceConnected
		// fills them again with the live status.
		populate();
	}

	/**
	 * Starts an offline sync now, whatever the power and network conditions.
	 */
	public void startSync()
	{
		sendToService("forceon");
	}

	private void sendToService(String extra)
	{
		Intent intent = new Intent(this, SyncService.class);
		// The service reads the command from the extra's name; the value is always true.
		intent.putExtra(extra, true);
		// startService delivers the command whether or not this screen is bound.
		startService(intent);
	}

	private void confirmDelete()
	{
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.app_name)
				.content(R.string.delete_downloads_question)
				.positiveText(R.string.dialog_yes)
				.negativeText(R.string.dialog_no)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						// The sync stops first so nothing is written into the folder being
						// emptied.
						sendToService("forceoff");
						// The dialog is registered through setProgress so that stopProgress can
						// dismiss it later.
						setProgress(MyProgressDialog.show(SyncStatsActivity.this, getString(R.string.app_name), getString(R.string.deleting), true, false));
						new DeleteDownloadsAsyncTask(SyncStatsActivity.this).execute();
					}
				})
				.build();
		// The window exists once the dialog is built, so its background is set before show.
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	/**
	 * Fills the screen with the current sync figures.
	 */
	public void populate()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String user = prefs.getString("currentUser", null);
		// Without a current user the keys are the bare constants, as SyncService.SYNC_ALBUMS
		// followed by an empty string.
		if (user == null)
			user = "";
		int albums = prefs.getInt(SyncService.SYNC_ALBUMS + user, 0);
		int thumbnails = prefs.getInt(SyncService.SYNC_THUMBNAILS + user, 0);
		int prints = prefs.getInt(SyncService.SYNC_PRINTS + user, 0);
		long thumbnailSize = prefs.getLong(SyncService.SYNC_THUMBSIZE + user, 0);
		long printSize = prefs.getLong(SyncService.SYNC_PRINTSIZE + user, 0);
		// A stored 0 means no sync has completed, and the screen shows "never".
		long date = prefs.getLong(SyncService.SYNC_DATE + user, 0);

		((TextView) findViewById(R.id.albums)).setText(getString(R.string.sync_albums, albums));
		((TextView) findViewById(R.id.thumbnails)).setText(getString(R.string.sync_thumbnails, thumbnails, Formatter.formatFileSize(this, thumbnailSize)));
		((TextView) findViewById(R.id.prints)).setText(getString(R.string.sync_prints, prints, Formatter.formatFileSize(this, printSize)));
		((TextView) findViewById(R.id.space)).setText(getString(R.string.sync_space, Formatter.formatFileSize(this, thumbnailSize + printSize)));
		((TextView) findViewById(R.id.lastsync)).setText(date == 0 ? getString(R.string.sync_never)
				: getString(R.string.sync_last, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date))));

		TextView status = (TextView) findViewById(R.id.status);
		// Synchronization counts as on unless the preference is false; when it is off, that
		// message replaces the service status.
		if (!prefs.getBoolean("synchronize", true))
			status.setText(R.string.sync_off);
		else if (m_binder != null)
			status.setText(m_binder.getLastStatus());
		else
			status.setText("");
		// The Stop button shows only while bound to a service that reports it is running.
		findViewById(R.id.stopsync).setVisibility(m_binder != null && m_binder.isRunning() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void downloadsChanged()
	{
		// The callback can arrive off the main thread, and populate touches views, so the work is
		// posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Skips the refresh when a callback lands after the screen began closing.
				if (!isFinishing())
					populate();
			}
		});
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
	protected void onDestroy()
	{
		stopProgress();
		// The listener is removed before unbinding, so the service stops calling this activity
		// once it is destroyed.
		if (m_binder != null)
			m_binder.removeDownloadServiceListener();
		try
		{
			// Any failure while unbinding is logged, so super.onDestroy still runs.
			unbindService(m_connection);
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		super.onDestroy();
	}

	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
	public void stopProgress()
	{
		// The null check makes repeated calls harmless.
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}
}
