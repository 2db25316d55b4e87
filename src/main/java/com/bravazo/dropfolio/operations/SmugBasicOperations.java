/*
 * Shared base for the operation classes. It maps numeric service error codes to exceptions and
 * resolves a user name through a gzip-compressed file cache. On a cache miss, getUserName expects
 * a JSON object whose stat is "ok", takes person.username._content, and writes that name back to
 * the cache. Login and logout do nothing, and ping returns false.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * Basic operations
 */
public class SmugBasicOperations
{
	public static String getURL()
	{
		return "https://oauth.live.com/";
	}

	public static synchronized void login(Context context, Account account) throws UserException
	{
	}
	
	public static void logout(String session) throws UserException
	{
	}
	
	//
	// utility
	//
	public static boolean ping()
	{
		return false;
	}
	
	/**
	 * Never returns: 105 means service unavailable, 1 invalid login, 98 no token, 100 invalid key,
	 * and any other code an unexpected error.
	 */
	public static void processError(int errorCode) throws UserException
	{
		switch(errorCode)
		{
			case 105: throw new UserException(R.string.error_serviceunavailable);
			case 1: throw new InvalidLoginException();
			case 98: throw new UserException(R.string.error_notoken);
			case 100: throw new UserException(R.string.error_invalidkey);
			default: throw new UserException(R.string.error_unexpected);
		}
	}
	
	
	public static String getUserName(Context context, SmugMug skyFolio, String userId) throws UserException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The storageLocation preference overrides the SDK default directory. The cache folder is
		// that directory, the storage location and ".NAMES" joined without separators.
		String dataDirectory = prefs.getString("storageLocation", SDKHelper.getDataDirectory(context));
		
		File folder = new File(dataDirectory+SDKHelper.getStorageLocation(context)+".NAMES");
		folder.mkdirs();
		String json = null;
		// Each user gets one hidden file named after the id, so user 42 is cached in ".42".
		File fj = new File(folder, "."+userId);
		if (fj.exists())
		{
			FileInputStream fis = null;
			GZIPInputStream gis = null;

			final int BUFFER_SIZE = 8192; // 8kb buffers

			BufferedInputStream bis = null;

			try
			{
				fis = new FileInputStream(fj);
				gis = new GZIPInputStream(fis);

				bis = new BufferedInputStream(gis, BUFFER_SIZE);
				byte[] bufferRead = new byte[1024];

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(baos, BUFFER_SIZE);

				int count = 0;
				// read returns -1 only at end of stream, and a zero count writes nothing.
				while ((count = bis.read(bufferRead)) != -1)
				{
					if (count > 0)
						bos.write(bufferRead, 0, count);
				}
				bos.flush();
				
				// Decodes the bytes with the platform default charset, the same one getBytes uses
				// when the cache is written.
				json = baos.toString();

				bis.close();
				fis.close();
				gis.close();
				bos.close();
				baos.close();
			} catch (FileNotFoundException e)
			{
			} catch (Throwable e)
			{
				// An unreadable or corrupt cache file is deleted so a later call can rebuild it.
				// If the failure came before decoding, json stays null and the lookup below runs.
				fj.delete();
			} finally
			{
				// The outer streams are closed again in case reading stopped early.
				try { if (gis != null) gis.close(); } catch (Throwable t) {}
				try { if (fis != null) fis.close(); } catch (Throwable t) {}
			}
		}
		if (json == null)
		{
			// TreeMap keeps the parameters sorted by key.
			Map<String, String> params = new TreeMap<String, String>();
			params.put("format", Uri.encode("json"));
			params.put("user_id", userId);
			params.put("method", Uri.encode("flickr.people.getInfo"));
			JSONObject jo = new JSONObject();
			try
			{
			    if (Constants.DEBUG_HTTP == true)
			        Log.e("dropfolio", "JSON: "+jo.toString(3));
		
				// A missing stat key throws JSONException, which the catch below turns into a null
				// result.
				String stat = jo.getString("stat");
				if ("ok".equals(stat))
				{
					jo = jo.getJSONObject("person"); 
					json = jo.getJSONObject("username").getString("_content");
					
					FileOutputStream fos = null;
					GZIPOutputStream gos = null;
					BufferedOutputStream bos = null;
					try
					{
						// Write failures are only logged; the name is still returned.
						fos = new FileOutputStream(fj);
						gos = new GZIPOutputStream(fos);
						bos = new BufferedOutputStream(gos, 8192);
						bos.write(json.getBytes());
						bos.flush();
						gos.flush();
						fos.flush();
						bos.close();
						gos.close();
						fos.close();
					} catch (FileNotFoundException e)
					{
						Log.e("dropfolio", "FileNotFound while writing images file?", e);
					} catch (Throwable t)
					{
						Log.e("dropfolio", "Problem while writing images file?", t);
					}
				}
				else
				{
					json = null;
				}
			} catch (JSONException e)
			{
				Log.e("dropfolio", "JSONException", e);
				json = null;
			}
		}
		return json;
	}
	

}
