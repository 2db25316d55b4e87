/*
 * File and folder operations through a Dropbox client, plus conversion of listing JSON into
 * SnapImage maps. move and copy put the source's last path segment under the destination, while
 * rename keeps the parent and replaces the last segment. getImages lists children locally through
 * PhotoUtils or through SnapAlbumOperations for service albums. fromJSON uses the same isLocal
 * test on the album to pick one of two parsers. Dropbox failures are logged and rethrown as a
 * UserException with the JSON error string.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dropbox.core.DbxException;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SystemUtils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SnapImageOperations extends SnapBasicOperations
{
	public static void move(Context context, Account account, String destination, String path) throws UserException
	{
		// Both arguments arrive URI-encoded and are decoded first. For path "/a/b%20c.jpg" and
		// destination "/x", newpath is "/x/b c.jpg", and "/x/" gives the same result. A path with
		// no '/' has pos -1, so the whole path is used as the name.
		path = Uri.decode(path);
		destination = Uri.decode(destination);
		String newpath =  null;
		int pos = path.lastIndexOf('/');
		if (destination.endsWith("/"))
			newpath = destination + path.substring(pos + 1);
		else
			newpath = destination + "/" + path.substring(pos + 1);

			try
			{
				Account.getDropBoxClient().files().move(path, newpath);
			}
			catch (DbxException e)
			{
				Bravazo.log("", e);
				throw new UserException(R.string.error_json, e);
			}
	}
	/**
	 * Builds the target path the same way as move, but leaves the source in place.
	 */
	public static void copy(Context context, Account account, String destination, String path) throws UserException
	{
		path = Uri.decode(path);
		destination = Uri.decode(destination);
		String newpath =  null;
		int pos = path.lastIndexOf('/');
		if (destination.endsWith("/"))
			newpath = destination + path.substring(pos + 1);
		else
			newpath = destination + "/" + path.substring(pos + 1);

		try
		{
			Account.getDropBoxClient().files().copy(path, newpath);
		}
		catch (DbxException e)
		{
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	public static String shorten(String value)
	{
		return value;
	}
	/**
	 * For old "/a/b.jpg" and title "c.jpg" the result is "/a/c.jpg". When old has no '/', the
	 * title alone becomes the new path. The decoded new path is returned, and title is used as
	 * given, without decoding.
	 */
	public static String rename(Context context, Account account, String old, String title) throws UserException
	{
		old = Uri.decode(old);
		String newpath = title;
		int pos = old.lastIndexOf('/');
		if (pos >= 0)
			newpath = old.substring(0, pos + 1) + title;
		try
		{
			Account.getDropBoxClient().files().move(old, newpath);
		}
		catch (DbxException e)
		{
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
		return newpath;
	}
	public static void delete(final Context context, final Account account, String id) throws UserException
	{
		// Deletion is delegated to the album operations with the same id.
		SnapAlbumOperations.delete(context, account, id);
	}
	public static JSONArray getImages(Context context, Bravazo bravazo, SnapAlbum album, int size) throws UserException
	{
		JSONArray images = null;
		if (PhotoUtils.isLocal(album.m_data))
			try
			{
				images = PhotoUtils.getChildren(context, album.m_data);
			}
			catch (Throwable e)
			{
				// Failures whose exception mentions "interrupted" are rethrown without being
				// logged.
				if (!SystemUtils.exceptionContains(e, "interrupted"))
					Bravazo.log("Dana -", e);
				throw new UserException(R.string.error_json, e);
			}
		else
			images = SnapAlbumOperations.get(context, bravazo.getAccount(), LocalTabHelper.TYPE_SERVICE, (String)album.get("path"));
		return images;
	}
	public static List<SnapImage> fromJSON(Context context, SnapAlbum album, JSONArray jimages) throws UserException
	{
		List<SnapImage> images = null;
		
		try
		{
			// For service albums the result is returned inside this branch. Local albums fall
			// through to the second parser below.
			if (!PhotoUtils.isLocal(album.m_data))
			{
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				
				int stdwidth = metrics.widthPixels;
				int stdheight = metrics.heightPixels;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				int length = jimages.length();
				images = new ArrayList<SnapImage>();
				for (int c = 0; c < length; c++)
				{
					JSONObject jimage = jimages.getJSONObject(c);
					SnapImage image = new SnapImage();

					// The id is decoded and then re-encoded, so raw and already-encoded ids end in
					// the same encoded form.
					image.put("id", Uri.encode(Uri.decode(jimage.getString("id"))));
					// sequence is the index in the input array, so entries that are skipped leave
					// gaps.
					image.put("sequence", c);
					String type = jimage.getString("type");
					// Only photo, video and folder entries are kept; any other type is dropped
					// silently.
					if (type.equals("photo") || type.equals("video") || type.equals("folder"))
					{
						image.put("type", jimage.getString("type"));
						if (jimage.has("title") && !jimage.isNull("title"))
						{
							String title = Uri.decode(jimage.getString("title"));
							// Titles starting with '.' are skipped unless the show_dot_files
							// preference is true, and it defaults to false.
							if (title.startsWith(".") && !prefs.getBoolean("show_dot_files", false))
								continue;
							image.put("description", title);
							image.put("name", title);
							image.put("title", title);
							if (!type.equals("folder"))
							{
								// The extension keeps its dot, so "img.jpg" gives ".jpg". With no
								// dot, or with the only dot at index 0 (as in "x" or ".jpg"), the
								// whole title is stored instead.
								int ext = title.lastIndexOf(".");
								if (ext > 0)
									image.put("ext", title.substring(ext));
								else
									image.put("ext", title);
							}
							else
								image.put("ext","");
						}
						image.put("type", jimage.getString("type"));
						if (jimage.has("date"))
							image.put("date", jimage.getString("date"));
						try
						{
							// An unreadable date_long is ignored and stays unset, so the
							// client_modified fallback below runs.
							if (jimage.has("date_long"))
								image.put("date_long", jimage.getLong("date_long"));
						}
						catch (Throwable e) {}
						if (image.get("date_long") == null)
						{
							// java.time is used only on API 26 and above. client_modified is
							// parsed as a zoned timestamp and stored as epoch seconds, and a parse
							// failure leaves date_long unset.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jimage.has("client_modified"))
								try
								{
									ZonedDateTime zonedDateTime = ZonedDateTime.parse(jimage.getString("client_modified"));
									Instant timestamp = zonedDateTime.toInstant();
									ZonedDateTime dateUTC = ZonedDateTime.ofInstant(timestamp, ZoneOffset.UTC);
									long epoch = dateUTC.toEpochSecond();
									image.put("date_long", epoch);
									Bravazo.log("Dana - stored date_long: " + image.get("date_long"));
								}
								catch (Throwable e) {}
						}
						if (jimage.has("path"))
							image.put("path", jimage.getString("path"));
						if (jimage.has("size"))
							image.put("size", jimage.getLong("size"));
						// Only the presence of a thumbnail is recorded, as true.
						if (jimage.has("thumbnail"))
							image.put("thumbnail", true);
						images.add(image);
					}
				}
				return images;
			}
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		try
		{
			// Local entries must carry the local-type property, and PhotoUtils.fromJSON turns each
			// one into the image's data map. Entries without it are left out of the result.
			images = new ArrayList<SnapImage>();
			boolean error = false;
			for (int c = 0; c < jimages.length(); c++)
			{
				JSONObject jimage = jimages.getJSONObject(c);
				if (jimage.has(PhotoUtils.getPROP_LOCAL_TYPE()))
				{
					SnapImage image = new SnapImage();
					HashMap<String, Object> data = PhotoUtils.fromJSON(jimage);
					image.m_data = data;
					image.put("sequence", c);
					images.add(image);
				}
				else
				{
					// only the first image without a local type is logged
					if (!error)
						Bravazo.log("Unable to get local type for image: " + jimage.optString(PhotoUtils.getPROP_ID()) + " in album: " + album.m_data.get(PhotoUtils.getPROP_TITLE()) + " " + album.m_data.get(PhotoUtils.getPROP_LOCAL_TYPE()), new JSONException("No value for local_type"));
					error = true;
				}
			}
			return images;
		}
		catch (Throwable e)
		{
			Bravazo.log("Dana -", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
