/*
 * Comment operations for albums. fromJSON turns a JSON array of comment objects into SnapComment
 * values in array order, and fails as a whole on the first malformed entry.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SnapComment;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SnapCommentOperations extends SnapBasicOperations
{
	public static JSONArray getComments(Context context, Account account, boolean storage, String albumid) throws UserException
	{
		JSONArray comments = new JSONArray();
	    return comments;
	}
	public static void addComment(Context context, Account account, String albumid, String comment) throws UserException
	{
	}
	public static List<SnapComment> fromJSON(JSONArray json) throws UserException
	{
		List<SnapComment> comments = null;
		try
		{
			int count = json.length();
			// The list is sized to the array length, since every entry either adds one comment or
			// aborts the parse.
			comments = new ArrayList<SnapComment>(count);
			for (int c = 0; c < count; c++)
			{
				JSONObject jcomment = json.getJSONObject(c);
				
				// The id is the current time in milliseconds, not a value from the JSON, so
				// entries parsed within the same millisecond get equal ids.
				String id = String.valueOf(System.currentTimeMillis());
				
				String created_time = jcomment.getString("created_time");
				// Each entry needs created_time, message, and a from object with id and name. A
				// missing key throws JSONException, which is rethrown as a UserException, so no
				// partial list is returned.
				JSONObject from = jcomment.getJSONObject("from");
				String message = jcomment.getString("message");
				String fromid = from.getString("id");
				String fromname = from.getString("name");
				SnapComment comment = new SnapComment(id, created_time, message, fromid, fromname);
				comments.add(comment);
			}
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		return comments;
	}
}
