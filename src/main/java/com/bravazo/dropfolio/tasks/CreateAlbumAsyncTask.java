/*
 * Creates an album at m_path for the account through SnapAlbumOperations. If the launching intent
 * has a "refresh" extra, it then reloads the listing that holds the new album: the parent folder's
 * images, or the service album list when the parent is the session starting location. On success
 * the activity finishes with RESULT_CREATED and the path in a "path" extra; failures are kept in
 * m_exception and shown as a dialog.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class CreateAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity	m_activity 		= null;
	private Bravazo	m_bravazo		= null;
	private SnapAlbum	m_parentAlbum 		= null;
	private String		m_path			= null;
	private UserException	m_exception		= null;

	public CreateAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum parentAlbum, String path)
	{
		super();
		m_activity = activity;
		m_bravazo = bravazo;
		m_path = path;
		m_parentAlbum = parentAlbum;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Object result = null;
		try
    	{
			if (!isCancelled())
			{
				SnapAlbumOperations.create(m_activity.getBaseContext(), m_bravazo.getAccount(), m_path);
				
				PreferenceManager.getDefaultSharedPreferences(m_activity);
				String startingLocation = SDKHelper.getSessionString(m_activity, "startingLocation", "");
				
				Intent intent = m_activity.getIntent();
				if (intent != null && intent.hasExtra("refresh"))
				{
					// The reload target is the new album's parent, e.g. "/photos/new" gives
					// "/photos".
					String parent = BrowseAlbumsAsyncTask.getParentPath(m_path);
					// When the parent is the session starting location, the top-level service
					// albums are reloaded instead of a folder.
					if (parent != null && !parent.equals(startingLocation))
					{
						// A minimal folder album is built from the parent path so getImages can
						// reload it; its id is the URI-encoded path, e.g. /photos becomes
						// %2Fphotos.
						SnapAlbum album = new SnapAlbum();
						album.put("id", Uri.encode(parent));
						album.put("path", parent);
						album.put("type", "folder");
						album.put("title", parent);
						m_bravazo.getImages(m_activity, album, 0, true, null);
					}
					else
					{
						m_bravazo.getAlbums(m_activity, 0, true, LocalTabHelper.TYPE_SERVICE);
					}
				}
			}
    	}
    	catch (UserException ex)
    	{
    		m_exception = ex;
    	}
		catch (Throwable e)
    	{
    		Bravazo.log("", e);
    		m_exception = new UserException(R.string.error_unexpected);
    		m_exception.initCause(e);
    	}
		return result;
	}

	/**
	 * The activity must implement IProgress because of the cast; cancellation suppresses both the
	 * error dialog and the result.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress)m_activity).stopProgress();
		if (!isCancelled())
		{
			if (m_exception != null)
			{
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null)
				{
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
				}
				else
				{
					// Falls back through the cause's localized message, plain message and
					// toString, using the first non-null one.
					String exceptionMessage = null;
					if (m_exception.getCause() != null)
					{
						exceptionMessage = m_exception.getCause().getLocalizedMessage();
						if (exceptionMessage == null)
						{
							exceptionMessage = m_exception.getCause().getMessage();
							if (exceptionMessage == null)
							{
								exceptionMessage = m_exception.getCause().toString();
							}
						}
					}
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), exceptionMessage);
				}
			}
			else if (!isCancelled())
			{
				// The created path goes back to the caller in the "path" extra along with
				// Constants.RESULT_CREATED.
				Intent intent = new Intent();
				intent.putExtra("path", m_path);
				m_activity.setResult(Constants.RESULT_CREATED, intent);
				m_activity.finish();
			}
		}
	}
	
}
