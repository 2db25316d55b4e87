/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, FirebaseRemoteConfig),
 * which no registry serves: nothing is fetched; the values are the defaults that the app installs
 * from its XML resource (res/xml/remote_config_defaults.xml), read with the typed getters.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The one config of the app. Getters answer the static default of each type (false, 0, 0.0, "")
 * for a key without a default or with a value that doesn't convert.
 */
public class FirebaseRemoteConfig
{
	private static FirebaseRemoteConfig sInstance;

	private final Map<String, String> mValues = new HashMap<String, String>();

	public static synchronized FirebaseRemoteConfig getInstance()
	{
		if (sInstance == null)
			sInstance = new FirebaseRemoteConfig();
		return sInstance;
	}

	/**
	 * Reads the defaults from an XML resource of the form
	 * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>…</defaultsMap>}; they replace
	 * any defaults set before. The returned task is already complete.
	 */
	public Task<Void> setDefaultsAsync(int resourceId)
	{
		try
		{
			Map<String, String> values = readDefaults(applicationContext(), resourceId);
			synchronized (mValues)
			{
				mValues.clear();
				mValues.putAll(values);
			}
			return Tasks.forResult(null);
		}
		catch (Exception e)
		{
			return Tasks.forException(e);
		}
	}

	/**
	 * Nothing is fetched here: the task is already complete with false (no new values were
	 * activated).
	 */
	public Task<Boolean> fetchAndActivate()
	{
		return Tasks.forResult(Boolean.FALSE);
	}

	/** "true", "t", "1", "yes", "y" and "on" (any case) are true, as in the library. */
	public boolean getBoolean(String key)
	{
		String value = value(key);
		if (value == null)
			return false;
		String v = value.trim().toLowerCase(Locale.US);
		return v.equals("true") || v.equals("t") || v.equals("1") || v.equals("yes") || v.equals("y") || v.equals("on");
	}

	public long getLong(String key)
	{
		String value = value(key);
		if (value == null)
			return 0L;
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	public double getDouble(String key)
	{
		String value = value(key);
		if (value == null)
			return 0.0;
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0.0;
		}
	}

	public String getString(String key)
	{
		String value = value(key);
		return value == null ? "" : value;
	}

	private String value(String key)
	{
		synchronized (mValues)
		{
			return mValues.get(key);
		}
	}

	private static Map<String, String> readDefaults(Context context, int resourceId) throws Exception
	{
		Map<String, String> values = new HashMap<String, String>();
		XmlResourceParser parser = context.getResources().getXml(resourceId);
		try
		{
			String tag = null;
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					tag = parser.getName();
				}
				else if (event == XmlPullParser.TEXT)
				{
					if ("key".equals(tag))
						key = parser.getText();
					else if ("value".equals(tag))
						value = parser.getText();
				}
				else if (event == XmlPullParser.END_TAG)
				{
					if ("entry".equals(parser.getName()))
					{
						if (key != null)
							values.put(key.trim(), value != null ? value : "");
						key = null;
						value = null;
					}
					tag = null;
				}
			}
		}
		finally
		{
			parser.close();
		}
		return values;
	}

	/** The running app's Context (the library takes it from its FirebaseApp; this stand-in has none of its own). */
	private static Context applicationContext() throws Exception
	{
		Class<?> activityThread = Class.forName("android.app.ActivityThread");
		Context context = (Context) activityThread.getMethod("currentApplication").invoke(null);
		if (context == null)
			throw new IllegalStateException("No application is running");
		return context;
	}
}
