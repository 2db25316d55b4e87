/*
 * Shows the old and new storage locations and runs a LocationMoveAsyncTask between them. The task
 * reports per-folder and per-file progress back through updateAlbumProgress and
 * updateImageProgress. Both methods post their work to the UI thread, so the task may call them
 * from its worker thread. The cancel button reaches the same task instance created in onCreate.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.PinActivity;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.LocationMoveAsyncTask;

public class LocationMoveActivity extends PinActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	private TextView m_progressAlbums = null;
	private TextView m_progressImages = null;
	private ProgressBar m_progressBar = null;
	public static final long MB = 1024*1024;
	/**
	 * Computed in int arithmetic; the product is 2^30, which still fits in an int.
	 */
	public static final long GB = 1024*1024*1024;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SDKHelper.setPrivateWindow(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationprogress);
		Intent intent = getIntent();

		String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!externalPath.endsWith("/"))
			externalPath += "/";

		// Both extras must be present, since endsWith on a missing one throws. A location ending
		// in "." is displayed as the external storage root, normalized to end with "/".
		String oldLocation = intent.getStringExtra("oldLocation");
		String newLocation = intent.getStringExtra("newLocation");
		TextView tv = (TextView)findViewById(R.id.oldLocation);
		if (oldLocation.endsWith(".")) {
			tv.setText(externalPath);
		}
		else {
			tv.setText(oldLocation);
		}
		tv = (TextView)findViewById(R.id.newLocation);
		if (newLocation.endsWith(".")) {
			tv.setText(externalPath);
		}
		else {
			tv.setText(newLocation);
		}

		m_progressBar = (ProgressBar)findViewById(R.id.progress);
		m_progressAlbums = (TextView)findViewById(R.id.progressAlbums);
		m_progressImages = (TextView)findViewById(R.id.progressImages);
		// The task receives the raw extras rather than the displayed text, so a "." location
		// reaches it unchanged. It is final so the cancel listener can call its cancel().
		final LocationMoveAsyncTask task = new LocationMoveAsyncTask(this, intent.getStringExtra("oldLocation"), intent.getStringExtra("newLocation"));
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				task.cancel();
			}
		});
		task.execute();
	}

	public void updateAlbumProgress(final int progress, final int max)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// A zero max is skipped, which avoids dividing by zero below.
				if (max != 0) {
					m_progressAlbums.setText(getResources().getString(com.bravazo.sharedlibrary.R.string.moving_folder, progress, max));
					// The bar counts folders finished before the current one: folder 3 of 4 gives
					// (2*100)/4 = 50 percent, and folder 1 gives 0.
					m_progressBar.setProgress(((progress-1) * 100) / max);
				}
			}
		});
	}

	public void updateImageProgress(final int progress, final int max)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (max != 0) {
					// Only the text changes here; the bar follows folders alone.
					m_progressImages.setText(" " + getResources().getString(com.bravazo.sharedlibrary.R.string.moving_file, progress, max));
				}

			}
		});
	}

	@Override
	public void stopProgress() {
		// Dismisses and forgets the dialog registered through setProgress. A failed dismiss is
		// logged rather than thrown, and the field is cleared either way, so a second call does
		// nothing.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			}
			catch (Exception e) {
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
	protected void onPause()
	{
		stopProgress();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Pads the main layout by the stored "calibrate" value on every side, adding a DPI-scaled
		// 8 on top on a TV; a missing layout is skipped.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		View v = findViewById(R.id.mainLayout);
		if (v != null) {
			int calibrate = prefs.getInt("calibrate", 0);
			int tvExtra = (SDKHelper.isTV(this)) ? SDKHelper.scaleToDPI(this, 8) : 0;
			v.setPadding(calibrate, calibrate + tvExtra, calibrate, calibrate);
		}
		super.onResume();
	}

}
