package com.bravazo.dropfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.dropfolio.Constants;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's one-off background tasks (save, send, delete, move, play…). execute() runs
 * the task on a shared pool of Constants.ASYNC_THREADPOOL_SIZE threads instead of AsyncTask's
 * single serial thread, so a slow download does not hold up the others. Further tasks wait in an
 * unbounded queue.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelTask
{
	private static final ThreadFactory sThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r)
		{
			return new Thread(r, "CustomAsyncTask #" + mCount.getAndIncrement());
		}
	};

	public static final ThreadPoolExecutor sExecutor;
	static
	{
		sExecutor = new ThreadPoolExecutor(Constants.ASYNC_THREADPOOL_SIZE, Constants.ASYNC_THREADPOOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);
		// Idle threads end after 30 s, so an idle app keeps none.
		sExecutor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Starts the task on the shared pool, with no parameters.
	 */
	@Override
	public void execute()
	{
		executeOnExecutor(sExecutor);
	}
}
