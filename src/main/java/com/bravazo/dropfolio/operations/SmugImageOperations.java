/*
 * Supplies image-level operations over a Dropbox-backed library: shortening a link through the
 * bitly API, deleting, moving and copying files, listing an album, and turning a listing's JSON
 * array into sorted SmugImage maps. Move and copy share one path rule, appending the source's last
 * name segment to the decoded target folder, and then call the shared Dropbox client from Account.
 * Delete and listing hand off to SmugAlbumOperations, and getImages returns the kind of JSONArray
 * that fromJSON turns into a list. Dropbox and JSON failures surface as UserException with the
 * JSON error string, while link shortening never throws.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dropbox.client2.exception.DropboxException;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SmugAlbum;
import com.bravazo.dropfolio.data.SmugImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugImageOperations extends SmugBasicOperations {
	/**
	 * Returns a bitly short link for longurl, or longurl itself when the call fails, answers with
	 * a non-200 status or lacks data.url; every Throwable is logged and swallowed.
	 */
	public static String shorten(String longurl) {
		HttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			// The long URL is percent-encoded so it travels as a single query parameter.
			String bittly = "https://api-ssl.bitly.com/v3/shorten?access_token=YOUR_BITLY_ACCESS_TOKEN&longUrl=" + Uri.encode(longurl);

		    HttpUriRequest request = new HttpGet(bittly);
		    request.setHeader("Content-Type","text/plain; charset=UTF-8");
	
		    HttpResponse response = httpclient.execute(request);
	
		    StatusLine statusLine = response.getStatusLine();
	        if (statusLine.getStatusCode() == 200) {
	    		HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            // The body is gathered in 512-byte chunks and decoded as UTF-8 only once complete,
	            // so a multi-byte character split across chunks is not broken.
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte [] buffer = new byte [512];
	            int nread = 0;
	            while ((nread = content.read(buffer)) != -1) {
	                out.write(buffer, 0, nread);
	            }
	            content.close();
	            // Consuming the entity releases the connection before the client is shut down in
	            // finally.
	            entity.consumeContent();
	            response.setEntity(null);
	            String r = new String(out.toByteArray(), "UTF-8");
	 		                
	            JSONObject jo = new JSONObject(r);
	            SmugMug.log("bitly response: " + jo.toString(3));
	            if (jo.has("data")) {
	            	JSONObject data = jo.getJSONObject("data");
	            	if (data.has("url"))
	            		longurl = data.getString("url");
	            }
	        } else {
	            SmugMug.log("error calling bitly: " + statusLine.getStatusCode());
	            // Error bodies are consumed as well so their connection is released.
	            if (response.getEntity() != null)
	            	response.getEntity().consumeContent();
	        }	        
		} catch (Throwable e) {
			SmugMug.log("Error calling bitly", e);
		} finally {
			// A new client is created per call, so its connection manager is shut down on every
			// path.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		return longurl;
	}

	/** Delete an album or image */
	public static void delete(Context context, Account account, String path) throws UserException {
		// Deletion is passed unchanged to SmugAlbumOperations.delete.
		SmugAlbumOperations.delete(context, account, path);
	}

	/** Move an image to a folder */
	public static void move(Context context, Account account, String folderId, String id) throws UserException {
		// Both ids arrive URI-encoded and are decoded to plain Dropbox paths.
		String from = Uri.decode(id);
		String dest = Uri.decode(folderId);
		
		// The file name is everything after the last slash: with from "/a/b/pic.jpg" and folder
		// "/x" or "/x/", dest becomes "/x/pic.jpg". A from with no slash gives pos -1, so the
		// whole string is used as the name.
		int pos = from.lastIndexOf('/');
		if (dest.endsWith("/")) {
			dest = dest + from.substring(pos+1);
		}
		else {
			dest = dest + "/" + from.substring(pos+1);
		}
		
		try {
	        // Dropbox errors are logged and wrapped in a UserException.
	        Account.getDropBox().move(from, dest);
		} catch (DropboxException e) {
			SmugMug.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/** Copy an image to a folder */
	public static void copy(Context context, Account account, String folderId, String id) throws UserException {
		String from = Uri.decode(id);
		String dest = Uri.decode(folderId);
		
		// Same destination rule as move, so the copy keeps the source file name inside the target
		// folder.
		int pos = from.lastIndexOf('/');
		if (dest.endsWith("/")) {
			dest = dest + from.substring(pos+1);
		}
		else {
			dest = dest + "/" + from.substring(pos+1);
		}
		
		try {
	        Account.getDropBox().copy(from, dest);
		} catch (DropboxException e) {
			SmugMug.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	public static JSONArray getImages(Context context, SmugMug smugMug, SmugAlbum album, int force) throws UserException {
		// Lists the album through its "path" entry using SmugAlbumOperations.get.
		return SmugAlbumOperations.get(context, smugMug.getAccount(), (String)album.get("path"));
	}
	
	/** Initialize SmugImage object from JSONObject */
	public static List<SmugImage> fromJSON(Context context, JSONArray images) throws UserException {
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(metrics);
		    int dispMaxWidth = metrics.widthPixels;
		    int dispMaxHeight = metrics.heightPixels;

			PreferenceManager.getDefaultSharedPreferences(context);
			
			int c = images.length();
			
			List<SmugImage> myimages = new ArrayList<SmugImage>();
			for (int i=0; i<c; ++i) {
				JSONObject image = images.getJSONObject(i);

				SmugImage newImage = new SmugImage();

				// Decoding before encoding keeps an already encoded id from being encoded a second
				// time, so ids end up in one encoded form.
				newImage.put("id", Uri.encode(Uri.decode(image.getString("id"))));
				
				// Only photos, videos and folders are listed
				String type = image.getString("type");
				// A missing "id" or "type" throws JSONException above and fails the whole listing
				// instead of skipping that entry.
				if (!type.equals("photo") && !type.equals("video") && !type.equals("folder"))
					continue;
					
				newImage.put("type", image.getString("type"));
				// A JSON null title is skipped, leaving name and description unset; otherwise the
				// decoded title fills both.
				if (image.has("title") && !image.isNull("title")) {
					newImage.put("description", Uri.decode(image.getString("title")));
					newImage.put("name", Uri.decode(image.getString("title")));
				}
				newImage.put("type", image.getString("type"));
				if (image.has("date"))
					newImage.put("date", image.getString("date"));
				if (image.has("path"))
					newImage.put("path", image.getString("path"));
				if (image.has("hash"))
					newImage.put("hash", image.getString("hash"));
				// Size is read as a long, so files larger than int range keep their true size.
				if (image.has("size"))
					newImage.put("size", image.getLong("size"));
				// Only the presence of "thumbnail" is recorded, whatever its value.
				if (image.has("thumbnail"))
					newImage.put("thumbnail", true);				
				myimages.add(newImage);			
			}

			// Collections.sort is stable, so non-folders keep their input order behind the
			// folders. Folders are compared by lowercase name, an absent name counting as empty.
			Collections.sort(myimages, new Comparator<SmugImage>() {
				@Override
				public int compare(SmugImage lhs, SmugImage rhs) {
					// Sort folders first, otherwise order is maintained
					boolean lhsString = "folder".equals(lhs.get("type"));
					boolean rhsString = "folder".equals(rhs.get("type"));
					if (lhsString && rhsString) {
						String l = (String)lhs.get("name"); 
						String r = (String)rhs.get("name");
						// Folder names compare case-insensitively: "apple" sorts before "Banana",
						// and a folder with no name sorts before any named one.
						return (l == null ? "" : l).toLowerCase().compareTo((r == null ? "" : r).toLowerCase());
					}
					else if (lhsString && !rhsString)
						return -1;
					else if (!lhsString && rhsString)
						return 1;
					return 0;
				}				
			});
			return myimages;
		}
		catch (JSONException e) {
			Log.e("dropfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}
