/*
 * Stand-in for com.github.omadahealth:lollipin (PinActivity), which no registry serves: a plain
 * Activity that asks for the PIN when it comes back after the lock's timeout.
 */
package com.github.omadahealth.lollipin.lib;

import android.app.Activity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * Base of PIN-protected screens that are not AppCompat screens.
 */
public class PinActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null)
			appLock.onActivityResumed(this);
	}
}
