package com.bravazo.dropfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.NaturalKey;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.dropfolio.Application;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapComment;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.data.SnapStatistics;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.ContractVerifyingComparator;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.LocationUtils;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.MetaUtils;
import com.bravazo.sharedlibrary.NASort;
import com.bravazo.sharedlibrary.PhotoStorageUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.VideoPosterRequestContext;
import com.bravazo.sharedlibrary.database.PhotoMetadata;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance exists per account through getInstance. Its album arrays and image-list cache are
 * per instance, while the bitmap caches are static and survive instance replacement.
 */
public class Bravazo {
	static final int color = 0xff424242;
	/**
	 * Caps m_images at eight album lists; the ninth put evicts the oldest inserted entry.
	 */
	private static final int MAX_IMAGE_CACHE_ENTRIES = 8;
	/**
	 * Minimum wait before the single rate-limit retry in downloadBitmap; a random
	 * 0..RATE_LIMIT_RETRY_JITTER_MS is added, giving 2000 to 3000 ms.
	 */
	private static final long RATE_LIMIT_RETRY_BASE_DELAY_MS = 2000;
	private static final long RATE_LIMIT_RETRY_JITTER_MS = 1000;
	/**
	 * Serialises location lookups in loadMetadata across threads, so concurrent metadata loads do
	 * not write the same location twice.
	 */
	private static final Object mGeoLock = new Object();
	
	/**
	 * Matches the digits at the start of a name, used by extractLeadingNumber; "12 Rome" matches
	 * "12" and "Rome 12" matches nothing.
	 */
	static Pattern pattern = Pattern.compile("^\\d+");
	/**
	 * Used by DateComparator to parse "date" strings when no date_long is present; the pattern
	 * carries its own zone offset.
	 */
	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ");
	/**
	 * Parses image "date" strings during refresh in getImages, which sets it to GMT before each
	 * use.
	 */
	private static SimpleDateFormat sDateParser = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ");

	/**
	 * Current singleton, replaced by getInstance when the account differs and cleared by
	 * clearMemoryCaches.
	 */
	public static Bravazo INSTANCE = null;
	
