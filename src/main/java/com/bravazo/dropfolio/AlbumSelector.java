package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.ListItemAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.BrowseAlbumsAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.util.ArrayList;

/**
 * Folder picker: browses the albums and folders (BrowseAlbumsAsyncTask) and returns the chosen
 * folder. The intent may carry "action" (ACTION_SET_STARTING_FOLDER), "path" (the service folder
 * to open first), "musicSourceType" (the source browsed; when given, only folders are listed),
 * "label" and "button". The result (RESULT_OK) carries "path" (the service path, "/" for the top,
 * or the id of a device or network folder), "id" and "title".
 */
public class AlbumSelector extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener
{
	/** Value of the "action" extra: the chosen folder becomes the starting folder. */
	public static final String ACTION_SET_STARTING_FOLDER = "setStartingFolder";

	/** Id of the folder shown, which the select button returns. */
	public String				m_newFolder = null;
	/** Title of the folder shown. */
	public String				m_newFolderLabel = null;
	/** Parent path of a local folder shown, else null. */
	public String				m_newFolderPath = null;
	private MaterialDialog		m_progressDialog = null;

	private int					m_sourceType = LocalTabHelper.TYPE_SERVICE;
	private boolean				m_foldersOnly = false;
	/** The folder shown; null for the top level. */
	private SnapAlbum			m_album = null;
	/** The folders opened on the way to m_album, the nearest last (null stands for the top). */
	private final ArrayList<SnapAlbum>	m_parents = new ArrayList<SnapAlbum>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumselector);
		SDKHelper.homeUp(this);
		setTitle("");

		Intent intent = getIntent();
		m_foldersOnly = intent.hasExtra("musicSourceType");
		m_sourceType = intent.getIntExtra("musicSourceType", LocalTabHelper.activeTab(this));

		TextView label = (TextView) findViewById(R.id.label);
		String text = intent.getStringExtra("label");
		if (text == null && ACTION_SET_STARTING_FOLDER.equals(intent.getStringExtra("action")))
			text = getString(R.string.change_starting_folder);
		if (text != null)
			label.setText(text);
		else
			label.setVisibility(View.GONE);

		Button select = (Button) findViewById(R.id.select);
		if (intent.getStringExtra("button") != null)
			select.setText(intent.getStringExtra("button"));
		select.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				select();
			}
		});

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(this);

		// The task works on the shared operations object, made here if no screen has made it yet.
		if (Bravazo.INSTANCE == null)
			Bravazo.getInstance(this, Account.restore(this));

		// A service folder given by path opens first; its parents are reached through "up".
		String path = intent.getStringExtra("path");
		if (m_sourceType == LocalTabHelper.TYPE_SERVICE && !isTopPath(path))
			browse(serviceFolder(path));
		else
			browse(null);
	}

	/**
	 * Empty, "/", "root" and "_root" ids all stand for the top level.
	 */
	private static boolean isTopPath(String path)
	{
		return path == null || path.equals("") || path.equals("/") || path.equals("root") || path.contains("_root");
	}

	/**
	 * A service folder by its plain path, with the encoded id service folders carry.
	 */
	private static SnapAlbum serviceFolder(String path)
	{
		SnapAlbum album = new SnapAlbum();
		album.put("id", Uri.encode(path));
		album.put("path", path);
		album.put("type", "folder");
		album.put("title", path.substring(path.lastIndexOf('/') + 1));
		return album;
	}

	/**
	 * Lists the top level (album null) or one folder.
	 */
	private void browse(SnapAlbum album)
	{
		if (album != null && isTopPath((String) album.get("id")))
			album = null;
		m_album = album;
		m_newFolder = null;
		TextView folder = (TextView) findViewById(R.id.folder);
		folder.setText(album == null ? "/" : (String) album.get("title"));
		stopProgress();
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
		new BrowseAlbumsAsyncTask(this, album, m_sourceType, m_foldersOnly).execute();
	}

	/**
	 * Back to the folder above; at the top the picker closes without a result.
	 */
	private void up()
	{
		if (m_album == null)
		{
			finish();
			return;
		}
		if (!m_parents.isEmpty())
		{
			browse(m_parents.remove(m_parents.size() - 1));
			return;
		}
		// Opened straight into a folder: its parent comes from its path.
		String path = (String) m_album.get("path");
		if (m_sourceType == LocalTabHelper.TYPE_SERVICE && path != null)
		{
			String parent = BrowseAlbumsAsyncTask.getParentPath(path);
			browse(isTopPath(parent) ? null : serviceFolder(parent));
		}
		else
			browse(null);
	}

	/**
	 * Shows a list of albums or of one folder's entries; a folder's list starts with the row that
	 * leads back up.
	 */
	public void setListAdapter(ListAdapter adapter)
	{
		if (adapter instanceof ListItemAdapter && m_album != null)
		{
			ListItemAdapter items = (ListItemAdapter) adapter;
			SnapImage up = new SnapImage();
			up.put("id", "folderup");
			up.put("type", "folder");
			SnapImage[] images = items.getImages();
			SnapImage[] withUp = new SnapImage[images.length + 1];
			withUp[0] = up;
			System.arraycopy(images, 0, withUp, 1, images.length);
			items.setImages(withUp);
		}
		((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		SnapImage item = (SnapImage) parent.getItemAtPosition(position);
		if ("folderup".equals(item.get("id")))
		{
			up();
		}
		else if (item instanceof SnapAlbum || item.isAlbum())
		{
			m_parents.add(m_album);
			browse(item instanceof SnapAlbum ? (SnapAlbum) item : item.toAlbum());
		}
	}

	/**
	 * Returns the folder shown; with ACTION_SET_STARTING_FOLDER it also becomes the starting
	 * folder of the source browsed.
	 */
	private void select()
	{
		// Nothing to return before the folder has loaded.
		if (m_newFolder == null)
			return;
		boolean top = "root".equals(m_newFolder);
		String path = m_newFolder;
		if (m_sourceType == LocalTabHelper.TYPE_SERVICE)
			path = top ? "/" : Uri.decode(m_newFolder);

		if (ACTION_SET_STARTING_FOLDER.equals(getIntent().getStringExtra("action")))
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			if (m_sourceType == LocalTabHelper.TYPE_SERVICE)
			{
				// The service keeps the plain path, "" for the top, per account.
				SDKHelper.setSessionString(this, "startingLocation", top ? "" : path);
				SDKHelper.setSessionString(this, "startingLocationLabel", top ? "" : m_newFolderLabel);
			}
			else
			{
				// The device and network tabs keep the folder id under their own keys.
				String suffix = m_sourceType == LocalTabHelper.TYPE_LOCAL ? "_local" : "_network";
				editor.putString("startingLocation" + suffix, m_newFolder);
				editor.putString("startingLocationLabel" + suffix, m_newFolderLabel);
			}
			// A new starting folder starts the slideshow folder selection afresh.
			editor.putInt(LocalTabHelper.selectAlbumVariable(this, m_sourceType), 0);
			SDKHelper.commit(editor);
		}

		Intent data = new Intent();
		data.putExtra("path", path);
		data.putExtra("id", m_newFolder);
		data.putExtra("title", m_newFolderLabel);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		up();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			up();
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
			mainLayout.setPadding(calibrate, SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) + calibrate : calibrate, calibrate, calibrate);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		stopProgress();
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
}
