/*
 * Lets the user pick a destination album for a batch of pending uploads passed in by the caller,
 * then returns the batch with the album's id, title and upload location written into every item.
 * onCreate loads the service albums, filters them, and seeds the spinner, preferring the album
 * already set on the first upload item. Touching the spinner opens AlbumSelector instead of the
 * dropdown, and the create button opens CreateAlbumActivity. onActivityResult replaces the
 * spinner's adapter with a single folder entry built from the returned path. m_selectedId carries
 * the current choice's id between these paths, and saving also stores that id in default shared
 * preferences.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.BrowseAlbumsAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadDataActivity extends SnapCompatLockActivity implements OnClickListener 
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
	 * Only item 0 is read to seed the initial choice; on save every item is rewritten and this
	 * same list is returned.
	 */
	private ArrayList<UploadData> m_uploadData = null;
	private ArrayList<UploadData> m_presets = null;
	private Account m_account = null;
	/**
	 * Keeps repeated touch events from launching more than one AlbumSelector; onActivityResult
	 * clears it for ACTIVITY_SELECT whatever the result code.
	 */
	private boolean m_waitingForResult = false;
	/**
	 * Id of the current choice; it is decoded to form the path handed to the picker and the parent
	 * path handed to the create screen.
	 */
	private String m_selectedId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.uploaddata);

		setTitle("");
		SDKHelper.homeUp(this);
			
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	
	    this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent intent = getIntent();
	    m_account = (Account)intent.getSerializableExtra("account");
	    
	    m_uploadData = (ArrayList<UploadData>)intent.getSerializableExtra("UploadData");
	    
	    try
	    {
			
			Bravazo bravazo = Bravazo.getInstance(this, m_account);
			// filterAlbums and then the loop below drop "other" albums and the root photos album,
			// so only real destinations reach the adapter.
			final SnapAlbum[] albums = Bravazo.filterAlbums(bravazo.getAlbums(this, 0, false, true, true, LocalTabHelper.TYPE_SERVICE));
			List<SnapAlbum> albums2 = new ArrayList<SnapAlbum>();
			for (SnapAlbum album : albums)
			{
				if (!SnapAlbumOperations.isOtherAlbum(album) && !album.isRootPhotos())
					albums2.add(album);
			}
			SnapAlbum[] albums3 = new SnapAlbum[albums2.size()];
			albums2.toArray(albums3);
	
			
			final Spinner spinner2 = (Spinner)findViewById(R.id.galleries);
			AlbumListAdapter adapter2 = new AlbumListAdapter(this, bravazo, albums3, false, true);
			spinner2.setAdapter(adapter2);
			spinner2.setPrompt(getResources().getString(R.string.sets));
	
			// The first touch launches the picker and returns true, consuming the event so the
			// dropdown does not open; while a result is pending it returns false and the spinner
			// handles the touch itself.
			spinner2.setOnTouchListener(new OnTouchListener()
			{
	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (!m_waitingForResult)
					{
						m_waitingForResult  = true;
	
						Intent intent = new Intent();
						intent.setClass(UploadDataActivity.this, AlbumSelector.class);
						intent.putExtra("musicSourceType", LocalTabHelper.TYPE_SERVICE);
						intent.putExtra("path", Uri.decode(m_selectedId));
						startActivityForResult(intent, Constants.ACTIVITY_SELECT);
						return true;
					}
					return false;
				}
				
			});
			
			final int currentGalleryPosition;
			// A preset album replaces the full list with one synthetic entry whose decoded id
			// doubles as path and title, e.g. "Trips%2FBeach" becomes "Trips/Beach".
			if (m_uploadData.get(0).m_album != null)
			{
	
				String gallery = m_uploadData.get(0).m_album;
				SnapAlbum defaultAlbum = new SnapAlbum();
				defaultAlbum.put("id", gallery);
				defaultAlbum.put("path", Uri.decode(gallery));
				defaultAlbum.put("type", "folder");
				defaultAlbum.put("title", Uri.decode(gallery));
				SnapAlbum[] album2 = { defaultAlbum };
				
				// This adapter is built with Account.restore rather than the m_account received in
				// the intent.
				spinner2.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(UploadDataActivity.this, Account.restore(UploadDataActivity.this)), album2));
				currentGalleryPosition = 0;
				m_selectedId = gallery;
			}
			else
				currentGalleryPosition = -1;
			
			// -1 means no preset album; then the first filtered album is selected, and albums3
			// matches the adapter because adapter2 was built from it.
			if (currentGalleryPosition != -1)
			{
				m_selectedId = m_uploadData.get(0).m_album;
				spinner2.setSelection(currentGalleryPosition, false);
			}
			else if (spinner2.getAdapter().getCount() > 0)
			{
				String gallery = (String)albums3[0].get("id");
				m_selectedId = gallery;
				spinner2.setSelection(0, false);
			}
	    }
	    catch (UserException ue)
	    {
			// On UserException the spinner setup stops part way, but the buttons below are still
			// wired.
			Constants.showError(UploadDataActivity.this, ue.getResourceText(), Constants.DURATION_ERROR);
	    }
		
		CheckBox usePresetBox = (CheckBox)findViewById(R.id.usePreset);
		usePresetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
			}
			
		});
		
		
		ImageButton createButton = (ImageButton)findViewById(R.id.create);
		createButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(UploadDataActivity.this, CreateAlbumActivity.class);
				intent.putExtra("account", m_account);
				intent.putExtra("refresh", true);
				// The new album is created under the parent of the current choice, so it becomes a
				// sibling of the selected album.
				String path = Uri.decode(m_selectedId);
				intent.putExtra("basePath", BrowseAlbumsAsyncTask.getParentPath(path));
				startActivityForResult(intent, Constants.ACTIVITY_CREATE);
				return;
			}
		});

		// Preset controls and the extra gallery views are hidden, leaving the spinner as the only
		// way to pick.
		usePresetBox.setVisibility(View.GONE);
		findViewById(R.id.presetLayout).setVisibility(View.GONE);
		
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.gallery).setVisibility(View.GONE);
		findViewById(R.id.galleriesLabel2).setVisibility(View.GONE);
	}

	public void loadPresets()
	{
	}
	
	public void savePreset(String presetName)
	{
		
	}
	
	@Override
	public void onClick(View v) 
	{
		// Nothing happens on save when the spinner has no selected item.
		if (v.getId() == R.id.save)
		{
			Spinner spinner = (Spinner)findViewById(R.id.galleries);
			SnapAlbum album = (SnapAlbum)spinner.getSelectedItem();
			if (album != null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String currentUser = prefs.getString("currentUser", null);
				if (currentUser == null)
					currentUser = "";
				SharedPreferences.Editor editor = prefs.edit();
				// The key is "UploadGallery" plus the current user name, so each user keeps their
				// own last album.
				editor.putString("UploadGallery" + currentUser, (String)album.get("id"));
				SDKHelper.commit(editor);
				
				for (UploadData data : m_uploadData)
				{
					data.m_album = (String)album.get("id");
					data.m_albumTitle = (String)album.get("title");
					// Synthetic entries built in this class set only id, path, type and title,
					// with no upload_location key.
					data.m_uploadLocation = (String)album.get("upload_location");
				}
				Intent intent = new Intent();
				
				intent.putExtra("UploadData", m_uploadData);
				
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A created album replaces the list with one entry whose id is the URI-encoded path,
		// matching how m_selectedId is encoded.
		if (requestCode == Constants.ACTIVITY_CREATE && (resultCode == Constants.RESULT_CREATED))
		{
			
			String path = data.getStringExtra("path");
			
			final Spinner spinner = (Spinner)findViewById(R.id.galleries);

			final SnapAlbum defaultAlbum = new SnapAlbum();
			defaultAlbum.put("id", Uri.encode(path));
			defaultAlbum.put("path", path);
			defaultAlbum.put("type", "folder");
			defaultAlbum.put("title", path);
			SnapAlbum[] album2 = { defaultAlbum };
		
			spinner.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(UploadDataActivity.this, Account.restore(UploadDataActivity.this)), album2));
			m_selectedId = Uri.encode(path);
			spinner.setSelection(0);

		}
		
		// A successful result for request code 98 closes this screen too.
		if (requestCode == 98 && resultCode == RESULT_OK)
		{
			finish();
		}
		else if (requestCode == Constants.ACTIVITY_SELECT && resultCode == RESULT_OK)
		{
			String path = data.getStringExtra("path");
			// A picker result without a path leaves the current choice untouched.
			if (path != null)
			{
				final SnapAlbum defaultAlbum = new SnapAlbum();
				defaultAlbum.put("id", Uri.encode(path));
				defaultAlbum.put("path", path);
				defaultAlbum.put("type", "folder");
				defaultAlbum.put("title", path);
				SnapAlbum[] album2 = { defaultAlbum };
				
				final Spinner spinner2 = (Spinner)findViewById(R.id.galleries);

				spinner2.setAdapter(new AlbumListAdapter(this, Bravazo.getInstance(UploadDataActivity.this, m_account), album2));
				spinner2.setSelection(0);
				m_selectedId = Uri.encode(path);
			}
		}
		// Cleared even on cancel so the next touch can open the picker again.
		if (requestCode == Constants.ACTIVITY_SELECT)
			m_waitingForResult = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		switch (item.getItemId()) 
	    {
	    // The home arrow closes the screen without setting a result.
	    case android.R.id.home:
	        this.finish();
	        return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
}
