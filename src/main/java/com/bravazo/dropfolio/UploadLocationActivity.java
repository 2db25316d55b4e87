/*
 * Lets the user choose the remote album that automatic uploads go to and, below Android 10, the
 * local folder that is read for photos. Both choices are saved to the default shared preferences,
 * and then SyncService is started. onCreate fills two spinners. The galleries spinner holds the
 * filtered root albums or a single album built from a stored, created or picked path. The
 * locations spinner holds candidate DCIM folders plus a Custom entry. Touching the galleries
 * spinner opens AlbumSelector, and onActivityResult swaps in a one-album adapter for the returned
 * path. The static calculateDefault seeds the stored folder by comparing JPEG counts in two DCIM
 * folders.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadLocationActivity extends SnapCompatLockActivity implements IProgress
{
	/**
	 * Holds the "uploadLocation" preference read in onCreate. It is used to preselect the matching
	 * locations entry, or else to prefill the Custom entry.
	 */
	private String m_startingLocation = null;
	/**
	 * Dialog handed in through setProgress; it is dismissed and cleared by stopProgress, which
	 * onPause calls.
	 */
	private MaterialDialog m_progressDialog = null;
	private Account m_account = null;
	/**
	 * Set when a touch launches AlbumSelector and cleared only by an ACTIVITY_SELECT result with
	 * RESULT_OK. Until then, further touches fall through to the spinner's default handling.
	 */
	private boolean m_waitingForResult = false;
	/**
	 * Id of the album currently shown in the galleries spinner; it is passed decoded to
	 * AlbumSelector as its starting path.
	 */
	private String m_selectedId = null;
	
	/**
	 * One entry of the locations spinner: location is the folder path, name is the label, and
	 * custom marks the editable entry whose path comes from the text field.
	 */
	public class Location
	{
		public String location = "";
		public String name = "";
		public boolean custom = false;
		
		/**
		 * ArrayAdapter labels each item through toString, so the shown label is name for both
		 * custom and fixed entries.
		 */
		public String toString()
		{
			if (custom == true)
			{
				return name;
			}
			else
			{
				return name;
			}
		}
	}
	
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
		setContentView(R.layout.uploadlocation);
		setTitle(R.string.uploadLocation);

		SDKHelper.homeUp(this);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		    	finish();
		    }
		});
		// The custom text field stays hidden until the Custom entry is selected in the locations
		// spinner.
		findViewById(R.id.custom).setVisibility(View.GONE);
		final Account account;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SnapAlbum dropfolioAlbum = null;
		preferences.getString("currentUser", null);
		// The account arrives as the "account" extra and is forwarded unchanged to
		// CreateAlbumActivity by the create button.
		account = (Account)getIntent().getSerializableExtra("account");
		m_account = account;
		try
		{
			final Bravazo bravazo = Bravazo.getInstance(this, account);
			// Root albums are filtered so that entries that isOtherAlbum accepts, and the root
			// photos album, are dropped before they reach the adapter.
			SnapAlbum[] albums = bravazo.getRealRootAlbums(this, 0, false);
			List<SnapAlbum> albumlist = new ArrayList<SnapAlbum>();
			for (SnapAlbum album : albums)
			{
				if (SnapAlbumOperations.isOtherAlbum(album))
				{
					continue;
				}
				if (album.isRootPhotos() == false)
				{
					albumlist.add(album);
				}
			}
			// Copying the filtered list back into the array keeps albums[0] in step with adapter
			// position 0 for the default selection below.
			albums = new SnapAlbum[albumlist.size()];
			albumlist.toArray(albums);

			final Spinner galleries = (Spinner)findViewById(R.id.galleries);
			AlbumListAdapter albumAdapter = new AlbumListAdapter(this, bravazo, albums, false, true);
			galleries.setAdapter(albumAdapter);
			galleries.setPrompt(getResources().getString(R.string.sets));
			// Returning true consumes the touch so the spinner's own dropdown does not open; the
			// album comes back through onActivityResult instead.
			galleries.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent e)
				{
					if (m_waitingForResult == false)
					{
						e.getAction();
						m_waitingForResult = true;
						Intent intent = new Intent();
						intent.setClass(UploadLocationActivity.this, AlbumSelector.class);
						intent.putExtra("musicSourceType", LocalTabHelper.TYPE_SERVICE);
						intent.putExtra("path", Uri.decode(m_selectedId));
						UploadLocationActivity.this.startActivityForResult(intent, Constants.ACTIVITY_SELECT);
						return true;
					}
					else
					{
						return false;
					}
				}
			});

			// A saved album takes priority: the adapter is replaced by one synthetic folder album.
			// For example, a stored id "%2FPhotos" gives the path and title "/Photos", unless
			// "autouploadalbumPath" was stored, which then replaces the path.
			String defaultid = preferences.getString("autouploadalbum", null);
			String defaultPath = preferences.getString("autouploadalbumPath", null);
			int selectedPosition = -1;
			if (defaultid != null)
			{
				dropfolioAlbum = new SnapAlbum();
				dropfolioAlbum.put("id", defaultid);
				dropfolioAlbum.put("path", Uri.decode(defaultid));
				if (defaultPath != null)
				{
					dropfolioAlbum.put("path", defaultPath);
				}
				dropfolioAlbum.put("type", "folder");
				dropfolioAlbum.put("title", Uri.decode(defaultid));
				
				SnapAlbum[] albumz = new SnapAlbum[1];
				albumz[0] = dropfolioAlbum;
				AlbumListAdapter albumAdapter1 = new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albumz);
				galleries.setAdapter(albumAdapter1);
				m_selectedId = defaultid;
				selectedPosition = 0;
			}
			else if (albums.length == 0)
			{
				String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "/");
				String startingLocationLabel = SDKHelper.getSessionString(this, "startingLocationLabel", "/");
				if (startingLocation.equalsIgnoreCase(""))
				{
					startingLocation = "/";
				}
				
				dropfolioAlbum = new SnapAlbum();
				dropfolioAlbum.put("id", Uri.decode(startingLocation));
				dropfolioAlbum.put("path", Uri.decode(startingLocation));
				dropfolioAlbum.put("type", "folder");
				dropfolioAlbum.put("title", startingLocationLabel);
				
				SnapAlbum[] albumz = new SnapAlbum[1];
				albumz[0] = dropfolioAlbum;
				AlbumListAdapter albumAdapter1 = new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albumz);
				galleries.setAdapter(albumAdapter1);
				// defaultid is null on this branch; because selectedPosition is 0, m_selectedId is
				// reassigned from the album's id just below.
				m_selectedId = defaultid;
				selectedPosition = 0;
			}
			// selectedPosition is set only by the two synthetic branches; otherwise the first
			// filtered album is selected, provided the adapter has any items.
			if (selectedPosition != -1)
			{
				m_selectedId = (String)dropfolioAlbum.get("id");
				galleries.setSelection(selectedPosition, false);
			}
			else if (galleries.getAdapter().getCount() > 0)
			{
				SnapAlbum album = albums[0];
				m_selectedId = (String)album.get("id");
				galleries.setSelection(0, false);
			}
			
			ImageButton button = (ImageButton)findViewById(R.id.create);
			// Opens CreateAlbumActivity under the selected album, or under "/" when the spinner is
			// empty; the new album is picked up in onActivityResult under ACTIVITY_CREATE.
			button.setOnClickListener(new View.OnClickListener()
			{
			    @Override
			    public void onClick(View v)
			    {
			    	Intent intent = new Intent(UploadLocationActivity.this, CreateAlbumActivity.class);
					intent.putExtra("account", account);
					intent.putExtra("refresh", true);
					if (galleries.getAdapter().getCount() == 0)
					{
						intent.putExtra("basePath", "/");
						intent.putExtra("baseTitle", "/");
					}
					else
					{
						SnapAlbum selectedalbum = (SnapAlbum)galleries.getSelectedItem();
						intent.putExtra("basePath", (String)selectedalbum.get("id"));
						intent.putExtra("baseTitle", (String)selectedalbum.get("title"));
					}
					UploadLocationActivity.this.startActivityForResult(intent, Constants.ACTIVITY_CREATE);
			    }
			});
		} 
		catch (UserException e)
		{
			// After the error is shown, the rest of onCreate still runs, so the location picker
			// and save button are set up even without albums.
			Constants.showError(UploadLocationActivity.this, e.getResourceText(), Constants.DURATION_ERROR);
		}
		final List<Location> values = new ArrayList<Location>();
		m_startingLocation = preferences.getString("uploadLocation", null);
		// The folder candidates are gathered only below Android 10; from Android 10 on, the list
		// holds just the Custom entry, and the picker is hidden further down.
		if (SDKHelper.VERSION < Build.VERSION_CODES.Q)
		{
			if (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT)
			{
				// Each non-null app-specific external directory is cut at "/Android/data" to get
				// its volume root, and "/DCIM/" is appended. For example,
				// "/storage/emulated/0/Android/data/x/files" becomes "/storage/emulated/0/DCIM/".
				for (File store : SDKHelper.getExternalFilesDirs(this))
				{
					if (store != null)
					{
						String location = store.getAbsolutePath();
						String dcim = location.substring(0, location.indexOf("/Android/data"));
						dcim += "/DCIM/";
						Location loc = new Location();
						loc.custom = false;
						loc.location = dcim;
						loc.name = dcim;
						values.add(loc);
					}
				}
			}
			else
			{
				// Before KitKat, the stored location comes first with a "Default" label, and each
				// well-known DCIM path is added only if it exists on the device.
				if (m_startingLocation != null)
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = m_startingLocation;
					loc.name = "Default (" + m_startingLocation + ")";
					values.add(loc);
				}
				
				File file = new File("/mnt/emmc/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/mnt/emmc/DCIM/";
					loc.name = "Internal (/mnt/emmc/DCIM/)";
					values.add(loc);
				}
				
				file = new File(Environment.getExternalStorageDirectory() + "/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = Environment.getExternalStorageDirectory() + "/DCIM/";
					loc.name = "External (" + Environment.getExternalStorageDirectory() + "/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/external_sd/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/external_sd/DCIM/";
					loc.name = "External (/external_sd/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/mnt/external_sd/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/mnt/external_sd/DCIM/";
					loc.name = "External (/mnt/external_sd/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/Removable/MicroSD/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/Removable/MicroSD/DCIM/";
					loc.name = "External (/Removable/MicroSD/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/sdcard/external_sd/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/sdcard/external_sd/DCIM/";
					loc.name = "External (/sdcard/external_sd/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/mnt/sdcard-ext/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/mnt/sdcard-ext/DCIM/";
					loc.name = "External (/mnt/sdcard-ext/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/mnt/sdcard/removable_sdcard/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/mnt/sdcard/removable_sdcard/DCIM/";
					loc.name = "External (/mnt/sdcard/removable_sdcard/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/sdcard/extStorages/SdCard/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/sdcard/extStorages/SdCard/DCIM/";
					loc.name = "External (/sdcard/extStorages/SdCard/DCIM/)";
					values.add(loc);
				}	
				
				file = new File("/mnt/sdcard/ext_sd/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/mnt/sdcard/ext_sd/DCIM/";
					loc.name = "External (/mnt/sdcard/ext_sd/DCIM/)";
					values.add(loc);
				}
				
				file = new File("/mnt/extSdCard/DCIM/");
				if (file.exists())
				{
					Location loc = new Location();
					loc.custom = false;
					loc.location = "/mnt/extSdCard/DCIM/";
					loc.name = "External (/mnt/extSdCard/DCIM/)";
					values.add(loc);
				}	
			}
		}
		
		// The Custom entry is always last; its location is filled in below when no other entry
		// matches the stored value.
		Location custom = new Location();
		custom.custom = true;
		custom.location = "";
		custom.name = "Custom";
		values.add(custom);
		// selected ends at the first matching index, or at the last index when the loop runs out.
		// For example, with [A, B, Custom] and a stored value equal to B.location, selected is 1;
		// with an unmatched value, selected reaches 2, the Custom entry.
		int selected = -1;
		for (Location location : values)
		{
			selected++;
			if (location.location.equals(m_startingLocation))
			{
				break;
			}
		}
		// no match: the custom entry is selected and holds the stored location
		if (selected == values.size() - 1)
		{
			if (m_startingLocation == null)
			{
				custom.location = "";
			}
			else
			{
				custom.location = m_startingLocation;
			}
		}
		if (SDKHelper.isNookHD() == true)
	    {
	    	findViewById(R.id.custom).setBackgroundColor(getResources().getColor(android.R.color.white));
	    	((EditText)findViewById(R.id.custom)).setTextColor(getResources().getColor(android.R.color.black));
	    }
		// Entries use R.layout.textview for the closed spinner and the platform dropdown layout
		// for the open list.
		@SuppressWarnings("unchecked")
		ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(this, R.layout.textview, values);
		final Spinner spinner = (Spinner)findViewById(R.id.locations);
		spinner.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// API 29 is Android 10: the folder picker and its label are hidden, and save then skips
		// folder validation and does not write "uploadLocation".
		if (SDKHelper.VERSION >= 29)
		{
			spinner.setVisibility(View.GONE);
			findViewById(R.id.topLabel).setVisibility(View.GONE);
		}
		// Choosing Custom shows the text field prefilled with that entry's current location;
		// choosing any other entry hides it.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id)
			{
				Location loc = values.get(position);
				if (loc.custom == true)
				{
					EditText custom = (EditText)findViewById(R.id.custom);
					custom.setText(loc.location);
					custom.setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.custom).setVisibility(View.GONE);	
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		// The selection is set after the listener is attached, so the initial entry also decides
		// whether the custom field is shown.
		spinner.setSelection(selected);
		// On save, checks run in order: a non-blank custom path, an existing folder, and a
		// selected album. Any failure shows a dialog and returns without saving.
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    {
		    	Location loc = null;
		    	if (SDKHelper.VERSION < 29)
		    	{
			    	loc = (Location)spinner.getSelectedItem();
			    	if (loc.custom == true)
			    	{
			    		// Custom input is trimmed, rejected if blank, and given a trailing slash;
			    		// for example, " /sdcard/Pics " becomes "/sdcard/Pics/".
			    		loc.location = ((EditText)findViewById(R.id.custom)).getText().toString();
			    		loc.location = loc.location.trim();
			    		if (loc.location.equals(""))
			    		{
			    	    	MaterialDialog dialog = new MaterialDialog.Builder(UploadLocationActivity.this)
									.title(R.string.title_error)
									.content("The custom field cannot be blank.")
								    .positiveText(R.string.dialog_ok)
			    	    	    	.positiveFocus(true)
							        .build()
							        ;
			    			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							dialog.show();
							return;
			    		}
			    		else if (loc.location.endsWith("/") == false)
			    		{
			    			loc.location += "/";
			    		}
			    	}
			    	// An exception from the existence check is printed and ignored, so saving
			    	// continues in that case.
			    	try
			    	{
				    	File file = new File(loc.location);
				    	if (file.exists() == false)
				    	{
				    		MaterialDialog dialog = new MaterialDialog.Builder(UploadLocationActivity.this)
									.title(R.string.title_error)
									.content("The location " + loc.location + " does not exist.")
								    .positiveText(R.string.dialog_ok)
			    	    	    	.positiveFocus(true)
							        .build()
							        ;
			    			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							dialog.show();
				    		return;
				    	}
			    	}
			    	catch (Throwable e)
			    	{
			    		e.printStackTrace();
			    	}
		    	}
		    	Spinner galleries = (Spinner)findViewById(R.id.galleries);
		    	SnapAlbum selectedalbum = (SnapAlbum)galleries.getSelectedItem();
		    	
				if (selectedalbum == null)
				{
		    		MaterialDialog dialog = new MaterialDialog.Builder(UploadLocationActivity.this)
    					.title(R.string.title_error)
    					.content("You must have an upload album selected.")
					    .positiveText(R.string.dialog_ok)
	    	    	    .positiveFocus(true)
			            .build()
			            ;
	    			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
    				dialog.show();
    				return;
				}
		    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UploadLocationActivity.this);
				preferences.getString("currentUser", null);

				SharedPreferences.Editor prefsEditor = preferences.edit();
		    	// The slash is appended again for fixed entries; the Default entry can hold a
		    	// value without one. For example, calculateDefault stores "/mnt/emmc/DCIM", which
		    	// is saved as "/mnt/emmc/DCIM/".
		    	if (SDKHelper.VERSION < 29)
		    	{
			    	if (loc.location.endsWith("/") == false)
			    	{
			    		loc.location += "/";
			    	}
			    	prefsEditor.putString("uploadLocation", loc.location);
		    	}
				// These keys are the ones onCreate reads back to rebuild the saved album next
				// time.
				prefsEditor.putString("autouploadalbum", (String)selectedalbum.get("id"));
				prefsEditor.putString("autouploadalbumPath", (String)selectedalbum.get("path"));
				SDKHelper.commit(prefsEditor);
				Intent intent = new Intent();
				intent.setClass(UploadLocationActivity.this, SyncService.class);
				UploadLocationActivity.this.startService(intent);
				finish();
	        }
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result without data closes the screen, whatever the request code.
		if (data == null)
		{
			finish();
			return;
		}
		// A newly created album becomes the only gallery entry, with its id percent-encoded; for
		// example, the path "/Trips" gives the id "%2FTrips" and the title "/Trips".
		if (requestCode == Constants.ACTIVITY_CREATE)
		{
			if (resultCode == Constants.RESULT_CREATED)
			{
				String path = data.getStringExtra("path");
				Spinner spinner = (Spinner)findViewById(R.id.galleries);
		    	{
					SnapAlbum album = new SnapAlbum();
					album.put("id", Uri.encode(path));
					album.put("path",  path);
					album.put("type", "folder");
					album.put("title", path);
					SnapAlbum[] albums = new SnapAlbum[1];
					albums[0] = album;
					AlbumListAdapter albumAdapter = new AlbumListAdapter(this, Bravazo.getInstance(this, Account.restore(this)), albums);
					spinner.setAdapter(albumAdapter);
					m_selectedId = Uri.encode(path);
					spinner.setSelection(0);
				}
			}
		}
		if (requestCode == 98 && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
		else if (requestCode == Constants.ACTIVITY_SELECT && resultCode == Activity.RESULT_OK)
		{
			m_waitingForResult = false;
			String path = data.getStringExtra("path");
			if (path == null)
			{
				path = data.getStringExtra("id");
				if (path == null)
				{
					String startingLocation = SDKHelper.getSessionString(this, "startingLocation", "/");
					if (startingLocation.equalsIgnoreCase(""))
					{
						startingLocation = "/";
					}
					path = startingLocation;
				}
			}
			if (path != null)
			{
				SnapAlbum album = new SnapAlbum();
				album.put("id", path);
				album.put("path",  path);
				album.put("type", "folder");
				album.put("title", Uri.decode(path));
				SnapAlbum[] albums = new SnapAlbum[1];
				albums[0] = album;
				Spinner spinner = (Spinner)findViewById(R.id.galleries);
				AlbumListAdapter albumAdapter = new AlbumListAdapter(this, Bravazo.getInstance(this, m_account), albums);
				spinner.setAdapter(albumAdapter);
				spinner.setSelection(0);
				m_selectedId = path;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void stopProgress()
	{
		// The field is cleared even when dismiss throws; the failure is only logged.
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			} 
			catch (Exception e)
			{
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
		// Dismissing here means no progress dialog stays attached once the screen pauses.
		stopProgress();
		super.onPause();
	}
	/**
	 * Runs only below Android 10 and only when no "uploadLocation" is stored. If both DCIM folders
	 * exist, the internal one counts up to 100 JPEGs and the external one is counted with that
	 * result as its cap. The internal folder wins only with strictly more; for example, 40 against
	 * 40 chooses the external folder. If neither folder exists, nothing is written.
	 */
	public static void calculateDefault(Activity activity)
	{
		Context context = activity.getBaseContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.getString("currentUser", null);
		if (SDKHelper.VERSION < 29)
		{
			String loc = preferences.getString("uploadLocation", null);
			if (loc == null)
			{
				File nook = new File("/mnt/emmc/DCIM");
				File external = new File(Environment.getExternalStorageDirectory() + "/DCIM");
				SharedPreferences.Editor editor = preferences.edit();
				if (nook.exists() == true && external.exists() == true)
				{
					// both
					int nookcount = count(nook, 100);
					if (nookcount > count(external, nookcount))
					{
						editor.putString("uploadLocation", nook.getAbsolutePath());
						SDKHelper.commit(editor);
					}
					else
					{
						editor.putString("uploadLocation", external.getAbsolutePath());
						SDKHelper.commit(editor);
					}
				}
				else if (nook.exists() == true)
				{
					editor.putString("uploadLocation", nook.getAbsolutePath());
					SDKHelper.commit(editor);
				}
				else if (external.exists() == true)
				{
					editor.putString("uploadLocation", external.getAbsolutePath());
					SDKHelper.commit(editor);
				}
			}
		}
	}
	
	/**
	 * Counts ".jpg" files recursively, case-insensitively, and stops scanning a directory once its
	 * count passes total. Because each subdirectory gets the full cap, the result can exceed
	 * total; for example, 90 plus a subdirectory's 101 returns 191. An empty or unlistable
	 * directory returns 0.
	 */
	public static int count(File dir, int total)
	{
		File[] files = dir.listFiles();
		if (files != null && files.length > 0)
		{
			int count = 0;
			for (File file : files)
			{
				if (file.isDirectory())
				{
					count += count(file, total);
				}
				else if (file.getName().toLowerCase().endsWith(".jpg"))
				{
					count++;
				}
				if (count > total)
				{
					break;
				}
			}
			return count;
		}
		return 0;
	}
	/**
	 * The home button closes the screen, just like the cancel button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
	        case android.R.id.home:
	    		finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
}
