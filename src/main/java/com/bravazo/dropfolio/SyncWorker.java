package com.bravazo.dropfolio;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

/**
 * The scheduled job (API 24 and up, Constants.MIN_JOB_SCHEDULER) that starts SyncService for the
 * periodic sync and auto-upload, under the conditions the download settings ask for.
 */
public class SyncWorker extends JobService
{
	/**
	 * True from Android 12 on, where an app in the background may not start a foreground service:
	 * SyncService then only posts its notifications.
	 */
	public static boolean api31()
	{
		return Build.VERSION.SDK_INT >= 31;
	}

	/**
	 * Schedules the job from the current settings.
	 */
	public static void schedule(Context context)
	{
		// SKELETON: JobScheduler job from the sync and auto-upload settings. Called at app start,
		// so it does nothing rather than throw until written.
	}

	/**
	 * Cancels the scheduled job.
	 */
	public static void cancel(Context context)
	{
		// SKELETON: cancel the JobScheduler job. Called with schedule, so it does nothing rather
		// than throw until written.
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
		// SKELETON: start SyncService with "schedule".
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		// SKELETON
		return false;
	}
}
