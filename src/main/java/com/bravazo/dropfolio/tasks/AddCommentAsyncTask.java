/*
 * Posts one comment to an item through SnapCommentOperations on a background thread, then stops
 * the activity's progress indicator and either shows an error dialog or finishes the activity with
 * RESULT_OK. Errors are not thrown out of doInBackground; they are kept in m_exception for
 * onPostExecute.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapCommentOperations;
import com.bravazo.dropfolio.operations.Bravazo;

public class AddCommentAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity	m_activity 		= null;
	private Bravazo	m_bravazo		= null;
	/**
	 * Written by doInBackground on failure and read by onPostExecute; non-null selects the error
	 * dialog instead of finishing.
	 */
	private UserException	m_exception	= null;
	private String		m_id			= null;
	private String		m_comment	= null;

	
	public AddCommentAsyncTask(Activity activity, Bravazo bravazo, String id, String comment)
	{
		super();
		m_activity = activity;
		m_bravazo = bravazo;
		m_comment = comment;
		m_id = id;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Object result = null;
		try
    	{
			if (!isCancelled())
			{
				SnapCommentOperations.addComment(m_activity.getBaseContext(), m_bravazo.getAccount(), m_id, m_comment);
			}
    	}
    	catch (UserException ex)
    	{
    		m_exception = ex;
    	}
		catch (Throwable e)
    	{
    		Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask", e);
    		// Any other throwable becomes a generic UserException so the dialog has a resource
    		// text, keeping the original as cause.
    		m_exception = new UserException(R.string.error_unexpected);
    		m_exception.initCause(e);
    	}
		return result;
	}

	/**
	 * The activity must implement IProgress, since it is cast before the outcome is checked.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress)m_activity).stopProgress();
		if (m_exception != null)
		{
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else
		{
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}
	
}