	/**
	 * Decoded bitmaps keyed by absolute cache-file path, filled by getImage and cleared when
	 * cached files for refreshed images are deleted.
	 */
	public static ImageCache m_bitmaps = new ImageCache();
	/**
	 * Access-ordered LinkedHashMap (third argument true) whose removeEldestEntry drops the least
	 * recently used album bitmap once the map holds more than 75 entries.
	 */
	@SuppressWarnings("serial")
	public static LinkedHashMap <String, Bitmap> m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 75;
		}
	};

	/**
	 * File and directory names for the contact and group lists; getRandomThumbnailFilename treats
	 * these two ids as special albums.
	 */
	public static final String FILE_CONTACTS = "CONTACTLIST";
	public static final String FILE_GROUPS = "GROUPLIST";
	public static final String CONTACT_IMAGES = "CONTACT_IMAGES";
	public static final String GROUP_IMAGES = "GROUP_IMAGES";
	/**
	 * Cleared before each bitmap read in getImage; getImage retries the download only while this
	 * stays false after a failed read.
	 */
	static boolean oom = false;
	
	/**
	 * Prefix of image-list cache files; the full name is "IMAGES_" followed by the album id or its
	 * MD5.
	 */
	public static final String FILE_IMAGES = "IMAGES";
	public static final String FILE_CONTACTALBUMS = "CONTACT_";
	/**
	 * Set when ensureSpace finds free space below the reserve; nothing in this class resets it.
	 */
	public static boolean mLowSpace = false;

	public Account m_account = null;
	public Context m_context = null;
	/**
	 * Parsed album lists per tab type, loaded from disk by the constructor and replaced after each
	 * fetch in getAlbums; null means nothing is loaded yet.
	 */
	private JSONArray m_serviceAlbums;
	private JSONArray m_localAlbums;
	private JSONArray m_networkAlbums;
	/**
	 * File name the current m_networkAlbums was read from or written to. The network album file
	 * name comes from LocalTabHelper.albumFileVariable and can change, so getAlbums rereads the
	 * file when the names differ.
	 */
	private String m_networkAlbumName = null;
	/**
	 * Image lists per album id, held through SoftReference so the collector can reclaim them; the
	 * map is insertion-ordered, so eviction past eight entries drops the first album inserted, not
	 * the least used.
	 */
	@SuppressWarnings("serial")
	private Map<String, SoftReference<List<SnapImage>>> m_images = new LinkedHashMap<String, SoftReference<List<SnapImage>>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<List<SnapImage>>> eldest) {
			return size() > MAX_IMAGE_CACHE_ENTRIES;
		}
	};
	/**
	 * Strong reference to the list most recently stored by getImages, which keeps that one list
	 * from being reclaimed through its soft reference.
	 */
	private List<SnapImage>m_lastUsed = null;
	private String m_owner = "";
	
	final static Rect rect50 = new Rect(0, 0, 50, 50);
	final static RectF rectF50 = new RectF(rect50);

	/**
	 * Reads the three gzip-compressed album files (service, network, local) into memory. A missing
	 * file leaves that array null so getAlbums fetches it. Any other failure deletes that file, so
	 * a corrupt file is refetched instead of failing again. Service files go through SDKHelper
	 * storage, while the others use the context's private files.
	 */
	@SuppressWarnings("ConstantConditions")
	Bravazo(Context context, Account account) {
		m_account = account;
		m_context = context;
		m_serviceAlbums = null;
		m_localAlbums = null;
		m_networkAlbums = null;
		m_networkAlbumName = null;
		
		try {
			long time = System.currentTimeMillis();
			// The whole decompressed file is copied into memory before parsing, because JSONArray
			// parses only from a complete string.
			FileInputStream fis = SDKHelper.openFileInput(m_context, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
			GZIPInputStream zis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(zis, 8192);
			byte[] buffer = new byte[4096];
			int count;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
			while ((count = bis.read(buffer)) != -1)
				bos.write(buffer, 0, count);
		
			bos.flush();

			long read = System.currentTimeMillis();
			// ByteArrayOutputStream.toString decodes with the platform default charset, the same
			// charset getBytes uses when getAlbums writes the file.
			String json = os.toString();
			m_serviceAlbums = new JSONArray(json);
			long parsed = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (read - time) + "ms to read file. " + (parsed - read) + "ms to parse it.  Total: " + (parsed - time));
			
			bis.close();
			fis.close();
			bos.close();
			os.close();
			
		} catch (FileNotFoundException ignore) {
		} catch (Throwable t) {
			t.printStackTrace();
			// Deletes the unreadable service album file so the next getAlbums call fetches a fresh
			// list.
			SDKHelper.deleteFile(m_context, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
		}
		
		try {
			long time = System.currentTimeMillis();
			String filename = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
			FileInputStream fis = m_context.openFileInput(filename);
			GZIPInputStream zis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(zis, 8192);
			byte[] buffer = new byte[4096];
			int count;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
			while ((count = bis.read(buffer)) != -1)
				bos.write(buffer, 0, count);
		
			bos.flush();

			long read = System.currentTimeMillis();
			String json = os.toString();
			m_networkAlbums = new JSONArray(json);
			// Recording the file name lets getAlbums reuse this array only while the network album
			// file name is unchanged.
			m_networkAlbumName = filename;
			long parsed = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (read - time) + "ms to read file. " + (parsed - read) + "ms to parse it.  Total: " + (parsed - time));
			
			bis.close();
			fis.close();
			bos.close();
			os.close();
			
		} catch (FileNotFoundException ignore) {
		} catch (Throwable t) {
			log("", t);
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
		}
		
		try {
			long time = System.currentTimeMillis();
			FileInputStream fis = m_context.openFileInput(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
			GZIPInputStream zis = new GZIPInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(zis, 8192);
			byte[] buffer = new byte[4096];
			int count;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
			while ((count = bis.read(buffer)) != -1)
				bos.write(buffer, 0, count);
		
			bos.flush();

			long read = System.currentTimeMillis();
			String json = os.toString();
			m_localAlbums = new JSONArray(json);
			long parsed = System.currentTimeMillis();
			Log.i(Constants.LOG_TAG, "album file loaded. " + (read - time) + "ms to read file. " + (parsed - read) + "ms to parse it.  Total: " + (parsed - time));
			
			bis.close();
			fis.close();
			bos.close();
			os.close();
			
		} catch (FileNotFoundException ignore) {
		} catch (Throwable t) {
			t.printStackTrace();
			m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_LOCAL));
		}
	}
	
	/**
	 * Replaces the image-list map with a new empty one that keeps the same eight-entry cap; the
	 * replacement must repeat removeEldestEntry or the cap would be lost.
	 */
	public void clearImageListCache() {
		m_images = new LinkedHashMap<String, SoftReference<List<SnapImage>>>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<List<SnapImage>>> eldest) {
				return size() > MAX_IMAGE_CACHE_ENTRIES;
			}
		};
	}
	
	/**
	 * Replaces the static album-bitmap LRU with an empty 75-entry one and empties the shared
	 * ImageCache; any failure is swallowed.
	 */
	public void cleanup() {
		try {
			m_albumBitmaps = new LinkedHashMap<String, Bitmap>(100, 0.75f, true) {
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					return size() > 75;
				}
			};
			m_bitmaps.clear();
		} catch (Throwable ignore) {}
	}
	
	/**
	 * Drops the singleton after emptying its caches, so the next getInstance builds a new instance
	 * that rereads the album files.
	 */
	public static void clearMemoryCaches() {
		if (INSTANCE != null) {
			INSTANCE.clearCaches();
			INSTANCE = null;
		}
	}
	
	/**
	 * Empties the in-memory album arrays and both bitmap caches; the gzip files on disk are kept,
	 * so the next read reloads from them rather than the network.
	 */
	public void clearCaches() {
		m_serviceAlbums = null;
		m_localAlbums = null;
		m_networkAlbums = null;
		m_networkAlbumName = null;
		m_images.clear();
		m_bitmaps.clear();
		m_albumBitmaps.clear();
		m_lastUsed = null;
	}
	
	public static void log(String message) {
		Logger.log(message);
	}
	
	public static void log(String message, Throwable t) {
		Logger.log(message, t);
	}
	
	public void setOwner(String name) {
		m_owner = name;
	}
	
	public String getOwner() {
		return m_owner;
	}

	/**
	 * Reuses INSTANCE only when its account compares equal to the argument; otherwise it builds a
	 * new one. It keeps the application context so the long-lived instance does not hold on to an
	 * activity.
	 */
	public static Bravazo getInstance(Context context, Account account) {
		if (INSTANCE == null || INSTANCE.getAccount().compareTo(account) != 0)
			INSTANCE = new Bravazo(context.getApplicationContext(), account);
		return INSTANCE;
	}
	
	public Account getAccount() {
		return (m_account);
	}
	
	/**
	 * Keeps every entry that is not a SnapAlbum, in the original order.
	 */
	public static SnapImage [] filterImages(SnapImage [] images) {
		List<SnapImage> list = new ArrayList<SnapImage>();
		
		for (SnapImage image : images) {
			if (image instanceof SnapAlbum)
				continue;
			
			list.add(image);
		}
		
		SnapImage [] sorted = new SnapImage[list.size()];
		list.toArray(sorted);
		
		return (sorted);
	}
	
	/**
	 * Keeps SnapAlbum entries as they are and converts plain images that report isAlbum through
	 * toAlbum, so folder-typed images also appear as albums.
	 */
	public static SnapAlbum [] filterAlbums(SnapImage [] images) {
		List<SnapAlbum> list = new ArrayList<SnapAlbum>();
		
		for (SnapImage image : images) {
			if (image instanceof SnapAlbum)
				list.add((SnapAlbum)image);
			else if (image.isAlbum())
				list.add(image.toAlbum());
		}
		
		SnapAlbum [] sorted = new SnapAlbum[list.size()];
		list.toArray(sorted);
		
		return (sorted);
	}

	/**
	 * Returns the root albums when the starting location is empty or a root marker. Otherwise it
	 * returns a single placeholder album for the configured starting folder, so callers can open
	 * that folder directly.
	 */
	public SnapAlbum [] getStartingAlbums(Context context, boolean refresh, int type) throws UserException {
		String location = SDKHelper.getSessionString(context, "startingLocation", "");
		if (type != PhotoUtils.TYPE_SERVICE)
			location = LocalTabHelper.getLocalStartingLocation(context, type, "root");
		
		// "root" is the default for non-service tabs; any location containing "_root" is also
		// treated as the root.
		if (location.equals("") || location.equals("root") || location.contains("_root"))
			return getRootAlbums(context, 0, refresh, type);

		// Service ids are URI-encoded, matching the encoded form getAlbums uses for the same
		// location. Network placeholders get their connection fields from
		// LoadSMBPhotos.loadIntoAlbumMap instead of a path.
		SnapAlbum placeholder = new SnapAlbum();
		if (type == PhotoUtils.TYPE_SERVICE)
			placeholder.put("id", Uri.encode(location));
		else
			placeholder.put("id", location);
		placeholder.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
		if (type == PhotoUtils.TYPE_NETWORK) {
			LoadSMBPhotos.loadIntoAlbumMap(context, placeholder.m_data);
		} else {
			placeholder.put("path", location);
		}
	
		return (new SnapAlbum[]{placeholder});
	}

	
	/**
	 * realRoot true skips the starting-location shortcut in getAlbums, so the true service root is
	 * listed even when a starting folder is set.
	 */
	public SnapAlbum [] getRealRootAlbums(Context context, int page, boolean refresh) throws UserException {
		SnapImage [] images = getAlbums(context, page, refresh, true, true, LocalTabHelper.TYPE_SERVICE);
		
		return filterAlbums(images);
	}

	/**
	 * Lists the albums of the given tab type, honouring any starting location, and keeps only
	 * album entries.
	 */
	public SnapAlbum [] getRootAlbums(Context context, int page, boolean refresh, int type) throws UserException {
		SnapImage [] images = getAlbums(context, page, refresh, true, false, type);
		
		return filterAlbums(images);
	}

	/**
	 * Lists the service root and keeps only non-album images.
	 */
	public SnapImage [] getRootImages(Context context, int page, boolean refresh) throws UserException {
		SnapImage [] images = getAlbums(context, page, refresh, true);
		
		return filterImages(images);
	}

	public SnapImage [] getAlbums(Context context, int page, boolean refresh, int type) throws UserException {
		return getAlbums(context, page, refresh, true, false, type);
	}
	
	public SnapImage [] getAlbums(Context context, int page, boolean refresh, boolean firstcall) throws UserException {
		return getAlbums(context, page, refresh, firstcall, false, LocalTabHelper.TYPE_SERVICE);
	}
	
	/**
	 * Lists the albums of a tab. With a non-root starting location (and realRoot false) it lists
	 * that folder's contents through getImages. Otherwise it uses the cached root array, fetching
	 * and persisting a new one when none is loaded or refresh is set. Entries are then filtered by
	 * hidden-album preferences and sorted. It returns null when the starting folder yields no
	 * list, or when parsing fails and the failure is logged.
	 */
	public SnapImage [] getAlbums(Context context, int page, boolean refresh, boolean firstcall, boolean realRoot, int type) throws UserException {
		log("Robin - get albums type: " + type);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String location = SDKHelper.getSessionString(context, "startingLocation", "");
		// Non-service tabs keep their starting location per type; a refresh also clears
		// LoadLocalAlbums' caches so local folders are rescanned.
		if (type != PhotoUtils.TYPE_SERVICE) {
			location = LocalTabHelper.getLocalStartingLocation(context, type, "root");
			if (refresh)
				LoadLocalAlbums.clearCaches();
		}
			
		// Starting-folder path: the folder's images stand in for the root, and "root_folders"
		// records 1 or 0 for whether any sub-folder was found.
		if (!realRoot && !location.equals("") && !location.equals("root") && !location.contains("_root")) {
			SnapAlbum placeholder = new SnapAlbum();
			if (type == PhotoUtils.TYPE_SERVICE)
				placeholder.put("id", Uri.encode(location));
			else
				placeholder.put("id", location);
			placeholder.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
			if (type == PhotoUtils.TYPE_NETWORK) {
				LoadSMBPhotos.loadIntoAlbumMap(context, placeholder.m_data);
			} else {
				placeholder.put("path", location);
			}
			
			List<SnapImage> list = getImages(context, placeholder, page, refresh, "");
			if (list != null) {
				SnapImage [] images = new SnapImage[list.size()];
				list.toArray(images);

				boolean folders = false;
				for (SnapImage snapImage : images) {
					if (snapImage != null && snapImage.isAlbum()) {
						folders = true;
						break;
					}
				}
	
				SharedPreferences.Editor editor = sp.edit();
				// remember whether the starting folder contains folders
				editor.putInt("root_folders", folders ? 1 : 0);
				editor.apply();

				return (images);
			}
			
			return null;
		}

		// Local and network fetches start from "root"; the service fetch passes an empty starting
		// location.
		JSONArray ja = null;
		String startingLocation = "";
		if (type == LocalTabHelper.TYPE_SERVICE)
			ja = m_serviceAlbums;
		else if (type == LocalTabHelper.TYPE_LOCAL) {
			ja = m_localAlbums;
			startingLocation = "root";
		} else if (type == LocalTabHelper.TYPE_NETWORK) {
			startingLocation = "root";
			
			// The network array is reused only if it came from the same file name as the current
			// network album file; otherwise the file is reread. A corrupt file is deleted, and a
			// null array forces a fetch below.
			try {
				long time = System.currentTimeMillis();
				String filename = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
				if (filename.equals(m_networkAlbumName)) {
					ja = m_networkAlbums;
				} else {

					FileInputStream fis = m_context.openFileInput(filename);
					GZIPInputStream zis = new GZIPInputStream(fis);
					BufferedInputStream bis = new BufferedInputStream(zis, 8192);
					byte[] buffer = new byte[4096];
					int count;
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
					while ((count = bis.read(buffer)) != -1)
						bos.write(buffer, 0, count);
					
					bos.flush();

					long read = System.currentTimeMillis();
					String json = os.toString();
					ja = new JSONArray(json);
					m_networkAlbums = ja;
					m_networkAlbumName = filename;
					long parsed = System.currentTimeMillis();
					Log.i(Constants.LOG_TAG, "album file loaded. " + (read - time) + "ms to read file. " + (parsed - read) + "ms to parse it.  Total: " + (parsed - time));

					bis.close();
					fis.close();
					bos.close();
					os.close();
				}
			} catch (FileNotFoundException ex) {
				ja = null;
			} catch (Throwable t) {
				log("", t);
				m_context.deleteFile(LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
				ja = null;
			}
		}
		
		// Fetches when nothing is cached or refresh is set. An invalid-session error triggers one
		// login and one repeat of the call; any other UserException propagates.
		if (ja == null || refresh) {
			try {
				ja = SnapAlbumOperations.get(context, m_account, type, startingLocation);
			} catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					SnapBasicOperations.login(context, m_account);
					ja = SnapAlbumOperations.get(context, m_account, type, startingLocation);
				} else {
					throw e;
				}
			}
	
			// Stores the fresh array for its tab. For network, the file name is recorded too, so
			// the reuse check above matches the file written next.
			if (type == LocalTabHelper.TYPE_SERVICE)
				m_serviceAlbums = ja;
			else if (type == LocalTabHelper.TYPE_LOCAL)
				m_localAlbums = ja;
			else if (type == LocalTabHelper.TYPE_NETWORK) {
				m_networkAlbums = ja;
				m_networkAlbumName = LocalTabHelper.albumFileVariable(context, type);
			}
			// Reports a foreground refresh under the tab's refresh key. This runs before the file
			// write, so it is recorded even if writing fails.
			RefreshUtils.doingForegroundRefresh(m_context, LocalTabHelper.refreshVariable(context, type));
			
			// Service files go through SDKHelper storage and other tabs through the context's
			// private files, matching where the constructor reads them.
			try {
				FileOutputStream fos;
				if (type == LocalTabHelper.TYPE_SERVICE)
					fos = SDKHelper.openFileOutput(m_context, LocalTabHelper.albumFileVariable(context, type), 0);
				else
					fos = m_context.openFileOutput(LocalTabHelper.albumFileVariable(context, type), 0);
				GZIPOutputStream zos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(zos, 8192);
				bos.write(ja.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
				
				// purge the cached image lists for the service root
				if (type == LocalTabHelper.TYPE_SERVICE) {
					// After a new service root list, the cached image lists for the root
					// ("ROOTPHOTOS") and for the encoded starting location are deleted, along with
					// all in-memory image lists, so folder contents are refetched.
					String path = FILE_IMAGES + "_" + SDKHelper.MD5("ROOTPHOTOS");
					SDKHelper.deleteFile(m_context, path);
					path = FILE_IMAGES + "_" + SDKHelper.MD5(Uri.encode(location));
					SDKHelper.deleteFile(m_context, path);
					
					m_images.clear();
				}
			} catch (FileNotFoundException e) {
				Log.e(Constants.LOG_TAG, "FileNotFound while writing albums file?", e);
			} catch (Throwable t) {
				Log.e(Constants.LOG_TAG, "Problem while writing albums file?", t);
			}
		}
		
		// Builds SnapImage objects from the JSON. Each entry gets a "sequence" equal to its index
		// in the array, which the comparators later use as a stable tiebreak.
		SnapImage [] snapimages = null;
		try {
			List<SnapImage> list = new ArrayList<SnapImage>();
			
			// Hiding is on by default; an album is hidden when the preference "a" plus its id is
			// true.
			boolean hideAlbums = sp.getBoolean("hideAlbums", true);
			int folders = 0;
			for (int i = 0; i < ja.length(); i++) {
				SnapImage image = SnapAlbumOperations.fromJSON(m_context, ja.getJSONObject(i));
				if (image == null)
					continue;

				String id = (String)image.get("id");
				String path = (String)image.get("path");
				image.put("sequence", i);

				// The "/vault" path is left out of the root listing whatever the preferences say.
				if ("/vault".equals(path))
					continue;
				
				if (hideAlbums && sp.getBoolean("a" + id, false))
					continue;

				list.add(image);
				if (image instanceof SnapAlbum)
					folders++;
			}

			// Unlike the starting-folder branch, which stores 0 or 1, this stores the actual count
			// of SnapAlbum entries kept.
			SharedPreferences.Editor editor = sp.edit();
			// remember how many folders the root contains
			editor.putInt("root_folders", folders);
			editor.apply();

			snapimages = new SnapImage[list.size()];
			list.toArray(snapimages);
		} catch (JSONException e) {
			Log.e(Constants.LOG_TAG, "Problem getting JSON album?", e);
		}
		
        try {
			// Sort keys come from the active tab's album sort preferences, default 2 (date) and
			// not reversed. A sort failure is logged, and the unsorted array, or null, is
			// returned.
			snapimages = applySort(snapimages, sp.getInt(LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.activeTab(context)), 2), sp.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, LocalTabHelper.activeTab(context)), false), type);
        } catch (Throwable t) {
        	log("", t);
        }
        
        return (snapimages);
	}
	
	/**
	 * Orders by the "sequence" stamped at load time. Entries without one sort after those that
	 * have one: a null left side returns 1, a null right side returns -1.
	 */
	public static int compareSequence(SnapImage lhs_image, SnapImage rhs_image) {
		Integer lhs_sequence = (Integer)lhs_image.get("sequence");
		Integer rhs_sequence = (Integer)rhs_image.get("sequence");
		
		if (lhs_sequence != null && rhs_sequence != null)
			return lhs_sequence.compareTo(rhs_sequence);
		
		if (lhs_sequence == null && rhs_sequence == null)
			return 0;
		
		if (lhs_sequence == null)
			return 1;
		
		return -1;
	}
        
    /**
     * Compare 1 or 2 is a date order and any other value is a name order. For the date order the
     * direction flag is inverted, so false gives newest or highest sequence first. For the name
     * order, true reverses an ascending sort. The array is reused when sizes match, so the
     * caller's array may be overwritten.
     */
    public SnapImage[] applySort(SnapImage[] snapimages, int compare, boolean direction, int type) {
		if (compare == 1 || compare == 2) {
			List<SnapImage> list = new ArrayList<SnapImage>(Arrays.asList(snapimages));
			// While a network or local tab is active, entries are ordered by their date_long
			// millisecond value; otherwise service albums come before images and keep server order
			// by sequence.
			if (PhotoUtils.isNetworkOrLocalActive(Application.sInstance.getApplicationContext()))
				Collections.sort(list, new SizeComparator("date_long", !direction));
			else
				Collections.sort(list, new Comparator<SnapImage>() {
					@Override
					public int compare(SnapImage lhs, SnapImage rhs) {
						if (lhs instanceof SnapAlbum && !(rhs instanceof SnapAlbum)) {
							return -1;
						}
						else if (!(lhs instanceof SnapAlbum) && rhs instanceof SnapAlbum) {
							return 1;
						}						
						
						int sequence = compareSequence(lhs, rhs);
						// With direction false the sequence result is negated, so with sequences
						// 0,1,2 the order becomes 2,1,0.
						if (!direction) {
							if (sequence < 0) {
								return (1);
							}
							if (sequence > 0) {
								return (-1);
							}
							return 0;
						}
						
						return (sequence);
					}
				});
				
			snapimages = list.toArray(snapimages);
		} else {
			List<SnapImage> list = new ArrayList<SnapImage>(Arrays.asList(snapimages));
			// The remote-config flag "new_sort" chooses naturalSort over SnapImage's own
			// compareTo.
			if (RemoteConfig.bool("new_sort"))
				naturalSort(list);
			else
				Collections.sort(list);
			if (direction)
				Collections.reverse(list);
			snapimages = list.toArray(new SnapImage[list.size()]);
		}
		
		return snapimages;
	}
	
	/**
	 * Returns the contact list as albums. A cached gzip file is used unless refresh is set;
	 * otherwise the list is fetched, with one login retry on an invalid session, and saved back.
	 * The result is sorted by SnapAlbum's natural ordering.
	 */
	public SnapAlbum [] getContacts(Context context, boolean refresh) throws UserException {
		JSONArray ja = null;
		
		if (!refresh) {
			try {
				FileInputStream fis = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
				GZIPInputStream zis = new GZIPInputStream(fis);
				BufferedInputStream bis = new BufferedInputStream(zis, 8192);
				byte[] buffer = new byte[1024];
				int count;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
				while ((count = bis.read(buffer)) != -1)
					bos.write(buffer, 0, count);
			
				bos.flush();

				String json = os.toString();
				ja = new JSONArray(json);
				
				bis.close();
				fis.close();
				zis.close();
				bos.close();
				os.close();
			} catch (FileNotFoundException ex) {
				ja = null;
			} catch (Throwable t) {
				// A corrupt contact file is deleted, and ja stays null, so the list is fetched
				// below.
				SDKHelper.deleteFile(m_context, FILE_CONTACTS);
			}
		}

		if (ja == null) {
			try {
				ja = SnapAlbumOperations.getContacts(context, m_account);
			} catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					SnapBasicOperations.login(m_context, m_account);
					ja = SnapAlbumOperations.getContacts(context, m_account);		
				} else {
					throw e;
				}
			}

			try {
				FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, 0);
				GZIPOutputStream zos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(zos, 8192);
				bos.write(ja.toString().getBytes());
				bos.flush();
				fos.flush();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				Log.e(Constants.LOG_TAG, "FileNotFound while writing contacts file?", e);
			} catch (Throwable t) {
				Log.e(Constants.LOG_TAG, "Problem while writing contacts file?", t);
			}
		}
		
		SnapAlbum [] snapAlbums = null;
		try {
			List<SnapAlbum> list = new ArrayList<SnapAlbum>();
			for (int i = 0; i < ja.length(); i++) {
				SnapAlbum image = SnapAlbumOperations.fromContactJSON(ja.getJSONObject(i));
				if (image != null)
					list.add(image);
			}
			snapAlbums = new SnapAlbum[list.size()];
			list.toArray(snapAlbums);
		} catch (JSONException e) {
			Log.e(Constants.LOG_TAG, "Problem getting JSON contact?", e);
		}
		
		// Arrays.asList copies the result into a new list, and toArray writes the sorted order
		// back into the same array when the sizes match.
		List<SnapAlbum> list = new ArrayList<SnapAlbum>(Arrays.asList(snapAlbums));
		Collections.sort(list);
		snapAlbums = list.toArray(snapAlbums);
        
        return (snapAlbums);
	}
	
	/**
	 * Returns the leading number of a name only when it has at most three digits, else -1. For
	 * example "042 beach" gives 42, "2024 trip" gives -1 because four digits fail the length
	 * check, and "beach" gives -1.
	 */
	public static long extractLeadingNumber(String item) {
		try {
			Matcher matcher = pattern.matcher(item);
			if (matcher.find())
			{
				String match = matcher.group();
				if (match.length() < 4)
					return (Long.parseLong(matcher.group()));
			}
		} catch (Throwable t) {
			/* fall through  and return -1 */
		}
		
		return (-1);
	}
	
	/**
	 * Sorts an album's contents. The starting folder uses the album sort preferences through
	 * applySort; any other folder uses its own thumbnail sort keys (preference name plus album
	 * id), falling back to the tab-wide keys and then to 2. Any failure is logged, and the list is
	 * returned in whatever order it reached.
	 */
	public List<SnapImage> sortImages(Context context, SnapAlbum album, List<SnapImage> list) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);

		try {
			String id = (String) album.get("id");
			int compare = -1;
			boolean direction = false;
			String startingLocation = SDKHelper.getSessionString(context, "startingLocation", "");
			if (!PhotoUtils.isService(album.m_data)) {
				startingLocation = LocalTabHelper.getLocalStartingLocation(context, PhotoUtils.getType(album.m_data), "root");
			}
			
			// The starting location is compared with the album id in both raw and URI-decoded
			// form, because service ids are stored encoded.
			if (startingLocation != null && (startingLocation.equals(Uri.decode(id)) || startingLocation.equals(id))) {
				SnapImage[] snapimages = new SnapImage[list.size()];
				list.toArray(snapimages);
				snapimages = applySort(snapimages, sp.getInt(LocalTabHelper.sortAlbumsVariable(context, PhotoUtils.getType(album.m_data)), 2), sp.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(context, PhotoUtils.getType(album.m_data)), false), LocalTabHelper.activeTab(context));
				list = new ArrayList<SnapImage>(Arrays.asList(snapimages));
			} else {
				// Per-folder settings default to -1 so a missing value can be told apart and
				// replaced by the tab-wide setting.
				compare = sp.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)) + id, -1);
				direction = sp.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)) + id, false);
				if (compare == -1) {
					compare = sp.getInt(LocalTabHelper.sortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)), 2);
					direction = sp.getBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, PhotoUtils.getType(album.m_data)), false);
				}
				
		        // Cases: 1 date taken, 2 date, 3 size, 4 name, 5 extension. For the numeric keys
		        // the stored direction is inverted before use, so false means largest or newest
		        // first. For name and extension it is passed as it is, so false means A to Z. Any
		        // other value leaves the list unsorted.
		        switch (compare) {
		        case 1:
		        	Collections.sort(list, new SizeComparator("date_taken_long", !direction));
		        	break;
		        case 2:
		        	// Local items carry a date_long millisecond value; others are compared through
		        	// DateComparator, which parses the "date" string when date_long is missing.
		        	if (PhotoUtils.isLocal(album.m_data))
						Collections.sort(list, new SizeComparator("date_long", !direction));
		        	else
		        		Collections.sort(list, new DateComparator("date", !direction));
		        	break;
		        case 3:
		        	Collections.sort(list, new SizeComparator("size", !direction));
		        	break;
		        case 4:
		        	if (RemoteConfig.bool("new_sort")) {
			        	naturalSort(list);
			        	if (direction) {
			        		Collections.reverse(list);
			        	}
		        	} else {
		        		// A failed name sort is rethrown unless "log_sort_violations" is on; then
		        		// the sort is repeated with the comparator wrapped in
		        		// ContractVerifyingComparator.
		        		try {
				        	Collections.sort(list, new StringComparator("name", direction, true));
		        		} catch (Throwable t) {
		        			if (RemoteConfig.bool("log_sort_violations")) {
		        				Collections.sort(list, new ContractVerifyingComparator<>(new StringComparator("name", direction, true)));
		        			} else {
		        				throw t;
		        			}
		        		}
		        	}
		        	break;
		        case 5:
		        	Collections.sort(list, new StringComparator("ext", direction, false));
		        	break;
		        }
			}
		} catch (Throwable t) {
			log("", t);
		}

		return (list);
	}
	
	/**
	 * Defaults network to true, which lets a missing list be fetched.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum album, int theSequence, boolean refresh, String theName) throws UserException {
		return (getImages(context, album, theSequence, refresh, theName, true));
	}
	
	public List<SnapImage> getImages(Context context, SnapAlbum album, int theSequence, boolean refresh, String theName, boolean network) throws UserException {
		return (getImages(context, album, theSequence, refresh, theName, network, false));
	}
	
	/**
	 * Returns an album's contents as a filtered, sorted list. It looks first in m_images, then in
	 * the gzip cache file, then in the network when network or cached allows. On refresh it also
	 * deletes cached metadata and image files of entries dated after the cache file was last
	 * written. m_images keeps the unfiltered list, while the caller gets the
	 * hidden-folder-filtered and sorted copy.
	 */
	public List<SnapImage> getImages(Context context, SnapAlbum album, int theSequence, boolean refresh, String theName, boolean network, boolean cached) throws UserException {
		sDateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
		String id = (String)album.get("id");
		// Ids starting with "DBSEARCH" always refetch, so their results are never served from
		// cache.
		if (id != null && id.startsWith("DBSEARCH"))
			refresh = true;
		
		if (refresh)
			LoadLocalAlbums.clearCaches();

		// Legacy installs first try the file named with the raw id; when that file is absent, the
		// MD5 of the id is used. When id is null, file stays null unless the legacy lookup
		// produced one.
		String path = FILE_IMAGES + "_" + id;
		File file = null;
		if (IAP.isLegacy(context)) {
			if (PhotoUtils.isService(album.m_data))
				file = SDKHelper.getFileStreamPath(m_context, path);
			else
				file = m_context.getFileStreamPath(path);
		}
		if (file == null || !file.exists()) {
			if (id != null) {
				path = FILE_IMAGES + "_" + SDKHelper.MD5(id);
				if (PhotoUtils.isService(album.m_data))
					file = SDKHelper.getFileStreamPath(m_context, path);
				else
					file = m_context.getFileStreamPath(path);
			}
		}

		List<SnapImage> list = null;
		JSONArray ja = null;
		long filelastmodified = 0;
		
		// The cache file's modification time marks what the cache already holds. It stays 0 when
		// there is no file, which makes every dated entry count as newer during a refresh.
		if (file != null) {
			filelastmodified = file.lastModified();
		}

		if (!refresh) {
			// A soft reference may already be cleared, in which case the lookup falls through to
			// the disk file.
			SoftReference<List<SnapImage>> memoryValue = m_images.get(id);
			if (memoryValue != null)
				list = memoryValue.get();

			if (list == null) {
				try {
					long time = System.currentTimeMillis();
					FileInputStream fis;
					if (PhotoUtils.isService(album.m_data))
						fis = SDKHelper.openFileInput(m_context, path);
					else
						fis = m_context.openFileInput(path);
					GZIPInputStream zis = new GZIPInputStream(fis);
					BufferedInputStream bis = new BufferedInputStream(zis, 8192);
					byte[] buffer = new byte[1024];
					int count;
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
					while ((count = bis.read(buffer)) != -1)
						bos.write(buffer, 0, count);
				
					bos.flush();
	
					long read = System.currentTimeMillis();
					String json = os.toString();
					ja = new JSONArray(json);
					long parsed = System.currentTimeMillis();
					Log.i(Constants.LOG_TAG, "Image file loaded. " + (read - time) + "ms to read file. " + (parsed - read) + "ms to parse it.  Total: " + (parsed - time));
					
					bis.close();
					fis.close();
					zis.close();
					bos.close();
					os.close();

				} catch (FileNotFoundException ignore) {
				} catch (Throwable t) {
					// A corrupt image-list file is deleted, so the next call fetches instead of
					// failing again.
					if (PhotoUtils.isService(album.m_data))
						SDKHelper.deleteFile(m_context, path);
					else
						m_context.deleteFile(path);

				}
			}
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Fetches when nothing was loaded or refresh is set, as long as network or cached permits
		// it. When cached is true and fetching fails with anything but an invalid session, the
		// method returns null instead of throwing.
		if ((network || cached) && ((list == null && ja == null) || refresh)) {
			// Cached calls that are not refreshes pause 50 ms before fetching.
			if (!refresh && cached) {
				try {
					Thread.sleep(50);
				} catch (Throwable ignore) {}
			}
	
			try {
				ja = SnapImageOperations.getImages(context, this, album, 1);
			} catch (UserException e) {
				if (e.getResourceText() == R.string.error_invalidsession) {
					SnapBasicOperations.login(m_context, m_account);
					ja = SnapImageOperations.getImages(context, this, album, 1);
				} else {
					if (cached)
						return (null);
					
					throw e;
				}
			}
			
			// "a_" plus the id stores the total entry count and "c_" plus the id the number of
			// photo and video entries; folders count only toward the total.
			int count = 0;
			
			try {
				for (int i = 0; i < ja.length(); i++) {
					JSONObject obj = ja.getJSONObject(i);
					String type = obj.getString("type");
					if ("photo".equals(type) ||"video".equals(type))
						count++;
				}
			} catch (JSONException ex) {
				log("", ex);
			}

			if (ja != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("a_" + id, ja.length());
				editor.putInt("c_" + id, count);
				SDKHelper.commit(editor);
			}
			try {
				FileOutputStream fos;
				if (PhotoUtils.isService(album.m_data))
					fos = SDKHelper.openFileOutput(m_context, path, 0);
				else
					fos = m_context.openFileOutput(path, 0);
				GZIPOutputStream zos = new GZIPOutputStream(fos);
				BufferedOutputStream bos = new BufferedOutputStream(zos, 8192);
				bos.write(ja.toString().getBytes());
				bos.flush();
				zos.flush();
				fos.flush();
				bos.close();
				zos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				log("FileNotFound while writing images file?", e);
			} catch (Throwable t) {
				log("Problem while writing images file?", t);
			}

			// Records when this album was last fetched, keyed by "lastRefreshed" plus the raw
			// album id.
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("lastRefreshed" + album.get("id"), System.currentTimeMillis());
			SDKHelper.commit(editor);
		}
		
		if (list == null || refresh) {
			// No list from memory and no JSON from file or network gives an empty list, not null.
			if (ja == null)
				return (new ArrayList<SnapImage>());
			
			list = SnapImageOperations.fromJSON(context, album, ja);
			
			// Only on refresh: entries whose date_long, or parsed "date", is later than the old
			// cache file get their stored metadata and cached thumbnail and full-size files
			// deleted. The whole shared bitmap cache is then cleared, so changed photos are
			// downloaded again.
			if (refresh && list != null) {
				for (SnapImage image : list) {
					Long timeLong = (Long)image.get("date_long");
					String property = (String)image.get("date");
					if (property != null) {
						try {
							Date d;
							if (timeLong != null)
								d = new Date(timeLong);
							else
								d = sDateParser.parse(property);
							if (d.getTime() > filelastmodified) {
								try {
									MetaUtils.deletePhotoMetadata(m_context, image.m_data);
								} catch (Throwable t) {
									log("", t);
								}
								File thumbnail = new File(getImageFileURL(context, (String)album.get("id"), image, "album"));
								if (thumbnail.exists()) {
									thumbnail.delete();
									getImageCache().clear();
								}
								File file2 = new File(getImageFileURL(context, (String)album.get("id"), image, "image"));
								if (file2.exists()) {
									file2.delete();
									getImageCache().clear();
								}
							}
						} catch (Throwable t) {
							log("Robin -", t);
						}
					}
				}
			}
			
		}

		// Removes folder entries hidden through the "a" plus id preferences; non-folder entries
		// and null entries are kept.
		List<SnapImage>hide = new ArrayList<SnapImage>();
		boolean hideAlbums = sp.getBoolean("hideAlbums", true);
		for (int i = 0; i < list.size(); i++) {
			SnapImage image = list.get(i);
			if (image != null && "folder".equals(image.get("type"))) {
				String id2 = (String) image.get("id");
				if (hideAlbums && sp.getBoolean("a" + id2, false))
					continue;
			}
			
			hide.add(image);
		}
		
			// Sorting is skipped only for a cached call with randomizeMultiSlideshow set, which
			// defaults to true; those lists keep fetch order.
			if (!cached || !sp.getBoolean("randomizeMultiSlideshow", true))
				hide = sortImages(context, album, hide);
		// The unfiltered list is cached under the album id, so hiding preferences apply again on
		// the next call.
		m_images.put(id, new SoftReference<>(list));
		m_lastUsed = list;
		
		return (hide);
	}

	/**
	 * Looks for a folder thumbnail path. The contact and group ids pick a random icon. Other
	 * albums try an explicit ".thumbnail" file in offline storage, then one in the existing photo
	 * directory, then the first "-Ti" file under the album's first sub-directory. It returns null
	 * if none exists.
	 */
	public String getRandomThumbnailFilename(Context context, String albumId) {
		if (FILE_CONTACTS.equals(albumId)) {
			return(getRandomContactIcon(context));
		} else if (FILE_GROUPS.equals(albumId)) {
			return(getRandomGroupIcon(context));
		}
		
		String id = SDKHelper.getIDFilename(context, albumId);
		String thumbnail = null;
		File file = SDKHelper.getOfflinePhotoFile(context, "." + id + "/.thumbnail");
		if (file.exists())
			thumbnail = file.getAbsolutePath();
		if (thumbnail == null) {
			file = SDKHelper.getExistingPhotoDirectory(context, "." + id);
			if (file.exists()) {
				file = new File(file, ".thumbnail");
				if (file.exists())
					thumbnail = file.getAbsolutePath();
			}
			if (thumbnail == null) {
				String[] list = SDKHelper.getExistingPhotoDirectory(context, "." + id).list();
				if (list != null && list.length > 0) {
					String[] filelist = new File(SDKHelper.getExistingPhotoDirectory(context, "." + id), list[0]).list();
					if (filelist != null) {
						for (int i = 0; i < filelist.length; i++) {
							// indexOf greater than 0 needs "-Ti" after at least one character, so
							// a name starting with "-Ti" is skipped.
							if (filelist[i].indexOf("-Ti") > 0) {
								thumbnail = "/" + list[0] + "/" + filelist[i];
								break;
							}
						}
					}
					
				}
				if (thumbnail != null)
					thumbnail = new File(SDKHelper.getExistingPhotoDirectory(context, "." + id), thumbnail).getAbsolutePath(); 
				
			}
		}
		
		return (thumbnail);
	}

	/**
	 * Picks one file from the contact icon directory, or returns null when the directory is
	 * missing or empty.
	 */
	public String getRandomContactIcon(Context context) {
		File file = SDKHelper.getExistingPhotoDirectory(context, ".contacticons");
		if (file.exists()) {
			String thumbnail = null;
			String[] list = file.list();
			if (list != null && list.length > 0) {
				// The seed is the array's identity hash, which differs for each listing, so
				// repeated calls can return different icons.
				Random random = new Random(list.hashCode());
				int index = 0;
				
				if (list.length > 1)
					index = random.nextInt(list.length);
				
				file = new File(file, list[index]);
				thumbnail = file.getAbsolutePath();
				return (thumbnail);
			}
		}
		
		return (null);
	}

	/**
	 * Takes the first of ".INTERESTINGNESS", ".FAVORITES" or ".CONTACTS" that exists, picks a
	 * random sub-directory and returns its first "-Ti" file, or null.
	 */
	public String getRandomGroupIcon(Context context) {
		String thumbnail = null;

		File file = SDKHelper.getExistingPhotoDirectory(context, ".INTERESTINGNESS");
		if (!file.exists()) {
			file = SDKHelper.getExistingPhotoDirectory(context, ".FAVORITES");
			if (!file.exists()) {
				file = SDKHelper.getExistingPhotoDirectory(context, ".CONTACTS");
			}
		}
		
		if (file.exists()) {
			thumbnail = null;
			String[] list = file.list();
			if (list != null && list.length > 0) {
				Random random = new Random(list.hashCode());
				int index = 0;
				
				if (list.length > 1)
					index = random.nextInt(list.length);

				String[] filelist = new File(file, list[index]).list();
				if (filelist != null) {
					for (int i = 0; i < filelist.length; i++) {
						if (filelist[i].indexOf("-Ti") > 0) {
							thumbnail = "/" + list[index] + "/" + filelist[i];
							break;
						}
					}
				}
			}
			if (thumbnail != null)
				thumbnail = new File(file, thumbnail).getAbsolutePath(); 
		}
		
		return (thumbnail);
	}

	/**
	 * Returns the absolute path of the first "-Ti" file in the album/picture cache directory, or
	 * null when the directory or such a file is missing.
	 */
	public String getImageFilename(Context context, String album, String picture) {
		String thumbpath = null;
		
		String albumFilename = SDKHelper.getIDFilename(context, album);
		String pictureFilename = SDKHelper.getIDFilename(context, picture);
		File file = SDKHelper.getExistingPhotoDirectory(context, "." + albumFilename + "/." + pictureFilename + "/");
		if (file.exists()) {
			String[] filelist = file.list();
			if (filelist != null) {
				for (int i = 0; i < filelist.length; i++) {
					if (filelist[i].indexOf("-Ti") > 0) {
						thumbpath = filelist[i];
						break;
					}
				}
			}
		}
		if (thumbpath == null)
			return (null);
		file = new File(file, thumbpath);

		return file.getAbsolutePath();
	}

	/**
	 * Builds the cache path for an image without touching the network. A trailing ".jpg" is
	 * stripped first. "album" adds "-Ti.jpg", and other types add ".jpg" unless the id ends in
	 * ".gif" in any case. For example "beach.jpg" gives "beach-Ti.jpg" for album and "beach.jpg"
	 * otherwise, while "clip.png" gives "clip.png.jpg". The directory is ".<album>/.<picture>/"
	 * after getIDFilename mapping.
	 */
	public String getImageFileURL(Context context, String album, SnapImage image, String type) {
		String thumbpath;
		String id = (String) image.get("id");

		boolean isgif = id.toLowerCase(Locale.US).endsWith(".gif");
		String basePicture;
		if (id.endsWith(".jpg"))
			basePicture = id.substring(0, id.lastIndexOf('.'));
		else
			basePicture = id;
		
		if (type.equals("album"))
			basePicture += "-Ti.jpg";
		else
			if (!isgif)
				basePicture += ".jpg";
		
		String albumFilename = SDKHelper.getIDFilename(context, album);
		String pictureFilename = SDKHelper.getIDFilename(context, id);
		// The final name passes through conformFilename and is resolved with getExistingPhotoFile,
		// so this path can match what getImage writes for the same image.
		String thepath = "." + albumFilename + "/." + pictureFilename + "/";
		File defaultPath = SDKHelper.getPhotoFile(context, thepath);
		File file = new File(defaultPath, PhotoUtils.conformFilename(SDKHelper.getIDFilename(context, basePicture), image.m_data, "album".equals(type)));
		defaultPath = SDKHelper.getExistingPhotoFile(context, thepath + file.getName());
		thumbpath = defaultPath.getAbsolutePath();
		
		return (thumbpath);
	}

	/**
	 * A recycled bitmap counts as a miss, so callers never get one that can no longer be drawn.
	 */
	public Bitmap checkCache(String path) {
		Bitmap bitmap = m_bitmaps.get(path);
		if (bitmap != null && bitmap.isRecycled())
			bitmap = null;
		
		return (bitmap);
	}
	
	/**
	 * Null bitmaps are ignored, so a failed decode does not overwrite a good entry.
	 */
	public void putCache(String path, Bitmap bitmap) {
		if (bitmap != null)
			m_bitmaps.put(path, bitmap);
	}
	
	public Bitmap getImage(Context context, Activity activity, ICancelTask icancel, TextView text, String album, String picture, final SnapImage image, String type, int theSequence, boolean isThumbnail) throws UserException {
		return (getImage(context, activity, icancel, text, album, picture, image, type, theSequence, isThumbnail, true));
	}
	
	/**
	 * Returns the bitmap for an image, downloading it into the file cache if needed. Thumbnail or
	 * album-like types map to a "-Ti.jpg" file. The memory cache is checked first, and download
	 * and decode run under a lock on the SnapImage. It returns null when cancelled, when cache is
	 * false (download only), or when decoding fails twice. It throws UserException when default
	 * external storage is unavailable.
	 */
	public Bitmap getImage(Context context, final Activity activity, final ICancelTask icancel, final TextView text, String album, String picture, final SnapImage image, String type, int theSequence, boolean isThumbnail, boolean cache) throws UserException {
		String id = picture;

		boolean isgif = picture.toLowerCase(Locale.US).endsWith(".gif");
		String basePicture;
		if (picture.endsWith(".jpg"))
			basePicture = picture.substring(0, picture.lastIndexOf('.'));
		else
			basePicture = picture;
		
		// A type ending in "album" or "/picture" selects the thumbnail file name even when
		// isThumbnail is false; only the download size still follows isThumbnail.
		if (isThumbnail || (type != null && (type.endsWith("album") || type.endsWith("/picture"))))
			basePicture += "-Ti.jpg";
		else
			if (!isgif)
				basePicture += ".jpg";
		
		PreferenceManager.getDefaultSharedPreferences(activity);
		String location = SDKHelper.getDataDirectoryProperty(context);
		// The storage-state check runs only when the configured data directory is missing and is
		// the default one. "unknown" is accepted along with mounted.
		if (!new File(location).exists() && location.equals(SDKHelper.getDefaultDataDirectory(activity))) {
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state) && !"unknown".equals(state)) {
				log("Bad storage state: " + state + " for location: " + location);
				throw new UserException(PhotoUtils.getStorageStateMessage(state));
			}
		}

		String albumFilename = SDKHelper.getIDFilename(activity, album);
		String pictureFilename = SDKHelper.getIDFilename(activity, picture);
		String thepath = "." + albumFilename + "/." + pictureFilename + "/";
		File defaultPath = SDKHelper.getPhotoFile(context, thepath);
		defaultPath.mkdirs();
		// The file name is built the same way as in getImageFileURL, so both methods point at the
		// same cache file.
		final File file = SDKHelper.getExistingPhotoFile(context, thepath + new File(defaultPath, PhotoUtils.conformFilename(SDKHelper.getIDFilename(context, basePicture), image.m_data, isThumbnail)).getName());

		if (cache) {
			Bitmap thumb = m_bitmaps.get(file.getAbsolutePath());
			if (thumb != null && !thumb.isRecycled())
				return (thumb);
		}
		
		// Checked before taking the image lock, so a cancelled task does not wait behind another
		// download of the same image.
		if (icancel != null && icancel.isCancelled())
			return (null);

		// Locking on the SnapImage makes concurrent requests for the same image wait instead of
		// downloading into the same file at once; a later waiter finds the file non-empty and only
		// decodes it.
		synchronized (image) {
			File path = SDKHelper.getPhotoFile(context, "." + SDKHelper.getIDFilename(activity, album) + "/");
			path.mkdir();
			path = new File(path, "." + SDKHelper.getIDFilename(activity, id) + "/");
			path.mkdir();			

			defaultPath.mkdirs();

			// A zero length covers both a missing file and an empty one left by a failed download.
			if (file.length() == 0) {
				if (activity != null && text != null) {
					if (activity instanceof GalleryActivity)
						activity.runOnUiThread(new Runnable (){
							@Override
							public void run() {
								if (activity instanceof GalleryActivity)
									text.setText("");
								text.setVisibility(View.VISIBLE);
							}
							
						});
				}
				
				// Any non-null "downsample" value marks the image for downsampling.
				Object downsample = image.get("downsample");
				downloadBitmap(context, icancel, m_account, file, image, isThumbnail, downsample != null);
			}
			
			if (icancel != null && icancel.isCancelled())
				return (null);
			
			// Calls with cache false only ensure the file exists; they never decode, so the bitmap
			// cache stays unchanged.
			if (!cache) return null;
			
			oom = false;
			Bitmap thumb = readBitmap(file, activity instanceof ThumbnailActivity || activity instanceof SelectAlbumActivity);
			// A null decode while oom stays false is treated as a bad file. It is deleted and
			// downloaded once more, unless the device is offline and the image comes from the
			// service, where a second download could not succeed.
			if (thumb == null && !oom) {
				log("Error reading bitmap from file on 1st try, retrying: " + file.getAbsolutePath()
						+ " file.length: " + file.length() + " " + file.canRead());
				if (icancel != null && icancel.isCancelled())
					return (null);
				log("Deleting file before redownloading: " + file.delete());
				if (icancel != null && icancel.isCancelled())
					return (null);
				if (!SDKHelper.isConnected(context) && PhotoUtils.isService(image.m_data))
					return null;
				downloadBitmap(context, icancel, m_account, file, image, isThumbnail, image.get("downsample") != null);
				if (icancel != null && icancel.isCancelled())
					return (null);
				thumb = readBitmap(file, activity instanceof ThumbnailActivity || activity instanceof SelectAlbumActivity);
				if (thumb == null) {
					log("Error reading bitmap from file on 2nd try: " + file.getAbsolutePath()
							+ " file: " + file.length() + " " + file.canRead());
				}
			}
			
			if (thumb != null)
				m_bitmaps.put(file.getAbsolutePath(), thumb);
			
			return (thumb);
		}
	}
	
	/**
	 * Writes the image bytes for one SnapImage into file, allowing one retry after rate limiting.
	 */
	public static void downloadBitmap(Context context, ICancelTask icancel, Account account, File file, final SnapImage image, boolean isThumbnail, boolean isDownsample) throws UserException {
		downloadBitmap(context, icancel, account, file, image, isThumbnail, isDownsample, false);
	}

	/**
	 * Local images are copied through PhotoUtils. Service images are fetched from the Dropbox API
	 * as JPEG thumbnails, or whole when they are GIFs. Afterwards the file may be re-encoded when
	 * remote config asks. Any failure deletes the file; network I/O errors and interruptions end
	 * silently, while others map to UserException codes.
	 */
	private static void downloadBitmap(Context context, ICancelTask icancel, Account account, File file, final SnapImage image, boolean isThumbnail, boolean isDownsample, boolean isRetry)
			throws UserException {
		try {
			if (PhotoUtils.isLocal(image.m_data)) {
				PhotoUtils.downloadBitmap(context, image.m_data, file, isThumbnail);
				return;
			}

			PhotoStorageUtils.ensureParentDirectory(file);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				if (isThumbnail) { 
					DbxDownloader<FileMetadata> downloader;
					// Phones get 256x256 thumbnails, while TVs and tablets get 480x320.
					if (!SDKHelper.isTV(context) && !SDKHelper.isTablet(context)) {
						downloader = Account.getDropBoxClient().files()
								.getThumbnailBuilder((String) image.get("path")).withSize(ThumbnailSize.W256H256)
								.withFormat(ThumbnailFormat.JPEG).start();
					} else {
						downloader = Account.getDropBoxClient().files()
								.getThumbnailBuilder((String) image.get("path")).withSize(ThumbnailSize.W480H320)
								.withFormat(ThumbnailFormat.JPEG).start();
					}
					downloader.download(fos);

				} else {
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);
					int width = metrics.widthPixels;
					int height = metrics.heightPixels;
					// The longer screen side chooses the size. For example 720x1280 uses 1280,
					// which is at most 1600, so 1024x768 is requested; under 800 gives 640x480;
					// above 1600 gives 2048x1536.
					if (height > width)
						width = height;

					DbxDownloader<FileMetadata> downloader;
					// GIFs are downloaded whole rather than as JPEG thumbnails; the check uses the
					// lower-cased path.
					if (("" + image.get("path")).toLowerCase().endsWith(".gif")) {
						downloader = Account.getDropBoxClient().files().download((String) image.get("path"));
					} else {
						if (width < 800) {
							downloader = Account.getDropBoxClient().files()
									.getThumbnailBuilder((String) image.get("path")).withSize(ThumbnailSize.W640H480)
									.withFormat(ThumbnailFormat.JPEG).start();
						} else if (width <= 1600) {
							downloader = Account.getDropBoxClient().files()
									.getThumbnailBuilder((String) image.get("path")).withSize(ThumbnailSize.W1024H768)
									.withFormat(ThumbnailFormat.JPEG).start();
						} else {
							downloader = Account.getDropBoxClient().files()
									.getThumbnailBuilder((String) image.get("path")).withSize(ThumbnailSize.W2048H1536)
									.withFormat(ThumbnailFormat.JPEG).start();
						}
					}

					downloader.download(fos);
				}

				fos.flush();
			}

			// re-encode the downloaded file when configured to
			try {
				// Re-encoding happens only if the matching flag is set, "storage_webp_thumbnails"
				// or "storage_webp_lightbox". The decoded bitmap is recycled right after it is
				// written, and a failure here leaves the downloaded file in place.
				if (((isThumbnail && RemoteConfig.bool("storage_webp_thumbnails")) || (!isThumbnail && RemoteConfig.bool("storage_webp_lightbox"))) && file.exists()) {
					Bitmap bitmap = readBitmap(file, isThumbnail);
					if (bitmap != null) {
						BitmapUtils.writeBitmap(bitmap, file, isThumbnail);
						bitmap.recycle();
					}
				}
			} catch (Throwable t) {
				log("Robin - reencode exception", t);
			}
		} catch (RateLimitException e) {
			// The partial file is deleted so a zero-length check elsewhere triggers a new
			// download. A second rate limit during the retry becomes error_json.
			file.delete();
			if (isRetry) {
				log("", e);
				throw new UserException(R.string.error_json, e);
			}

			// Delay is 2000 ms plus up to 1000 ms of jitter, raised to the server's backoff when
			// that is larger. A 5000 ms backoff gives 5000; a 0 backoff with jitter 400 gives
			// 2400.
			long retryDelayMillis = RATE_LIMIT_RETRY_BASE_DELAY_MS
					+ ThreadLocalRandom.current().nextLong(RATE_LIMIT_RETRY_JITTER_MS + 1);
			long centralizedDelayMillis = e.getBackoffMillis();
			if (centralizedDelayMillis > 0) {
				retryDelayMillis = Math.max(centralizedDelayMillis, retryDelayMillis);
			}
			log("Image download returned 429; retrying once in " + retryDelayMillis + "ms");
			// When the wait is cancelled or interrupted, no retry runs and the method returns with
			// no file and no error.
			if (waitForRateLimitRetry(icancel, retryDelayMillis)) {
				downloadBitmap(context, icancel, account, file, image, isThumbnail, isDownsample, true);
			}
		} catch (NetworkIOException t) {
			// Network I/O failures only remove the partial file, and no error reaches the caller.
			file.delete();
		} catch (Throwable t) {
			file.delete();
			String msg = t.toString();
			// Failures are classified by text: "404 not found" becomes error_nophoto and
			// "unsupported_image" error_unsupported. Messages matched by
			// SystemUtils.exceptionContains with "interrupted" or "setdatasourcecallback" are
			// dropped, and anything else is logged and becomes error_json.
			if (msg.toLowerCase().contains("404 not found"))
				throw new UserException(R.string.error_nophoto);
			else if (msg.toLowerCase().contains("unsupported_image"))
				throw new UserException(R.string.error_unsupported);
			else if (SystemUtils.exceptionContains(t, "interrupted") || SystemUtils.exceptionContains(t, "setdatasourcecallback")) {
				// interrupted downloads are not reported

			} else {
				log("", t);
				throw new UserException(R.string.error_json, t);
			}
		}
	}

	/**
	 * Returns true only if the task was not cancelled before or after the sleep and the sleep
	 * finished. An interrupt restores the thread's interrupt flag and returns false.
	 */
	private static boolean waitForRateLimitRetry(ICancelTask icancel, long retryDelayMillis) {
		if (icancel != null && icancel.isCancelled())
			return false;

		try {
			Thread.sleep(retryDelayMillis);
		} catch (InterruptedException ignore) {
			Thread.currentThread().interrupt();
			return false;
		}

		return icancel == null || !icancel.isCancelled();
	}
	
	private static Bitmap readBitmap(File file, boolean isThumbnail) {
		return (BitmapUtils.readBitmap(file, isThumbnail));
	}

	/**
	 * Fetches and parses the comments for an id, with one login retry on an invalid session; other
	 * errors propagate.
	 */
	public List<SnapComment> getComments(Activity activity, boolean refresh, String id, int theSequence) throws UserException {
		JSONArray ja;
		
		try {
			ja = SnapCommentOperations.getComments(activity.getBaseContext(), m_account, refresh, id);
		} catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SnapBasicOperations.login(activity.getBaseContext(), m_account);
				ja = SnapCommentOperations.getComments(activity.getBaseContext(), m_account, refresh, id);		
			} else {
				throw e;
			}
		}

		return (SnapCommentOperations.fromJSON(ja));
	}

	/**
	 * Fetches statistics for an id, logging in again once if the session is invalid.
	 */
	public SnapStatistics getStats(Activity activity, boolean refresh, String id) throws UserException {
		JSONObject jo;
		
		try {
			jo = SnapStatOperations.getStats(m_account, refresh, id);
		} catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SnapBasicOperations.login(activity.getBaseContext(), m_account);
				jo = SnapStatOperations.getStats(m_account, refresh, id);		
			} else {
				throw e;
			}
		}
		
		return (SnapStatOperations.fromJSON(jo));
	}

	/**
	 * Uploads through SnapUploadOperations and returns its id result, with one repeat after login
	 * on an invalid session.
	 */
	public String uploadImage(Context context, Activity activity, String url, String contentType, String filename, String content, boolean ispublic, boolean isroot, boolean isnotebook, String localFilename, String force) throws UserException {
		String id;
		
		try {
			id = SnapUploadOperations.upload(context, m_account, url, contentType, filename, content, ispublic, localFilename, force);
		} catch (UserException e) {
			if (e.getResourceText() == R.string.error_invalidsession) {
				SnapBasicOperations.login(activity.getBaseContext(), m_account);
				id = SnapUploadOperations.upload(context, m_account, url, contentType, filename, content, ispublic, localFilename, force);		
			} else {
				throw e;
			}
		}
		
		return (id);
	}
	
	/**
	 * Orders entries by a Long property. Folders come first whatever the direction, because that
	 * test returns before any inversion. Ties and missing values fall back to "sequence", and
	 * direction true reverses the result.
	 */
	private class SizeComparator implements Comparator<SnapImage> {
		private String mProperty = null;
		private boolean mDirection = false;
		
		public SizeComparator(String property, boolean direction) {
			mProperty = property;
			mDirection = direction;
		}
		
		@Override
		public int compare(SnapImage lhs, SnapImage rhs) {
			String cat1 = (String) lhs.get("type");
			String cat2 = (String) rhs.get("type");
			if (cat1 != null && cat2 != null) {
				if (cat1.equals("folder") && !cat2.equals("folder")) {
					return (-1);
				} else if (!cat1.equals("folder") && cat2.equals("folder")) {
					return (1);
				}
			}
	
			boolean direction = mDirection;
			int compare = 0;
			
			// The property must hold a Long, or the cast fails; a thrown comparison is logged and
			// replaced by the sequence order.
			Long lhs_value = (Long)lhs.get(mProperty);
			Long rhs_value = (Long)rhs.get(mProperty);

			Integer ilhs_value = (Integer)lhs.get("sequence");
			Integer irhs_value = (Integer)rhs.get("sequence");
			if (lhs_value != null && rhs_value != null) {
				try {
					compare = lhs_value.compareTo(rhs_value);
					if (compare == 0)
						compare = ilhs_value.compareTo(irhs_value);
				} catch (Throwable t) {
					log("", t);
					compare = ilhs_value.compareTo(irhs_value);
				}
			} else 
				compare = ilhs_value.compareTo(irhs_value);
			
			if (direction) {
				if (compare < 0)
					return (1);
				if (compare > 0)
					return (-1);
				return 0;
			}
			
			return (compare);
		}
	};
	
	/**
	 * Orders by a date property. Unlike the other comparators, direction true also moves folders
	 * after files. Folders among themselves order by sequence, or by name when a sequence is
	 * missing.
	 */
	private class DateComparator implements Comparator<SnapImage> {
		private String mProperty = null;
		private boolean mDirection = false;
		
		public DateComparator(String property, boolean direction) {
			mProperty = property;
			mDirection = direction;
		}
		
		@Override
		public int compare(SnapImage lhs, SnapImage rhs) {
			String cat1 = (String) lhs.get("type");
			String cat2 = (String) rhs.get("type");
			if (cat1 != null && cat2 != null) {
				if (cat1.equals("folder") && !cat2.equals("folder")) {
					if (mDirection)
						return (1);
					return (-1);
				} else if (!cat1.equals("folder") && cat2.equals("folder")) {
					if (mDirection)
						return (-1);
					return (1);
				} else if (cat1.equals("folder") && cat2.equals("folder")) {
					Integer ilhs_value = (Integer)lhs.get("sequence");
					Integer irhs_value = (Integer)rhs.get("sequence");
					if (ilhs_value != null && irhs_value != null) {
						if (mDirection)
							return (irhs_value.compareTo(ilhs_value));

						return (ilhs_value.compareTo(irhs_value));
					}
					
					String nlhs_value = (String)lhs.get("name");
					String nrhs_value = (String)rhs.get("name");
					if (mDirection)
						return (nrhs_value.compareTo(nlhs_value));

					return (nlhs_value.compareTo(nrhs_value));
				}
			}
			
			boolean direction = mDirection;
			int compare = 0;
			
			String shlds_value = (String)lhs.get(mProperty);
			String shrs_value = (String)rhs.get(mProperty);

			Integer ilhs_value = (Integer)lhs.get("sequence");
			Integer irhs_value = (Integer)rhs.get("sequence");
			// Files are compared only when both have the date string. date_long is used when both
			// carry it; otherwise both strings are parsed, and an unparsable pair falls back to a
			// case-insensitive string order, then sequence.
			if (shlds_value != null && shrs_value != null) {
				Long llhs_value = (Long)lhs.get("date_long");
				Long lrhs_value = (Long)rhs.get("date_long");
				if (llhs_value != null && lrhs_value != null) {
					compare = llhs_value.compareTo(lrhs_value);
				} else {
					try {
						Date d1 = simpleDateFormat.parse(shlds_value);
						Date d2 = simpleDateFormat.parse(shrs_value);
						
						if (d1.getTime() < d2.getTime())
							compare = -1;
						else if (d1.getTime() > d2.getTime())
							compare = 1;
						else 
							compare = 0;
					} catch (Throwable t) {
						log("Unable to parse: " + shlds_value + " + " + shrs_value);
						compare = shlds_value.compareToIgnoreCase(shrs_value);
						if (compare == 0)
							compare = ilhs_value.compareTo(irhs_value);
					}
				}
			} else 
				compare = ilhs_value.compareTo(irhs_value);
			
			if (direction) {
				if (compare < 0)
					return (1);
				if (compare > 0)
					return (-1);
				return 0;
			}
			
			return (compare);
		}

	};
	
	/**
	 * Orders entries by a String property with folders first. It uses NASort when mNASort is set
	 * and remote config "natural_sort" is on. Otherwise names with a leading number of up to three
	 * digits come first, ordered numerically, then case-insensitive text, then sequence.
	 */
	public static class StringComparator implements Comparator<SnapImage> {
		/**
		 * Defaults to true, so the three-argument constructor allows NASort whenever the remote
		 * flag is on.
		 */
		private boolean mNASort = true;
		private String mProperty = null;
		private boolean mDirection = false;
		private boolean mLeadingNumbers = false;
		
		public StringComparator(String property, boolean direction, boolean leadingNumbers) {
			mProperty = property;
			mDirection = direction;
			mLeadingNumbers = leadingNumbers;
		}
		
		/**
		 * Passing naSort false forces the plain or leading-number comparison whatever the remote
		 * flag says.
		 */
		public StringComparator(String property, boolean direction, boolean leadingNumbers, boolean naSort) {
			this(property, direction, leadingNumbers);
			
			mNASort = naSort;
		}
		
		@Override
		public int compare(SnapImage lhs, SnapImage rhs) {
			String cat1 = (String) lhs.get("type");
			String cat2 = (String) rhs.get("type");
			if (cat1 != null && cat2 != null) {
				if (cat1.equals("folder") && !cat2.equals("folder")) {
					return (-1);
				} else if (!cat1.equals("folder") && cat2.equals("folder")) {
					return (1);
				}
			}
	
			boolean direction = mDirection;
			int compare = 0;
			
			String lhs_value = (String)lhs.get(mProperty);
			String rhs_value = (String)rhs.get(mProperty);
			Integer ilhs_value = (Integer)lhs.get("sequence");
			Integer irhs_value = (Integer)rhs.get("sequence");
			if (lhs_value != null && rhs_value != null) {
				if (mNASort && RemoteConfig.bool("natural_sort")) {
					NASort comparator = new NASort(false);
					compare = comparator.compare(lhs_value, rhs_value);					
				} else {
					long lead_lhs_value = -1;
					long lead_rhs_value = -1;
					
					if (mLeadingNumbers) {
						lead_lhs_value = extractLeadingNumber(lhs_value);
						lead_rhs_value = extractLeadingNumber(rhs_value);
					}
					
					// Both numbered: "9 cats" vs "10 dogs" compares 9 with 10 and returns -1.
					// Equal numbers, as with "7a" vs "7b", fall through to the text comparison.
					if (lead_lhs_value != -1 && lead_rhs_value != -1) {
						compare = Long.compare(lead_lhs_value, lead_rhs_value);
						if (compare == 0) {
							compare = lhs_value.compareToIgnoreCase(rhs_value);
							if (compare == 0 && ilhs_value != null && irhs_value != null)
								compare = ilhs_value.compareTo(irhs_value);
						}
					} else {
						// Only one side numbered: the numbered name sorts first, so "3 pics" comes
						// before "album".
						if (lead_lhs_value != -1)
							compare = -1;
						else if (lead_rhs_value != -1)
							compare = 1;
						else {
							compare = lhs_value.compareToIgnoreCase(rhs_value);
							if (compare == 0 && ilhs_value != null && irhs_value != null)
								compare = ilhs_value.compareTo(irhs_value);
						}
					}
				}
			} else 
				compare = ilhs_value.compareTo(irhs_value);
			
			if (direction) {
				if (compare < 0)
					return (1);
				if (compare > 0)
					return (-1);
				return 0;
			}
			
			return (compare);
		}
	};
	
	/**
	 * Frees cached photo space at most once per STORAGE_TTL interval, tracked in the
	 * "last_ensure_space" preference. The interval is recorded before the work starts, so a failed
	 * pass still counts. It throws error_freespace when almost nothing was freed and less than 10
	 * MiB remains.
	 */
	public void ensureSpace(Context context, String location) throws UserException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		long then = sp.getLong("last_ensure_space", 0);
		long timediff = now - then;
		
		// A zero or negative difference, such as after the clock moves back, does not skip the
		// check.
		if (timediff > 0 && timediff < STORAGE_TTL)
			return;
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("last_ensure_space", System.currentTimeMillis());
		editor.apply();
		// When photo cache storage is in use, trimming is handed to
		// SDKHelper.ensurePhotoCacheSize. Only free space is measured here, and this path never
		// throws error_freespace.
		if (SDKHelper.usesPhotoCacheStorage(context)) {
			try {
				File directory = SDKHelper.getPhotoStorageRoot(context);
				directory.mkdirs();
				if (directory.exists()) {
					StatFs stat = new StatFs(directory.getPath());
					long blockSize = stat.getBlockSizeLong();
					long availableBlocks = stat.getAvailableBlocksLong();
					long available = blockSize * availableBlocks;
					FirebaseCrashlytics.getInstance().setCustomKey("free_storage", available);
					// mFreeingSpace keeps a second caller from starting a trim while one is
					// running; it is reset in finally even when trimming throws.
					if (!mFreeingSpace) {
						synchronized (this) {
							mFreeingSpace = true;
							try {
								SDKHelper.ensurePhotoCacheSize(context, STORAGE_TTL);
							} finally {
								mFreeingSpace = false;
							}
						}
					}
				}
			} catch (Throwable t) {
				log("Robin - EnsureSpace", t);
			}
		} else {
			// Fallback mode: measure free space in the data directory. space starts at
			// Long.MAX_VALUE, so a missing directory can never trigger the low-space error below.
			String location2 = SDKHelper.getDataDirectoryProperty(context);
			File directory = new File(location2 + SDKHelper.getStorageLocation(context));
			long space = Long.MAX_VALUE;
			long spaceSaved = 0;
			try {
				directory.mkdirs();
				if (directory.exists()) {
					StatFs stat = new StatFs(directory.getPath());
					long blockSize = stat.getBlockSizeLong();
					long availableBlocks = stat.getAvailableBlocksLong();
					space = blockSize * availableBlocks;
					FirebaseCrashlytics.getInstance().setCustomKey("free_storage", space);
					// Returns early when free space exceeds the reserve computed from total
					// capacity, or when another trim is running; both exits skip the low-space
					// check at the end.
					if (space > Constants.getReserveSpace(context, stat.getTotalBytes()) || mFreeingSpace)
						return;

					synchronized (this) {
						mFreeingSpace = true;

						mLowSpace = true;

						// Deficit is the shortfall below the reserve. For example 50 MB free with
						// a 200 MB reserve gives 150 MB to free.
						long deficit = Math.abs(space - Constants.getReserveSpace(context, stat.getTotalBytes()));
						Log.i(Constants.LOG_TAG, "Robin - EnsureSpace space, not enough left.  Deficit: " + deficit);

						try {
							// Space is measured again inside the lock, because another caller may
							// have freed enough while this one waited.
							stat = new StatFs(directory.getPath());
							blockSize = stat.getBlockSizeLong();
							availableBlocks = stat.getAvailableBlocksLong();
							space = blockSize * availableBlocks;
							if (space > Constants.getReserveSpace(context, stat.getTotalBytes()))
								return;

							// delete expired cached files, visiting folders in random order
							List<String> list = Arrays.asList(directory.list());
							Collections.shuffle(list);
							for (String name : list) {
								// Only hidden directories are scanned and ".remote_uploads" is
								// skipped. Within each, files two levels down older than
								// STORAGE_TTL are deleted until the bytes freed exceed the
								// deficit.
								if (name.startsWith(".")) {
									if (name.equals(".remote_uploads"))
										continue;
									File file = new File(directory, name);
									if (file.isDirectory()) {
										File[] files = file.listFiles();
										if (files.length > 0) {
											for (File file2 : files) {
												if (spaceSaved > deficit)
													break;

												File[] files2 = file2.listFiles();
												if (files2 != null && files2.length > 0) {
													for (File file3 : files2) {
														if (file3.lastModified() < (System.currentTimeMillis() - STORAGE_TTL)) {
															spaceSaved += file3.length();
															file3.delete();
														}
													}
												}
											}
										}
									}
								}

								if (spaceSaved > deficit)
									break;
							}
							Log.i(Constants.LOG_TAG,
									"Robin - EnsureSpace spaceSaved: " + spaceSaved + " deficit: " + deficit);
						} catch (Throwable t) {
							log("EnsureSpace", t);
						} finally {
							mFreeingSpace = false;
						}
					}
				}
			} catch (Throwable t) {
				log("Robin - EnsureSpace", t);
			}
			// The error is raised only if under 1 KB was freed and under 10 MiB (10 * 1024 * 1024
			// bytes) is free.
			if (spaceSaved < 1024 && space < 10 * 1024 * 1024)
				throw new UserException(R.string.error_freespace);
		}
	}

	/**
	 * Shared busy flag for ensureSpace, set and cleared around each trim.
	 */
	public boolean mFreeingSpace = false;
	/**
	 * Read from remote config when the instance is built. It serves both as the minimum interval
	 * between ensureSpace passes and as the age past which cached files may be deleted.
	 */
	long STORAGE_TTL = RemoteConfig.number("storage_ttl");

	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
		return (bitmap);
	}

	/**
	 * Crops the centre square of the shorter side and scales it to size; bitmaps that already fit
	 * are returned unchanged. For example 400x300 at size 100 crops x from 50, a 300x300 square,
	 * and scales by 100/300 to 100x100.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int size) {
		if (bitmap == null)
			return (null);

		if (bitmap.getWidth() <= size && bitmap.getHeight() <= size)
			return (bitmap);
		
		/* crop to a centred square and scale it */
		Matrix resize = new Matrix();
		Bitmap resizedBitmap = null;
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			resize.postScale(size / (float) bitmap.getHeight(), size / (float) bitmap.getHeight());
			resizedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight(), resize, true);			
		} else {
			resize.postScale(size / (float) bitmap.getWidth(), size / (float) bitmap.getWidth());
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth(), resize, true);
		}
			
		
		return (resizedBitmap);
	}

	/**
	 * Recycled album bitmaps are reported as missing so callers reload them.
	 */
	public Bitmap checkAlbumCache(String id) {
		Bitmap bitmap = m_albumBitmaps.get(id);
		if (bitmap != null && bitmap.isRecycled())
			bitmap = null;
		
		return (bitmap);
	}
	
	public void putAlbumCache(String id, Bitmap bitmap) {
		if (bitmap != null) 
			m_albumBitmaps.put(id, bitmap);
	}
	
	public ImageCache getImageCache() {
		return (m_bitmaps);
	}
	
	/**
	 * Empties image lists and both bitmap caches but keeps the album arrays, unlike clearCaches.
	 */
	public void clearImageCaches() {
		m_images.clear();
		m_bitmaps.clear();
		m_albumBitmaps.clear();
	}
	
	/**
	 * Runs on a new thread. It fetches the image's thumbnail through getImage, copies the cached
	 * "-Ti" file to ".thumbnail" in the folder's offline directory, which
	 * getRandomThumbnailFilename checks first, and clears the image caches. Errors are only
	 * logged.
	 */
	public void setAsFolderThumbnail(final Activity activity, final SnapAlbum album, final SnapImage image) {
		final long submittedAt = SystemClock.elapsedRealtime();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The token from enter is released in the outer finally, even when the work
				// throws.
				Object requestToken = VideoPosterRequestContext.enter(submittedAt, null);
				try {
				try {
					String id = (String)image.get("id");
					String size;
					size = image.getURLForType(activity, "album");
					// isThumbnail true with the "album" URL type makes getImage download the same
					// file getImageFileURL names below.
					getImage(activity.getBaseContext(), activity, null, null, (String) album.get("id"), id, image, size, 0, true);
					File source = new File(getImageFileURL(activity, (String) album.get("id"), image, "album"));
					if (source.exists()) {
						String folder = (String) album.get("id");
						PreferenceManager.getDefaultSharedPreferences(activity);
						// Clears the folder's "RANDOM" session string.
						SDKHelper.setSessionString(activity, folder + "RANDOM", null);
						File destdir = SDKHelper.getOfflinePhotoFile(activity, "." + SDKHelper.getIDFilename(activity, folder));
						destdir.mkdirs();
						File dest = new File(destdir, ".thumbnail");
							
							try (FileInputStream fis = new FileInputStream(source);
							     FileOutputStream fos = new FileOutputStream(dest)) {
								byte[] buffer = new byte[1024];
								int howmany;
								while ((howmany = fis.read(buffer)) > 0) {
									fos.write(buffer, 0, howmany);
								}
							} catch (IOException e) {
								log("", e);
							}
						}
						// Clears cached bitmaps and lists so views pick up the new folder
						// thumbnail.
						clearImageCaches();
					} catch (Throwable t) {
						log("", t);
					}
				} finally {
					VideoPosterRequestContext.exit(requestToken);
				}
			}
			
		});
		thread.start();
	}

	/**
	 * Network and local images read their metadata through their loaders before MetaUtils returns
	 * it. Service images that support metadata use the stored copy, or download the whole file
	 * when none is stored and the device is online. When "metadata_location_enabled" is on and
	 * coordinates exist, a location is looked up once. It returns null on any failure or when
	 * metadata is unsupported.
	 */
	public static PhotoMetadata loadMetadata(Context context, final SnapImage image) {
		if (PhotoUtils.isNetwork(image.m_data)) {
			LoadSMBPhotos.readMetadata(context, image.m_data);
			return (MetaUtils.readPhotoMetadata(context, image.m_data));
		} else if (PhotoUtils.isLocalType(image.m_data)) {
			LoadLocalPhotos.readMetadata(context, image.m_data);
			return (MetaUtils.readPhotoMetadata(context, image.m_data));
		} else {
			if (MetaUtils.supportsMetadata(image.m_data)) {
				try {
					PhotoMetadata meta = MetaUtils.readPhotoMetadata(context, image.m_data);
					if (meta == null && SDKHelper.isConnected(context)) {
						DbxDownloader<FileMetadata> downloader = Account.getDropBoxClient().files()
								.download((String) image.get("path"));
						meta = MetaUtils.writePhotoMetadata(context, image.m_data, downloader.getInputStream());
					}
					log("Robin - loaded metadata: " + meta);
					
					/* look up and store the location for the photo's coordinates */
					if (meta != null && RemoteConfig.bool("metadata_location_enabled")) {
						if (meta.getLatitude() != null && meta.getLongitude() != null) {
							// Reading and writing the location under one lock lets only one thread
							// look up a place at a time; a stored location is not looked up again.
							synchronized (mGeoLock) {
								String info = LocationUtils.readLocation(context, meta.getLatitude(), meta.getLongitude());
								if (info == null && SDKHelper.isConnected(context)) {
									LocationUtils.writeLocation(context, meta.getLatitude(), meta.getLongitude());
								}
							}
						}
					} 

					return meta;
				} catch (Throwable t) {
					log("", t);
				}
			} 
			
			return null;
		}
	}

	/**
	 * Sort a list using natural sort order.
	 * @param imageList the list to sort
	 */
	public static void naturalSort(List<SnapImage> imageList) {
		// Each image gets a NaturalKey built from its name. Albums, and images without a name, use
		// the title instead, and then the filename when the title is missing too.
		List<NaturalKey> sortableList = new ArrayList<>(imageList.size());

		for (int i = 0; i < imageList.size(); i++) {
			SnapImage image = imageList.get(i);
			String property = (String) image.get("name");
			if (property == null || image.isAlbum())
				property = (String) image.get("title");
			if (property == null)
				property = (String) image.get("filename");
			sortableList.add(new NaturalKey(property, false, image, image.isAlbum()));
		}

		// The NaturalKey order decides the result; the album flag is passed to it with each key.
		Collections.sort(sortableList);

		// The sorted images are written back in place, so the caller's list instance is reordered
		// rather than replaced.
		for (int i = 0; i < imageList.size(); i++) {
			imageList.set(i, (SnapImage) sortableList.get(i).image);
		}
	}
};
