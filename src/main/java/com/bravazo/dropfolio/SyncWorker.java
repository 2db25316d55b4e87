package com.bravazo.dropfolio;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.operations.Bravazo;

/**
 * The scheduled job (API 24 and up, Constants.MIN_JOB_SCHEDULER) that starts SyncService for the
 * periodic sync and auto-upload, under the conditions the download settings ask for. It takes the
 * place of SyncService.schedule's daily alarm, which only runs below API 24.
 */
public class SyncWorker extends JobService
{
	/** Id of the daily sync job. */
	static final int JOB_ID = 24001;

	/** Once a day, as the alarm below API 24. */
	static final long INTERVAL = 86400000L;

	/**
	 * True from Android 12 on, where an app in the background may not start a foreground service:
	 * SyncService then only posts its notifications.
	 */
	public static boolean api31()
	{
		return Build.VERSION.SDK_INT >= 31;
	}

	/**
	 * Schedules the daily job from the current settings: only while "synchronize" or "autoupload"
	 * is on, and on an unmetered network while "wifi" is on. A job already pending is kept, so
	 * each app start does not push the next run back; a settings change calls cancel first.
	 */
	public static void schedule(Context context)
	{
		if (Build.VERSION.SDK_INT < Constants.MIN_JOB_SCHEDULER)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (!settings.getBoolean("synchronize", true) && !settings.getBoolean("autoupload", false))
		{
			Bravazo.log("SyncWorker - sync and auto upload are off, nothing scheduled");
			return;
		}
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null)
			return;
		JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncWorker.class))
			.setPeriodic(INTERVAL)
			.setRequiredNetworkType(settings.getBoolean("wifi", true) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
			.build();
		int result = scheduler.schedule(job);
		Bravazo.log("SyncWorker - scheduled daily sync: " + (result == JobScheduler.RESULT_SUCCESS));
	}

	/**
	 * Cancels the scheduled job.
	 */
	public static void cancel(Context context)
	{
		if (Build.VERSION.SDK_INT < Constants.MIN_JOB_SCHEDULER)
			return;
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler != null)
			scheduler.cancel(JOB_ID);
	}

	/**
	 * Starts SyncService with "schedule", as the daily alarm does below API 24; the service does
	 * the work, so the job ends here.
	 */
	@Override
	public boolean onStartJob(JobParameters params)
	{
		Bravazo.log("SyncWorker - starting scheduled sync");
		Intent intent = new Intent();
		intent.setClass(this, SyncService.class);
		intent.putExtra("schedule", true);
		try
		{
			startService(intent);
		}
		catch (IllegalStateException e)
		{
			// Android 8+ may refuse a background start; the next run tries again.
			Bravazo.log("SyncWorker - unable to start SyncService", e);
		}
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}
}
