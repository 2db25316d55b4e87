/*
 * Checks upload bandwidth status in the background and passes the limits to an UploadActivity.
 * doInBackground builds a JSON status object and turns any error reply, or any JSON failure, into
 * a UserException. onPostExecute either shows that error or reads user.bandwidth and hands the
 * maximum and remaining kilobytes to setLimit.
 */
package com.bravazo.dropfolio.tasks;

import android.net.Uri;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.UploadActivity;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapBasicOperations;
import com.bravazo.dropfolio.operations.Bravazo;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatAsyncTask extends CustomAsyncTask<Object, Void, JSONObject>
{
	private UploadActivity 	m_activity = null;
	private Bravazo 		m_flickr = null;
	private UserException 	m_exception = null;
	
	public UploadStatAsyncTask(UploadActivity activity, Bravazo flickr)
	{
		m_activity = activity;
		m_flickr = flickr;
	}

	@Override
	protected JSONObject doInBackground(Object ... params)
	{
		JSONObject json = null;
		try
		{
			Map<String,String> map = new TreeMap<String,String>();
			map.put("format", Uri.encode("json"));
			map.put("method", Uri.encode("flickr.people.getUploadStatus"));
			json = new JSONObject();
			try
			{
				// A reply whose stat is not "ok" is passed to processError with its numeric code;
				// a missing stat or code field raises JSONException, which becomes a
				// UserException.
				String stat = json.getString("stat");
				if (!"ok".equals(stat))
				{
					SnapBasicOperations.processError(json.getInt("code"));
				}
			}
			catch (JSONException e)
			{
                Log.e(Constants.LOG_TAG, "JSONException", e);
				throw new UserException(R.string.error_json, e);
			}
		}
		catch (UserException e)
		{
			m_exception = e;
			// On error the result is null, so onPostExecute must take the m_exception branch
			// before touching json.
			return null;
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json)
	{
		m_activity.stopProgress();
		if (!isCancelled())
			if (m_exception != null)
			{
				Constants.showError(m_activity, m_exception.getResourceText(), Constants.DURATION_ERROR);
			}
			else if (!isCancelled())
			{
				try
				{
					// Both values are in kilobytes and are passed as max first and remaining
					// second; a missing field only prints the stack trace, and the limit is left
					// unchanged.
					JSONObject band = json.getJSONObject("user").getJSONObject("bandwidth");
					long remaining = band.getLong("remainingkb");
					long max = band.getLong("maxkb");
					m_activity.setLimit(max, remaining);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
	}
}
