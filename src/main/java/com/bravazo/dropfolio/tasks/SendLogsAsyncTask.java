/*
 * Sends the logs through Logger.send off the UI thread and then stops the activity's progress
 * indicator; the activity must implement IProgress, or the cast in onPostExecute fails.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;

import com.bravazo.dropfolio.IProgress;
import com.bravazo.sharedlibrary.Logger;

public class SendLogsAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity		m_activity = null;

	public SendLogsAsyncTask(Activity activity)
	{
		m_activity = activity;
	}

	@Override
	protected Object doInBackground(Object... input)
	{	
		Logger.send(m_activity);
		return null;
	}

	
    @Override
    protected void onPostExecute(Object o) 
	{
	    ((IProgress)m_activity).stopProgress();	    
	}  	
}
