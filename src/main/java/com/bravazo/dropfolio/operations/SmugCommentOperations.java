/*
 * Comment operations built on the base class. Adding a comment does nothing and fetching returns
 * an empty array. fromJSON converts a JSON array of comment objects into SmugComment values.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.util.Log;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SmugComment;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment operations
 */
public class SmugCommentOperations extends SmugBasicOperations
{
	public static void addComment(Context context, Account account, String id, String comment) throws UserException
	{
	}
	
	public static JSONArray getComments(Context context, Account account, boolean group, String imageId) throws UserException
	{
		JSONArray array = new JSONArray();
		return array;
	}

	/**
	 * Each element needs created_time, message and a from object holding id and name; any missing
	 * key aborts the whole conversion with a UserException.
	 */
	public static List<SmugComment> fromJSON(JSONArray ja) throws UserException
	{
		try
		{
			int length = ja.length();
			List<SmugComment> comments = new ArrayList<SmugComment>(length);
			for(int index = 0; index < length; index++)
			{
				JSONObject jo = ja.getJSONObject(index);
				// The id comes from the current clock, so comments parsed within the same
				// millisecond get the same id.
				String id = String.valueOf(System.currentTimeMillis());
				String date = jo.getString("created_time");
				JSONObject from = jo.getJSONObject("from");
				String text = jo.getString("message");
				String userId = from.getString("id");
				String user = from.getString("name");
				SmugComment comment = new SmugComment(id, date, text, userId, user); 
				comments.add(comment);
			}
			return comments;
		} catch (JSONException e)
		{
			Log.e("dropfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
