package com.bravazo.dropfolio.tasks;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the tasks that warm the album cover caches. They run on a pool of their own, one at a
 * time, so a warm-up never takes threads from the visible thumbnails.
 */
public abstract class AlbumBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private static final int MAX_THREADS = 1;

	private static final ThreadFactory sThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "AlbumBaseAsyncTask #" + mCount.getAndIncrement());
			t.setPriority(Thread.NORM_PRIORITY - 1);
			return t;
		}
	};

	private static ThreadPoolExecutor sExecutor = null;

	/**
	 * Size of the pool; calling it also sets the pool up.
	 */
	public static synchronized int getMaxThreads()
	{
		if (sExecutor == null)
		{
			sExecutor = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);
			sExecutor.allowCoreThreadTimeOut(true);
		}
		return MAX_THREADS;
	}

	/**
	 * Starts the task on the album pool, with no parameters.
	 */
	public void execute()
	{
		getMaxThreads();
		executeOnExecutor(sExecutor);
	}
}
