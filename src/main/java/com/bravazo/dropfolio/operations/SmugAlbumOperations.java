/*
 * Performs folder operations through the Dropbox client held by Account, and converts between its
 * entries, JSON objects and SmugAlbum instances. get lists a folder's children, toJSON keeps only
 * folders, photos and videos, and fromJSON turns folder JSON back into albums with URI-encoded
 * ids. Dropbox and JSON failures are logged and rethrown as UserException with the error_json
 * message. The contact, image and statistics calls return empty arrays or null.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SmugAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Album and contact operations
 */
public class SmugAlbumOperations extends SmugBasicOperations
{
	//
	// albums
	//
	public static void create(Context context, Account account, String title) throws UserException
	{
		try
		{
		    // The title is passed unchanged as the folder path.
		    Account.getDropBox().createFolder(title);
		}
		catch(DropboxException dbe)
		{
			SmugMug.log("", dbe);
			throw new UserException(R.string.error_json, dbe);
		}
	}
	
	public static void delete(Context context, Account account, String albumId) throws UserException
	{
		try
		{
		    // fromJSON stores album ids URI-encoded, so the id is decoded back to the Dropbox path
		    // before deleting.
		    Account.getDropBox().delete(Uri.decode(albumId));
		}
		catch(DropboxException dbe)
		{
			SmugMug.log("", dbe);
			throw new UserException(R.string.error_json, dbe);
		}
	}
	
	/**
	 * Returns null for deleted entries and for files whose extension is neither photo nor video,
	 * so callers must skip nulls. The extension check is case-insensitive, so "IMG.JPG" becomes
	 * type photo.
	 */
	public static JSONObject toJSON(DropboxAPI.Entry entry) throws JSONException
	{
	    JSONObject json = new JSONObject();
        if (entry.isDeleted)
        {
            json = null;
        }
        else
        {
            if (entry.isDir)
            {
                json.put("type", "folder");
            }
            else
            {
                String lc = entry.fileName().toLowerCase();
                if (lc.endsWith(".jpg") || lc.endsWith(".png") || lc.endsWith(".jpeg"))
                {
                    json.put("type", "photo");
                }
                else if (lc.endsWith(".mp4") || lc.endsWith(".3gp") || lc.endsWith(".3gpp"))
                {
                    json.put("type", "video");
                }
                else
                {
                    json = null;
                }
            }

            if (json != null)
            {
                // The path serves as both id and path. The thumbnail key is added only when a
                // thumbnail exists, so its absence means there is none.
                json.put("id", entry.path);
                json.put("title", entry.fileName());
                json.put("date", entry.modified);
                json.put("hash", entry.hash);
                json.put("path", entry.path);
                json.put("size", entry.bytes);
                if (entry.thumbExists)
                    json.put("thumbnail", true);
            }
        }
        return json;
	}
	
	public static JSONArray get(Context context, Account account, String key) throws UserException
	{
		JSONArray array = null;
		try
		{
		    // A null key lists the root folder.
		    String path = key == null ? "/" : key;
		    // The limit argument caps the listing at 3000 entries, and true requests the folder's
		    // contents along with its metadata.
		    DropboxAPI.Entry folder = Account.getDropBox().metadata(path, 3000, null, true, null);
		    // If metadata returns null, the method returns null rather than an empty array.
		    if (folder != null)
		    {
		        array = new JSONArray();
		        for (DropboxAPI.Entry entry : folder.contents)
		        {
		            JSONObject json = toJSON(entry);
		            if (json != null)
		                array.put(json);
		        }
		    }
		} catch (DropboxException dbe)
		{
			SmugMug.log("", dbe);
			throw new UserException(R.string.error_json, dbe);
		}
		catch (JSONException js)
		{
			SmugMug.log("", js);
			throw new UserException(R.string.error_json, js);
		}
		return array;
	}

	public static Object getImages(Account account, int albumId, String key) throws UserException
	{
		return null;
	}
	

	public static Object getStats(String session, int albumId, int month, int year) throws UserException
	{
		return null;
	}
	
	/**
	 * Only type "album" or "folder" produces an album; any other type returns null. A missing
	 * type, id or title throws inside the try and is rethrown as UserException.
	 */
	public static SmugAlbum fromJSON(JSONObject jo) throws UserException
	{
		try
		{
			SmugAlbum album = new SmugAlbum();
			String type = jo.getString("type");
			if (type.equals("album") || type.equals("folder"))
			{
			    album.put("type", type);
			    // Decoding and then encoding keeps the id encoded exactly once: both "/My Trips"
			    // and "%2FMy%20Trips" become "%2FMy%20Trips".
			    album.put("id", Uri.encode(Uri.decode(jo.getString("id"))));
			    album.put("title", Uri.decode(jo.getString("title")));
			    if (jo.has("date"))
			        album.put("date", jo.getString("date"));
			    if (jo.has("path"))
			        album.put("path", Uri.decode(jo.getString("path")));
			    if (jo.has("hash"))
			        album.put("hash", jo.getString("hash"));
			    if (jo.has("size"))
			        album.put("size", jo.getLong("size"));
			    if (jo.has("thumbnail"))
			        album.put("thumbnail", true);
			}
			else
			{
				album = null;
			}
			return album;
		} catch(Throwable t)
		{
			SmugMug.log("Exception", t);
			throw new UserException(R.string.error_json, t);
		}
	}
	
	//
	// Contacts
	//
	public static JSONArray getContacts(Context context, Account account) throws UserException
	{
		JSONArray array = new JSONArray();
		return array;
	}

	/**
	 * Entries without a non-null user_id yield null; otherwise "name" is stored as both the title
	 * and the username.
	 */
	public static SmugAlbum fromContactJSON(JSONObject jo) throws UserException
	{
		try
		{
			SmugAlbum album = new SmugAlbum();
			album.put("contact", true);
			if (jo.has("user_id") && jo.isNull("user_id") == false)
			{
				album.put(SmugAlbum.PROP_ID, jo.getString("user_id"));
				album.put(SmugAlbum.PROP_TITLE, jo.getString("name"));
				album.put("username", jo.getString("name"));
			}
			else
			{
				album = null;
			}
			return album;
		} catch (JSONException e)
		{
			Log.e("dropfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * True only for the synthetic list ids; an album whose id is null or a folder path gives
	 * false.
	 */
	public static boolean isOtherAlbum(SmugAlbum album)
	{
		final String id = (String)album.get("id");
		return 	SmugAlbum.CONTACTS.equals(id) ||
				SmugAlbum.FAVORITES.equals(id) ||
				SmugAlbum.INTERESTING.equals(id) ||
				SmugAlbum.CONTACTLIST.equals(id) ||
				SmugAlbum.GROUPLIST.equals(id);
		
	}
	
	/**
	 * Builds the synthetic contact-list entry from a localized title without contacting any
	 * service.
	 */
	public static SmugAlbum getContactList(Context context)
	{
		String cp = context.getResources().getString(R.string.set_explorecontacts);
		SmugAlbum newAlbum = new SmugAlbum();
		newAlbum.put("id", SmugAlbum.CONTACTLIST);
		newAlbum.put("title", cp);
		return newAlbum;
	}
}
