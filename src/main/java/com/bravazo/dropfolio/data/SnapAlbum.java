/*
 * Describes an album as a SnapImage whose properties are read through get. Adds checks for special
 * album kinds, a host URL built from the farm property, and an ordering that sorts albums by
 * title.
 */
package com.bravazo.dropfolio.data;

import com.bravazo.sharedlibrary.NASort;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.io.Serializable;

public final class SnapAlbum extends SnapImage implements Serializable, Comparable {
	private static final long serialVersionUID = -6405256322107778503L;

	public static final String PROP_LASTUPDATED = "date";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_TITLE = "title";
	public static final String PROP_ID = "id";
	public static final String PROP_CATEGORY = "category";
	public static final String PROP_FARM = "farm";

	public static final String POPULAR = "POPULAR";
	public static final String PHOTOSTREAM = "PHOTOSTREAM";
	public static final String FAVORITES = "FAVORITES";
	public static final String INTERESTING = "INTERESTINGNESS";
	public static final String NOSET = "NOSET";
	public static final String SEARCH = "DBSEARCH";

	public static final String CONTACTS = "CONTACTS";
	public static final String CONTACTLIST = "CONTACTLIST";
	public static final String GROUPLIST = "GROUPLIST";
	public static final String ROOTPHOTOS = "ROOTPHOTOS";
	
	public static final int SORT_NAME = 0;
	public static final int SORT_DATE_TAKEN = 1;
	public static final int SORT_LAST_MODIFIED = 2;
	public static final int SORT_FILESIZE = 3;
	public static final int SORT_FILENAME = 4;
	public static final int SORT_FILETYPE = 5;
	
	/**
	 * Uses the album's own farm property when present, otherwise the farm passed in by the caller.
	 */
	public String getURL(String defaultFarm) {
		return (this.get(PROP_FARM) == null) ? "http://farm"+defaultFarm+".static.flickr.com/" : "http://farm"+get(PROP_FARM)+".static.flickr.com/" ;
	}
	
	public boolean isGroup() {
		return get("group") != null;
	}

	public boolean isContact() {
		return get("contact") != null;
	}

	public boolean isSearch() {
		return get("search") != null;
	}

	public boolean isRootPhotos() {
		return ROOTPHOTOS.equals(get("id"));
	}

	/**
	 * Returns -1 when the argument is not an album. Albums without a title sort first.
	 */
	public int compareTo(Object other) {
		if (other instanceof SnapAlbum) {
			String c1 = (String)get(SnapAlbum.PROP_TITLE);
			String c2 = (String)((SnapAlbum)other).get(SnapAlbum.PROP_TITLE);
			if (c1 == null || c2 == null)
				return c1 == c2 ? 0 : (c1 == null ? -1 : 1);
			if (c1 != null && c2 != null) {
				// With both titles present, an album whose id is ROOTPHOTOS sorts ahead of the
				// other. When the remote natural_sort flag is on, a natural-order title comparison
				// replaces the rules below.
				if (SnapAlbum.ROOTPHOTOS.equals(get(SnapAlbum.PROP_ID)))
					return -1;
				if (SnapAlbum.ROOTPHOTOS.equals(((SnapAlbum)other).get(SnapAlbum.PROP_ID)))
					return 1;
					
				if (RemoteConfig.bool("natural_sort")) {
					NASort na = new NASort(false);
					return na.compare(c1, c2);
				}
				
				// When both titles start with a number and a space, they compare numerically
				// first, so "2 Trip" precedes "10 Party". Equal numbers, or a title without such a
				// prefix, fall back to a case-insensitive text comparison.
				int i1 = getInt(c1);
				int i2 = getInt(c2);
				if (i1 != -1 && i2 != -1) {
					if (i1 < i2) {
						return -1;
					}
					else if (i1 > i2) {
						return 1;
					}
					return c1.toLowerCase().compareTo(c2.toLowerCase());
				}
				else {
					return c1.toLowerCase().compareTo(c2.toLowerCase());
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the integer before the first space, or -1 when there is no space or that text is not
	 * a number: "12 Beach" gives 12, while "Beach" and "x y" give -1.
	 */
	private static int getInt(String text) {
		if (text == null)
			return -1;
		int pos = text.indexOf(' ');
		if (pos != -1) {
			String num = text.substring(0, pos);
			try {
				return new Integer(num);
			}
			catch (Throwable t) {
				return -1;
			}
		}
		else {
			return -1;
		}
	}

	@Override
	public boolean isAlbum() {
		return true;
	}
}
