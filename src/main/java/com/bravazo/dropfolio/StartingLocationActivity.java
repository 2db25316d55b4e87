/*
 * Lets the user pick and save a starting location. The current value comes from the session string
 * "startingLocation" and is shown as the only item in a spinner. Tapping the spinner opens
 * AlbumSelector with the decoded selection, and a path returned from it replaces that single item.
 * Save writes the selected item's decoded id back to the session string, resets the active tab's
 * selected-album value to 0, and closes the screen. Root padding comes from the "calibrate"
 * preference, with a DPI-scaled 8 added on TV, and is reapplied on resume.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;

public class StartingLocationActivity extends SnapCompatLockActivity implements IProgress
{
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

	/**
	 * Location read in onCreate; it is an empty string when none has been saved.
	 */
	private String m_startingLocation = null;
	/**
	 * Dialog handed in through setProgress; stopProgress clears it, and onPause calls
	 * stopProgress.
	 */
	private MaterialDialog m_progressDialog = null;
	/**
	 * URI-encoded path of the spinner's current item, decoded again before it is sent to
	 * AlbumSelector.
	 */
	private String m_selectedId = null;
	private Bravazo m_bravazo = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startinglocation);
		SDKHelper.homeUp(this);
		Analytics.logEvent("location_start");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_startingLocation = SDKHelper.getSessionString(this, "startingLocation", "");

		m_bravazo = Bravazo.getInstance(this, Account.restore(this));

		final View rootView = findViewById(R.id.mainLayout);
		int padding = prefs.getInt("calibrate", 0);
		// For example, with calibrate 10 on a TV, the top padding is 10 plus the DPI-scaled 8 and
		// the other three sides are 10; off TV, all four sides are 10.
		rootView.setPadding(padding, padding + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), padding, padding);
		
		final TVSpinner galleries = (TVSpinner) findViewById(R.id.galleries);
		galleries.setMyOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(StartingLocationActivity.this, AlbumSelector.class);
				// m_selectedId is set at the end of onCreate, before any click can arrive, and
				// decoding it gives AlbumSelector the plain path.
				intent.putExtra("path", Uri.decode(m_selectedId));
				startActivityForResult(intent, Constants.ACTIVITY_SELECT);
			}
		});
        // The single item uses the encoded location as id and the raw location as path and title;
        // onActivityResult builds the same shape.
        SnapAlbum snapAlbum = new SnapAlbum();
        snapAlbum.put("id", Uri.encode(m_startingLocation));
        snapAlbum.put("path", m_startingLocation);
        snapAlbum.put("type", "folder");
        snapAlbum.put("title", m_startingLocation);
        SnapAlbum[] albums = new SnapAlbum[] {snapAlbum};
        AlbumListAdapter adapter = new AlbumListAdapter(this, m_bravazo, albums);
		galleries.setAdapter(adapter);
		m_selectedId = Uri.encode(m_startingLocation);

		if (SDKHelper.isTV(this))
		{
			findViewById(R.id.save).setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
			galleries.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
		}
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The spinner only ever holds one item, so this is the current location; its
				// encoded id is decoded back to the plain path before saving.
				SnapAlbum item = (SnapAlbum) galleries.getSelectedItem();
				SharedPreferences.Editor editor = prefs.edit();
				SDKHelper.setSessionString(StartingLocationActivity.this, "startingLocation", Uri.decode((String)item.get("id")));
				// The selected-album value for the active tab is set to 0 in the same editor,
				// which is then committed through SDKHelper.commit.
				editor.putInt(LocalTabHelper.selectAlbumVariable(StartingLocationActivity.this, LocalTabHelper.activeTab(StartingLocationActivity.this)), 0);
				SDKHelper.commit(editor);
				
				Analytics.logEvent("location_success");
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 98 with RESULT_OK closes this screen as well.
		if (requestCode == 98 && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
		else if (requestCode == Constants.ACTIVITY_SELECT && resultCode == Activity.RESULT_OK)
		{
			// data is read only for OK results, and a null path leaves the current item in place.
			String path = data.getStringExtra("path");
			if (path != null)
			{
		        SnapAlbum snapAlbum = new SnapAlbum();
		        snapAlbum.put("id", Uri.encode(path));
		        snapAlbum.put("path", path);
		        snapAlbum.put("type", "folder");
		        snapAlbum.put("title", path);
		        SnapAlbum[] albums = new SnapAlbum[] {snapAlbum};
		        AlbumListAdapter adapter = new AlbumListAdapter(this, m_bravazo, albums);
		        Spinner galleries = (Spinner) findViewById(R.id.galleries);
				galleries.setAdapter(adapter);
				galleries.setSelection(0);
				m_selectedId = Uri.encode(path);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			// A failed dismiss is only logged, and the field is cleared either way, so a second
			// call does nothing.
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception ex)
			{
				Bravazo.log("", ex);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progress)
	{
		m_progressDialog = progress;
	}
	
	@Override
	protected void onPause()
	{
		// Dismissing here means no progress dialog stays open once the screen is paused.
		stopProgress();
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	// Same padding rule as onCreate, applied again so a changed "calibrate" value takes effect
    	// when the screen returns.
    	View rootView = findViewById(R.id.mainLayout);
		if (rootView != null)
		{
			int padding = prefs.getInt("calibrate", 0);
			rootView.setPadding(padding, padding + (SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0), padding, padding);
		}
		super.onResume();
	}
}
