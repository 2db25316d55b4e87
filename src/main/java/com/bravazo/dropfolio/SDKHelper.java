/*
 * Static helpers for an Android photo app: theme and device checks, platform calls made through
 * reflection, EXIF reading and copying, and resolution of storage paths and per-user names.
 * Storage paths flow from getDataDirectoryProperty, which picks an absolute root and caches it in
 * the static fields. getStorageLocation and getStorageLocationPrefix then build a relative path
 * under that root. The photo methods join the two, and PhotoStorageUtils chooses between a cache
 * directory and the offline one. File, delete and session-preference helpers add "_" plus the
 * encoded "currentUser" preference to names, so each signed-in user gets separate keys and files.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoStorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SDKHelper
{
	/**
	 * Parsed once at class load from the string SDK field. It is compared both with version codes
	 * such as KITKAT and with raw numbers like 5, 8 and 10 below.
	 */
	public static int VERSION = Integer.valueOf(Build.VERSION.SDK);
	/**
	 * Written only by getDataDirectoryProperty on each recompute; getDefaultDataDirectory returns
	 * it as a cache once it is non-null.
	 */
	public static String sDefaultDataDirectory = null;
	/**
	 * Cached result of getDataDirectoryProperty. It is reused only while the "storageLocation"
	 * preference still equals sUserStorageLocation, both null counting as equal.
	 */
	public static String sDataDirectoryLocation = null;
	/**
	 * The "storageLocation" preference value that produced sDataDirectoryLocation; it is null when
	 * no location was requested.
	 */
	public static String sUserStorageLocation = null;
	
	/**
	 * Returns false on every release below Q. From Q up, the "theme" preference (default "0")
	 * forces light with "10" and dark with "20". Any other value follows the system night mode,
	 * and an undefined night mode counts as dark.
	 */
	public static boolean isLightTheme(Context context)
	{
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q)
		{
			String szTheme = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "0");
			if(szTheme.equals("10"))
				return true;
			if(szTheme.equals("20"))
				return false;
			Configuration configuration = context.getResources().getConfiguration();
			switch (configuration.uiMode&Configuration.UI_MODE_NIGHT_MASK)
			{
			case Configuration.UI_MODE_NIGHT_YES:
				return false;
			case Configuration.UI_MODE_NIGHT_NO:
				return true;
			default:
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Works like isLightTheme but reads "theme_photos" and checks the activity's local night mode
	 * before the configuration. A follow-system or unspecified local mode falls through to the
	 * configuration test, where only an explicit night-no gives light.
	 */
	public static boolean isLightGallery(GalleryActivity activity)
	{
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q)
		{
			String szTheme = PreferenceManager.getDefaultSharedPreferences(activity).getString("theme_photos", "0");
			if(szTheme.equals("10"))
				return true;
			if(szTheme.equals("20"))
				return false;
			switch (activity.getDelegate().getLocalNightMode())
			{
			case AppCompatDelegate.MODE_NIGHT_YES:
				return false;
			case AppCompatDelegate.MODE_NIGHT_NO:
				return true;
			default:
				return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
			}
		}
		return false;
	}
	
	/**
	 * Compares language codes only, so any English variant of the default locale gives true.
	 */
	public static boolean isEnglish()
	{
		Locale english = new Locale("en");

		return english.getLanguage().equals(Locale.getDefault().getLanguage());
	}
	
	/**
	 * Scales by densityDpi/160 and truncates toward zero. For example, 10 at 480 dpi gives 30, and
	 * 10 at 213 dpi gives 13 (13.3 cut down).
	 */
	public static int scaleToDPI(Context context, int i)
	{
		WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
	return (int) (i * (dm.densityDpi / 160f));
	}

	
	/**
	 * Returns a prefix ending in "com.bravazo." or "com.screenspace."; the app suffix is added
	 * later. sDefaultDataDirectory is only filled in by getDataDirectoryProperty, so the first
	 * call here recomputes.
	 */
	static public String getDefaultDataDirectory(Context context)
	{
		// Once getDataDirectoryProperty has run, this cache wins even if the "targetSDK23"
		// preference changes later.
		if(sDefaultDataDirectory != null)
			return sDefaultDataDirectory;
		// With "targetSDK23" set, the prefix comes from the app's own external files directory. A
		// null directory, as when external storage is unavailable, falls through to the fixed
		// legacy paths.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("targetSDK23", false))
		{
			File f = context.getExternalFilesDir(null);
			
			if(f != null)
			{
				// The path must contain s, or indexOf returns -1 and substring throws. For example
				// "/storage/emulated/0/Android/data/com.bravazo.x/files" becomes
				// "/storage/emulated/0/Android/data/com.bravazo.".
				String storageLocation =  f.getAbsolutePath();
				String s = Constants.SCREENSPACE ? "com.screenspace" : "com.bravazo";
				// strip off ../com.bravazo dir to get external root
				return storageLocation.substring(0, storageLocation.indexOf(s)) + s + ".";
			}
		}

		// The legacy prefix is the primary external storage root plus the Android data folder with
		// the package stem.
		if (Constants.SCREENSPACE)
			return Environment.getExternalStorageDirectory().getAbsolutePath() + ("/Android/data/com.screenspace.");
		
		return Environment.getExternalStorageDirectory().getAbsolutePath() + ("/Android/data/com.bravazo.");
	}
	
	/**
	 * Ethernet counts the same as Wi-Fi here. With no active network the result is false, and the
	 * connection state itself is not checked.
	 */
	public static boolean isWIFI(Context context)
	{
		boolean bret = false;
		ConnectivityManager cm =
	            (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if(ni != null && ((ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET)))
	        	bret = true;
		return bret;
	}

	/**
	 * getMethod throws instead of returning null, so the commit fallback runs only when looking up
	 * or invoking apply throws. apply writes asynchronously and commit writes synchronously. A
	 * failure in both is only logged, so the edit may be lost silently.
	 */
	public static void commit(Editor editor)
	{
		try 
		{
			Method m = Editor.class.getMethod("apply", new Class<?>[] {});
			if (m != null)
			{
				m.invoke(editor, new Object[] {});
				return;
			}
		} 
		catch (Throwable e) 
		{
			try 
			{
				Method m = Editor.class.getMethod("commit", new Class<?>[] {});

				if (m != null) 
				{
					m.invoke(editor, new Object[] {});
				}
			} 
			catch (Throwable e1)
			{
				Bravazo.log("", e1);
			}
		}
	}
	
	//
	// Environment.DIRECTORY_DOWNLOADS is read by reflection, falling back to "/download"
	//
	public static String getDownloadDirectory(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The data root is resolved first. The per-root download folder is used only when that
		// root lies outside primary external storage, exists, and the device is below KITKAT.
		String storageLocation = getDataDirectoryProperty(context);
		
		if (!storageLocation.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			File f = new File(storageLocation);
			if(f.exists() && VERSION < Build.VERSION_CODES.KITKAT)
				return f.getAbsolutePath() + "/download";
		}
		try
		{
			// Otherwise the DIRECTORY_DOWNLOADS constant is read by reflection and appended to the
			// primary external storage root.
			Field field = Environment.class.getDeclaredField("DIRECTORY_DOWNLOADS");
			if(field != null)
			{
				String szName = (String)field.get(Environment.class);
				return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + szName;
			}
		}
		catch(Throwable t)
		{
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
	}
	
	/**
	 * True only when the active network reports itself connected; a network that is still
	 * connecting gives false.
	 */
	public static boolean isConnected(Context context)
	{
		boolean bret = false;
		ConnectivityManager cm =
	            (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if(ni != null && ni.isConnected())
	        	bret = true;
		return bret;
	}
	
	/**
	 * For Constants.AMAZON builds, this is true only on SDK 25 or higher and only when AMAZON_TV
	 * is off. Every other build needs SDK 5 or higher.
	 */
	public static boolean supportsWallpaper()
	{
		if(Constants.AMAZON && Build.VERSION.SDK_INT >= 25 && !Constants.AMAZON_TV)
			return true;

		if(Constants.AMAZON)
			return false;

		return (VERSION >= 5);
	}
	
	/**
	 * Decided only by SDK level above 10, not by screen size; isTablet(Context) checks the screen
	 * layout instead.
	 */
	public static boolean isTablet()
	{
		return (VERSION > 10);
	}
	
	/**
	 * Returns 48 when the system reports low memory, otherwise the per-app memory class in
	 * megabytes. A failed query is logged and still falls back to the memory class when the
	 * manager exists.
	 */
	public static int getMaxMemory(Activity activity)
	{
		ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		try
		{
			ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mem);
			if (mem.lowMemory)
			{
				return 48;
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		if(am != null)
			return am.getMemoryClass();
		return 48;
	}
	
	public static boolean isMediumMemory(Context context)
	{
		ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		try 
		{
			// The memory class is read through reflection. Any failure yields false, and the
			// threshold here is 48.
			Method m = ActivityManager.class.getMethod("getMemoryClass", new Class<?>[]{});
			Integer i = (Integer) m.invoke(am, new Object[]{});
	        
			if(i >= 48)
	        	return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isHighMemory(Context context)
	{
		ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		try 
		{
			// Same reflective lookup as isMediumMemory, but the memory class must be at least 60.
			Method m = ActivityManager.class.getMethod("getMemoryClass", new Class<?>[]{});
			Integer i = (Integer) m.invoke(am, new Object[]{});
	        
			if(i >= 60)
	        	return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isHighestMemory(Context context)
	{
		ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		try 
		{
			// Same lookup again, with a threshold of 90. The three memory checks are independent,
			// so a 96 class passes all three.
			Method m = ActivityManager.class.getMethod("getMemoryClass", new Class<?>[]{});
			Integer i = (Integer) m.invoke(am, new Object[]{});
	        
			if(i >= 90)
	        	return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isAndroid22()
	{
		// Matches SDK level 8 exactly.
		return (VERSION == 8);
	}
	
	public static boolean isNookHD()
	{
		return false;
	}

	/**
	 * Uses the platform action bar, not the support one. A missing bar makes the invoke chain
	 * throw, which returns 0, as does any other failure.
	 */
	public static int getActionBarHeight(Activity activity)
	{
		try
		{
			Method mget = Activity.class.getMethod("getActionBar", new Class<?> []{});
			Object actionbar = mget.invoke(activity, new Object[]{});
			mget = actionbar.getClass().getMethod("getHeight", new Class<?>[]{});
			Integer h = (Integer) mget.invoke(actionbar, new Object[]{});
			return h;
		} 
		catch (Throwable t)
		{
			return 0;
		}
	}
	
	public static void setHighQuality(BitmapFactory.Options options)
	{
		try
		{
			// Sets inPreferQualityOverSpeed to true only where the field exists. Otherwise the
			// options are left unchanged without error.
			Field f = BitmapFactory.Options.class.getDeclaredField("inPreferQualityOverSpeed");
			if(f != null)
				f.set(options, true);

		}
		catch(Throwable t)
		{
		}
	}
	
	/**
	 * Hides the actionbarLayout view before changing system UI flags. An exception after hiding
	 * leaves the bar gone but the flags unchanged, since errors are swallowed.
	 */
	public static void lightsOut(final AppCompatActivity activity, final View decorView)
	{
		try
		{
			View view = activity.findViewById(R.id.actionbarLayout);
			if(view != null)
				view.setVisibility(View.GONE);

			Method mget = View.class.getMethod("setSystemUiVisibility", new Class<?> []{int.class});
			if(mget != null)
			{
				// AMAZON_DEVICE builds without AMAZON_DEVICE_FIREOS5 get only the low-profile
				// flag. All others get immersive fullscreen with hidden navigation.
				if(Constants.AMAZON_DEVICE && !Constants.AMAZON_DEVICE_FIREOS5)
					mget.invoke(decorView, new Object[]{new Integer(View.SYSTEM_UI_FLAG_LOW_PROFILE)});
				else
					mget.invoke(decorView, new Object[]{new Integer(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)});
			}
		}
		catch(Throwable t)
		{
		}
	}
	
	/**
	 * Undoes lightsOut by showing actionbarLayout again and clearing every system UI flag with 0.
	 */
	public static void lightsOn(final AppCompatActivity activity, final View decorView)
	{
		try
		{
			View view = activity.findViewById(R.id.actionbarLayout);
			if(view != null)
				view.setVisibility(View.VISIBLE);

			int uiOptions = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			decorView.setSystemUiVisibility(0);
		}
		catch(Throwable t)
		{
		}
	}
	
	public static void homeUp(final AppCompatActivity activity)
	{
		try
		{
			// Installs the actionbar Toolbar as the support action bar. If the view is missing,
			// getSupportActionBar returns null and the next line throws, which is logged, and the
			// navigation listener is never set.
			activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.actionbar));
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
			
			((Toolbar) activity.findViewById(R.id.actionbar)).setNavigationOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View v) {
                	activity.onBackPressed();
                }
            });
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
	}
	
	public static void invalidateOptionsMenu(Activity activity)
	{
		try
		{
			// getMethod searches public methods, including inherited ones, on the runtime class. A
			// failure is ignored, so the menu simply stays as it is.
			Method m = activity.getClass().getMethod("invalidateOptionsMenu", new Class<?>[]{});
			if(m != null)
			{
				m.invoke(activity, new Object[]{});
			}

		}
		catch(Throwable t)
		{
		}
	}
	
	/**
	 * location must hold at least two floats, which receive latitude then longitude. The result is
	 * false when the file has no GPS tags or on any error, such as an unreadable path.
	 */
	public static boolean getPhotoLatLong(String filename, float location[])
	{
		try
		{
	        Class<?> cls = Class.forName("android.media.ExifInterface");
	        Constructor<?> ctor = cls.getConstructor(new Class<?>[] { String.class });
	        Object objExif = ctor.newInstance(filename);
	        Method m = cls.getMethod("getLatLong", new Class<?>[] { float[].class });
	        Object b = m.invoke(objExif, new Object[] { location} );
	        return (Boolean)b;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns the raw orientation attribute string. It is null for a null filename, a missing tag,
	 * or any error, so callers must handle null.
	 */
	public static String getPhotoOrientation(String filename)
	{
		try
		{
			if(filename == null)
			{
				Bravazo.log("getPhotoOrientation filename was null");
				return null;
			}
	        Class<?> cls = Class.forName("android.media.ExifInterface");
	        Constructor<?> ctor = cls.getConstructor(new Class<?>[] { String.class });
	        Object objExif = ctor.newInstance(filename);
	        Method m = cls.getMethod("getAttribute", new Class<?>[] { String.class });
	        Object b = m.invoke(objExif, new Object[] { ExifInterface.TAG_ORIENTATION } );
	        return (String)b;
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
		return null;
	}
	
	/**
	 * Copies each listed tag one at a time. A tag that is null in the source leaves the
	 * destination's value unchanged. Any exception stops the copy and logs it, and values set
	 * before the throw are not saved.
	 */
	public static void copyEXIF(String source, String destination)
	{
		try
		{
	        Class<?> cls = Class.forName("android.media.ExifInterface");
	        Constructor<?> ctor = cls.getConstructor(new Class<?>[] { String.class });
	        Object src = ctor.newInstance(source);
	        Object dest = ctor.newInstance(destination);
	        Method mget = cls.getMethod("getAttribute", new Class<?>[] { String.class });
	        Method mset = cls.getMethod("setAttribute", new Class<?>[] { String.class, String.class});
	        Object o = null;
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_ORIENTATION } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_ORIENTATION, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_WHITE_BALANCE } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_WHITE_BALANCE, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_MODEL } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_MODEL, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_MAKE } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_MAKE, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_GPS_LONGITUDE_REF } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_GPS_LONGITUDE_REF, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_GPS_LONGITUDE } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_GPS_LONGITUDE, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_GPS_LATITUDE_REF } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_GPS_LATITUDE_REF, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_GPS_LATITUDE } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_GPS_LATITUDE, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_FLASH } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_FLASH, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_DATETIME } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_DATETIME, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_FOCAL_LENGTH } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_FOCAL_LENGTH, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_GPS_DATESTAMP } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_GPS_DATESTAMP, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_GPS_TIMESTAMP } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_GPS_TIMESTAMP, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_GPS_ALTITUDE } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_GPS_ALTITUDE, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_ISO_SPEED_RATINGS } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_ISO_SPEED_RATINGS, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_EXPOSURE_TIME } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_EXPOSURE_TIME, o} );
	        o = mget.invoke(src, new Object[] { ExifInterface.TAG_F_NUMBER } );
	        if(o != null)
	            mset.invoke(dest, new Object[] { ExifInterface.TAG_F_NUMBER, o} );
	        
	        // saveAttributes rewrites the destination file, so the modification time is copied
	        // after it; in the other order the save would overwrite the copied time.
	        Method msave = cls.getMethod("saveAttributes", new Class<?>[] {});
	        msave.invoke(dest, new Object[] {} );
	        File se = new File(source);
	        File sd = new File(destination);
	        sd.setLastModified(se.lastModified());
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
	}
	
	public static String getFileName(Context context, Uri uri)
	{
		try
		{
			String szUri = uri.toString();
			if(szUri != null && szUri.startsWith("file://"))
			{
				File f = new File(uri.getPath());
				return f.getName();
			}
			String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			try
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
				cursor.moveToFirst();
				String szPath = cursor.getString(column_index);
				return szPath;
			}
			finally
			{
				if(cursor != null)
					cursor.close();
			}
		}
		catch(Throwable t)
		{
		}
		return null;

	}
	
	/**
	 * contentUri must be non-null, because the catch block also calls toString on it. On any query
	 * failure, such as a null cursor or missing column, the URI string itself is returned, so the
	 * result is a path only when the lookup succeeded.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) 
	{
		try
		{
			String szUri = contentUri.toString();
			if(szUri != null && szUri.startsWith("file://"))
			{
				return contentUri.getPath();
			}
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
			try
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String szPath = cursor.getString(column_index);
				return szPath;
			}
			finally
			{
				if(cursor != null)
					cursor.close();
			}
		}
		catch(Throwable t)
		{
			Bravazo.log("error getting real path of uri: " + contentUri.toString(), t);
		}
		return contentUri.toString();
	}
	
	/**
	 * Returned as Object so that invalidateActionMode can work on it by reflection. The result is
	 * null if starting the action mode throws.
	 */
	public static Object startActionMode(ThumbnailActivity activity)
	{
		try
		{
			return activity.startSupportActionMode(new MultiSelectActionMode(activity));
		}
		catch(Throwable t)
		{
		}
		return null;
	}
	
	public static void invalidateActionMode(Object actionMode)
	{
		try
		{
			// A null actionMode throws here and is swallowed, so the call becomes a no-op.
			Method m = actionMode.getClass().getMethod("invalidate", new Class<?>[]{});
			if(m != null)
			{
				m.invoke(actionMode, new Object[]{});
			}
		}
		catch(Throwable t)
		{
		}
	}
	
	/**
	 * ellipsize returns the same instance when the text fits, so the loop compares references. The
	 * size drops by 1 each pass, and stepSize only acts as a floor. With startSize 20 and stepSize
	 * 12, sizes 20 down to 12 are tried. If 12 still does not fit, 11 breaks the loop and the view
	 * stays at 12.
	 */
	public static void shrinkTextToFit(float width, TextView tv, float startSize, float stepSize)
	{
		CharSequence text = tv.getText();
		tv.setTextSize(startSize);

		// This will reduce the size until it fits horizontally
		while (text !=
		       TextUtils.ellipsize(text, tv.getPaint(), width, TextUtils.TruncateAt.END)) {

		    startSize -= 1;
		    if (startSize < stepSize) break;
		    tv.setTextSize(startSize);
		}
	}

	/**
	 * Checks only whether the maps MapView class can be loaded on this device.
	 */
	static public boolean isMapsAvailable()
	{
		try
		{
			Class.forName("com.google.android.maps.MapView");
			return true;
		} catch (ClassNotFoundException e)
		{
			return false;
		}
	}
	
	/**
	 * Affects only this activity's window; 1.0 is full brightness and overrides the user setting
	 * while the window is shown.
	 */
	public static void maxBrightness(Activity activity)
	{
		android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = 1.0f;
		activity.getWindow().setAttributes(lp);
	}
	
	public static void enableOverflowMenu(Context context)
	{
		try 
		{
			// Below Q, the private sHasPermanentMenuKey flag on the ViewConfiguration instance is
			// forced to false, so the action bar shows an overflow button even on devices with a
			// menu key. From Q up nothing is changed.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
	            ViewConfiguration config = ViewConfiguration.get(context);
	            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	            if(menuKeyField != null) 
	            {
	                menuKeyField.setAccessible(true);
	                menuKeyField.setBoolean(config, false);
	            }
			}
        } 
		catch (Exception ex)
		{
            // Ignore
        }
	}

	public static File[] getExternalFilesDirs(Context context)
	{
		// Entries can be null for volumes that are not mounted; getDataDirectoryProperty skips
		// them.
		return context.getExternalFilesDirs(null);
	}


	/**
	 * Resolves the absolute storage root in this order: the cache, then the default prefix, then a
	 * user override, then on KITKAT and up a match against the app's external files volumes. Every
	 * path out of the recompute updates both cache fields together.
	 */
	public static String getDataDirectoryProperty(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String userStorageRequested = pref.getString("storageLocation", null);

		//
		// to avoid scanning multiple times, only check if there is a different user storage request
		//
		if(SDKHelper.sDataDirectoryLocation != null)
		{
			// if no special storage location is requested, use the property again, its ok
			if(userStorageRequested == null && SDKHelper.sUserStorageLocation == null)
				return SDKHelper.sDataDirectoryLocation;
			
			// if a request is made, but similar to the existing property, use property
			if(userStorageRequested != null && SDKHelper.sUserStorageLocation != null && userStorageRequested.equals(SDKHelper.sUserStorageLocation))
			{
				return SDKHelper.sDataDirectoryLocation;
			}
			
			// otherwise, we have to figure out the property again
		}

		// Each recompute refreshes sDefaultDataDirectory, which getDefaultDataDirectory then
		// returns from its cache.
		sDefaultDataDirectory = getDefaultDataDirectory(context);
		String storageLocation = sDefaultDataDirectory;
		
		// use the user specified storage location if present
		if (userStorageRequested != null)
		{
			// make sure that the location is valid and we can write to it
			File testDir = new File(userStorageRequested + (Constants.SCREENSPACE ? ("/Android/data/com.screenspace.") : ("/Android/data/com.bravazo.")) + Constants.LOG_TAG);
			if (testDir.exists() && testDir.canWrite())
				storageLocation = userStorageRequested;
		}
		
		// Root storage location stored in external storage, even if using user storage space
		// if we're using the non user storage default, then figure out the root and add to it
		if (VERSION >= Build.VERSION_CODES.KITKAT && !storageLocation.endsWith(Constants.SCREENSPACE ? ("/Android/data/com.screenspace.") : ("/Android/data/com.bravazo.")))
		{
			String tmplc = null;
			{
				File[] ef = getExternalFilesDirs(context);
				for(File work : ef)
				{
					if(work != null)
					{
						tmplc = work.getAbsolutePath();
						// Keeps everything up to and including the slash before "/Android/data":
						// "/storage/ABCD-1234/Android/data/com.bravazo.x/files" gives
						// "/storage/ABCD-1234/". A path without "/Android/data" gives an empty
						// prefix, which any storageLocation starts with.
						tmplc = tmplc.substring(0, work.getAbsolutePath().indexOf("/Android/data") + 1);
						if(storageLocation.startsWith(tmplc))
						{
							sUserStorageLocation = userStorageRequested;
							sDataDirectoryLocation = tmplc;
							return tmplc;
						}
					}
				}
				// If no volume root prefixes storageLocation, the first root without "emulated" in
				// its path is used, even though it does not match the request.
				for(File work : ef)
				{
					if(work != null)
					{
						tmplc = work.getAbsolutePath();
						tmplc = tmplc.substring(0, work.getAbsolutePath().indexOf("/Android/data") + 1);
						if(!tmplc.contains("emulated"))
						{
							sUserStorageLocation = userStorageRequested;
							sDataDirectoryLocation = tmplc;
							return tmplc;
						}
					}
				}
				// The last resort is the final array entry. If that entry is null, control falls
				// through and storageLocation is cached and returned unchanged.
				File work = ef[ef.length - 1];
				if(work != null)
				{
					tmplc = work.getAbsolutePath();
					tmplc = tmplc.substring(0, work.getAbsolutePath().indexOf("/Android/data") + 1);
					Bravazo.log("didn't find " + storageLocation + " so returning last ext files path: " + tmplc);
					sUserStorageLocation = userStorageRequested;
					sDataDirectoryLocation = tmplc;
					return tmplc;
				}
			}
		}
		// Reached below KITKAT, when the location already ends with the app suffix, or when the
		// last volume entry was null.
		sUserStorageLocation = userStorageRequested;
		sDataDirectoryLocation = storageLocation;
		return storageLocation;
	}
	
	public static String MD5(String md5)
	{
		try
		{
			// Produces 32 lowercase hex digits. If the algorithm or charset is unavailable, the
			// input is returned unchanged.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i)
			{
				// ORing with 0x100 forces three hex digits, so substring(1,3) keeps a leading
				// zero: byte 0x0A becomes "10a" and then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return md5;
	}
	
	/**
	 * With the "idmd5" preference on, the whole name is hashed, extension included. Only names
	 * ending in "-Ti.jpg" get that suffix put back; other names lose their extension. A null
	 * filename gives null.
	 */
	public static String getIDFilename(Context context, String filename)
	{
		if(filename == null)
			return null;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean md5 = pref.getBoolean("idmd5", false);
		if(md5)
		{
			String s = MD5(filename);
			if(filename.endsWith("-Ti.jpg"))
				s = s + "-Ti.jpg";
			return s;
		}
		return filename;
	}
	
	public static String getStorageLocation(Context context) 
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The result is relative to the data root: prefix plus LOG_TAG plus "/files/", then
		// "USER_" with the encoded user when one is set. For example, user "a b" ends with
		// "/files/USER_a%20b/".
		String store = getStorageLocationPrefix(getDataDirectoryProperty(context));

		String user = pref.getString("currentUser", null);
		if(user == null)
			return store + Constants.LOG_TAG + "/files/";
		else
			return store + Constants.LOG_TAG + "/files/" + "USER_" + Uri.encode(user) + "/";
	}

	public static void initPhotoStorageLocation(Context context)
	{
		// Passes the offline root to PhotoStorageUtils; the cache-versus-offline choices below
		// depend on that same root.
		PhotoStorageUtils.initPhotoCacheStorage(context, getOfflinePhotoStorageRoot(context));
	}

	public static boolean usesPhotoCacheStorage(Context context)
	{
		return PhotoStorageUtils.usePhotoCacheStorage(context, getOfflinePhotoStorageRoot(context));
	}

	public static String getPhotoStorageLocation(Context context)
	{
		// When cache storage is in use, the relative path comes from
		// PhotoStorageUtils.cacheLocation; otherwise it is the plain per-user storage location.
		if(usesPhotoCacheStorage(context))
			return PhotoStorageUtils.cacheLocation(getStorageLocationPrefix(getDataDirectoryProperty(context)), Constants.LOG_TAG, PhotoStorageUtils.userDirectory(context));
		return getStorageLocation(context);
	}

	public static File getPhotoStorageRoot(Context context)
	{
		if(usesPhotoCacheStorage(context))
			return PhotoStorageUtils.cacheRoot(context, PhotoStorageUtils.userDirectory(context));
		// Outside cache mode, the absolute root is the data root concatenated with the relative
		// path, and ensureDirectory is applied to it.
		String externalRoot = getDataDirectoryProperty(context);
		return PhotoStorageUtils.ensureDirectory(new File(externalRoot + getPhotoStorageLocation(context)));
	}

	public static File getOfflinePhotoStorageRoot(Context context)
	{
		// Unlike getPhotoStorageRoot, this only builds the File and does not create the directory.
		String externalRoot = getDataDirectoryProperty(context);
		return new File(externalRoot + getStorageLocation(context));
	}

	public static File getPhotoFile(Context context, String filename)
	{
		return new File(getPhotoStorageRoot(context), filename);
	}

	public static File getOfflinePhotoFile(Context context, String filename)
	{
		return new File(getOfflinePhotoStorageRoot(context), filename);
	}

	public static File getExistingPhotoFile(Context context, String filename)
	{
		// Returns whichever of the cache-mode file and the offline file PhotoStorageUtils picks,
		// based on the cache-mode flag.
		return PhotoStorageUtils.existingFile(getPhotoFile(context, filename), getOfflinePhotoFile(context, filename), usesPhotoCacheStorage(context));
	}

	public static File getExistingPhotoDirectory(Context context, String filename)
	{
		return PhotoStorageUtils.existingDirectoryWithFiles(getPhotoFile(context, filename), getOfflinePhotoFile(context, filename));
	}

	public static long ensurePhotoCacheSize(Context context)
	{
		// Reserves no extra bytes beyond the configured cache limit.
		return ensurePhotoCacheSize(context, 0);
	}

	public static long ensurePhotoCacheSize(Context context, long reservedBytes)
	{
		// Without cache storage nothing is trimmed and 0 is returned; otherwise the cache root is
		// trimmed to maxPhotoCacheBytes while keeping reservedBytes free.
		if(!usesPhotoCacheStorage(context))
			return 0;
		return PhotoStorageUtils.enforceCacheSize(getPhotoStorageRoot(context), PhotoStorageUtils.maxPhotoCacheBytes(), reservedBytes);
	}
	
	/**
	 * Returns "" when the root already ends with the app suffix, or below KITKAT when the legacy
	 * "files/" folder exists under it. Otherwise the suffix is returned so the relative path
	 * reaches into Android data. On KITKAT and up, a volume root always gets the suffix.
	 */
	public static String getStorageLocationPrefix(String szDataDirectoryProperty)
	{
		if(Constants.SCREENSPACE)
		{
			File file = new File(szDataDirectoryProperty + ("screenposters/files/"));
			if(!szDataDirectoryProperty.endsWith("/Android/data/com.screenspace.") && (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT || !file.exists()))
				return "/Android/data/com.screenspace.";
		}
		else
		{
			File file = new File(szDataDirectoryProperty + ("dropfolio/files/"));
			if(!szDataDirectoryProperty.endsWith("/Android/data/com.bravazo.") && (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT || !file.exists()))
				return "/Android/data/com.bravazo.";
		}
		return "";
	}
	
	/**
	 * Private files are named per user: "state.dat" for user "a@b" becomes "state.dat_a%40b".
	 * Reads, deletes, paths and writes must use the same user so the names match.
	 */
	public static FileInputStream openFileInput(Context context, String filename) throws FileNotFoundException
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		if(user == null)
			return context.openFileInput(filename);
		else
			return context.openFileInput(filename + "_" + Uri.encode(user));
	}
	
	public static boolean deleteFile(Context context, String filename)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		// Deletes only the current user's copy, or the unsuffixed file when nobody is signed in.
		if(user == null)
			return context.deleteFile(filename);
		else
			return context.deleteFile(filename + "_" + Uri.encode(user));
	}
	
	public static File getFileStreamPath(Context context, String filename)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		// Gives the path the same suffixed name that openFileInput and openFileOutput use.
		if(user == null)
			return context.getFileStreamPath(filename);
		else
			return context.getFileStreamPath(filename + "_" + Uri.encode(user));
	}
	
	public static FileOutputStream openFileOutput(Context context, String filename, int mode) throws FileNotFoundException
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		// mode is passed through unchanged, so append or private semantics apply to the suffixed
		// file.
		if(user == null)
			return context.openFileOutput(filename, mode);
		else
			return context.openFileOutput(filename + "_" + Uri.encode(user), mode);
	}
	
	/**
	 * Keys follow the same "_" plus encoded user scheme as the file helpers, and writes go through
	 * commit, which prefers apply.
	 */
	public static void setSessionBoolean(Context context, String name, boolean value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		if(user == null)
		{
			Editor edit = pref.edit();
			edit.putBoolean(name, value);
			commit(edit);
		}
		else
		{
			Editor edit = pref.edit();
			edit.putBoolean(name + "_" + Uri.encode(user), value);
			commit(edit);			
		}
	}

	public static boolean getSessionBoolean(Context context, String name)
	{
		return getSessionBoolean(context, name, false);
	}
	
	/**
	 * A value stored while signed in is invisible when nobody is signed in, and the reverse,
	 * because the keys differ.
	 */
	public static boolean getSessionBoolean(Context context, String name, boolean dflt)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		if(user == null)
		{
			return pref.getBoolean(name, dflt);
		}
		else
		{
			return pref.getBoolean(name + "_" + Uri.encode(user), dflt);
		}
	}

	public static void setSessionLong(Context context, String name, long value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		if(user == null)
		{
			Editor edit = pref.edit();
			edit.putLong(name, value);
			commit(edit);
		}
		else
		{
			Editor edit = pref.edit();
			edit.putLong(name + "_" + Uri.encode(user), value);
			commit(edit);			
		}
	}
	
	public static long getSessionLong(Context context, String name)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		// A missing key reads as 0.
		if(user == null)
		{
			return pref.getLong(name, 0);
		}
		else
		{
			return pref.getLong(name + "_" + Uri.encode(user), 0);
		}
	}
	
	
	public static String getSessionString(Context context, String name)
	{
		return getSessionString(context, name, null);
	}
	
	/**
	 * dflt is returned when the key is absent for the current user.
	 */
	public static String getSessionString(Context context, String name, String dflt)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("currentUser", null);
		if(user == null)
		{
			return pref.getString(name, dflt);
		}
		else
		{
			return pref.getString(name + "_" + Uri.encode(user), dflt);
		}
	}
	
	public static void setSessionString(Context context, String name, String value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Writing a null value through putString removes the key.
		String user = pref.getString("currentUser", null);
		if(user == null)
		{
			Editor edit = pref.edit();
			edit.putString(name, value);
			commit(edit);
		}
		else
		{
			Editor edit = pref.edit();
			edit.putString(name + "_" + Uri.encode(user), value);
			commit(edit);			
		}
	}
	
	/**
	 * If the feature query throws, the device is assumed to have a touchscreen.
	 */
	public static boolean hasTouchScreen(Context context)
	{
		try
		{
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		}
		catch(Throwable t)
		{
			return true;
		}
	}

	/**
	 * True when the device reports the feature string checked below, and always for
	 * Constants.WINDOWS builds.
	 */
	public static boolean isChromebook(Context context)
	{
		boolean chromebook = false;

		try
		{
			chromebook = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		}
		catch(Throwable t)
		{
		}
		if (Constants.WINDOWS)
			chromebook = true;
		return chromebook;
			
	}

    public static boolean isTV(Context context)
    {
        // The Chromebook check also counts, so those devices are treated like TVs everywhere isTV
        // is used.
        return (Constants.AMAZON_TV || isAndroidTV(context) || isChromebook(context));
    }

	public static boolean isAndroidTV(Context context)
	{
		// Return false for Amazon Fire TV
		if(Constants.AMAZON_TV)
			return false;
		// The answer comes from a resource integer, so it depends on which resource configuration
		// supplies isTelevision.
		return context.getResources().getInteger(R.integer.isTelevision) == 1;
	}

	public static boolean isTablet(Context context)
	{
		// True for large and extra-large screen layouts.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Reaches the private fast-scroller fields by reflection and tints the thumb image. It returns
	 * false if the fields are absent or the fast scroller has not been created yet, because a null
	 * scroller throws.
	 */
	public static boolean setFastScrollThumbColor(AbsListView view, int color)
	 {
	     Field mFastScrollField = null;
	     Object mFastScroller = null;
	     Field mThumbImageField = null;
	     ImageView mThumbImageView = null;

	     try
	     {
	         mFastScrollField = AbsListView.class.getDeclaredField("mFastScroll");
	         mFastScrollField.setAccessible(true);
	         mFastScroller = mFastScrollField.get(view);

	         mThumbImageField = mFastScrollField.getType().getDeclaredField("mThumbImage");
	         mThumbImageField.setAccessible(true);
	         mThumbImageView = (ImageView) mThumbImageField.get(mFastScroller);

	         mThumbImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

	         return true;
	     }
	     catch (Exception e)
	     {
	     }
	     return false;
	 }
	
	public static void setPrivateWindow(Activity activity)
	{
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
			if(pref.getBoolean("lock", false))
			{
				// With the "lock" preference on, FLAG_SECURE keeps the window out of screenshots
				// and non-secure displays.
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}

		}
	}

	public static RenderScript getRenderscript(Context context)
	{
		// Returns null until Application.sInstance is set. context is used only when the shared
		// instance is first created.
		Application app = Application.sInstance;
		if(app != null)
		{
			RenderScript mRenderScript = app.mRenderScript;
			// Double-checked creation: the unlocked read skips the lock once the instance exists,
			// and the second check under sRenderScriptLock keeps two threads from each creating
			// one.
			if (mRenderScript == null)
			{
				synchronized (Application.sRenderScriptLock)
				{
					if (app.mRenderScript == null)
					{
						app.mRenderScript = RenderScript.create(context);
						app.mRenderScript.setMessageHandler(new RenderScript.RSMessageHandler());
					}
					mRenderScript = app.mRenderScript;
				}
			}
			return mRenderScript;
		}
		return null;
	}

	public static boolean accelerateVideos(Context context)
	{
		// Every non-TV device accelerates; a TV accelerates only when the manufacturer equals the
		// one literal checked.
		if(!SDKHelper.isTV(context))
			return true;

		if("NVIDIA".equals(Build.MANUFACTURER))
			return true;

		return false;
	}

	public static void setScrollbarFadingEnabled(WebView view, boolean fade)
	{
	}

	public static int getImmutable()
	{
		// Gives callers the immutable PendingIntent flag to combine with their own flags.
		return PendingIntent.FLAG_IMMUTABLE;
	}

}
