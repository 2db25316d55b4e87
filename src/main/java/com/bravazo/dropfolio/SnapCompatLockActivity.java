/*
 * Abstract base for the app's PIN-protected screens. Each of its six activity-start overrides adds
 * the no-animation flag, and the overloads that take an options bundle pass null in its place. It
 * marks the window private before creation. After creation it enables edge-to-edge, except in
 * VideoActivity and GalleryActivity, and on resume it refreshes purchases, except in
 * VideoActivity. On pause it records the app lock's last-active time when the "lock" preference is
 * set, and it maps key code 111 to back everywhere except SelectAlbumActivity.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.SystemUtils;

public abstract class SnapCompatLockActivity extends PinCompatActivity
{
	/**
	 * Adds FLAG_ACTIVITY_NO_ANIMATION to the intent, and a null intent is passed on untouched.
	 */
	public void noAnimation(Intent intent)
	{
		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		noAnimation(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options)
	{
		noAnimation(intent);
		// The caller's options bundle is dropped and null is passed instead, so any transition
		// options it carried are not applied.
		super.startActivityForResult(intent, requestCode, null);
	}

	@Override
	public void startActivity(Intent intent)
	{
		noAnimation(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent, Bundle options)
	{
		noAnimation(intent);
		super.startActivity(intent, null);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode)
	{
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options)
	{
		noAnimation(intent);
		super.startActivityFromChild(child, intent, requestCode, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Applied before super.onCreate runs.
		SDKHelper.setPrivateWindow(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		if (!(this instanceof VideoActivity) && !(this instanceof GalleryActivity))
			SystemUtils.enableEdgeToEdge(this);
	}
	
	@Override
	protected void onResume()
	{
		if (!(this instanceof VideoActivity))
			IAP.refreshPurchases(this);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean lock = prefs.getBoolean("lock", false);
		if (lock)
		{
			LockManager mLman = LockManager.getInstance();
			if (mLman != null && mLman.getAppLock() != null)
			{
				// Unlike the lock screen, every subclass records the time on pause with no
				// screen-type check.
				mLman.getAppLock().setLastActiveMillis();
			}
		}
		super.onPause();
	}
	
	@Override
	public void setSupportActionBar(Toolbar toolbar) 
	{
		super.setSupportActionBar(toolbar);
		// On API level 28 and above, the toolbar is told not to block focus on touchscreen
		// devices, so key or D-pad focus can reach its views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			toolbar.setTouchscreenBlocksFocus(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 111: escape key acts as back
		if (keyCode == 111 && !(this instanceof SelectAlbumActivity))
		{
			onBackPressed();
			return true;
		}
		// Other keys, and key 111 inside SelectAlbumActivity, fall through to the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}


}
