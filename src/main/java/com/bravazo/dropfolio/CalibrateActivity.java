package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

/**
 * Overscan calibration for TV screens: the user shrinks the frame until its edges are visible;
 * the result is the "calibrate" preference, a padding in pixels that every screen adds on each
 * side.
 */
public class CalibrateActivity extends SnapCompatLockActivity
{
	public static final int CALIBRATE_REQUEST = 207;
	/** Result code when calibration was completed. */
	public static final int CALIBRATE_RESULT = 0xe1a0;

	private int m_calibrate = 0;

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
		setContentView(R.layout.calibrate);
		m_calibrate = PreferenceManager.getDefaultSharedPreferences(this).getInt("calibrate", 0);
		findViewById(R.id.smaller).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				change(1);
			}
		});
		findViewById(R.id.larger).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				change(-1);
			}
		});
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				done();
			}
		});
		findViewById(R.id.done).requestFocus();
		show();
	}

	/**
	 * Moves the frame's edges in (steps > 0) or out, a few pixels a step, between the screen's
	 * edges and a quarter of its shorter side.
	 */
	private void change(int steps)
	{
		View main = findViewById(R.id.mainLayout);
		int limit = Math.min(main.getWidth(), main.getHeight()) / 4;
		if (limit <= 0)
			limit = SDKHelper.scaleToDPI(this, 100);
		m_calibrate = Math.max(0, Math.min(limit, m_calibrate + steps * SDKHelper.scaleToDPI(this, 2)));
		show();
	}

	private void show()
	{
		findViewById(R.id.mainLayout).setPadding(m_calibrate, m_calibrate, m_calibrate, m_calibrate);
	}

	/**
	 * Keeps the padding and reports calibration done.
	 */
	private void done()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("calibrate", m_calibrate);
		SDKHelper.commit(editor);
		setResult(CALIBRATE_RESULT);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Up and right widen the frame, down and left narrow it; the buttons keep the select key.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				change(-1);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				change(1);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// Leaving also counts as done: what is shown is what the user accepted.
		done();
	}
}
