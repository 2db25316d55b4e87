/*
 * Static operations that connect the Dropbox files API to the app's SnapAlbum and SnapImage
 * objects. get lists a folder page by page, or hands off to search or to local photo albums. Each
 * Dropbox Metadata becomes a JSON record through toJSON, and only records that pass allowed are
 * kept. fromJSON later turns such a record into a SnapAlbum, or into a SnapImage through
 * SnapImageOperations. Album ids are stored URI-encoded by fromJSON and decoded again by delete.
 * Dropbox and parsing failures are logged and rethrown as UserException with the JSON error text,
 * and a rate-limit failure while listing also sets Prefetcher.RATE_LIMITED.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.Prefetcher;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.VideoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapAlbumOperations extends SnapBasicOperations {
    /**
     * Shared formatter for the textual "date" field. It uses the same pattern that SnapImage
     * parses, so the strings written here can be read back there.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ");


	public static void create(Context context, Account account, String title) throws UserException {
        try {
            Bravazo.log("Create folder: " + title);
            // The title is passed as the full Dropbox path of the new folder.
            Account.getDropBoxClient().files().createFolder(title);
        }
        catch (DbxException e) {
            Bravazo.log("", e);
            throw new UserException(R.string.error_json, e);
        }
	}
    public static void delete(Context context, Account account, String id) throws UserException {
        try {
            // Ids are kept URI-encoded by fromJSON, so they are decoded back to a Dropbox path
            // before the delete call.
            Account.getDropBoxClient().files().delete(Uri.decode(id));
        }
        catch (DbxException e) {
            Bravazo.log("", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    public static JSONObject toJSON(Metadata metaData) throws JSONException {
        // Keeps the extension filter on, so files that are not recognised photos or videos give
        // null.
        return toJSON(metaData,false);
    }
    public static JSONObject toJSON(Metadata metaData, boolean allFiles) throws JSONException {
        JSONObject jobj = new JSONObject();
        if (metaData instanceof FileMetadata) {
            FileMetadata file = (FileMetadata)metaData;
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            // Unless allFiles is set, a file must end in one of the listed image extensions or be
            // a supported video. Names are compared in lower case, so "IMG.JPG" counts; anything
            // else yields null instead of a record.
            if (!allFiles) {
                if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".gif")
                        || name.endsWith(".heic") || name.endsWith(".webp") || name.endsWith(".avif")
                        || name.endsWith(".nef") || name.endsWith(".cr2") || name.endsWith(".3fr") || name.endsWith(".arw")
                        || name.endsWith(".dng") || name.endsWith(".crw") || name.endsWith(".bmp") || name.endsWith(".dcs")
                        || name.endsWith(".mrw") || name.endsWith(".nrw") || name.endsWith(".orf") || name.endsWith(".pef")
                        || name.endsWith(".psd") || name.endsWith(".r3d") || name.endsWith(".raf") || name.endsWith(".rw2")
                        ||  name.endsWith(".rwl") || name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".x3f")) {
                    jobj.put("type", "photo");
                } else if (VideoUtils.isSupportedVideo(name)) {
                    jobj.put("type", "video");
                } else {
                    return null;
                }
            }

            // id and path both hold Dropbox's lower-case path, which later serves as the album or
            // image id.
            jobj.put("id", file.getPathLower());
            jobj.put("title", file.getName());
            // The client-modified time is stored twice, as a formatted string and as epoch
            // milliseconds. If it cannot be read, the current time is used for both.
            try {
                jobj.put("date", SnapAlbumOperations.formatter.format(file.getClientModified()));
                jobj.put("date_long", file.getClientModified().getTime());
            }
            catch (Throwable t) {
                jobj.put("date", SnapAlbumOperations.formatter.format(new Date()));
                jobj.put("date_long", System.currentTimeMillis());
            }
            jobj.put("path", file.getPathLower());
            jobj.put("size", file.getSize());
            jobj.put("thumbnail", true);
        }
        else if (metaData instanceof FolderMetadata) {
            // Folder records carry no date or size.
            FolderMetadata folder = (FolderMetadata)metaData;
            jobj.put("type", "folder");
            jobj.put("id", folder.getPathLower());
            jobj.put("title", folder.getName());
            jobj.put("path", folder.getPathLower());
            jobj.put("thumbnail", true);
        }

        // Metadata that is neither a file nor a folder gives an empty object, which allowed
        // rejects because it has no type.
        return jobj;
    }

	public static JSONArray get(Context context, Account account, int contributor, String id) throws UserException {
		// Uses the app-wide album size limit as the listing count.
		return get(context, account, contributor, id, Constants.MAX_ALBUM_SIZE);
	}

	public static JSONArray get(Context context, Account account, int contributor, String id, int count) throws UserException {
        try {
            // Local and network sources skip Dropbox and list albums through the device photo
            // helpers.
            if (contributor == LocalTabHelper.TYPE_LOCAL || contributor == LocalTabHelper.TYPE_NETWORK) {
                return PhotoUtils.getAlbums(context, contributor);
            }
            else {
                ListFolderResult result;
                // A null id lists the root folder.
                if (null == id)
                    id = "";
                Bravazo.log("Quinn - path: " + id);
                // Ids that start with DBSEARCH carry a URI-encoded query after those eight
                // characters. For example, "DBSEARCHcat%20pics" searches for "cat pics".
                if (id.startsWith("DBSEARCH")) {
                    return search(context, account, Uri.decode(id.substring(8)), count);
                }
                // The aliases "/", "root" and "/.ROOTPHOTOS" (the path that getRootPhotos assigns)
                // all map to the empty path, which the Dropbox API treats as the root folder.
                if (id.equals("/") || id.equals("root"))
                    id = "";
                if ("/.ROOTPHOTOS".equals(id)) {
                    id = "";
                }
                Bravazo.log("Getting files for " + id);
                // An id of exactly /vault returns an empty array without making any request.
                if (id.equals("/vault"))
                    return new JSONArray();
                // Deleted entries are excluded from the listing.
                result = Account.getDropBoxClient().files().listFolderBuilder(id).withIncludeDeleted(false).start();
                // entries accumulate across pages until the requested count is reached
                JSONArray array = new JSONArray();
                while (result != null) {
                    for (Metadata metadata: result.getEntries()) {
                        JSONObject jobj = toJSON(metadata);
                        if (allowed(jobj)) {
                            array.put(jobj);
                        }
                    }
                    // The count is checked only after a whole page has been added, so the result
                    // can exceed it. With count 500 and a first page of 2000 allowed entries, all
                    // 2000 are returned and no further request is made.
                    if (array.length() < count && result.getHasMore()) {
                        result = Account.getDropBoxClient().files().listFolderContinue(result.getCursor());
                    }
                    else
                        return array;

                }
            }
        }
        catch (Throwable e) {
            // A rate-limit failure sets the shared Prefetcher flag before it is rethrown like any
            // other failure.
            if (e instanceof RateLimitException) {
                Prefetcher.RATE_LIMITED = true;
            }
            Bravazo.log("", e);
            throw new UserException(R.string.error_json, e);
        }
        return null;
	}

    public static boolean allowed(JSONObject json) {
        if (json != null) {
            // optString gives an empty string for a missing type, so such records are rejected.
            String type = json.optString("type");
            return (type.equals("photo") || type.equals ("folder") || type.equals("video") || type.equals("album"));
        }
        return false;
    }

	public static JSONArray search(Context context, Account account, String query, int count) throws UserException {
        try {
            Bravazo.log("Quinn - query: " + query);
            String id = "";
            // A query of the form "text+&+path" limits the search to that path: "beach+&+/trips"
            // searches for "beach" under "/trips". The separator must follow at least one
            // character, because an index of 0 is not split.
            int idx = query.indexOf("+&+");
            if (idx > 0) {
                id = query.substring(idx + 3);
                query = query.substring(0,idx);
                Bravazo.log("query dropbox " + id  + " = " + query);

            }
            // A query with no asterisk is wrapped in asterisks, so "beach" becomes "*beach*".
            if (!query.contains("*")) {
                query = "*" + query + "*";
            }
            // At most 1000 matches are requested, in a single call with no paging.
            SearchResult result = Account.getDropBoxClient().files().searchBuilder(id,query).withMaxResults(1000L).start();
            if (result != null) {
                JSONArray array = new JSONArray();
                for (SearchMatch sm: result.getMatches()) {
                    JSONObject json = toJSON(sm.getMetadata());
                    // Matches that toJSON turns into null are dropped. Unlike in get, the count
                    // argument does not limit the result here.
                    if (json != null)
                        array.put(json);
                }
                return array;
            }
            else
                return null;
        }
        catch (Throwable e) {
            Bravazo.log("", e);
            throw new UserException(R.string.error_json, e);
        }
	}

	public static Object getImages(Account account, int contributor, String album) throws UserException {
		return null;
	}
	
	public static SnapImage fromJSON(Context context, JSONObject photo) throws UserException {
		try {
		    // Local records are converted by PhotoUtils. The resulting map becomes a SnapAlbum
		    // when its type is folder, and a SnapImage otherwise.
		    if (PhotoUtils.isLocal(photo)) {
		        HashMap<String, Object> properties = PhotoUtils.fromJSON(photo);
                if ("folder".equals(properties.get("type"))) {
                    SnapAlbum album = new SnapAlbum();
                    album.m_data = properties;
                    return album;
                }
                else {
                    SnapImage image = new SnapImage();
                    image.m_data = properties;
                    return image;
                }
            }
		    else {
                // This album is the return value for album and folder records. It also serves as
                // the parent album when a single photo or video is converted below.
                SnapAlbum album = new SnapAlbum();
                String type = photo.getString("type");
                if (type.equals("album") || type.equals("folder")) {
                    album.put("type", type);
                    // Decoding before encoding keeps every id in one encoded form, whether or not
                    // it arrived encoded, so "/a b" and "%2Fa%20b" both become "%2Fa%20b".
                    album.put("id", Uri.encode(Uri.decode(photo.getString("id"))));
                    album.put("title", Uri.decode(photo.getString("title")));
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
                    String title = (String) album.get("title");
                    // Folders whose title contains vault in any letter case are hidden by
                    // returning null. Titles starting with a dot are hidden the same way unless
                    // the show_dot_files preference is on.
                    if (title != null && title.toLowerCase().contains("vault"))
                        return null;
					if (title != null && title.startsWith(".") && !p.getBoolean("show_dot_files", false)) {
						return null;
					}


					if (photo.has("date")) {
						album.put("date", photo.getString("date"));
					}
					// An unreadable date_long is skipped silently, and the album keeps its other
					// fields.
					try {
						if (photo.has("date_long")) {
							album.put("date_long", photo.getLong("date_long"));
						}
					}
					catch (Throwable t) {
					}
					if (photo.has("path")) {
						album.put("path", photo.getString("path"));
					}
					if (photo.has("size")) {
						album.put("size", photo.getLong("size"));
					}
                    // A thumbnail entry of any value marks the album as having a thumbnail.
                    if (photo.has("thumbnail")) {
                        album.put("thumbnail", true);
                    }

                } else {
                    // Other types are converted by wrapping the record in a one-element array for
                    // SnapImageOperations.fromJSON. The first result is returned, or null when
                    // there is none.
                    JSONArray photos = new JSONArray();
                    photos.put(photo);
                    List<SnapImage> imgs = SnapImageOperations.fromJSON(context, album, photos);
                    if (imgs.size() > 0) {
                        return imgs.get(0);
                    }
                    else
                        return null;
                }
                return album;
            }
		}
		catch (Throwable e) {
            // Any failure, including a missing type, id or title key, is logged and rethrown as a
            // UserException.
            Bravazo.log("Exception", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	public static JSONArray getContacts(Context context, Account account) throws UserException {
		    return new JSONArray();
	}
	
	public static SnapAlbum fromContactJSON(JSONObject json) throws UserException {
		try {
			SnapAlbum album = new SnapAlbum();
			album.put("contact", true);
			// Only records with a non-null user_id become contact albums, with both title and
			// username taken from name. All other records return null.
			if (json.has("user_id") && !json.isNull("user_id")) {
				album.put("id", json.getString("user_id"));
				album.put("title", json.getString("name"));
                album.put("username", json.getString("name"));
                return album;
			}
		}
		catch (JSONException e) {
        	Log.e(Constants.LOG_TAG, "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
    	return null;
	}
	public static boolean isOtherAlbum(SnapAlbum album) {
		// Returns true only for the five fixed ids of special albums; any other id, including
		// null, gives false.
		String id = (String)album.get("id");
		if ("CONTACTS".equals(id))
			return true;
		else if ("FAVORITES".equals(id))
			return true;
		else if ("INTERESTINGNESS".equals(id))
			return true;
		else if ("CONTACTLIST".equals(id))
			return true;
		else if ("GROUPLIST".equals(id))
			return true;
		return false;
	}

	public static SnapAlbum getRootPhotos(Context context) {
        context.getResources().getString(R.string.set_rootphotos);
		// get maps the /.ROOTPHOTOS path back to the Dropbox root, so this album lists the root
		// folder.
		SnapAlbum album = new SnapAlbum();
		album.put("id", "ROOTPHOTOS");
		album.put("title", "");
		album.put("sequence", 0);
		album.put("modified", "9998");
		album.put("path", "/.ROOTPHOTOS");
		return album;
	}

	public static SnapAlbum getContactList(Context context) {
        // The fixed CONTACTLIST id is one that isOtherAlbum recognises; the title comes from the
        // string resource.
        String desc = context.getResources().getString(R.string.set_explorecontacts);
		SnapAlbum album = new SnapAlbum();
        album.put("id", "CONTACTLIST");
        album.put("title", desc);
		return album;
	}
	
	public static Object getStats(String filename, int width, int height, int crop) throws UserException {
        return null;
	}
}
