/*
 * Lets the user choose which folders of the active tab a slideshow shows, either all of them or
 * only the checked ones. The choice between the two is written to the tab's selectAlbum preference
 * as soon as a radio button changes. The albums load in a background task behind a progress
 * dialog. Once they arrive, an AlbumListAdapter is built and given its saved checks. Touching a
 * row or the select and deselect buttons switches the screen to the checked-folders mode before
 * changing the checks. The progress dialog is held in one field through setProgress and
 * stopProgress.
 */
package com.bravazo.dropfolio;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

/**
 * Picks the folders a slideshow of several albums shows, for the active tab: either all of them
 * (the selectAlbum preference 0) or only those checked in the list (1), kept by AlbumListAdapter's
 * slideshowLoad, slideshowToggleSelection and slideshowSave.
 */
public class SlideshowAlbumsActivity extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener
{
	/**
	 * Only a default; onCreate replaces it with the active tab before anything reads it.
	 */
	private int					m_tab = LocalTabHelper.TYPE_SERVICE;
	private Bravazo				m_bravazo = null;
	private AlbumListAdapter	m_adapter = null;
	private MaterialDialog		m_progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshowalbums);
		SDKHelper.homeUp(this);
		setTitle(R.string.slideshow_folders);

		m_tab = LocalTabHelper.activeTab(this);
		// Reuses the process-wide instance when one exists; otherwise builds one from the restored
		// account.
		m_bravazo = Bravazo.INSTANCE != null ? Bravazo.INSTANCE : Bravazo.getInstance(this, Account.restore(this));

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any nonzero value counts as chosen folders, and a missing key reads as 0, meaning all
		// folders. The radio is checked before the listener is attached, so restoring the state
		// writes nothing back.
		boolean chosen = prefs.getInt(LocalTabHelper.selectAlbumVariable(this, m_tab), 0) != 0;
		((RadioButton) findViewById(chosen ? R.id.chosenfolders : R.id.allfolders)).setChecked(true);
		((RadioGroup) findViewById(R.id.scope)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				SharedPreferences.Editor editor = prefs.edit();
				// Stores 1 for chosen folders and 0 for all, committed at once rather than when
				// the screen closes.
				editor.putInt(LocalTabHelper.selectAlbumVariable(SlideshowAlbumsActivity.this, m_tab), checkedId == R.id.chosenfolders ? 1 : 0);
				SDKHelper.commit(editor);
			}
		});

		findViewById(R.id.selectall).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stays null until a load succeeds, so a press before then or after a failed load
				// does nothing.
				if (m_adapter != null)
				{
					// Checking the radio fires the listener above, which stores 1 for this tab.
					choose();
					m_adapter.slideshowSelectAll(true);
					m_adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.deselectall).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_adapter != null)
				{
					choose();
					m_adapter.slideshowDeselectAll(true);
					m_adapter.notifyDataSetChanged();
				}
			}
		});
		((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);

		// The dialog is registered before the task starts; onPostExecute dismisses it through
		// stopProgress.
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
		new LoadFoldersTask().execute();
	}

	/**
	 * Touching the list means the checked folders are wanted.
	 */
	private void choose()
	{
		((RadioButton) findViewById(R.id.chosenfolders)).setChecked(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (m_adapter != null)
		{
			choose();
			m_adapter.slideshowToggleSelection(position);
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads the tab's albums (the list the slideshow picks from) and shows them with their saved
	 * checks.
	 */
	private class LoadFoldersTask extends AsyncTask<Object, Void, SnapAlbum[]>
	{
		private UserException m_exception = null;

		@Override
		protected SnapAlbum[] doInBackground(Object... params)
		{
			try
			{
				return m_bravazo.getRootAlbums(SlideshowAlbumsActivity.this, 0, false, m_tab);
			}
			catch (UserException e)
			{
				Bravazo.log("", e);
				m_exception = e;
			}
			catch (Throwable t)
			{
				Bravazo.log("", t);
				// Any other failure becomes the generic unexpected-error message, and the cause is
				// kept.
				m_exception = new UserException(R.string.error_unexpected);
				m_exception.initCause(t);
			}
			// Null tells onPostExecute that loading failed; both catch branches set m_exception,
			// so it is non-null then.
			return null;
		}

		@Override
		protected void onPostExecute(SnapAlbum[] albums)
		{
			// The dialog is dismissed even when the activity is finishing, so it does not outlive
			// the window.
			stopProgress();
			if (isFinishing())
				return;
			if (albums == null)
			{
				Constants.showOKDialog(SlideshowAlbumsActivity.this, R.string.dialog_error, m_exception.getResourceText());
				return;
			}
			m_adapter = new AlbumListAdapter(SlideshowAlbumsActivity.this, m_bravazo, albums, true, false);
			// Applies the saved checks before the list is attached, so the first drawing already
			// shows them.
			m_adapter.slideshowLoad();
			((ListView) findViewById(android.R.id.list)).setAdapter(m_adapter);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null)
		{
			int calibrate = prefs.getInt("calibrate", 0);
			// On TV, 8 dp are added at the top on top of the calibration padding.
			mainLayout.setPadding(calibrate, SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) + calibrate : calibrate, calibrate, calibrate);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		stopProgress();
		// The adapter is released before the superclass tears the activity down.
		if (m_adapter != null)
			m_adapter.cancel();
		super.onDestroy();
	}

	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
	public void stopProgress()
	{
		// The null check makes a second call harmless; both onPostExecute and onDestroy call this.
		if (m_progressDialog != null)
		{
			try
			{
				// Any exception from dismiss is logged, so teardown carries on.
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}
}
