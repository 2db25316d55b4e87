/*
 * Caches and loads album, contact and image listings for one account, and the image bitmaps stored
 * on disk for them. Listings come from the *Operations helper classes, are saved as
 * gzip-compressed JSON in app-private files, and are kept in memory: albums as a JSONArray, image
 * lists behind soft references. getImage looks in the soft bitmap cache first, then the local
 * file, and downloads through the Dropbox client only when the file is empty, calling ensureSpace
 * first so the image folders of other albums can be deleted when free space is low. Most network
 * calls that fail with an invalid-session error log in once and retry. getInstance hands out one
 * shared instance and replaces it whenever a different account is passed.
 */
package com.bravazo.dropfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.data.SmugAlbum;
import com.bravazo.dropfolio.data.SmugComment;
import com.bravazo.dropfolio.data.SmugEXIF;
import com.bravazo.dropfolio.data.SmugImage;
import com.bravazo.dropfolio.data.SmugStatistics;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.http.HttpHelpers;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugMug {
    /**
     * Instance returned by getInstance; a new one, with empty caches and a fresh read of the album
     * file, replaces it when the account compares unequal.
     */
    static private SmugMug INSTANCE = null;
    private Account m_account = null;
    private Context m_context = null;
    /**
     * Raw album listing. The constructor fills it from the FILE_ALBUMS file; it stays null when
     * that file is missing or unreadable, and getAlbums then fetches it from the network.
     */
    private JSONArray m_albums = null;
    /**
     * Image lists keyed by album id. Soft references let the VM drop a list under memory pressure,
     * after which getImages falls back to the album's cache file; cleanup removes entries whose
     * referent is already gone.
     */
    private HashMap<String, SoftReference<List<SmugImage>>> m_images = new HashMap<String, SoftReference<List<SmugImage>>>();
    /**
     * Decoded bitmaps keyed by absolute file path, filled by getImage and putCache and read by
     * checkCache; cleanup replaces the whole map.
     */
    public HashMap<String, SoftReference<Bitmap>> m_bitmaps = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Access-ordered map, because the third constructor argument is true, so each get moves its
     * entry to the end; removeEldestEntry then drops the least recently used entry once more than
     * 75 are held. Example: putting a 76th distinct key removes the key untouched for longest.
     * Bitmaps here are held strongly, unlike in m_bitmaps.
     */
    public LinkedHashMap<String, Bitmap> m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 75;
        }
    };
    /**
     * Strong reference to the list most recently returned by getImages, so that list cannot be
     * collected while it stays the latest one, even if its soft reference in m_images could
     * otherwise be cleared.
     */
    private List<SmugImage> m_lastUsed = null;
    private String m_owner = "";
    /**
     * Both flags are set when readBitmap's retry after an OutOfMemoryError also fails, and
     * getImage resets both before each read. getImage decides on a retry using only the
     * thread-local copy, so one thread's failed decode does not affect a decode running on another
     * thread.
     */
    static boolean oom = false;
    private static final ThreadLocal<Boolean> s_oom = new ThreadLocal<Boolean>();

    public static final java.lang.String CONTACT_IMAGES = "CONTACT_IMAGES";
    public static final java.lang.String GROUP_IMAGES = "GROUP_IMAGES";
    public static final java.lang.String FILE_CONTACTS = "CONTACTLIST";
    public static final java.lang.String FILE_IMAGES = "IMAGES";
    public static final java.lang.String FILE_ALBUMS = "ALBUMS";
	/**
	 * Prefix only: getContactAlbums appends the contact's user id to build that contact's own
	 * cache file name.
	 */
	public static final java.lang.String FILE_CONTACTALBUMS = "CONTACT_";
    public static final java.lang.String FILE_GROUPS = "GROUPLIST";

    /**
     * Frees memory. The album bitmap LRU and the bitmap map are replaced with empty ones, while
     * m_images keeps every list that is still reachable and loses only the entries whose soft
     * reference was cleared. Any Throwable is caught, so the call never throws.
     */
    public void cleanup() {
        try {
            m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > 75;
                }
            };
     		// The keys are copied to an array first, because removing entries while iterating the
     		// live key set would throw ConcurrentModificationException.
     		Object[] keys = m_images.keySet().toArray();
    		for(Object n:keys) {
    			SoftReference<List<SmugImage>> r = m_images.get((String)n);
    			if(r == null || r.get() == null) {
    				m_images.remove((String)n);
    			}
    		}
    		m_bitmaps = new HashMap<String, SoftReference<Bitmap>>();
    		// Asks the VM to collect the bitmaps that the replaced maps no longer reference.
    		System.gc();
        }
        catch(Throwable t) {
        }

    }
    
    /**
     * Limit, in characters, on the in-memory log. Once it is exceeded the buffer is replaced by an
     * empty one rather than trimmed, so all earlier lines are dropped at once.
     */
    private final static int LOG_SIZE = 96 * 1024; 
    /**
     * Filled only when both DEBUG and DEBUG_EMAIL are on; each line gets a Date prefix and a
     * newline.
     */
    public static StringBuilder m_logBuilder = new StringBuilder();

    /**
     * Writes to logcat only when DEBUG is on, and with DEBUG_EMAIL also on appends the line to
     * m_logBuilder as well. Any Throwable is swallowed, so logging cannot interrupt the caller.
     */
    public static void log(String logline)  {
        try {
            if( Constants.DEBUG ) {
                if( Constants.DEBUG_EMAIL ) {
                    if( m_logBuilder.length() > LOG_SIZE)
                        m_logBuilder = new StringBuilder();
                    Log.i("dropfolio", logline);
                    m_logBuilder.append(new Date() + " " + logline + "\n");
                }
                else
                    Log.i("dropfolio", logline);
            }
        }
        catch(Throwable t) {
        }
    }

    /**
     * Like log(String), but includes the throwable's stack trace. The flags are nested the other
     * way round here: nothing is written unless DEBUG_EMAIL is on, logcat then always gets the
     * line, and the buffer gets it only when DEBUG is also on.
     */
    public static void log(String logline, Throwable t)  {
        try {
            if( Constants.DEBUG_EMAIL ) {
                if( Constants.DEBUG ) {
                    if( m_logBuilder.length() > LOG_SIZE)
                        m_logBuilder = new StringBuilder();
                    Log.i("dropfolio", logline, t);
                    // Renders the stack trace into a string so it can be appended to the buffer
                    // alongside the message.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    m_logBuilder.append(new Date() + " " + logline + "\n" + sw.toString() + "\n");
                }
                else
                    Log.i("dropfolio", logline, t);
            }
        }
        catch(Throwable t2) {
        }
    }

    public void setOwner(String owner) {
        m_owner = owner;
    }

    public String getOwner() {
        return m_owner;
    }

    /**
     * Returns the cached instance, or builds a new one when none exists or the stored account
     * compares unequal to the given one. Building reads and parses the album file, so the first
     * call for an account does disk I/O on the calling thread.
     */
    public static SmugMug getInstance(Context context, Account account) {
        if (INSTANCE == null || INSTANCE.getAccount().compareTo(account) != 0)
            INSTANCE = new SmugMug(context, account);

        return INSTANCE;
    }

    public Account getAccount() {
        return m_account;
    }

    /**
     * Package-private, so outside callers go through getInstance. Tries to preload m_albums from
     * the gzip FILE_ALBUMS file: a missing file leaves it null, and any other failure, such as
     * corrupt gzip data or invalid JSON, deletes the file so the next getAlbums refetches the
     * listing.
     */
    SmugMug(Context context, Account account) {
        m_account = account;
        m_context = context;

        try {
            FileInputStream fis = null;
            try {
                long T1 = System.currentTimeMillis();
                fis = SDKHelper.openFileInput(m_context, FILE_ALBUMS);
                GZIPInputStream gzip = new GZIPInputStream(fis);
                BufferedInputStream in = new BufferedInputStream(gzip, 8192);
                byte[] buffer = new byte[4096];
                int n;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(bo, 8192);
                // Copies the decompressed bytes into memory in 4 KB chunks until read returns -1
                // at end of stream.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
                long T2 = System.currentTimeMillis();
                // toString decodes with the platform default charset, which matches the getBytes()
                // call that encodes the text when the file is written.
                String result = bo.toString();
                m_albums = new JSONArray(result);
                long T3 = System.currentTimeMillis();
                // T2 - T1 covers reading and decompressing the file, and T3 - T2 covers the JSON
                // parse.
                Log.i("dropfolio", "album file loaded. " + (T2 - T1) + "ms to read file. " + (T3 - T2) +"ms to parse it.  Total: " + (T3 - T1));

                in.close();
                fis.close();
                out.close();
                bo.close();
            }
            catch (FileNotFoundException e) {
            }
            finally {
                // Closes the file on the error paths too; if this close throws, the outer handler
                // catches it and deletes the file.
                if (fis != null)
                    fis.close();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            SDKHelper.deleteFile(m_context, FILE_ALBUMS);
        }
    }

    /**
     * Overload that leaves sorting to the sortAZ preference.
     */
    public SmugAlbum[] getAlbums(Context context, int lastUpdated, boolean refresh) throws UserException {
        return getAlbums(context, lastUpdated, refresh, true);
    }

    /**
     * Refetches the listing when none is cached or refresh is true, then writes it back to
     * FILE_ALBUMS. It then converts each JSON entry into a SmugAlbum, leaves out the albums the
     * user hid, and sorts when both sort and the sortAZ preference allow. It throws the
     * UserException from the fetch when that fetch fails for a reason other than an invalid
     * session.
     */
    public SmugAlbum[] getAlbums(Context context, int lastUpdated, boolean refresh, boolean sort) throws UserException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The startingLocation preference, "/" by default, is the folder whose albums are listed.
        String folder = preferences.getString("startingLocation", "/");

        if (m_albums == null || refresh) {
            try {
                m_albums = SmugAlbumOperations.get(context, m_account, folder);
            }
            catch (UserException e) {
                // On an invalid-session error it logs in once and repeats the request; a second
                // failure, or any other error, goes to the caller.
                if( e.getResourceText() == R.string.error_invalidsession) {
                    SmugBasicOperations.login(context, m_account);
                    m_albums = SmugAlbumOperations.get(context, m_account, folder);
                }
                else
                    throw e;
            }

            FileOutputStream fos = null;
            try {
                // Saves the fresh listing gzip-compressed in private storage. Write failures are
                // only logged, so the in-memory copy is still used and returned.
                fos = SDKHelper.openFileOutput(m_context, FILE_ALBUMS, Context.MODE_PRIVATE);
                GZIPOutputStream zip = new GZIPOutputStream(fos);
                BufferedOutputStream out = new BufferedOutputStream(zip, 8192);
                out.write(m_albums.toString().getBytes());
                out.flush();
                fos.flush();
                out.close();
                fos.close();
            }
            catch( FileNotFoundException e ) {
                Log.e("dropfolio", "FileNotFound while writing albums file?", e);
            }
            catch( Throwable t ) {
                Log.e("dropfolio", "Problem while writing albums file?", t);
            }
            finally {
                try {
                    if (fos != null)
                        fos.close();
                }
                catch( Throwable t ) {
                }
            }
        }

        SmugAlbum[] albums = null;

        try {
            List<SmugAlbum> albumList = new ArrayList<SmugAlbum>();

            // An album is hidden only when hideAlbums (default true) is on and its own boolean "a"
            // + id is true. Example: an album with id "42" and preference "a42" set to true is
            // left out.
            boolean hideAlbums = preferences.getBoolean("hideAlbums", true);
            for (int i = 0; i < m_albums.length(); ++i) {
                SmugAlbum album = SmugAlbumOperations.fromJSON(m_albums.getJSONObject(i));
                // fromJSON may return null for an entry it cannot convert; such entries are
                // skipped rather than stored as null.
                if (album != null) {
                    String key = (String) album.get("id");
                    boolean hide = hideAlbums && preferences.getBoolean("a" + key, false);
                    if (!hide) {
                        albumList.add(album);
                    }
                }
            }
            
            // The array is sized to the albums actually kept after hiding.
            albums = new SmugAlbum[albumList.size()];
            albumList.toArray(albums);
        }
        catch (JSONException e) {
            Log.e("dropfolio", "Problem getting JSON album?", e);
        }

        // Sorting uses SmugAlbum's natural ordering and runs only when both the sort argument and
        // sortAZ (default false) are true; because the sizes match, toArray writes back into the
        // same array.
        boolean alwaysSort = preferences.getBoolean("sortAZ", false);
        if (sort && alwaysSort) {
            List<SmugAlbum> albumsList = new ArrayList<SmugAlbum>(Arrays.asList(albums));
            Collections.sort(albumsList);
            albums = albumsList.toArray(albums);
        }
        
        return albums;
    }

    /**
     * Returns the account's contacts. Unless refresh is set it first tries the gzip FILE_CONTACTS
     * file; it fetches from the network when that gives nothing, then saves the result back.
     * Entries are converted with fromContactJSON, and the result is always sorted by natural
     * order, with no preference check, unlike albums.
     */
    public SmugAlbum[] getContacts(Context context, boolean refresh) throws UserException {
        JSONArray contacts = null;

        if( !refresh ) {
            try {
                int BUFFER_SIZE = 8192;
                FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
                GZIPInputStream gzip = new GZIPInputStream(fis);
                BufferedInputStream in = new BufferedInputStream(gzip, BUFFER_SIZE);
                byte[] buffer = new byte[1024];
                int n;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(bo, BUFFER_SIZE);
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
                String result = bo.toString();
                contacts = new JSONArray(result);

                in.close();
                fis.close();
                gzip.close();
                out.close();
                bo.close();
            }
            catch (FileNotFoundException e) {
            }
            catch (Throwable t) {
                // An unreadable cache file is deleted; contacts stays null, so the network path
                // below runs.
                SDKHelper.deleteFile(m_context, FILE_CONTACTS);
            }
        }
        
        // Reached with null contacts when refresh was requested, when the file was missing, or
        // when it was just deleted as unreadable.
        if( contacts == null ) {
            try {
                contacts = SmugAlbumOperations.getContacts(context, m_account);
            }
            catch (UserException e) {
                if( e.getResourceText() == R.string.error_invalidsession) {
                    // The login uses the instance's stored context, while the repeated request
                    // uses the caller's context.
                    SmugBasicOperations.login(m_context, m_account);
                    contacts = SmugAlbumOperations.getContacts(context, m_account);
                }
                else
                    throw e;
            }

            try {
                FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, Context.MODE_PRIVATE);
                GZIPOutputStream zip = new GZIPOutputStream(fos);
                BufferedOutputStream out = new BufferedOutputStream(zip, 8192);
                out.write(contacts.toString().getBytes());
                out.flush();
                fos.flush();
                out.close();
                fos.close();
            }
            catch( FileNotFoundException e ) {
                Log.e("dropfolio", "FileNotFound while writing contacts file?", e);
            }
            catch( Throwable t ) {
                Log.e("dropfolio", "Problem while writing contacts file?", t);
            }
        }
        
        SmugAlbum[] newContacts = null;
        
        try {
            List<SmugAlbum> contactList = new ArrayList<SmugAlbum>();
            for (int i = 0; i < contacts.length(); ++i) {
                SmugAlbum a = SmugAlbumOperations.fromContactJSON(contacts.getJSONObject(i));
                if (a != null) {
                    contactList.add(a);
                }
            }

            newContacts = new SmugAlbum[contactList.size()];
            contactList.toArray(newContacts);
        }
        catch (JSONException e) {
            Log.e("dropfolio", "Problem getting JSON contact?", e);
        }

        // Contacts are sorted by natural order on every call.
        List<SmugAlbum> contactList = new ArrayList<SmugAlbum>(Arrays.asList(newContacts));
        Collections.sort(contactList);
        return contactList.toArray(newContacts);
    }

    /**
     * Returns the albums of one contact, cached in a file named FILE_CONTACTALBUMS followed by the
     * user id. It reads, fetches and saves the same way getContacts does, except that a failed
     * fetch is passed straight to the caller with no login and retry. Each converted album gets a
     * "user" entry holding the id and a "contact" entry set to true.
     */
    public SmugAlbum[] getContactAlbums(Context context, String user, boolean refresh) throws UserException {
        JSONArray contacts = null;

        if( !refresh ) {
            try {
                int BUFFER_SIZE = 8192;
                FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_CONTACTALBUMS + user);
                GZIPInputStream gzip = new GZIPInputStream(fis);
                BufferedInputStream in = new BufferedInputStream(gzip, BUFFER_SIZE);
                byte[] buffer = new byte[1024];
                int n;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(bo, BUFFER_SIZE);
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.flush();
                String result = bo.toString();
                contacts = new JSONArray(result);

                in.close();
                fis.close();
                gzip.close();
                out.close();
                bo.close();
            }
            catch (FileNotFoundException e) {
            }
            catch (Throwable t) {
                SDKHelper.deleteFile(m_context, FILE_CONTACTALBUMS + user);
            }
        }

        if( contacts == null ) {
            try {
                // The user id takes the place of the starting folder passed by getAlbums.
                contacts = SmugAlbumOperations.get(context, m_account, user);
            }
            catch (UserException e) {
            	throw e;
            }
            try {
                FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTALBUMS + user, Context.MODE_PRIVATE);
                GZIPOutputStream zip = new GZIPOutputStream(fos);
                BufferedOutputStream out = new BufferedOutputStream(zip, 8192);
                out.write(contacts.toString().getBytes());
                out.flush();
                fos.flush();
                out.close();
                fos.close();
            }
            catch( FileNotFoundException e ) {
                // Write failures go through the class's own log, so they appear only when the
                // debug flags allow.
                log("FileNotFound while writing contacts file?", e);
            }
            catch( Throwable t ) {
                log("Problem while writing contacts file?", t);
            }
        }

        SmugAlbum[] newContacts = null;

        try {
            List<SmugAlbum> contactList = new ArrayList<SmugAlbum>();
            for (int i = 0; i < contacts.length(); ++i) {
                SmugAlbum a = SmugAlbumOperations.fromJSON(contacts.getJSONObject(i));
                if (a != null) {
                    // mark the album as belonging to this contact
                    a.put("user", user);
                    a.put("contact", true);
                    contactList.add(a);
                }
            }

            // Reverses the order in which the listing arrived; if sortAZ is on, the sort below
            // replaces this order.
            Collections.reverse(contactList);

            newContacts = new SmugAlbum[contactList.size()];
            contactList.toArray(newContacts);
        }
        catch (Throwable t) {
            log("Problem getting JSON contact?", t);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean alwaysSort = pref.getBoolean("sortAZ", false);
        if (alwaysSort) {
            List<SmugAlbum> albumsList = new ArrayList<SmugAlbum>(Arrays.asList(newContacts));
            Collections.sort(albumsList);
            newContacts = albumsList.toArray(newContacts);
        }
        
        return newContacts;
    }

    /**
     * Overload with online set to true, so the network may be used.
     */
    public List<SmugImage> getImages(Context context, SmugAlbum album, int lastUpdatedTS, boolean refresh, String baseUrl) throws UserException {
        return getImages(context, album, lastUpdatedTS, refresh, baseUrl, true);
    }
    
    /**
     * Returns one album's image list. Unless refresh is set it tries the soft-referenced list in
     * m_images, then the gzip file IMAGES_<id>; the network is used only when online is true and
     * both miss, or when refresh is set. A fresh fetch updates the count preferences and the cache
     * file. It returns null when no source produced data. The returned list has hidden folders
     * removed and may be sorted, while m_images keeps the unfiltered list.
     */
    public List<SmugImage> getImages(Context context, SmugAlbum album, int lastUpdatedTS, boolean refresh, String baseUrl, boolean online) throws UserException {
        JSONArray images = null;
        List<SmugImage> imagewrapperList = null;

        String key = (String) album.get("id");
        // Example: album id "42" gives the cache file name "IMAGES_42".
        String fileName = FILE_IMAGES + "_" + key;

        File file = SDKHelper.getFileStreamPath(m_context, fileName);
        // Updates the cache file's modification time on each access; ensureSpace orders albums by
        // this time and deletes the image folders of the least recently touched albums first.
        if (file != null)
            file.setLastModified(new Date().getTime());

        if (!refresh) {
            SoftReference<List<SmugImage>> ref = m_images.get(key);
            if (ref != null)
                imagewrapperList = ref.get();
            // The file is read only when the in-memory list is gone; if the list is found, images
            // stays null and no JSON is parsed.
            if( imagewrapperList == null ) {
                try {
                    int BUFFER_SIZE = 8192;
                    long T1 = System.currentTimeMillis();
                    FileInputStream fis = SDKHelper.openFileInput(m_context, fileName);
                    GZIPInputStream gzip = new GZIPInputStream(fis);
                    BufferedInputStream in = new BufferedInputStream(gzip, BUFFER_SIZE);
                    byte[] buffer = new byte[1024];
                    int n;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    BufferedOutputStream out = new BufferedOutputStream(bo, BUFFER_SIZE);
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    out.flush();
                    long T2 = System.currentTimeMillis();
                    String result = bo.toString();
                    images = new JSONArray(result);
                    long T3 = System.currentTimeMillis();
                    Log.i("dropfolio", "Image file loaded. " + (T2 - T1) + "ms to read file. " + (T3 - T2) +"ms to parse it.  Total: " + (T3 - T1));
    
                    in.close();
                    fis.close();
                    gzip.close();
                    out.close();
                    bo.close();
                }
                catch (FileNotFoundException e) {
                }
                catch (Throwable t) {
                    SDKHelper.deleteFile(m_context, fileName);
                }
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // When online is false and refresh is true, neither the caches nor the network are used,
        // so both stay null and the method returns null further down.
        if( online && ((imagewrapperList == null && images == null) || refresh)) {
            try {
                images = SmugImageOperations.getImages(context, this, album, 1);
            }
            catch (UserException e) {
                if( e.getResourceText() == R.string.error_invalidsession) {
                    SmugBasicOperations.login(m_context, m_account);
                    images = SmugImageOperations.getImages(context, this, album, 1);
                }
                else
                    throw e;
            }

            // Counts the entries whose "type" is "photo". A JSON error stops the count early, and
            // whatever was counted up to then is still stored.
            int count = 0;
            try {
                for (int i = 0; i < images.length(); ++i) {
                    JSONObject obj = images.getJSONObject(i);
                    String type = obj.getString("type");
                    if ("photo".equals(type))
                        count++;
                }
            }
            catch (JSONException e) {
            	log("", e);
            }

            if( images != null ) {	 	 
                SharedPreferences.Editor editor = preferences.edit();	 	 
                // The total entry count goes under "a_" + id and the photo count under "c_" + id.
                // Example: 10 entries with 7 photos and 3 folders store 10 and 7. The "a_" key is
                // separate from the "a" + id hide flag.
                editor.putInt("a_" + key, images.length());	 	 
                editor.putInt("c_" + key, count);
                SDKHelper.commit(editor);	 	 
            }

            try {
                // Saves the fresh listing; failures are only logged, and the parsed data is still
                // returned.
                FileOutputStream fos = SDKHelper.openFileOutput(m_context, fileName, Context.MODE_PRIVATE);
                GZIPOutputStream zip = new GZIPOutputStream(fos);
                BufferedOutputStream out = new BufferedOutputStream(zip, 8192);
                out.write(images.toString().getBytes());
                out.flush();
                zip.flush();
                fos.flush();
                out.close();
                zip.close();
                fos.close();
            }
            catch( FileNotFoundException e ) {
                log("FileNotFound while writing images file?", e);
            }
            catch( Throwable t ) {
            	log("Problem while writing images file?", t);
            }
        }
        
        // Rebuilds the wrapper list from JSON when nothing was in memory or new data was just
        // fetched; with no JSON either, there is nothing to return.
        if (imagewrapperList == null || refresh) {
            if( images == null )
                return null;
            imagewrapperList = SmugImageOperations.fromJSON(context, images);
        }
        
        List<SmugImage> imageList = new ArrayList<SmugImage>();
        boolean hideAlbums = preferences.getBoolean("hideAlbums", true);
        // Only entries of type "folder" can be hidden, using the same "a" + id preference as
        // getAlbums; every other entry, including a null one, is kept.
        for (int i = 0; i < imagewrapperList.size(); ++i) {
            SmugImage image = imagewrapperList.get(i);
            if (image != null && "folder".equals(image.get("type"))) {
                String imageKey = (String) image.get("id");
                boolean hide = hideAlbums && preferences.getBoolean("a" + imageKey, false);
                if (!hide) {
                    imageList.add(image);
                }
            }
            else {
                imageList.add(image);
            }
        }

        // Image lists use the "alwaysSort" preference, not the "sortAZ" preference that album and
        // contact-album lists use.
        boolean alwaysSort = preferences.getBoolean("alwaysSort", false);
        if (alwaysSort) {
            Collections.sort(imageList);
        }

        // The unfiltered list is cached, so hiding and sorting are redone from it on every call.
        m_images.put(key, new SoftReference<List<SmugImage>> (imagewrapperList));
        m_lastUsed = imagewrapperList;

        return imageList;
    }

    /**
     * Picks a thumbnail path to stand for a folder. The contact and group keys go to their own
     * pickers. Any other key is looked up under "<root><location>.<key>": one image directory is
     * picked at random and the first file in it with "-Ti" in its name is used. It returns null
     * when any of these steps finds nothing.
     */
    public String getRandomThumbnailFilename(Context context, String key) {
        String filename = null;
        if (FILE_CONTACTS.equals(key)) {
            filename = getRandomContactIcon(context);
        }
        else if (FILE_GROUPS.equals(key)) {
            filename = getRandomGroupIcon(context);
        }
        else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The root is the storageLocation preference, by default the SDK data directory,
            // followed by the relative storage location and the key with a leading dot. Example:
            // key "42" gives the folder root + location + ".42".
            String path = preferences.getString("storageLocation", SDKHelper.getDataDirectory(context));
            File save = new File(path + SDKHelper.getStorageLocation(context) + "." + key);
            if (save.exists()) {
                String[] dirs = save.list();
                if (dirs != null && dirs.length > 0) {
                    // A String[] uses the identity hash code, and list() returns a new array on
                    // each call, so the seed, and with it the chosen directory, varies between
                    // calls.
                    Random r = new Random(dirs.hashCode());
                    int na = 0;
                    // With a single entry the index stays 0 and no random number is drawn.
                    if (dirs.length > 1)
                        na = r.nextInt(dirs.length);
                    File child = new File(save, dirs[na]);
                    String children[] = child.list();
                    if (children != null && children.length > 0) {
                        String c = null;
                        for (int i = 0; i < children.length; ++i) {
                            // indexOf > 0 needs "-Ti" to appear after at least one character, so a
                            // name that starts with "-Ti" is not matched; getImage names thumbnail
                            // files "<id>-Ti.jpg".
                            if (children[i].indexOf("-Ti") > 0) {
                                c = children[i];
                                break;
                            }
                        }
                        if (c != null)
                            filename = "/" + dirs[na] + "/" + c;
                    }
                }
            }
            if (filename != null) {
                save = new File(save, filename);
                filename = save.getAbsolutePath();
            }
        }
        return filename;
    }

    /**
     * Returns a random entry directly under "<root><location>.contacticons", file or directory,
     * with no "-Ti" filtering; returns null when that folder is missing or empty.
     */
    public String getRandomContactIcon(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String path = preferences.getString("storageLocation", SDKHelper.getDataDirectory(context));
        File parent = new File(path + SDKHelper.getStorageLocation(context) + ".contacticons");
        File save = null;
        if( parent.exists() ) {
            String[] dirs = parent.list();
            if (dirs != null && dirs.length > 0) {
                Random r = new Random(dirs.hashCode());
                int na = 0;
                if (dirs.length > 1)
                    na = r.nextInt(dirs.length);
                save = new File(parent, dirs[na]);
            }
        }
        return save == null ? null : save.getAbsolutePath();
    }

    /**
     * Uses the first existing folder among .INTERESTINGNESS, .FAVORITES and .CONTACTS, in that
     * order, then applies the same rule as getRandomThumbnailFilename: a random subdirectory and
     * the first "-Ti" file in it. It returns null when none of the folders exists.
     */
    public String getRandomGroupIcon(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String path = preferences.getString("storageLocation", SDKHelper.getDataDirectory(context));
        File parent = new File(path + SDKHelper.getStorageLocation(context) + ".INTERESTINGNESS");
        if( !parent.exists() ) {
            parent = new File(path + SDKHelper.getStorageLocation(context) + ".FAVORITES");
            if( !parent.exists() ) {
                parent = new File(path + SDKHelper.getStorageLocation(context) + ".CONTACTS");
            }
        }
        File save = null;
        String filename = null;
        if( parent.exists() ) {
            String[] dirs = parent.list();
            if (dirs != null && dirs.length > 0) {
                Random r = new Random(dirs.hashCode());
                int na = 0;
                if (dirs.length > 1)
                    na = r.nextInt(dirs.length);
                save = new File(parent, dirs[na]);
                String children[] = save.list();
                if (children != null && children.length > 0) {
                    String c = null;
                    for (int i = 0; i < children.length; ++i) {
                        if (children[i].indexOf("-Ti") > 0) {
                            c = children[i];
                            break;
                        }
                    }
                    if (c != null)
                        filename = "/" + dirs[na] + "/" + c;
                }
            }
            if( filename != null ) {
                save = new File(parent, filename);
                save = new File(save.getAbsolutePath());
            }
        }
        // Returns null whenever no "-Ti" file was found, even when a directory was picked.
        return filename != null ? save.getAbsolutePath() : null;
    }

    /**
     * Finds an image's cached thumbnail without using the network: the first "-Ti" file in
     * "<root><location>.<albumID>/.<imageID>/". It returns null when the directory or such a file
     * is missing.
     */
    public String getImageFilename(Context context, String albumID, String imageID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String path = preferences.getString("storageLocation", SDKHelper.getDataDirectory(context));
        File file = new File(path + SDKHelper.getStorageLocation(context) + "." + albumID + "/." + imageID + "/");
        String filename = null;

        if (file != null && file.exists()) {
            String[] files = file.list();

            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].indexOf("-Ti") > 0) {
                        filename = files[i];
                        break;
                    }
                }
            }
        }
        if (filename != null) {
            file = new File(file, filename);
            filename = file.getAbsolutePath();
        }

        return filename;
    }

    /**
     * Builds the expected local path of an image without checking that it exists. A trailing
     * ".jpg" is removed, then "-Ti.jpg" is added when path ends with "album" and ".jpg" otherwise.
     * Example: fileId "p1.jpg" with an album path gives "p1-Ti.jpg" inside the directory
     * ".p1.jpg", because the directory keeps the unstripped id.
     */
    public String getImageFileURL(Context context, String key, String fileId, String path) {
        String fileId2 = fileId;
        if (fileId2.endsWith(".jpg"))
            fileId2 = fileId2.substring(0, fileId2.lastIndexOf('.'));
        if( path.endsWith("album") ) {
            fileId2 += "-Ti.jpg";
        }
        else {
            fileId2 += ".jpg";
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String rootpath = preferences.getString("storageLocation", SDKHelper.getDataDirectory(context));
        File file = new File(rootpath + SDKHelper.getStorageLocation(context) + "." + key + "/." + fileId + "/");
        file = new File(file, fileId2);

        return file.getAbsolutePath();
    }

    /**
     * Returns a bitmap only while its soft reference still holds it and it is not recycled.
     * Otherwise it returns null and leaves the stale entry in the map.
     */
    public Bitmap checkCache(String filename) {
        SoftReference<Bitmap> bitmapRef = m_bitmaps.get(filename);
        if (bitmapRef != null) {
            Bitmap bm = bitmapRef.get();
            if( bm != null ) {
            	if( !bm.isRecycled() ) {
            		return bm;
            	}
            }
        }
        return null;
    }

    /**
     * Null bitmaps are ignored, so the map never holds a reference to null.
     */
    public void putCache(String filename, Bitmap bm) {
        if( bm != null )
            m_bitmaps.put(filename, new SoftReference<Bitmap>(bm));
    }       

    /**
     * Returns the bitmap for one image, trying the soft cache, then the file on disk, then a
     * download. It throws error_nosdcard when the default root is used and external storage is not
     * mounted. It returns null when the task is cancelled between steps, or when decoding fails
     * after the retry. When size is not -1 the result is cropped square and scaled.
     */
    public Bitmap getImage(Context context, Activity ui, ICancelTask task, TextView txt, String key, String fileId, SmugImage image, String path, int size,
            boolean thumb) throws UserException {
        Bitmap bitmap = null;
        String fileId2 = fileId;
        if (fileId2.endsWith(".jpg"))
            fileId2 = fileId2.substring(0, fileId2.lastIndexOf('.'));
        // The "-Ti" suffix marks thumbnail files. Thumb requests and paths ending in "album" or
        // "/picture" use it; all other requests use the plain ".jpg" name.
        if( thumb || path.endsWith("album") || path.endsWith("/picture")) {
            fileId2 += "-Ti.jpg";
        }
        else {
            fileId2 += ".jpg";
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ui);
        String rootpath = preferences.getString("storageLocation", SDKHelper.getDataDirectory(ui));
		// External storage is checked only when the root is the default data directory; a custom
		// storageLocation skips the check.
		if( rootpath.equals(SDKHelper.getDataDirectory(ui)) ) {
			String state = Environment.getExternalStorageState();        
			if( !Environment.MEDIA_MOUNTED.equals(state) ) {
				throw new UserException(R.string.error_nosdcard);
			}		
		}            

        File path2 = new File(rootpath + SDKHelper.getStorageLocation(context) + "." + key + "/." + fileId + "/");
        path2.mkdirs();

        File file = new File(path2, fileId2);

        // Cached under the absolute path, the same key that checkCache and putCache use.
        SoftReference<Bitmap> bitmapRef = m_bitmaps.get(file.getAbsolutePath());
        if (bitmapRef != null) {
            bitmap = bitmapRef.get();
    		if( bitmap != null ) {
    			if( !bitmap.isRecycled() )
    				return bitmap;
    		}
        }

        // Returns before any disk or network work when the task is already cancelled.
        if( task != null && task.isCancelled() ) {
        	return null;
        }
        
        // Locking on the SmugImage makes concurrent loads of the same image wait for each other,
        // so two threads never download into its file at once; loads of different images still run
        // in parallel.
        synchronized (image) {

            // Creates the album folder and then the image folder; mkdir returns false for a folder
            // that already exists, and that result is ignored.
            File parent = new File(rootpath + SDKHelper.getStorageLocation(context) + "." + key + "/");
            parent.mkdir();
            parent = new File(parent, "." + fileId + "/");
            parent.mkdir();

            path2.mkdirs();

            // File.length is 0 both for a missing file and for an empty one, so either case leads
            // to a download.
            boolean download = file.length() == 0;

            if( download ) {
            	// Views may only be changed on the UI thread, so the "downloading" text is posted
            	// there with runOnUiThread, and only for a GalleryActivity with a text view.
            	if( ui != null && txt != null && ui instanceof GalleryActivity ) {
    				ui.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if( ui instanceof GalleryActivity )
    							txt.setText(R.string.thumb_downloading);
    						txt.setVisibility(View.VISIBLE);
    					}
    				});
    			}

                // May delete other albums' files, and throws when too little space can be freed,
                // which ends this load before any download.
                ensureSpace(ui, key);
            	// The last argument is true when the image has a "downsample" entry.
            	downloadBitmap(context, task, m_account, file, image, thumb, image.get("downsample") != null);
            }

            if( task != null && task.isCancelled() ) {
            	return null;
            }
            // Both flags are cleared so the check below reflects only this read.
            oom = false;
            s_oom.set(Boolean.FALSE);
            bitmap = readBitmap(file, ui instanceof ThumbnailActivity);

            // A null bitmap that is not due to running out of memory leads to deleting the file,
            // downloading it again and decoding once more. After an out-of-memory failure the file
            // is not downloaded again and null is returned.
            if( bitmap == null && !Boolean.TRUE.equals(s_oom.get())) {
                log("Error reading bitmap from file on 1st try, retrying: " + file.getAbsolutePath() + " file.length: " + file.length() + " " + file.canRead());

                if( task != null && task.isCancelled() ) {
                	return null;
                }
                boolean delete = file.delete();
                log("Deleting file before redownloading: " + delete);
                if( task != null && task.isCancelled() ) {
                	return null;
                }
            	downloadBitmap(context, task, m_account, file, image, thumb, image.get("downsample") != null);
                if( task != null && task.isCancelled() ) {
                	return null;
                }
                bitmap = readBitmap(file, ui instanceof ThumbnailActivity);
                
                if( bitmap == null ) {
                    log("Error reading bitmap from file on 2nd try: " + file.getAbsolutePath() + " file: " + file.length() + " " + file.canRead());
                }
            }

            // -1 means no resizing; any other value crops and scales, as resizeBitmap describes.
            if( size != -1)
                bitmap = resizeBitmap(bitmap, size);
            // The cache key does not include size, so a later call for the same file with a
            // different size gets this bitmap from the cache unchanged.
            if( bitmap != null )
                m_bitmaps.put(file.getAbsolutePath(), new SoftReference<Bitmap>(bitmap));
        }// synchronized
        
        return bitmap;
    }

    /**
     * Writes the image into file through the Dropbox client. Thumb requests get a 256x256 icon,
     * and video names get a best-fit 1024x768 thumbnail. Other images get a best-fit thumbnail
     * chosen from the longer screen side, or on screens of 1280 px and more the original file,
     * which is then scaled and rotated locally. Any failure deletes the file and throws
     * UserException.
     */
    public static void downloadBitmap(Context context, ICancelTask task, Account account, File file, SmugImage image, boolean thumb, boolean small)
            throws UserException {
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(file);
            String filename = file.getAbsolutePath();
            if( thumb ) {
                System.out.println("get thumbnail: " + image.get("path"));
                Account.getDropBox().getThumbnail((String) image.get("path"), fo, DropboxAPI.ThumbSize.ICON_256x256, DropboxAPI.ThumbFormat.JPEG, null);
            }
            else if (filename.endsWith(".mp4.jpg") || filename.endsWith(".3gp.jpg") || filename.endsWith(".3gpp.jpg")){
                Account.getDropBox().getThumbnail((String) image.get("path"), fo, DropboxAPI.ThumbSize.BESTFIT_1024x768, DropboxAPI.ThumbFormat.JPEG, null);
            } else{
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(dm);
                // size is the longer screen side in pixels, whatever the orientation. Example: a
                // 720x1280 screen gives 1280, which selects the original-file branch.
                int size = dm.widthPixels;
                if( dm.heightPixels > size )
                    size = dm.heightPixels;                
                // Below 800 it requests 640x480, from 800 to 1023 it requests 960x640, from 1024
                // to 1279 it requests 1024x768, and from 1280 up it downloads the original.
                if (size < 800){
                    Account.getDropBox().getThumbnail((String) image.get("path"), fo, DropboxAPI.ThumbSize.BESTFIT_640x480, DropboxAPI.ThumbFormat.JPEG, null);
                } else if (size <= 1023){
                    Account.getDropBox().getThumbnail((String) image.get("path"), fo, DropboxAPI.ThumbSize.BESTFIT_960x640, DropboxAPI.ThumbFormat.JPEG, null);
                } else if (size <= 1279){
                    Account.getDropBox().getThumbnail((String) image.get("path"), fo, DropboxAPI.ThumbSize.BESTFIT_1024x768, DropboxAPI.ThumbFormat.JPEG, null);
                }else{
                    // large screens: fetch the original and scale it down locally
                    Account.getDropBox().getFile((String) image.get("path"), null, fo, null);
                    // Originals of 60 KB or less are kept exactly as downloaded; larger ones are
                    // re-encoded at a size matched to the screen.
                    if (file.length() > 60 * 1024){
                        int w,h;
                        // Example: a longer side of 1280 falls in the >= 1180 tier and targets
                        // 1280x800 with size 1320, or 1440x900 on high-memory devices; 1700
                        // targets 1600x900.
                        if (size >= 1760){
                            w = 1920; h = 1080; size = 1920;
                        } else if( size >= 1600 ) {
                            w = 1600; h = 900; size = 1600;
                        } else if( size >= 1180 ) {
                            w = 1280; h = 800; size = 1320;
                            if( SDKHelper.isHighMemory(context) ) {
                                w = 1440; h = 900; size = 1440;
                            }
                        } else {
                            w = dm.widthPixels; h = dm.heightPixels;
                            size -= 100;
                        }

                        // The EXIF orientation is read before the file is overwritten below, since
                        // the re-encoded JPEG no longer carries it.
                        String orientation = SDKHelper.getPhotoOrientation(file.getAbsolutePath());

                        Bitmap bm = null;
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        // inJustDecodeBounds reads only the dimensions, without allocating pixels,
                        // so the image size can choose the loader: downsampling when a side
                        // exceeds 2048, plain resizing otherwise.
                        BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                        if (opt.outHeight > 2048 || opt.outWidth > 2048)
                            bm = HttpHelpers.loadDownsampledBitmap(file, size, w, h, true);
                        else
                            bm = HttpHelpers.loadResizedBitmap(file, size, w, h, true);
                        
                        // Rotation errors, such as a non-numeric orientation, are printed, and the
                        // unrotated bitmap is kept.
                        try {
                            if (orientation != null) {
                                int d = 0;
                                // These are the standard EXIF orientation codes: 3 means a
                                // 180-degree turn, 6 means 90 and 8 means 270; other values leave
                                // the bitmap as it is.
                                int o = Integer.valueOf(orientation);
                                if (o == 3) {
                                    d = 180;
                                } else if (o == 8) {
                                    d = 270;
                                } else if (o == 6) {
                                    d = 90;
                                }
                                if (d != 0) {
                                    Matrix mRotate = new Matrix();
                                    mRotate.postRotate(d);
                                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mRotate, true);
                                }
                            }
                        }
                        catch(Throwable t) {
                            t.printStackTrace();
                        }
                        if (bm != null) {
                            try {
                                // Replaces the downloaded original with the scaled bitmap, saved
                                // as a JPEG at quality 94.
                                FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
                                FileOutputStream fos2 = new FileOutputStream(file.getAbsoluteFile());
                                BufferedOutputStream out = new BufferedOutputStream(fos, 2048);
                                bm.compress(Bitmap.CompressFormat.JPEG, 94, out);
                                out.flush();
                                out.close();
                                fos2.close();
                            }
                            catch( Exception e ) {
                            	log("", e);
                            }
                            // Recycled once written, because getImage decodes the image again from
                            // the file.
                            bm.recycle();
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
        	// The partial file is deleted so getImage's zero-length check downloads it again next
        	// time. A message containing "404 not found", in any case, becomes error_image404;
        	// anything else becomes error_badhttp carrying the cause.
        	log("", t);
            file.delete();
            String message = t.toString();
            System.out.println("exception message: " + message);
            if (message.toLowerCase().contains("404 not found")) {
                throw new UserException(R.string.error_image404);
            }
            throw new UserException(R.string.error_badhttp, t);
        }
        finally {
            try {
                if (fo != null)
                    fo.close();
            }
            catch( Throwable t2 ) {
            }
        }
    }

    /**
     * Decodes the file, asking SDKHelper for high-quality options unless thumb is true. After an
     * OutOfMemoryError it closes the file, runs the GC and tries once more, setting the OOM flags
     * if that also fails. It returns null on every failure, and also when BitmapFactory cannot
     * decode the data.
     */
    private static Bitmap readBitmap(File file, boolean thumb) {
    	Bitmap bitmap = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file.getAbsolutePath());
            BufferedInputStream in = new BufferedInputStream(fi, 8192);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            if( !thumb )
            	SDKHelper.setHighQuality(opt);
            bitmap = BitmapFactory.decodeStream(in, null, opt);
            in.close();
            fi.close();
        }
        catch( OutOfMemoryError e ) {
            try{
                if (fi != null)
                    fi.close();
                System.gc();
                fi = new FileInputStream(file.getAbsolutePath());
                BufferedInputStream in = new BufferedInputStream(fi, 8192);
                BitmapFactory.Options opt = new BitmapFactory.Options();
               	SDKHelper.setHighQuality(opt);
                bitmap = BitmapFactory.decodeStream(in, null, opt);
                in.close();
                fi.close();
            }
            catch( Throwable t2 ) {
                oom = true;
                s_oom.set(Boolean.TRUE);
        		log("Error reading bitmap: " + file.getAbsolutePath(), t2);
            }
        }
        catch (Throwable t) {
    		log("Error reading bitmap: " + file.getAbsolutePath(), t);
        }
    	return bitmap;
    }

    /**
     * Fetches comments for an album or an image, as the album flag selects, logs in and retries
     * once on an invalid session, and converts the JSON.
     */
    public List<SmugComment> getComments(Activity ui, boolean album, String key, int lastUpdatedTS) throws UserException {
        JSONArray comments = null;
        try {
            comments = SmugCommentOperations.getComments(ui.getBaseContext(), m_account, album, key);
        }
        catch (UserException e) {
            if( e.getResourceText() == R.string.error_invalidsession) {
                SmugBasicOperations.login(ui.getBaseContext(), m_account);
                comments = SmugCommentOperations.getComments(ui.getBaseContext(), m_account, album, key);
            }
            else
                throw e;
        }
        return SmugCommentOperations.fromJSON(comments);
    }

    /**
     * Same fetch, login and retry pattern for statistics; the key is passed through unchanged.
     */
    public SmugStatistics getStats(Activity ui, boolean album, String key) throws UserException {
        JSONObject stats = null;
        try {
            stats = SmugStatOperations.getStats(m_account, album, key);
        }
        catch (UserException e) {
            if( e.getResourceText() == R.string.error_invalidsession) {
                SmugBasicOperations.login(ui.getBaseContext(), m_account);
                stats = SmugStatOperations.getStats(m_account, album, key);
            }
            else
                throw e;
        }
        return SmugStatOperations.fromJSON(stats);
    }

    /**
     * Same pattern for one image's EXIF data.
     */
    public SmugEXIF getEXIF(Activity ui, String imageKey) throws UserException {
        JSONObject exif = null;
        try {
            exif = SmugEXIFOperations.getEXIF(m_account, imageKey);
        }
        catch (UserException e) {
            if( e.getResourceText() == R.string.error_invalidsession) {
                SmugBasicOperations.login(ui.getBaseContext(), m_account);
                exif = SmugEXIFOperations.getEXIF(m_account, imageKey);
            }
            else
                throw e;
        }
        return SmugEXIFOperations.fromJSON(exif);
    }

    /**
     * Uploads through SmugUploadOperations, logging in and retrying once on an invalid session,
     * and returns the raw response text.
     */
    public String uploadImage(Context context, Activity ui, String id, String title, String description, String tags, boolean isPrivate, boolean isFamily,
            boolean isFriends, String filename, String image) throws UserException {
        String response = null;

        try {
            response = SmugUploadOperations.upload(context, m_account, id, title, description, tags, isPrivate, filename, image);
        }
        catch (UserException e) {
            if( e.getResourceText() == R.string.error_invalidsession) {
                SmugBasicOperations.login(ui.getBaseContext(), m_account);
                response = SmugUploadOperations.upload(context, m_account, id, title, description, tags, isPrivate, filename, image);
            }
            else
                throw e;
        }

        return response;
    }

    /**
     * Measures free bytes under the storage root and returns at once when they exceed
     * RESERVE_FREE_SPACE. Otherwise it deletes image files album by album, least recently touched
     * first, skipping the album named by key, until about FREE_SPACE_GC_SIZE bytes are freed or
     * the albums run out. It throws error_freespace when under 1 KB was freed and under 1 MB is
     * free.
     */
    public void ensureSpace(Context context, String key) throws UserException {
        int spaceSaved = 0;
        long space = Long.MAX_VALUE;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String path = preferences.getString("storageLocation", SDKHelper.getDataDirectory(context));
        File file = new File(path + SDKHelper.getStorageLocation(context));

        try {
            file.mkdirs();
            StatFs stat = new StatFs(file.getPath());
            // Both factors are widened to long before multiplying; for example 4096 bytes times
            // 1,000,000 blocks is 4,096,000,000, which would overflow an int.
            space = ((long)stat.getBlockSize()) * ((long)stat.getAvailableBlocks());
            if( space <= Constants.RESERVE_FREE_SPACE){
                log("EnsureSpace space, not enough left: " + (space - Constants.RESERVE_FREE_SPACE));
            }
            else {
                return;
            }
            
            // Checked again under the lock, so a thread that waited sees the space already freed
            // by the thread before it and does not delete more.
            synchronized (this) {
                stat = new StatFs(file.getPath());
                space = ((long)stat.getBlockSize()) * ((long)stat.getAvailableBlocks());
                if( space <= Constants.RESERVE_FREE_SPACE){
                   // Uses the cached listing when there is one, otherwise fetches it from the
                   // network.
                   SmugAlbum[] albums = getAlbums(context, 0, false);
                   HashMap<Long, String> dateMap = new HashMap<Long, String>();
               
                   if (albums != null) {
                        long index = 0;
                       // order the albums by when their image lists were last used
                       for (SmugAlbum album : albums) {
                            index++;
                           String albumKey = (String) album.get("id");
                           // An album whose cache file is absent has lastModified 0 and sorts
                           // first. The map is keyed by time, so albums with the same timestamp
                           // overwrite each other and only the last one stays a candidate.
                           File key_date = SDKHelper.getFileStreamPath(m_context, FILE_IMAGES + "_" + albumKey);
                           if (key_date != null)
                               dateMap.put(key_date.lastModified(), albumKey);
                           else
                               dateMap.put(index, albumKey);
                       }
                       // Ascending order puts the least recently touched albums first, because
                       // getImages updates this timestamp on every access.
                       List<Long> dates = new ArrayList<Long>(dateMap.keySet());
                       Collections.sort(dates);
                       
                       // getNextKey removes times from the front of dates and skips the album
                       // currently being loaded.
                       String name = getNextKey(dateMap, dates, key);
                       while( name != null ) {
                           if( spaceSaved >= Constants.FREE_SPACE_GC_SIZE )
                               break;
                           // The album's ".<id>" folder; each child in it is one image's
                           // directory.
                           File dir = new File(file, "." + name + "/");
                           File[] dirs = dir.listFiles();
                            if( dirs != null ) {
                               for( File item:dirs ) {
                                   // Deletes every file in an image directory and removes empty
                                   // directories. spaceSaved adds each file's length before the
                                   // delete, whether or not the delete succeeds.
                                   if( spaceSaved <= Constants.FREE_SPACE_GC_SIZE ) {
                                       File[] files = item.listFiles();
                                       if( files != null ) {
                                           if( files.length == 0 ) {
                                               log("DELETE dir: " + item.getAbsolutePath());
                                               item.delete();
                                           }
                                           else {
                                               for (File sub : files) {
                                                   spaceSaved += sub.length();
                                                   log("DELETE file: " + sub.getAbsolutePath());
                                                   sub.delete();
                                               }
                                           }
                                       }
                                   }
                                   else {
                                       break;
                                   }
                               }
                               }
                           name = getNextKey(dateMap, dates, key);
                       }
                       log("EnsureSpace - GC'd: " + spaceSaved);
                   }
                }
            }
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }

    // If an exception was thrown before space was measured, space is still Long.MAX_VALUE and
    // nothing is thrown.
    if( spaceSaved < 1024 && space < 1024 * 1024 )
        throw new UserException(R.string.error_freespace);
    }
    
    /**
     * Removes the oldest time from dates and returns its album id; when that id equals key, it
     * removes the next time as well and returns that album instead. It returns null when dates
     * runs out. Example: dates [t1, t2] with t1 mapping to key gives t2's album and leaves dates
     * empty.
     */
    public String getNextKey(HashMap<Long, String> dateMap, List<Long> dates, String key) {
        String newKey = null;
        if (dates.size() > 0) {
            long date = dates.remove(0);
            if (dateMap.get(date).equals(key)) {
                if (dates.size() > 0)
                    newKey = dateMap.get(dates.remove(0));
            } else {
                newKey = dateMap.get(date);
            }
        }
        return newKey;
    }

    /**
     * Only its full alpha matters: with SRC_IN, the bitmap is kept only where this mask was
     * painted.
     */
    final static int color = 0xff424242;
    /**
     * Shared rectangles for the common 50-px case; they are static and shared across calls, so
     * they must not be changed.
     */
    final static Rect rect50 = new Rect(0, 0, 50, 50); 
    final static RectF rectF50 = new RectF(rect50);
    /**
     * Returns null for null input, and the original bitmap when the roundedCorners preference
     * (default true) is off. Otherwise it crops a non-square bitmap to a centred square on the
     * shorter side and returns a copy with rounded corners, a radius of 14 % of the side; for
     * example 50 px gives 7 px.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
    	Bitmap copy = null;
        if( bitmap == null )
            copy = null;
        else if( !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("roundedCorners", true) )
            copy = bitmap;
        else {
            if( bitmap.getWidth() != bitmap.getHeight() ) {
                if( bitmap.getWidth() >= bitmap.getHeight())
                    bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight());
                else
                    bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth());    
            }
            
            // ARGB_8888 gives the copy an alpha channel, so the cut corners stay transparent.
            copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(copy);
            
            Rect rect;
            RectF rectF;
            if( bitmap.getWidth() == 50 ) { //optimization to save a few allocations and speed things up
                rect = rect50;
                rectF = rectF50;
            }
            else {
                rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());    
                rectF = new RectF(rect);
            }
            float roundPx = bitmap.getWidth() * 0.14f;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Starts from fully transparent pixels, so only the rounded mask has alpha.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps the source pixels only where the mask already has alpha, which removes
            // the corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return copy;
    }
    
	/**
	 * Returns null for null input and returns bitmaps already within px on both sides unchanged,
	 * without cropping them square. A larger bitmap is centre-cropped to its shorter side and
	 * scaled so that side becomes px. Example: 400x300 with px 100 crops from x = 50 to 300x300,
	 * then scales by 1/3 to 100x100.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int px) {
        if( bitmap == null )
            bitmap = null;
        else if( bitmap.getWidth() > px || bitmap.getHeight() > px ) {
            Matrix matrix = new Matrix();

			if( bitmap.getWidth() >= bitmap.getHeight()) {
                matrix.postScale((float)px/(float)bitmap.getHeight(), (float)px/(float)bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
			}
			else {
                matrix.postScale((float)px/(float)bitmap.getWidth(), (float)px/(float)bitmap.getWidth());
                bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
			}
        }
        return bitmap;
    }
	
	/**
	 * get also makes the entry the most recently used. A recycled bitmap gives null but stays in
	 * the map until it is evicted.
	 */
	public Bitmap checkAlbumCache(String filename) {
		Bitmap bm = m_albumBitmaps.get(filename);
		
		if( bm != null ) {
    		if( bm.isRecycled() ) {
    			bm = null;
    		}
		}
		return bm;
	}	

	/**
	 * Null is ignored; adding a new key may evict the least recently used entry once more than 75
	 * are held.
	 */
	public void putAlbumCache(String filename, Bitmap bm) {
        if( bm != null ) {
            m_albumBitmaps.put(filename, bm); 
        }
	}	
}
