/*
 * Loads the comments of an image, or of the album when no image is given, on a background thread
 * and then opens CommentsActivity with them. Errors from Bravazo.getComments are kept in
 * m_exception and shown as a dialog instead of opening the activity.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.dropfolio.CommentsActivity;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapComment;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;

import java.util.List;

public class ShowImageCommentsAsyncTask extends CustomAsyncTask<Object, Void, List<SnapComment>>
{
	private Activity			m_activity = null;
	private SnapAlbum			m_album = null;
	private SnapImage			m_image = null;
	private Bravazo			m_bravazo = null;
	private String				m_id = null;
	private boolean				m_isAlbum = false;
	private UserException		m_exception = null;
	
	
	
	public ShowImageCommentsAsyncTask(Activity activity, SnapAlbum album, SnapImage image, Bravazo bravazo, String id)
	{
		m_activity = activity;
		m_id = id;
		m_bravazo = bravazo;
		// A null image makes this an album request; the flag is passed straight to getComments
		// together with m_id.
		m_isAlbum = (image == null);
		m_image = image;
		m_album = album;
	}
	

	@Override
	protected List<SnapComment> doInBackground(Object... input)
	{	
		try {
			Log.w(Constants.LOG_TAG, "doInBackground for getImageAsyncTask for " + m_id);
			if (isCancelled())
				return null;
			
			return m_bravazo.getComments(m_activity, m_isAlbum, m_id, 0);
		} 
		catch (UserException ua) {
			m_exception = ua;
		}
		catch (Throwable e) {
			Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(e);
		}
		return null;
	}

	
    @Override
    protected void onPostExecute(List<SnapComment> comments) 
	{
	    // The activity need not implement IProgress; without it no progress is stopped.
	    if (m_activity instanceof IProgress)
		    ((IProgress)m_activity).stopProgress();
	    
		if (isCancelled())
			return;
		
		Log.w(Constants.LOG_TAG, "doPostExecute for ShowImageComments for " + m_id);
		if (comments == null)
		{
			if (m_exception != null)
			{
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
				return;
			}
		}
		
		
		if (isCancelled())
			return;

		// The list is copied into an array of exactly its size so it can be put into the intent as
		// an array extra.
		SnapComment[] commentsArray = new SnapComment[comments.size()];
		Intent intent = new Intent();
		intent.setClass(m_activity, CommentsActivity.class);
		// CLEAR_TOP reuses a CommentsActivity already in the task, finishing the activities above
		// it, rather than stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		comments.toArray(commentsArray);
		intent.putExtra("comments", commentsArray);
		intent.putExtra("account", m_bravazo.getAccount());
		if (m_image != null)
		{
			
			// Image extras are best effort: if building the file URL throws, the trace is printed
			// and the activity still starts with whatever extras were already added.
			try {
				intent.putExtra("album", m_album);
				intent.putExtra("image", m_image);
				intent.putExtra("photo", (String) m_image.get("id"));
				intent.putExtra("filename", m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_image, "album"));
			} catch (Throwable ignore) {
				ignore.printStackTrace();
			}
		}
		m_activity.startActivity(intent);
	}  	
}
