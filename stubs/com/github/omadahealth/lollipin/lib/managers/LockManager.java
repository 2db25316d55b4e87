/*
 * Stand-in for com.github.omadahealth:lollipin (LockManager), which no registry serves: a small
 * working PIN lock with only the members this app calls. LockManager holds the one AppLock of the
 * process.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

/**
 * Entry point of the PIN lock. enableAppLock turns the lock on with the activity that shows the
 * keypad; getAppLock is null until then.
 */
public class LockManager<T extends AppLockActivity>
{
	private static LockManager sInstance;

	private AppLock mAppLock;

	public static synchronized LockManager getInstance()
	{
		if (sInstance == null)
			sInstance = new LockManager();
		return sInstance;
	}

	/**
	 * Turns the lock on. From now on a screen built on PinActivity or PinCompatActivity shows
	 * lockActivity when it comes back after the timeout, if a PIN is set.
	 */
	public synchronized void enableAppLock(Context context, Class<T> lockActivity)
	{
		if (mAppLock == null || mAppLock.getContext() != context.getApplicationContext())
			mAppLock = new AppLock(context.getApplicationContext(), lockActivity);
		else
			mAppLock.setLockActivity(lockActivity);
		mAppLock.enable();
	}

	public synchronized AppLock getAppLock()
	{
		return mAppLock;
	}
}
