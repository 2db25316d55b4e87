/*
 * Uploads a local image file to a remote album in the background, deletes the file, then reloads
 * the album list and the album's images so cached data includes the new upload. Errors are kept in
 * m_exception as a UserException, and onPostExecute shows them in a dialog on the UI thread. On
 * success it returns RESULT_UPLOADED with the filename and finishes the activity, which must be an
 * UploadActivity.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.UploadActivity;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

import java.io.File;
import java.util.Date;

public class UploadAsyncTask extends CustomAsyncTask<Object, Void, Bitmap>
{
	private Activity 	m_activity = null;
	private Bravazo 	m_bravazo = null;
	private SnapAlbum	m_album = null;
	private String		m_image = null;
	private String		m_title = null;
	private String		m_description = null;
	private String		m_tags = null;
	private boolean 	m_isPrivate = false;
	private String		m_filename = null;
	private boolean 	m_isFamily = false;
	private boolean 	m_isFriends = false;
	private UserException m_exception = null;
	private boolean mExternalLaunch = false;
	
	public UploadAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_title = title;
		m_description = description;
		m_tags = tags;
		m_isPrivate = isPrivate;
		// The upload name is the current time in milliseconds plus ".jpg", for example
		// "1700000000000.jpg".
		m_filename = new Date().getTime() + ".jpg";
		m_isFamily = isFamily;
		m_isFriends = isFriends;
	}

	public UploadAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, String image, String title, String description, String tags, boolean isPrivate, boolean isFamily, boolean isFriends, String filenameBase)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_title = title;
		m_description = description;
		m_tags = tags;
		// The caller supplies the base name here, and only ".jpg" is appended.
		m_filename = filenameBase + ".jpg";
		mExternalLaunch = true;
		m_isPrivate = isPrivate;
		m_isFamily = isFamily;
		m_isFriends = isFriends;
	}

	@Override
	protected Bitmap doInBackground(Object ... params)
	{
		try
		{
			if (!isCancelled())
			{
				// The local file is deleted and the album refetched only after uploadImage returns
				// without throwing; on failure the file stays on disk.
				m_bravazo.uploadImage(m_activity.getBaseContext(), m_activity, (String)m_album.get("id"), m_title, m_description, m_tags, m_isPrivate, m_isFamily, m_isFriends, m_filename, m_image);
				new File(m_image).delete();
				m_bravazo.getAlbums(m_activity, 0, true, true, false, LocalTabHelper.TYPE_SERVICE);
				m_bravazo.getImages(m_activity, m_album, 0, true, "");
			}
		}
		catch (UserException e)
		{
            Log.e(Constants.LOG_TAG, "Exception happend during upload", e);
			m_exception = e;
		}
		catch (Throwable e)
		{
            Log.e(Constants.LOG_TAG, "Exception happend during upload", e);
			// Any unexpected error becomes a generic UserException whose cause keeps the original
			// error, so onPostExecute can show its detail.
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		((UploadActivity)m_activity).stopProgress();
		if (!isCancelled())
		{
			if (m_exception != null)
			{
				String exception = null;
				// The detail text tries the cause's localized message, then its plain message,
				// then its toString, so the dialog always gets some text when a cause exists.
				if (m_exception.getCause() != null)
				{
					exception = m_exception.getCause().getLocalizedMessage();
					if (exception == null)
					{
						exception = m_exception.getCause().getMessage();
						if (exception == null)
							exception = m_exception.getCause().toString();
					}
				}
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), exception);
			}
			else if (!isCancelled())
			{
				Intent intent = new Intent();
				intent.putExtra("filename", m_filename);
				// The caller learns of success through this result code and the filename extra.
				m_activity.setResult(Constants.RESULT_UPLOADED, intent);
				m_activity.finish();
			}
		}
	}
}
