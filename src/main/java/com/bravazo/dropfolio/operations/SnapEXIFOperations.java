/*
 * Fetches EXIF data for one photo id. It builds sorted request arguments, then returns the "photo"
 * object of a JSON response whose "stat" is "ok", or an empty JSONObject for any other status. A
 * missing field raises a JSONException, which is logged and rethrown as a UserException with the
 * JSON error string.
 */
package com.bravazo.dropfolio.operations;

import android.net.Uri;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapEXIFOperations extends SnapBasicOperations
{
	public static JSONObject getEXIF(Account account, String id) throws UserException
	{
		Map<String, String> args = new TreeMap<String, String>();
	    args.put("format", Uri.encode("json"));
	    args.put("photo_id", id);
	    args.put("method", Uri.encode("flickr.photos.getExif"));

	    JSONObject json = new JSONObject();
		try
		{
		    // toString(3) indents by three spaces and runs only when DEBUG_HTTP is on.
		    if (Constants.DEBUG_HTTP)
		    	Log.e(Constants.LOG_TAG, "JSON: " + json.toString(3));
			String stat = json.getString("stat");
			if (!"ok".equals(stat))
				return new JSONObject();
			JSONObject jexif = json.getJSONObject("photo");
			return jexif;
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
