/*
 * Fetches one album image on a background thread through Bravazo.getImage and, on the UI thread,
 * stops progress and sets the returned bitmap as the device wallpaper. Failures in the background
 * are kept in m_exception and shown as an OK dialog in onPostExecute. The IProgress passed in must
 * also be an Activity, since it is cast to one for the context, the dialog and the wallpaper
 * manager.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;

import java.io.IOException;

public class SetWallpaperAsyncTask extends CustomAsyncTask<Object, Void, Bitmap>
{
	private IProgress				m_activity = null;
	private SnapAlbum				m_album = null;
	private SnapImage				m_image = null;
	private String					m_url = null;
	private UserException			m_exception = null;
	private Bravazo				m_bravazo = null;
	
	
	/**
	 * image must be non-null because its id is read for logging here.
	 */
	public SetWallpaperAsyncTask(IProgress activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String url)
	{
		Log.w(Constants.LOG_TAG, "Creating new setWallpaperAsyncTask for " + image.get("id"));
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_url = url;
	}
	
	@Override
	protected Bitmap doInBackground(Object... input)
	{	
		try {
			Bravazo.log("doInBackground for getImageAsyncTask for " + m_image.get("id"));
			String id = (String) m_image.get("id");
			if (isCancelled())
				return null;
			
			return m_bravazo.getImage(((Activity)m_activity).getBaseContext(), (Activity)m_activity, this, null, (String) m_album.get("id"), id, m_image, m_url, -1, false);
		} 
		catch (UserException ua) {
			m_exception = ua;
		}
		catch (Throwable e) {
			Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}

    @Override
    protected void onPostExecute(Bitmap bitmap) 
	{
	    // Progress stops before the cancel check, so the indicator is cleared even for a cancelled
	    // task.
	    m_activity.stopProgress();
		if (isCancelled())
			return;

		Bravazo.log("doPostExecute for setWallpaperAsyncTask for " + m_image.get("id"));
		if (bitmap == null)
		{
			if (m_exception != null)
			{
				// The dialog detail falls back from the cause's localized message to its plain
				// message to its toString; with no cause it stays null.
				String attlog = null;
				if (m_exception.getCause() != null) 
				{
					attlog = m_exception.getCause().getLocalizedMessage();
					if (attlog == null)
						attlog = m_exception.getCause().getMessage();
					if (attlog == null)
						attlog = m_exception.getCause().toString();
				}

				Constants.showOKDialog((Activity)m_activity, R.string.dialog_error, m_exception.getResourceText(), attlog);
				return;
			}
		}
		
		
		if (isCancelled())
			return;

		Bravazo.log("doPostExcecute setting bitmap for " + m_image.get("id"));
		
		if (bitmap == null)
		{
			Bravazo.log("doPostExecute is setting a null bitmap!!!");
			return;
		}
		
		if (bitmap.isRecycled())
		{
			Bravazo.log("doPostExecute is setting a recycled bitmap!!!");
			return;
		}

		WallpaperManager manager = WallpaperManager.getInstance((Activity)m_activity);
		try {
			manager.setBitmap(bitmap);
			m_activity.stopProgress();
		} catch (IOException e) {
			Bravazo.log("", e);
		}
			
	}
}
