/*
 * Customises the PIN lock screen from the lock library: it hides the forgot-PIN text, shows the
 * app icon, gives a fixed set of views a focus background and makes them focusable on TV, and
 * turns on edge-to-edge layout. When the "lock" preference is on, pausing records the app lock's
 * last-active time, except while the screen is in type 4.
 */
package com.bravazo.dropfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.SystemUtils;

public class SnapAppLockActivity extends AppLockActivity
{
	/**
	 * Empty override, so a failed PIN attempt runs no extra code in this class.
	 */
	@Override
	public void onPinFailure(int attempts)
	{
	}

	@Override
	public void onPinSuccess(int attempts)
	{
	}

	/**
	 * Empty, so a request for the forgot dialog shows nothing; this matches the forgot text being
	 * hidden in onCreate.
	 */
	@Override
	public void showForgotDialog()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The base class is created first, because the view lookups below depend on its layout
		// being in place.
		super.onCreate(savedInstanceState);
		mForgotTextView.setVisibility(View.INVISIBLE);
		ImageView view = (ImageView) findViewById(R.id.iconImage);
		view.setImageResource(R.drawable.icon);
		view.setVisibility(View.VISIBLE);
		if (SDKHelper.isTV(this))
		{
			// make the pin pad keys focusable for D-pad navigation
			findViewById(2131362734).setBackgroundResource(R.drawable.focused);
			findViewById(2131362734).setFocusable(true);
			findViewById(2131362735).setBackgroundResource(R.drawable.focused);
			findViewById(2131362735).setFocusable(true);
			findViewById(2131362737).setBackgroundResource(R.drawable.focused);
			findViewById(2131362737).setFocusable(true);
			findViewById(2131362738).setBackgroundResource(R.drawable.focused);
			findViewById(2131362738).setFocusable(true);
			findViewById(2131362739).setBackgroundResource(R.drawable.focused);
			findViewById(2131362739).setFocusable(true);
			findViewById(2131362740).setBackgroundResource(R.drawable.focused);
			findViewById(2131362740).setFocusable(true);
			findViewById(2131362741).setBackgroundResource(R.drawable.focused);
			findViewById(2131362741).setFocusable(true);
			findViewById(2131362742).setBackgroundResource(R.drawable.focused);
			findViewById(2131362742).setFocusable(true);
			findViewById(2131362743).setBackgroundResource(R.drawable.focused);
			findViewById(2131362743).setFocusable(true);
			findViewById(2131362744).setBackgroundResource(R.drawable.focused);
			findViewById(2131362744).setFocusable(true);
			findViewById(2131362745).setBackgroundResource(R.drawable.focused);
			findViewById(2131362745).setFocusable(true);
		}
		// Edge-to-edge is enabled on every device type, after the view changes above.
		SystemUtils.enableEdgeToEdge(SnapAppLockActivity.this);
	}

	@Override
	protected void onPause()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean lock = prefs.getBoolean("lock", false);
		// Nothing is recorded when the preference is off or missing (the default is false), or
		// when the lock manager or its app lock is not set up.
		if (lock)
		{
			LockManager mLman = LockManager.getInstance();
			if (mLman != null && mLman.getAppLock() != null)
			{
				// type 4: unlocking with the pin
				if (getType() != 4)
					mLman.getAppLock().setLastActiveMillis();

			}
		}
		// The base pause runs last, after the timestamp has been written.
		super.onPause();
	}
}
