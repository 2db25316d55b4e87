/*
 * Retrieves and parses usage statistics for an album or an image. getStats puts the id under
 * AlbumID or ImageID and reads "stat". For a status other than "ok" it passes the numeric code to
 * processError, which always throws. Otherwise it returns the "Album" or "Image" sub-object.
 * fromJSON copies each counter present in such an object into a SnapStatistics.
 */
package com.bravazo.dropfolio.operations;

import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SnapStatistics;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapStatOperations extends SnapBasicOperations
{
	public static JSONObject getStats(Account account, boolean storage, String snapid) throws UserException
	{
		Map<String, String>	args = new HashMap<String, String>();
		if (storage)
			args.put("AlbumID", snapid);
		else
			args.put("ImageID", ""+snapid);
		// The section name follows the same storage flag as the argument key: albums use "Album"
		// and images use "Image".
		String secname = (storage) ? "Album" : "Image";

	    JSONObject json = new JSONObject();
		try
		{
			String stat = json.getString("stat");
			if (!"ok".equals(stat))
			{
				int code = json.getInt("code");
				// processError never returns normally, so the section lookup below runs only for
				// an "ok" status.
				processError(code);
			}
			// A missing section throws a JSONException, which is logged and rethrown as a
			// UserException.
			JSONObject jstats = json.getJSONObject(secname);
			return jstats;
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	public static SnapStatistics fromJSON(JSONObject json) throws UserException
	{
		SnapStatistics stats = null;
		try
		{
			stats = new SnapStatistics();
			// Absent keys are skipped, so those counters keep whatever value the SnapStatistics
			// constructor gave them. A value that is not numeric makes getInt throw, and the whole
			// parse fails as a UserException.
			if (json.has("Bytes"))
				stats.m_bytes = json.getInt("Bytes");
			if (json.has("Hits"))
				stats.m_hits = json.getInt("Hits");
			if (json.has("Large"))
				stats.m_large = json.getInt("Large");
			if (json.has("Medium"))
				stats.m_medium = json.getInt("Medium");
			if (json.has("Original"))
				stats.m_original = json.getInt("Original");
			if (json.has("Small"))
				stats.m_small = json.getInt("Small");
			if (json.has("Video1280"))
				stats.m_video1280 = json.getInt("Video1280");
			if (json.has("Video1920"))
				stats.m_video1920 = json.getInt("Video1920");
			if (json.has("Video320"))
				stats.m_video320 = json.getInt("Video320");
			if (json.has("Video640"))
				stats.m_video640 = json.getInt("Video640");
			if (json.has("Video960"))
				stats.m_video960 = json.getInt("Video960");
			if (json.has("X2Large"))
				stats.m_X2Large = json.getInt("X2Large");
			if (json.has("X3Large"))
				stats.m_X3Large = json.getInt("X3Large");
			if (json.has("XLarge"))
				stats.m_XLarge = json.getInt("XLarge");
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		return stats;
	}
}
