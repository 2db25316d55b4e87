/*
 * Reads album or image statistics out of a JSON response. getStats chooses "Album" or "Image" as
 * the section from its boolean flag, passes the code of any non-"ok" response to processError from
 * SmugBasicOperations, and returns that section. fromJSON then copies each counter present in such
 * a section into a SmugStatistics object. JSON errors in either step become a UserException with
 * the JSON error string.
 */
package com.bravazo.dropfolio.operations;

import android.util.Log;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SmugStatistics;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmugStatOperations extends SmugBasicOperations {
	/** Gets album or image statistics */
	public static JSONObject getStats(Account account, boolean album, String id) throws UserException {
		Map<String, String> params = new HashMap<String, String> ();
		if (album)
			params.put("AlbumID", id);
		else
			params.put("ImageID", id + "");
		// The section name must match the response key, so album=true reads "Album" and false
		// reads "Image".
		String section = "Image";
		if (album)
			section = "Album";

		JSONObject resp = new JSONObject();
		try {
			String status = resp.getString("stat");

			// A non-"ok" response must carry an integer "code"; if processError returns normally,
			// the section is still read.
			if (!"ok".equals(status)) {
				int code = resp.getInt("code");
				processError(code);
			}

			return resp.getJSONObject(section);
		} catch (JSONException e) {
			Log.e("dropfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/** Initializes SmugStatistics object from JSONObject */
	public static SmugStatistics fromJSON(JSONObject stats) throws UserException {
		try {
			SmugStatistics ss = new SmugStatistics();
			// Each counter is copied only when its key exists; absent keys leave the field as
			// SmugStatistics initialized it, and a non-integer value throws and fails the whole
			// parse.
			if (stats.has("Bytes"))
				ss.m_bytes = stats.getInt("Bytes");
			if (stats.has("Hits"))
				ss.m_hits = stats.getInt("Hits");
			if (stats.has("Large"))
				ss.m_large = stats.getInt("Large");
			if (stats.has("Medium"))
				ss.m_medium = stats.getInt("Medium");
			if (stats.has("Original"))
				ss.m_original = stats.getInt("Original");
			if (stats.has("Small"))
				ss.m_small = stats.getInt("Small");
			if (stats.has("Video1280"))
				ss.m_video1280 = stats.getInt("Video1280");
			if (stats.has("Video1920"))
				ss.m_video1920 = stats.getInt("Video1920");
			if (stats.has("Video320"))
				ss.m_video320 = stats.getInt("Video320");
			if (stats.has("Video640"))
				ss.m_video640 = stats.getInt("Video640");
			if (stats.has("Video960"))
				ss.m_video960 = stats.getInt("Video960");
			if (stats.has("X2Large"))
				ss.m_X2Large = stats.getInt("X2Large");
			if (stats.has("X3Large"))
				ss.m_X3Large = stats.getInt("X3Large");
			if (stats.has("XLarge"))
				ss.m_XLarge = stats.getInt("XLarge");
			return ss;
		}
		catch (JSONException e) {
			Log.e("dropfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
