/*
 * Two activity results are chained: the picker's items (PICK_REQUEST) become UploadData entries
 * sent to UploadDataActivity, and the list it returns (UPLOAD_DATA_REQUEST) is started in
 * SyncService. Alongside, the activity binds to SyncService and, once the binder arrives,
 * registers itself for changes to the upload list and for progress on each upload. A list change
 * replaces the adapter's list, while a progress change only redraws it; both callbacks move to the
 * UI thread first. onDestroy calls the binder's clear before unbinding.
 */
package com.bravazo.dropfolio;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload screen: picks photos and videos of the device ("pickPhotos" opens the picker at
 * once), lets UploadDataActivity confirm the folder they go to (preset from the "UploadGallery"
 * preference), hands them to SyncService as "UploadData", and lists the uploads with their
 * progress through SyncServiceBinder (the upload notification opens it with "TAB" = 1).
 */
public class UploaderActivity extends SnapCompatLockActivity implements UploadServiceListener, UploadListener
{
	/**
	 * The two request codes tell onActivityResult which step of the chain a result belongs to.
	 */
	static final int			PICK_REQUEST = 1;
	static final int			UPLOAD_DATA_REQUEST = 2;

	/**
	 * Null until the service connects and again after it disconnects, so every use checks it
	 * first.
	 */
	private SyncServiceBinder	m_binder = null;
	private UploadsAdapter		m_adapter = null;

