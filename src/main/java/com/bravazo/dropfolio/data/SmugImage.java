/*
 * Represents one image, video or folder entry as a map of string properties, with picture URL
 * building and ordering. Equality and hash code depend only on the "id" property, so instances
 * with equal ids collapse in sets and maps. Ordering is chosen per instance through two flags:
 * alphabetical by "name", or newest first by the "date" property parsed with one shared formatter.
 */
package com.bravazo.dropfolio.data;

import android.content.Context;

import com.bravazo.dropfolio.operations.SmugMug;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 *         Java bean class maintaining relevant image information.
 */
public class SmugImage implements Serializable, Comparable
{
	public static final String PROP_ID = "id";
	public static final String PROP_SECRET = "secret";
	public static final String PROP_CAPTION = "description";
	public static final String PROP_FORMAT = "type";
	public static final String PROP_USER = "user";
	public static final String PROP_TAGS = "tags";

	public static final String PROP_LARGEURL = "url_l";
	public static final String PROP_TINYURL = "url_sq";
	
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_THUMBNAIL = "album";

	public static final String FORMAT_FOLDER = "folder";
	public static final String FORMAT_MP4 = "video";
	public static final String FORMAT_JPG = "photo";

	/**
	 * Standard long that defines the serial id
	 */
	private static final long serialVersionUID = -5131119271270588834L;

	/**
	 * Static and shared by every instance. It expects a day name, day, month abbreviation, year,
	 * 24-hour clock time and a numeric zone offset.
	 */
	private static SimpleDateFormat m_dateParser = new SimpleDateFormat(
			"EEE, dd MMM yyyy kk:mm:ss ZZZZZ");

	/**
	 * compareTo checks the alpha flag first, so when both flags are set, alphabetical order wins.
	 */
	private boolean m_sortModified = false;
	private boolean m_sortAlpha = false;
	
	private HashMap<String, Object> m_data = null;

	public SmugImage()
	{
		m_data = new HashMap<String, Object>();
	}

	public void put(String key, Object data)
	{
		m_data.put(key, data);
	}

	public Object get(String name)
	{
		return m_data.get(name);
	}

    public void setSortModified(boolean sort)
	{
		m_sortModified = sort;
	}

    public void setSortAlpha(boolean sort)
	{
		m_sortAlpha = sort;
	}

	/**
	 * Picks one of three picture sizes from the id: the album thumbnail when that type is asked
	 * for, full size when a "full" property exists and the id does not contain "video", and normal
	 * size otherwise.
	 */
	public String getURLForType(Context context, String type)
	{   
	    if (TYPE_THUMBNAIL.equals(type))
	    {
	        return "https://apis.live.net/v5.0/"+get("id")+"/picture?type=album";
	    }
	    else if (get("full") != null && ((String)get("id")).contains("video") == false)
	    {
	        return "https://apis.live.net/v5.0/"+get("id")+"/picture?type=full";
	    }
	    else
	    {
	        return "https://apis.live.net/v5.0/"+get("id")+"/picture?type=normal";
	    }
	}

	/**
	 * Casts without a type check and dereferences this instance's id, so the argument must be a
	 * SmugImage and this instance must have an id.
	 */
	@Override
	public boolean equals(Object other)
	{
		SmugImage oimage = (SmugImage) other;
		String id = (String) get(PROP_ID);
		String oid = (String) oimage.get(PROP_ID);
		return id.equals(oid);
	}

	@Override
	public int hashCode()
	{
		Object id = get(PROP_ID);
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int compareTo(Object other)
	{
		// Only this instance's flags are consulted; the other image's flags are ignored.
		if (m_sortAlpha)
		{
			String thisTitle = (String)get("name");
			String otherTitle = (String)((SmugImage)other).get("name");
			// Case-sensitive String order; a null name sorts before any non-null name.
			if (thisTitle != null && otherTitle != null)
				return thisTitle.compareTo(otherTitle);
			if (thisTitle != null && otherTitle == null)
				return 1;
			if (thisTitle == null && otherTitle != null)
				return -1;
			return 0;
		}
		if (m_sortModified)
		{
			String lastModified = (String)get("date");
			String otherLastModified = (String)((SmugImage)other).get("date");
			if (lastModified != null && otherLastModified != null)
			{
				try
				{
					Date lastModifiedDate = m_dateParser.parse(lastModified);
					Date otherLastModifiedDate = m_dateParser.parse(otherLastModified);
					// The arguments are reversed so that newer dates come first; a March date
					// sorts ahead of a January one in the same year.
					return otherLastModifiedDate.compareTo(lastModifiedDate);
				}
				catch (ParseException e)
				{
					SmugMug.log("", e);
					return 0;
				}
			}
			// When only one side has a date, the dated image sorts after the undated one.
			if (lastModified != null)
				return 1;
			if (otherLastModified != null)
				return -1;
			return 0;
		}
		else
		{
			// Same newest-first date order as the modified branch, so clearing that flag does not
			// change the result.
			String lastModified = (String)get("date");
			String otherLastModified = (String)((SmugImage)other).get("date");
			if (lastModified != null && otherLastModified != null)
			{
				try
				{
					Date lastModifiedDate = m_dateParser.parse(lastModified); 
					Date otherLastModifiedDate = m_dateParser.parse(otherLastModified);
					return otherLastModifiedDate.compareTo(lastModifiedDate);
				}
				catch (ParseException e)
				{
					SmugMug.log("", e);
					return 0;
				}
			}
			if (lastModified != null)
				return 1;
			if (otherLastModified != null)
				return -1;
			return 0;
		}
	}
}
