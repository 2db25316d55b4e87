/*
 * Checks the daily job SyncWorker registers with the JobScheduler and what running it does.
 * Application startup has already scheduled the job before each test runs, so tests that need a
 * different schedule cancel it first, change the sync preferences and call schedule again. Every
 * test finds the job by SyncWorker.JOB_ID.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily sync job (J21) on API 24+.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

	@Test
	public void appStartSchedulesTheDailySyncAndCancelRemovesIt()
	{
		JobInfo job = scheduler.getPendingJob(SyncWorker.JOB_ID);
		assertNotNull("Application.onCreate schedules the job", job);
		assertEquals(SyncWorker.class.getName(), job.getService().getClassName());
		assertTrue(job.isPeriodic());
		// 86400000 ms is 24 h × 3600 s × 1000 ms: one run a day.
		assertEquals(86400000L, job.getIntervalMillis());
		// With the default settings the job waits for an unmetered network.
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

		SyncWorker.cancel(app);
		assertNull(scheduler.getPendingJob(SyncWorker.JOB_ID));
	}

	@Test
	public void scheduleFollowsTheSyncSettings()
	{
		SyncWorker.cancel(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("synchronize", false).commit();
		SyncWorker.schedule(app);
		// With synchronize off and autoupload never set, schedule registers nothing.
		assertNull("neither sync nor auto upload", scheduler.getPendingJob(SyncWorker.JOB_ID));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoupload", true).putBoolean("wifi", false).commit();
		SyncWorker.schedule(app);
		// Auto upload alone brings the job back, and with wifi off it runs on any network.
		assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getPendingJob(SyncWorker.JOB_ID).getNetworkType());
	}

	@Test
	public void theJobStartsSyncServiceAsTheAlarmDoes()
	{
		SyncWorker worker = Robolectric.buildService(SyncWorker.class).create().get();
		// false tells the scheduler no work is left running: the job only starts SyncService; null
		// job parameters are enough for this path.
		assertEquals(false, worker.onStartJob(null));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		// The schedule extra set to true is what distinguishes this start of SyncService.
		assertTrue(started.getBooleanExtra("schedule", false));
	}
}
