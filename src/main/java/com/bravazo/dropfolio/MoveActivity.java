/*
 * Lets the user pick a destination album for images being moved or copied. It is launched by
 * ImageContextMenu.move and copy with the "account", "album" and "image" extras and an optional
 * "copy" extra. onCreate lists the root albums without the source, "other" albums and the root
 * photos entry. It preselects the destination last used by the current user, kept in preferences
 * under "movealbum" plus the user id. The spinner opens AlbumSelector and the create button opens
 * CreateAlbumActivity; onActivityResult turns the returned path into the spinner's single entry.
 * The move button saves the choice, registers a progress dialog with setProgress so onPause can
 * dismiss it, and runs MoveAsyncTask.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.BrowseAlbumsAsyncTask;
import com.bravazo.dropfolio.tasks.MoveAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;
import java.util.List;

public class MoveActivity extends SnapCompatLockActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	private String m_originalId = null;
	private Account m_account = null;
	/**
	 * Set while AlbumSelector is open, so the repeated touch events of one gesture start it only
	 * once; cleared on any activity result.
	 */
	private boolean m_waitingForResult = false;
	/**
	 * URL-encoded id of the chosen destination; it is decoded before being passed as a path to
	 * AlbumSelector or CreateAlbumActivity.
	 */
	private String m_selectedId = null;
	private boolean m_copy = false;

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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move);
		SDKHelper.homeUp(this);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				MoveActivity.this.finish();
			}
		});
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Account account = null;

		account = (Account)getIntent().getSerializableExtra("account");
		m_account = account;
		final SnapAlbum originalAlbum = (SnapAlbum)getIntent().getSerializableExtra("album");
		// Arrives as Object[] because ImageContextMenu sends data.toArray(); each element is cast
		// back to SnapImage when the move starts.
		final Object[] images = (Object[])getIntent().getSerializableExtra("image");
		m_copy = getIntent().getBooleanExtra("copy", false);

		final Bravazo bravazo = Bravazo.getInstance(this, account);

		// The source album must carry an "id", since equals is called on it while filtering.
		m_originalId = (String) originalAlbum.get("id");
		if (m_copy) {
			((TextView)findViewById(R.id.locationLabel)).setText(R.string.copy_files_location);
		}

		SnapAlbum[] albums = null;
		try
		{
			albums = bravazo.getRootAlbums(this, 0, false, LocalTabHelper.activeTab(this));
			SnapAlbum[] nullable = albums;
			albums = null;
			List<SnapAlbum> validAlbums = new ArrayList<SnapAlbum>();
			// Keeps only albums that are not the source, not an "other" album and not the root
			// photos entry.
			for (int ii = 0; ii < nullable.length; ii++) {
				if (!m_originalId.equals(nullable[ii].get("id")) && !SnapAlbumOperations.isOtherAlbum(nullable[ii]) && !nullable[ii].isRootPhotos()) {
					validAlbums.add(nullable[ii]);
				}
			}
			// With nothing to choose, the spinner is hidden and the move button becomes a close
			// button returning RESULT_CANCELED. The early return leaves the create button and the
			// move handler below unwired.
			if (validAlbums.size() == 0) {
				findViewById(R.id.spinnerlayout).setVisibility(View.GONE);
				Button move = (Button) findViewById(R.id.move);
				move.setText(R.string.dialog_close);

				move.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});
				((TextView) findViewById(R.id.locationLabel)).setText(R.string.error_noalbums);
				return;
			}
			albums = new SnapAlbum[validAlbums.size()];
			validAlbums.toArray(albums);
			Spinner spinner = (Spinner)findViewById(R.id.galleries);

			spinner.setAdapter(new AlbumListAdapter(this, bravazo, albums, false, true));
			spinner.setPrompt(getResources().getString(R.string.sets));
			// Touching the spinner opens the album selector instead of the dropdown
			spinner.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true consumes the touch so the normal dropdown stays closed. While
					// a selection is pending, touches return false and fall through to the
					// spinner's default handling.
					if (!m_waitingForResult) {
						event.getAction();
						m_waitingForResult = true;
						Intent intent = new Intent();
						intent.setClass(MoveActivity.this, AlbumSelector.class);
						intent.putExtra("path", Uri.decode(m_selectedId));
						startActivityForResult(intent, Constants.ACTIVITY_SELECT);
						return true;
					}
					return false;
				}
			});
			String account_id = prefs.getString("currentUser", null);
			// This key matches the one the move button writes, since both use an empty suffix when
			// no current user is stored.
			String movealbum = prefs.getString("movealbum" + (account_id == null ? "" : account_id), null);
			int index = -1;
			// A saved destination equal to the source is ignored. Otherwise it replaces the
			// filtered list with one synthesized folder album, whose path and title are the
			// decoded id.
			if (movealbum != null && !movealbum.equals(m_originalId)) {
				SnapAlbum dalbum = new SnapAlbum();
				dalbum.put("id", movealbum);
				dalbum.put("path", Uri.decode(movealbum));
				dalbum.put("type", "folder");
				dalbum.put("title", Uri.decode(movealbum));
				SnapAlbum[] dalbums = new SnapAlbum[1];
				dalbums[0] = dalbum;
				spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), dalbums));
				m_selectedId = movealbum;
				index = 0;
			}
			if (index != -1) {
				m_selectedId = movealbum;
				spinner.setSelection(index, false);
			}
			else {
				// Without a usable saved destination, the first filtered album is chosen.
				m_selectedId = (String) albums[0].get("id");
				spinner.setSelection(0, false);
			}
		}
		catch (UserException e)
		{
			// On failure the error is shown and m_selectedId stays null, yet the create and move
			// buttons below are still wired.
			Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
		}
		ImageButton create = (ImageButton)findViewById(R.id.create);
		create.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MoveActivity.this, CreateAlbumActivity.class);
				intent.putExtra("account", m_account);
				intent.putExtra("refresh", true);
				// The new album is placed beside the current destination, under its parent path.
				intent.putExtra("basePath", BrowseAlbumsAsyncTask.getParentPath(Uri.decode(m_selectedId)));
				MoveActivity.this.startActivityForResult(intent, Constants.ACTIVITY_CREATE);
			}
		});
		Button move = (Button)findViewById(R.id.move);
		move.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Spinner spinner = (Spinner)findViewById(R.id.galleries);
				final SnapAlbum album = (SnapAlbum)spinner.getSelectedItem();
				// Nothing happens while no album is selected.
				if (album == null) {
					return;
				}
				String account_id = prefs.getString("currentUser", null);
				account_id = (account_id == null) ? "" : account_id;
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// The chosen id is saved before the task starts, so the next launch preselects it.
				prefsEditor.putString("movealbum" + account_id, (String) album.get("id"));
				SDKHelper.commit(prefsEditor);


				MaterialDialog dialog;
				SnapImage[] dimages = null;
				// Rebuilds a typed SnapImage[] from the Object[] extra; an element that is not a
				// SnapImage throws ClassCastException.
				dimages = new SnapImage[images.length];
				for (int ii = 0; ii < images.length; ii++) {
					SnapImage data = (SnapImage) images[ii];
					dimages[ii] = data;
				}
				if (m_copy)	{
					dialog = MyProgressDialog.show(MoveActivity.this, getString(R.string.app_name), getString(R.string.copying), true, false);
				}
				else {
					dialog = MyProgressDialog.show(MoveActivity.this, getString(R.string.app_name), getString(R.string.moving), true, false);
				}
				// Registered so onPause can dismiss the dialog through stopProgress.
				setProgress(dialog);
				MoveAsyncTask movetask = new MoveAsyncTask(MoveActivity.this, bravazo, originalAlbum, album, dimages, dialog, m_copy);
				movetask.execute();
			}
		});
		if (m_copy) {
			move.setText(R.string.copy_files);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cleared first so that touching the spinner can open the selector again, whatever the
		// result.
		m_waitingForResult = false;
		// A created album becomes the spinner's only entry. Its id is the encoded path while path
		// and title keep the raw path, so "a b" gets the id "a%20b".
		if (requestCode == Constants.ACTIVITY_CREATE && resultCode == Constants.RESULT_CREATED) {
			if (data != null) {
				String path = data.getStringExtra("path");
				Spinner spinner = (Spinner)findViewById(R.id.galleries);
				SnapAlbum dalbum = new SnapAlbum();
				dalbum.put("id", Uri.encode(path));
				dalbum.put("path", path);
				dalbum.put("type", "folder");
				dalbum.put("title", path);
				SnapAlbum[] dalbums = new SnapAlbum[1];
				dalbums[0] = dalbum;
				spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), dalbums));
				m_selectedId = Uri.encode(path);
				spinner.setSelection(0);
			}
		}
		// A RESULT_OK on request 98 closes this screen.
		if (requestCode == 98) {
			if (resultCode == Activity.RESULT_OK)
				finish();
		}
		else if (requestCode == Constants.ACTIVITY_SELECT) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String path = data.getStringExtra("path");
				// A result without a "path" leaves the current destination unchanged.
				if (path != null) {
					SnapAlbum dalbum = new SnapAlbum();
					dalbum.put("id", Uri.encode(path));
					dalbum.put("path", path);
					dalbum.put("type", "folder");
					dalbum.put("title", path);
					SnapAlbum[] dalbums = new SnapAlbum[1];
					dalbums[0] = dalbum;
					Spinner spinner = (Spinner)findViewById(R.id.galleries);
					spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(this, m_account), dalbums));
					spinner.setSelection(0);
					m_selectedId = Uri.encode(path);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void stopProgress() {
		// A failed dismiss is only logged; the field is cleared so that later calls do nothing.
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// The home button closes the screen without calling setResult, so the caller receives
			// the default canceled result.
			case android.R.id.home:
			{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
