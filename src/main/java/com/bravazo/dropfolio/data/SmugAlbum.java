/*
 * Stores one album-like entry, such as a folder, contact or synthetic list, as string-keyed
 * properties in a map. Flags are derived from key presence, and the natural ordering is by title.
 * compareTo orders titles that begin with a number and a space numerically, and falls back to
 * case-insensitive text order otherwise.
 */
package com.bravazo.dropfolio.data;

import java.io.Serializable;
import java.util.HashMap;

/** 
 *         Java bean class maintaining relevant album information.
 */
public final class SmugAlbum implements Serializable, Comparable
{
	public static final String	PROP_ID = "id";
	public static final String  PROP_TITLE = "title";
	public static final String	PROP_LASTUPDATED = "date";
	public static final String  PROP_CATEGORY = "category";
	public static final String  PROP_DESCRIPTION = "description";
	public static final String	PROP_FARM = "farm";

	public static final String SEARCH = "SEARCH";
	public static final String POPULAR = "POPULAR";
	public static final String INTERESTING = "INTERESTINGNESS";
	public static final String CONTACTS = "CONTACTS";
	public static final String CONTACTLIST = "CONTACTLIST";
	public static final String GROUPLIST = "GROUPLIST";
	public static final String FAVORITES = "FAVORITES";
	public static final String PHOTOSTREAM = "PHOTOSTREAM";
	public static final String NOSET = "NOSET";
	
	
	/**
	 * Standard long that defines the serial id
	 */
    private static final long serialVersionUID = -6405256322107778503L;
    
    private HashMap<String, Object> m_data = null;
    
    public SmugAlbum()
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
    
    public String getURL(String prefix)
    {
    	Object obj = get("farm");
    	return obj == null ? "http://farm"+prefix+".static.flickr.com/" : "http://farm"+get("farm")+".static.flickr.com/";
    }
    
    /**
     * The flags depend only on key presence, so any non-null value under "group", even false,
     * counts as a group.
     */
    public boolean isGroup()
    {
    	return get("group") != null;
    }

    public boolean isContact()
    {
    	return get("contact") != null;
    }

    public boolean isSearch()
    {
    	return get("search") != null;
    }

    @Override
	public int compareTo(Object other)
	{
    	// A non-album argument compares equal instead of throwing.
    	if (other instanceof SmugAlbum == false)
    		return 0;
    	
		String mytitle = (String)get("title");
		String othertitle = (String)((SmugAlbum)other).get("title");
		int result = -1;
		// A missing title on either side makes the two compare equal.
		if (mytitle == null || othertitle == null)
		{
			return 0;
		}
		
		int mytitleNumber = getInt(mytitle);
		int othertitleNumber = getInt(othertitle);
		// For "2 Beach" against "10 Hills" the numbers 2 and 10 give -1, while plain text order
		// would put "10" first. If either title lacks a leading number, both compare as lowercase
		// text.
		if (mytitleNumber == -1 || othertitleNumber == -1)
			return mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
		if (mytitleNumber < othertitleNumber)
			return result;
		else if (mytitleNumber > othertitleNumber)
			return 1;
		else
			return mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
	}

	/**
	 * Parses the text before the first space as an int, or returns -1. For example, "12 Party"
	 * gives 12, while "Party" (no space) and "Big Party" (non-numeric prefix) both give -1.
	 */
	private static int getInt(String title)
	{
		if (title == null)
			return -1;
		int index = title.indexOf(' ');
		if (index == -1)
			return -1;
		String startPart = title.substring(0, index);
		try
		{
			return new Integer(startPart).intValue();
		}
		catch(Throwable t)
		{
			return -1;
		}
	}
}
