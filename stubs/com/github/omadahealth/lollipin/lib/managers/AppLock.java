/*
 * Stand-in for com.github.omadahealth:lollipin (AppLock), which no registry serves: a small working
 * PIN lock with only the members this app calls. The PIN is kept as a salted SHA-256 hash in the
 * app's default preferences, beside the LAST_ACTIVE_MILLIS time that the app itself resets at
 * start.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The lock: its settings, the stored PIN, and the check made when a PIN screen comes back.
 */
public class AppLock
{
	/** Keypad type: set a new PIN (asked twice). */
	public static final int ENABLE_PINLOCK = 0;
	/** Keypad type: the second entry of a new PIN. */
	public static final int CONFIRM_PIN = 3;
	/** Keypad type: unlock the app with the PIN. */
	public static final int UNLOCK_PIN = 4;
	/** Intent extra that carries the keypad type. */
	public static final String EXTRA_TYPE = "type";

	static final String LAST_ACTIVE_MILLIS = "LAST_ACTIVE_MILLIS";
	private static final String PASSCODE = "PASSCODE";
	private static final String PASSCODE_SALT = "PASSCODE_SALT";
	private static final long DEFAULT_TIMEOUT = 10000L;

	private final Context mContext;
	private Class<? extends AppLockActivity> mLockActivity;
	private boolean mEnabled = false;
	private long mTimeout = DEFAULT_TIMEOUT;
	private boolean mOnlyBackgroundTimeout = false;
	private int mLogoId = 0;
	private int mStarted = 0;
	/** The app has had no started screen since the last check; true at process start. */
	private boolean mFromBackground = true;

	AppLock(Context context, Class<? extends AppLockActivity> lockActivity)
	{
		mContext = context;
		mLockActivity = lockActivity;
		if (context instanceof Application)
			((Application) context).registerActivityLifecycleCallbacks(new BackgroundTracker());
	}

	Context getContext()
	{
		return mContext;
	}

	void setLockActivity(Class<? extends AppLockActivity> lockActivity)
	{
		mLockActivity = lockActivity;
	}

	void enable()
	{
		mEnabled = true;
	}

	/** How long the app may be away before the PIN is asked again, in milliseconds. */
	public void setTimeout(long timeout)
	{
		mTimeout = timeout;
	}

	/** When true, the PIN is asked only when the app comes back from the background. */
	public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout)
	{
		mOnlyBackgroundTimeout = onlyBackgroundTimeout;
	}

	/** The drawable the keypad shows at its top; 0 shows none. */
	public void setLogoId(int logoId)
	{
		mLogoId = logoId;
	}

	int getLogoId()
	{
		return mLogoId;
	}

	/** Records now as the last moment the user was in the app; the timeout counts from here. */
	public void setLastActiveMillis()
	{
		writeLastActiveMillis(mContext);
	}

	/** Turns the lock off and forgets the PIN. */
	public void disableAndRemoveConfiguration()
	{
		mEnabled = false;
		prefs(mContext).edit().remove(PASSCODE).remove(PASSCODE_SALT).remove(LAST_ACTIVE_MILLIS).apply();
	}

	/**
	 * Called by PinActivity and PinCompatActivity in onResume: shows the unlock keypad over the
	 * activity when the lock is on, a PIN is set and the timeout has passed.
	 */
	public void onActivityResumed(Activity activity)
	{
		boolean lock = shouldLock(activity);
		mFromBackground = false;
		if (lock)
		{
			Intent intent = new Intent(activity, mLockActivity);
			intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
			activity.startActivity(intent);
		}
	}

	private boolean shouldLock(Activity activity)
	{
		if (!mEnabled || mLockActivity == null || activity instanceof AppLockActivity)
			return false;
		if (!isPasscodeSet(mContext))
			return false;
		if (mOnlyBackgroundTimeout && !mFromBackground)
			return false;
		long last = prefs(mContext).getLong(LAST_ACTIVE_MILLIS, 0);
		long passed = System.currentTimeMillis() - last;
		// A time in the future (the clock was turned back) counts as expired too.
		return last <= 0 || passed < 0 || passed > mTimeout;
	}

	static void writeLastActiveMillis(Context context)
	{
		prefs(context).edit().putLong(LAST_ACTIVE_MILLIS, System.currentTimeMillis()).apply();
	}

	static boolean isPasscodeSet(Context context)
	{
		return prefs(context).getString(PASSCODE, null) != null;
	}

	static void setPasscode(Context context, String pin)
	{
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		String saltHex = hex(salt);
		prefs(context).edit().putString(PASSCODE_SALT, saltHex).putString(PASSCODE, hash(saltHex, pin)).apply();
	}

	static boolean checkPasscode(Context context, String pin)
	{
		SharedPreferences prefs = prefs(context);
		String stored = prefs.getString(PASSCODE, null);
		String salt = prefs.getString(PASSCODE_SALT, "");
		if (stored == null || pin == null)
			return false;
		return MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII), hash(salt, pin).getBytes(StandardCharsets.US_ASCII));
	}

	private static String hash(String salt, String pin)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
			return hex(digest.digest(pin.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static SharedPreferences prefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Counts the app's started screens; none left means the app went to the background. */
	private class BackgroundTracker implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityStarted(Activity activity)
		{
			mStarted++;
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			mStarted = Math.max(0, mStarted - 1);
			if (mStarted == 0 && !activity.isChangingConfigurations())
				mFromBackground = true;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}
}
