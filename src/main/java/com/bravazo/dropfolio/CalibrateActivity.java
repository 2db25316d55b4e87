package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Overscan calibration for TV screens: the user shrinks the layout until its edges are visible;
 * the result is the "calibrate" preference, a padding in pixels.
 */
public class CalibrateActivity extends SnapCompatLockActivity
{
	public static final int CALIBRATE_REQUEST = 207;
	/** Result code when calibration was completed. */
	public static final int CALIBRATE_RESULT = 0xe1a0;

	/**
	 * Opens the calibration screen for a result under CALIBRATE_REQUEST.
	 */
	public static void startActivity(Activity activity)
	{
		Intent intent = new Intent(activity, CalibrateActivity.class);
		activity.startActivityForResult(intent, CALIBRATE_REQUEST);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the calibration frame, saving "calibrate" and finishing with CALIBRATE_RESULT.
	}
}
