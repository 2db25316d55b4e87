/*
 * Builds the screen-saver settings page, where the user picks between showing all albums or one
 * chosen album, and saves the choice in default shared preferences. onCreate reads the saved scope
 * ("dreamscope") and album ("dreamalbum"), fills a spinner from the account's root albums, and
 * wires the radio buttons to write the scope straight back. Tapping the spinner opens
 * AlbumSelector. onActivityResult receives the chosen path, swaps in a one-item adapter and stores
 * the URI-encoded path as the album id. m_selectedId carries the current id between these steps so
 * the selector can open at it.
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageAsyncTask;
import com.bravazo.dropfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DreamSettingsActivity extends SnapCompatLockActivity {
	/**
	 * Scope value stored under "dreamscope": 0 means all albums, 1 means one chosen album.
	 */
	private int 				m_scope = 0;
	/**
	 * Set while AlbumSelector is open, and cleared as soon as any activity result arrives.
	 */
	private boolean 			m_waitingForResult = false;
	/**
	 * URI-encoded path of the album shown in the spinner; it is decoded again before being handed
	 * to the selector.
	 */
	private String				m_selectedId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        this.setContentView(R.layout.dream);
		
		// Each call's result is discarded and any Throwable is swallowed, so the settings page
		// still builds if one of these throws.
		try {
			ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
            GalleryBaseAsyncTask.getMaxThreads();
		}
		catch (Throwable t) {
		}
		SDKHelper.homeUp(this);
		
		try {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			View mainLayout = findViewById(R.id.mainLayout);
			final int calibrate = prefs.getInt("calibrate", 0);
			// Every side gets the "calibrate" offset, and on TV the top also gets 8 passed through
			// SDKHelper.scaleToDPI. For example, calibrate 10 gives 10 on the left, right and
			// bottom, and the scaled 8 plus 10 on top.
			mainLayout.setPadding(calibrate, SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) + calibrate : calibrate, calibrate, calibrate);
            // Outside legacy daydream mode the album controls are hidden, and only a message
            // pointing to the screen saver settings remains.
            if (!SharedConstants.isLegacyDaydream(this)) {
                findViewById(R.id.layout).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.message)).setText(com.bravazo.sharedlibrary.R.string.app_screen_saver_settings);
            }
            else {
                final Bravazo op = Bravazo.getInstance(this, Account.restore(this));
                final TVSpinner galleries = (TVSpinner)findViewById(R.id.galleries);
                final RadioButton all = (RadioButton)findViewById(R.id.allAlbums);
                all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each radio button updates the field and commits the scope at once; the
                        // spinner is usable only for scope 1.
                        m_scope = 0;
                        galleries.setEnabled(false);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("dreamscope", m_scope);
                        SDKHelper.commit(edit);
                    }
                });
                final RadioButton single = (RadioButton)findViewById(R.id.singleAlbum);
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_scope = 1;
                        galleries.setEnabled(true);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("dreamscope", m_scope);
                        SDKHelper.commit(edit);
                    }
                });
                // A stored value other than 0 or 1 checks neither button and leaves the spinner in
                // its layout default state.
                m_scope = prefs.getInt("dreamscope", 0);
                if (m_scope == 0) {
                    all.setChecked(true);
                    galleries.setEnabled(false);
                }
                else if (m_scope == 1) {
                    single.setChecked(true);
                    galleries.setEnabled(true);
                }
                SnapAlbum[] rootAlbums = op.getRootAlbums(this, 0, false, LocalTabHelper.TYPE_SERVICE);
                // With no root albums the controls are hidden and a message about the starting
                // folder is shown instead.
                if (rootAlbums.length == 0) {
                    findViewById(R.id.layout).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.message)).setText(R.string.screensaver_starting_folder);
                } else {
                    List<SnapAlbum> filterList = new ArrayList<SnapAlbum>();
                    // Drops the "other" album and the root photos album, so neither can be offered
                    // as a choice.
                    for (SnapAlbum fa : rootAlbums) {
                        if (!SnapAlbumOperations.isOtherAlbum(fa) && !fa.isRootPhotos())
                            filterList.add(fa);
                    }
                    SnapAlbum[] albumsFiltered = new SnapAlbum[filterList.size()];
                    filterList.toArray(albumsFiltered);
                    AlbumListAdapter adapter = new AlbumListAdapter(this, op, albumsFiltered, false, true);
                    galleries.setAdapter(adapter);

                    int selectPosition = -1;
                    String dreamId = prefs.getString("dreamalbum", null);
                    // A saved id replaces the filtered list with a single synthetic folder entry.
                    // The id is stored encoded, so decoding gives the path: "%2FPhotos" becomes
                    // "/Photos" for both path and title.
                    if (dreamId != null) {
                        SnapAlbum sel = new SnapAlbum();
                        sel.put("id", dreamId);
                        sel.put("path", Uri.decode(dreamId));
                        sel.put("type", "folder");
                        sel.put("title", Uri.decode(dreamId));
                        SnapAlbum[] albums = new SnapAlbum[1];
                        albums[0] = sel;
                        AlbumListAdapter oneadapter = new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums);
                        galleries.setAdapter(oneadapter);

                        m_selectedId = dreamId;
                        selectPosition = 0;
                    }
                    // The spinner acts as a button, and the chosen album comes back through
                    // onActivityResult under ACTIVITY_SELECT.
                    galleries.setMyOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            m_waitingForResult = true;
                            Intent intent = new Intent();
                            intent.setClass(DreamSettingsActivity.this, AlbumSelector.class);
                            intent.putExtra("path", Uri.decode(m_selectedId));
                            startActivityForResult(intent, Constants.ACTIVITY_SELECT);

                        }
                    });
                    if (SDKHelper.isTV(this)) {
                        all.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
                        single.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
                        galleries.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));
                    }
                    // Position 0 is selected in both branches. Without a saved id, the first
                    // filtered album becomes m_selectedId but is not written to preferences until
                    // the user picks one. If the filtered list is empty, m_selectedId stays null.
                    if (selectPosition != -1) {
                        m_selectedId = dreamId;
                        galleries.setSelection(selectPosition, false);
                    }
                    else if (albumsFiltered.length > 0) {
                        m_selectedId = (String) albumsFiltered[0].get("id");
                        galleries.setSelection(0, false);
                    }
                    findViewById(R.id.message).setVisibility(View.GONE);
                }
            }
		}
		catch (Throwable t) {
			// Any failure while building the page is logged and the album controls are hidden,
			// leaving only the message view.
			Bravazo.log("", t);
            findViewById(R.id.layout).setVisibility(View.GONE);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared before the request code is checked, so any returning result ends the wait.
		m_waitingForResult = false;
		if (requestCode == Constants.ACTIVITY_SELECT) {
			// A cancelled result or a missing "path" extra leaves the spinner and the stored album
			// unchanged.
			if (resultCode == Activity.RESULT_OK) {
				String title = data.getStringExtra("path");
				if (title != null) {
					SnapAlbum sel = new SnapAlbum();
					// The path is URI-encoded to form the id, the same form onCreate decodes. The
					// raw path doubles as the title saved under "dreamalbumtitle".
					sel.put("id", Uri.encode(title));
					sel.put("path", title);
					sel.put("type", "folder");
					sel.put("title", title);
					SnapAlbum[] albums = new SnapAlbum[1];
					albums[0] = sel;
					Spinner spinner = (Spinner)findViewById(R.id.galleries);
					AlbumListAdapter adapter = new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums);
					spinner.setAdapter(adapter);
					spinner.setSelection(0);
					m_selectedId = Uri.encode(title);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("dreamalbum", (String)sel.get("id"));
					edit.putString("dreamalbumtitle", (String)sel.get("title"));
					SDKHelper.commit(edit);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up/Home just closes the page, because the click handlers and onActivityResult
				// have already committed the choices.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
