/*
 * Sets a rounded-corner copy of the task's result bitmap into the given ImageView when the task
 * finishes and was not cancelled. A null result with a stored exception logs that exception. A
 * null or recycled bitmap logs an error and leaves the view unchanged.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

public class GetBuddyIconAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> {
	private Activity	m_activity = null;
	private Bravazo	m_bravazo = null;
	private UserException	m_exception = null;
		
	private ImageView 	m_view;
	private String		m_userId;
	private boolean		m_contact;
	
	public GetBuddyIconAsyncTask(Activity activity, Bravazo bravazo, ImageView view, String userId, boolean contact) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_view = view;
		m_userId = userId;
		m_contact = contact;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task leaves the view untouched.
		if (isCancelled())
			return;
		
		if (bitmap == null && m_exception != null) {
			Log.e(Constants.LOG_TAG, "doPostExecute", m_exception);
		} else {
			if (!isCancelled()) {
				// A recycled bitmap cannot be drawn, so the view keeps its earlier image.
				if (bitmap == null || bitmap.isRecycled()) {
					Log.e(Constants.LOG_TAG, "doPostExecute is setting a null or recycled bitmap!!!");
				} else {
					// The rounded copy is made with the activity as context and replaces the
					// bitmap that is set on the view.
					bitmap = Bravazo.getRoundedCornerBitmap(m_activity, bitmap);
					m_view.setImageBitmap(bitmap);
				}
			}
		}
	}
}
