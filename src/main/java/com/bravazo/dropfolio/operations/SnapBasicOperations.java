/*
 * Shared helpers inherited by the other operation classes: a fixed base URL, a user-name lookup
 * that caches names on disk, and a mapping of numeric service error codes to user-facing
 * exceptions. getUserName first reads a gzipped cache file kept for each user id under the app's
 * data directory. If that yields nothing, it builds request arguments, reads the name from a JSON
 * object whose "stat" is "ok", and writes the name back to the cache file. processError throws in
 * every case, so it ends whatever error path calls it.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.exceptions.InvalidLoginException;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapBasicOperations 
{
	public static String getURL()
	{
		return "https://oauth.live.com/";
	}
	public static synchronized void login(Context context, final Account account) throws UserException
    {
    }
	
	public static String getUserName(final Context context, Bravazo bravazo, String nsid) throws UserException
	{
		PreferenceManager.getDefaultSharedPreferences(context);
		String datadir = SDKHelper.getDataDirectoryProperty(context);
		// The cache directory is the data directory, then the storage location, then ".NAMES".
		// mkdirs runs first so the FileOutputStream below can create the file; its result is
		// ignored, since it is also false when the directory already exists.
		File dir = new File(datadir + SDKHelper.getStorageLocation(context) + ".NAMES");
		dir.mkdirs();
		// Each user id gets its own hidden file named "." plus the id, so id "123" is cached in
		// ".123".
		File file = new File(dir, "." + nsid);
		String result = null;
		// cached user names are stored gzipped, one file per user id
		if (file.exists())
		{
			try
			{
				FileInputStream fis = null;
				GZIPInputStream gis = null;
				BufferedInputStream bis = null;
				ByteArrayOutputStream baos = null;
				BufferedOutputStream bos = null;
				try
				{
					fis = new FileInputStream(file);
					gis = new GZIPInputStream(fis);
					bis = new BufferedInputStream(gis, 8*1024);
					
					byte[] buffer = new byte[1024];
					int bytes;
					baos = new ByteArrayOutputStream();
					bos = new BufferedOutputStream(baos, 8*1024);
					// Copies the decompressed bytes into an in-memory buffer in 1 KB chunks until
					// read returns -1 at the end of the stream.
					while ((bytes = bis.read(buffer)) != -1)
						bos.write(buffer, 0, bytes);
					bos.flush();
				
					// Decodes with the platform default charset, the same one getBytes uses when
					// the cache file is written.
					result = baos.toString();
					// Each stream is set to null after it closes, so the finally block does not
					// close it a second time.
					bis.close();
					bis = null;
					fis.close();
					fis = null;
					gis.close();
					gis = null;
					bos.close();
					bos = null;
					baos.close();
					baos = null;
				}
				catch (FileNotFoundException e)
				{
				}
				finally
				{
					if (gis != null) try { gis.close(); } catch (Throwable t) {}
					if (fis != null) try { fis.close(); } catch (Throwable t) {}
				}
			}
			catch (Throwable e)
			{
				// Any failure while reading, such as a corrupt gzip stream, deletes the cache file
				// so the name is fetched and written again. A FileNotFoundException is caught
				// inside and only leaves result null.
				file.delete();
			}
		}
		// A cached name returns at once, without any request.
		if (result != null)
			return result;
		// The TreeMap keeps the arguments sorted by key.
		Map<String, String> args = new TreeMap<String, String>();
	    args.put("format", Uri.encode("json"));
	    args.put("user_id", nsid);
	    args.put("method", Uri.encode("flickr.people.getInfo"));

	    JSONObject json = new JSONObject();
		try
		{
		    if (Constants.DEBUG_HTTP)
		    	Log.e(Constants.LOG_TAG, "JSON: " + json.toString(3));
			// Only a "stat" of "ok" produces a name. Any other value returns null and caches
			// nothing, and a missing key is logged as a JSONException.
			String stat = json.getString("stat");
			if ("ok".equals(stat))
			{
				JSONObject jperson = json.getJSONObject("person");
				JSONObject jreal = jperson.getJSONObject("username");
				// The name is read from person, then username, then _content.
				result = jreal.getString("_content");
				FileOutputStream fos = null;
				GZIPOutputStream gos = null;
				try
				{
					// Overwrites any existing cache file. Write failures are only logged, so the
					// name is still returned.
					fos = new FileOutputStream(file);
					gos = new GZIPOutputStream(fos);
					BufferedOutputStream bos = new BufferedOutputStream(gos, 8*1024);
					
					bos.write(result.getBytes());
					bos.flush();
					gos.flush();
					fos.flush();
					bos.close();
					bos = null;
					gos.close();
					gos = null;
					fos.close();
					fos = null;
				}
				catch (FileNotFoundException e)
				{
					Log.e(Constants.LOG_TAG, "FileNotFound while writing images file?", e);
				}
				catch (Throwable e)
				{
					Log.e(Constants.LOG_TAG, "Problem while writing images file?", e);
				}
				finally
				{
					if (gos != null) try { gos.close(); } catch (Throwable t) {}
					if (fos != null) try { fos.close(); } catch (Throwable t) {}
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "JSONException", e);
		}
		return result;
	}
    public static boolean ping()
    {
    	boolean result = false;
    	return result;
    }
    public static void logout(String redirect) throws UserException
    {
    }
	/**
	 * Code 1 becomes InvalidLoginException, 105 becomes the service-unavailable error, and any
	 * other code becomes the unexpected error.
	 */
	public static void processError(int code) throws UserException
	{
		switch (code)
		{
			case 1:
				throw new InvalidLoginException();
			case 105:
				throw new UserException(R.string.error_serviceunavailable);
			default:
				throw new UserException(R.string.error_unexpected);
		}
	}
}
