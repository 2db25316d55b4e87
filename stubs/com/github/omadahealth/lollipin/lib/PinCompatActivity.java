/*
 * Stand-in for com.github.omadahealth:lollipin (PinCompatActivity), which no registry serves: an
 * AppCompatActivity that asks for the PIN when it comes back after the lock's timeout.
 */
package com.github.omadahealth.lollipin.lib;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * Base of PIN-protected AppCompat screens.
 */
public class PinCompatActivity extends AppCompatActivity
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