	private final ServiceConnection m_connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// A service that gives no binder (as Android's null binding) is not followed.
			if (!(service instanceof SyncServiceBinder))
				return;
			m_binder = (SyncServiceBinder) service;
			m_binder.setUploadServiceListener(UploaderActivity.this);
			// Fills the list at once with the uploads the service already holds, instead of
			// waiting for the next change.
			uploadsChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			m_binder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploader);
		SDKHelper.homeUp(this);
		setTitle(R.string.uploads);

		m_adapter = new UploadsAdapter();
		((ListView) findViewById(android.R.id.list)).setAdapter(m_adapter);
		((ListView) findViewById(android.R.id.list)).setEmptyView(findViewById(android.R.id.empty));

		findViewById(R.id.pick).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickPhotos();
			}
		});
		findViewById(R.id.cancelall).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_binder != null)
					m_binder.cancel();
			}
		});

		// BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until
		// onDestroy unbinds it.
		bindService(new Intent(this, SyncService.class), m_connection, Context.BIND_AUTO_CREATE);

		// The upload buttons ask for photos at once; the upload notification ("TAB" 1) and the
		// menu open the list.
		if (savedInstanceState == null && getIntent().getBooleanExtra("pickPhotos", false))
			pickPhotos();
	}

	/**
	 * Opens the system picker for photos and videos, several at a time.
	 */
	private void pickPhotos()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// setType alone would offer only images; the extra MIME list lets the picker offer videos
		// too, and CATEGORY_OPENABLE asks only for items that can be opened as streams.
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, PICK_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker returns a result code other than RESULT_OK, so nothing happens and
		// the screen stays on the list.
		if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && data != null)
		{
			ArrayList<UploadData> uploads = toUploadData(data);
			// If the picker returned neither clip data nor a single URI, the list is empty and no
			// confirmation screen opens.
			if (!uploads.isEmpty())
			{
				// UploadDataActivity shows the folder and returns the list aimed at the one chosen.
				Intent confirm = new Intent(this, UploadDataActivity.class);
				// Falls back to the account restored from storage when Bravazo.INSTANCE is null.
				confirm.putExtra("account", Bravazo.INSTANCE != null ? Bravazo.INSTANCE.getAccount() : Account.restore(this));
				confirm.putExtra("UploadData", uploads);
				startActivityForResult(confirm, UPLOAD_DATA_REQUEST);
			}
		}
		else if (requestCode == UPLOAD_DATA_REQUEST && resultCode == RESULT_OK && data != null)
		{
			Intent service = new Intent(this, SyncService.class);
			service.putExtra("UploadData", data.getSerializableExtra("UploadData"));
			startService(service);
			// Tells the activity that opened this screen that an upload was started.
			setResult(Constants.RESULT_UPLOADED);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One upload for each item the picker returned, aimed at the folder last chosen for uploads
	 * ("UploadGallery" and "UploadGalleryTitle", per account).
	 */
	ArrayList<UploadData> toUploadData(Intent data)
	{
		List<Uri> uris = new ArrayList<Uri>();
		// A multiple selection arrives as ClipData; a picker that returns a single item may set
		// only getData. For example, three chosen photos give a clip of three URIs and three
		// uploads.
		ClipData clip = data.getClipData();
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
				uris.add(clip.getItemAt(i).getUri());
		}
		else if (data.getData() != null)
			uris.add(data.getData());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String user = prefs.getString("currentUser", null);
		// With no current user the preference keys are just "UploadGallery" and
		// "UploadGalleryTitle".
		if (user == null)
			user = "";
		ArrayList<UploadData> uploads = new ArrayList<UploadData>();
		for (Uri uri : uris)
		{
			// The upload runs later in the service, so a grant that can be kept is kept.
			try
			{
				// A URI whose grant cannot be persisted throws SecurityException, which is
				// ignored; it still gets an upload.
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			catch (SecurityException e)
			{
			}
			UploadData upload = new UploadData();
			upload.m_url = uri.toString();
			upload.m_caption = SDKHelper.getFileName(this, uri);
			upload.m_album = prefs.getString("UploadGallery" + user, null);
			upload.m_albumTitle = prefs.getString("UploadGalleryTitle" + user, null);
			uploads.add(upload);
		}
		return uploads;
	}

	@Override
	public void uploadsChanged()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The service may have disconnected between the post and this run.
				if (m_binder == null)
					return;
				List<UploadData> uploads = m_binder.getUploadData();
				// Registering on every entry is what makes changed() fire for each upload's
				// progress.
				for (UploadData upload : uploads)
					m_binder.setListener(upload, UploaderActivity.this);
				m_adapter.setUploads(uploads);
			}
		});
	}

	@Override
	public void changed(UploadData data)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Only redraws the rows from the list entries' current fields; the data argument
				// is not used.
				m_adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The uploads, each with its name, state and progress.
	 */
	private class UploadsAdapter extends BaseAdapter
	{
		private List<UploadData> m_uploads = new ArrayList<UploadData>();

		void setUploads(List<UploadData> uploads)
		{
			m_uploads = uploads;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return m_uploads.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_uploads.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Rows have no stable id, so the position stands in.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(UploaderActivity.this).inflate(R.layout.uploadrow, parent, false);
			UploadData upload = m_uploads.get(position);
			String name = upload.m_caption;
			if (name == null)
				name = Uri.parse(upload.m_url).getLastPathSegment();
			((TextView) v.findViewById(R.id.name)).setText(name);

			ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
			progress.setProgress(upload.m_progress);
			// The bar appears only while uploading; rows in other states hide it.
			progress.setVisibility(upload.m_status == UploadData.STATE_UPLOADING ? View.VISIBLE : View.GONE);

			String state;
			// Any status other than the four checked here is shown as waiting.
			if (upload.m_status == UploadData.STATE_UPLOADING)
				state = getString(R.string.upload_state_uploading, upload.m_progress);
			else if (upload.m_status == UploadData.STATE_COMPLETE)
				state = getString(R.string.upload_state_complete);
			else if (upload.m_status == UploadData.STATE_FAILED)
				state = upload.m_error != null ? getString(R.string.upload_state_failed_because, upload.m_error) : getString(R.string.upload_state_failed);
			else if (upload.m_status == UploadData.STATE_STOP)
				state = getString(R.string.upload_state_cancelled);
			else
				state = getString(R.string.upload_state_waiting);
			// The folder title is appended to the state text after a " · " separator.
			if (upload.m_albumTitle != null)
				state = state + " · " + upload.m_albumTitle;
			((TextView) v.findViewById(R.id.status)).setText(state);
			return v;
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
	protected void onDestroy()
	{
		// Called while the binder is still held, before the unbind below.
		if (m_binder != null)
			m_binder.clear();
		// Any Throwable from unbindService is caught and logged, so super.onDestroy is still
		// reached.
		try
		{
			unbindService(m_connection);
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		super.onDestroy();
	}
}
