/*
 * Lets the user search for a place by name and saves the chosen result as the weather location.
 * search() trims the query, shows a progress dialog, and hands the query and the list view to
 * SnapWeatherOperations.updateLocations, passing this activity as the progress holder. Clicking a
 * result writes its city, country and coordinates to default shared preferences and closes the
 * screen.
 */
package com.bravazo.dropfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.IStopProgress;
import com.bravazo.sharedlibrary.weather.Geolocation;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

public class GeolocationLookupActivity extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener, IStopProgress {
    /**
     * The progress dialog currently shown; stopProgress dismisses it and setProgress replaces it.
     */
    public MaterialDialog m_progressDialog = null;
    private EditText mSearchField = null;
    private ListView mListView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geolookup);
        setTitle(R.string.location);
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        mSearchField = (EditText)findViewById(R.id.search);
        // Every editor action runs the search and is reported as handled.
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        mListView = (ListView)findViewById(R.id.listview);
        // Hidden until results arrive.
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(false);
        SDKHelper.setFastScrollThumbColor(mListView, getResources().getColor(R.color.accent));
        SDKHelper.homeUp(this);
        mSearchField.requestFocus();
    }

    public void search() {
        String search = mSearchField.getText().toString().trim();
        // Only the text before the first comma is searched, so "Paris, France" becomes "Paris". A
        // comma at index 0 keeps the whole text. The trim runs before the cut, so "Paris , France"
        // keeps a trailing space.
        int comma = search.indexOf(',');
        if (comma > 0) {
            search = search.substring(0, comma);
        }
        // Any earlier dialog is dismissed first, so only one is tracked at a time.
        stopProgress();
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
        SnapWeatherOperations.updateLocations(search, mListView, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void stopProgress() {
        // A failure to dismiss is printed, and the reference is still cleared.
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    @Override
    public void setProgress(MaterialDialog m_progressDialog) {
        // Replaces the reference without dismissing the old dialog; the log records the one being
        // replaced.
        Bravazo.log("SelectAlbumActivity::set progressDialog " + this.m_progressDialog);
        this.m_progressDialog = m_progressDialog;
    }

    @Override
    protected void onPause() {
        // Dismissing on pause keeps the dialog from outliving the visible activity.
        stopProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        View mainLayout = findViewById(R.id.mainLayout);
        if (mainLayout != null) {
            // Each side gets the "calibrate" offset, and on TV the top also gets 8 passed through
            // SDKHelper.scaleToDPI.
            final int calibrate = prefs.getInt("calibrate", 0);
            mainLayout.setPadding(calibrate, SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) + calibrate : calibrate, calibrate, calibrate);
        }
        super.onResume();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseAdapter adapter = (BaseAdapter)mListView.getAdapter();
        Geolocation geolocation = (Geolocation)adapter.getItem(position);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        // Coordinates are narrowed from double to float before storing; apply() writes
        // asynchronously, and then the screen closes.
        edit.putString("weatherLocation", SnapWeatherOperations.cityName(geolocation));
        edit.putString("weatherCountry", geolocation.getCountry());
        edit.putFloat("weatherLat", (float)geolocation.getLat());
        edit.putFloat("weatherLon", (float)geolocation.getLon());
        edit.apply();
        finish();
    }

}
