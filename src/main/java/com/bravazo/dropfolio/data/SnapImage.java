/*
 * Wraps a photo, video or folder entry as a string-keyed property map, with helpers that read
 * well-known keys from it. Equality and hashing use only the "id" entry. compareTo orders entries
 * by name or by date, chosen by two per-instance sort flags, and getStringForSort renders the
 * matching sort label. A static date parser and a lazily created static display formatter are
 * shared by every instance. toAlbum gives the same map to a new SnapAlbum, so later changes made
 * through either object are seen by both.
 */
package com.bravazo.dropfolio.data;

import android.content.Context;

import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.NASort;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SnapImage implements Serializable, Comparable {
	private static final long serialVersionUID = -5131119271270588834L;

	static public final String PROP_ID = "id";

	static public final String PROP_CAPTION = "description";
	static public final String PROP_SECRET = "secret";
	static public final String PROP_TAGS = "tags";
	static public final String PROP_FORMAT = "type";
	static public final String PROP_USER = "user";
	static public final String PROP_TINYURL = "url_sq";
	static public final String PROP_SLIDESHOWPOSITION = "tindex";
	static public final String PROP_ALBUMINDEX = "aindex";
	static public final String PROP_LARGEURL = "url_l";

	static public final String FORMAT_JPG = "photo";
	static public final String FORMAT_FOLDER = "folder";
	static public final String FORMAT_MP4 = "video";

    static public final String TYPE_IMAGE = "image";
    static public final String TYPE_THUMBNAIL = "album";
    static public final String TYPE_VIDEO = "video";

    
    /**
     * Parses the textual "date" values, where kk is the 1-24 hour field. This single static
     * instance is shared by compareTo and getStringForSort across all instances.
     */
    private static SimpleDateFormat m_dateParser = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ");
    /**
     * Created on first use by getStringForSort with the default locale's medium date style, then
     * reused by every instance.
     */
    static DateFormat m_formatter = null;

	/**
	 * These flags are read only by this instance's compareTo. Name order applies while m_sortAlpha
	 * is true, so m_sortModified has an effect only after alpha sorting is turned off.
	 */
	private boolean m_sortModified = false;
	private boolean m_sortAlpha = true;

	public SnapImage() {
	}

	/**
	 * Backing store for every property. It is public so converters can replace the whole map, as
	 * SnapAlbumOperations.fromJSON does.
	 */
	public HashMap<String, Object> m_data = new HashMap<String, Object>();

    public void put(String key, Object value) {
        m_data.put(key, value);
    }
    
    public Object get(String key) {
        return m_data.get(key);
    }

	public boolean isAlbum() {
		// True only when the "type" entry equals the folder format; a missing type gives false.
		return FORMAT_FOLDER.equals(get(PROP_FORMAT));
	}

	public SnapAlbum toAlbum() {
		SnapAlbum album = new SnapAlbum();
		// Assigns the same map rather than a copy, so the "title" and "folder" entries added below
		// also appear in this image's own map.
		album.m_data = m_data;

		// The album title is copied from the "name" entry, so a missing name stores a null title.
		album.put("title", get("name"));
        album.put("folder", true);
		return album;
	}
	public void setSortModified(boolean mod) {
		m_sortModified=mod;
	}
	public void setSortAlpha(boolean alpha) {
		m_sortAlpha = alpha;
	}
	
	public String getURLForType(Context context, String type) {
        // Returns the stored "path" entry for every context and type argument.
        return (String)get("path");
    }

	public boolean equals(Object o) {
		SnapImage i = (SnapImage)o;
		return ((String)get(PROP_ID)).equals((String)i.get(PROP_ID));
	}

	public int hashCode() {
		// An entry without an id hashes to 0. This matches equals, which also compares only the
		// id.
		Object id = get(PROP_ID);
		return id == null ? 0 : id.hashCode();
	}

    public int compareTo(Object other) {
        // Comparing against a SnapAlbum always returns 1, which places this object after the
        // album.
        if (other instanceof SnapAlbum)
            return 1;
        else {
            // Only this object's sort flags pick the ordering; the other object's flags are never
            // consulted.
            if (m_sortAlpha) {
                String title = (String)get("name");
                String oTitle = (String)((SnapImage)other).get("name");
                // An entry without a name sorts before one that has a name. Two nameless entries
                // fall through to the final return of 0.
                if (title != null && oTitle != null) {
					// A remote config flag switches between the shared library's natural sort and
					// a plain case-insensitive comparison.
					if (RemoteConfig.bool("natural_sort")) {
						return new NASort(false).compare(title, oTitle);
					}
					else {
						return title.compareToIgnoreCase(oTitle);
					}

                }
                else if (title == null && oTitle != null)
                    return -1;
                else if (title != null && oTitle == null)
                    return 1;
            }
            else if (m_sortModified) {
                // Dates sort newest first. With this entry at 200 and the other at 100,
                // 100.compareTo(200) is negative, so this entry comes first. The numeric date_long
                // is used only when both sides have it.
                Long mod = (Long)get("date_long");
                Long oMod = (Long)((SnapImage)other).get("date_long");
                if (mod != null && oMod != null)
                    return oMod.compareTo(mod);
                // Otherwise the textual dates are parsed and compared newest first. An entry with
                // no date sorts after one that has a date, and an unparsable date is logged and
                // the pair is treated as equal.
                String smod = (String)get("date");
                String osmod = (String)((SnapImage)other).get("date");
                try {
                    if (smod != null && osmod != null) {
                        Date d1 = m_dateParser.parse(smod);
                        Date d2 = m_dateParser.parse(osmod);
                        return d2.compareTo(d1);
                    }
                    else if (smod != null)
                        return 1;
                    else if (osmod != null)
                        return -1;
                }
                catch (ParseException e) {
                    Bravazo.log("", e);
                    return 0;
                }
            }
            else {
                // The default ordering repeats the modified-date ordering above, step for step.
                Long mod = (Long)get("date_long");
                Long oMod = (Long)((SnapImage)other).get("date_long");
                if (mod != null && oMod != null)
                    return oMod.compareTo(mod);
                String smod = (String)get("date");
                String osmod = (String)((SnapImage)other).get("date");
                try {
                    if (smod != null && osmod != null) {
                        Date d1 = m_dateParser.parse(smod);
                        Date d2 = m_dateParser.parse(osmod);
                        return d2.compareTo(d1);
                    }
                    else if (smod != null)
                        return 1;
                    else if (osmod != null)
                        return -1;
                }
                catch (ParseException e) {
                    Bravazo.log("", e);
                    return 0;
                }
            }
			// Reached when both names are null in alpha mode, or when neither side has any date.
			return 0;
        }
    }

    // 1 = created, 2 = modified, 3 = file size, 5 = extension, anything else = title
    public String getStringForSort(int field) {
        try {
            switch(field) {
                case 5:
                    return (String)get("ext");
                case 3:
					// The size label comes from the shared byte-size formatter. A missing size
					// breaks out of the switch and the method returns null.
					Long size = (Long)get("size");
					if (size != null)
						return SystemUtils.convertBytesToReadableSize(size);
                    break;
				case 2:
                case 1:
                    // The formatter is built once and kept in the static field for all instances.
                    if (null == m_formatter) {
                        m_formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

                    }
                    // Local entries keep epoch milliseconds under keys supplied by PhotoUtils.
                    // Field 2 reads the modified key and field 1 reads the taken key.
                    if (PhotoUtils.isLocal(m_data)) {
                        String key = PhotoUtils.getPROP_DATE_TAKEN();
                        if (field == 2) {
                            key = PhotoUtils.getPROP_DATE_MODIFIED();
                        }
                        Long date = (Long)get(key);
                        if (date != null) {
                            Date d = new Date(date);
                            return m_formatter.format(d);
                        }
                    }
                    else {
                        // Remote entries give the same label for fields 1 and 2. The numeric
                        // date_long is preferred, and the textual date is parsed only when
                        // date_long is absent.
                        String smod = (String) get("date");
                        Long modl = (Long) get("date_long");
                        if (modl != null) {
                            Date d = new Date(modl);
                            return m_formatter.format(d);
                        }
                        else if (smod != null) {
                            Date d = m_dateParser.parse(smod);
                            return m_formatter.format(d);
                        }
                    }
                    break;
                default:
                    // The title label reads the "title" entry, while compareTo sorts on "name".
                    return (String)get("title");
            }
        }
        catch (Throwable e) {
            // Any failure, such as a value of an unexpected type or an unparsable date, is logged
            // and the method returns null.
            Bravazo.log("", e);
        }

        return null;

    }

    public String getVideoCacheKey(String prop) {
        // Joins path, date_long and ".mp4" with no separators, so "/a/b.mov" with 1000 gives
        // "/a/b.mov1000.mp4". The prop argument does not affect the key, and a missing date_long
        // contributes the text null.
        String id = (String)get("path") +  get("date_long") + ".mp4";
        return id;
    }
}
