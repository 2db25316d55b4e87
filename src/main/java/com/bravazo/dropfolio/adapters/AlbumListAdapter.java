/*
 * Adapter that shows an array of SnapImage entries either as grid thumbnails or as list rows, with
 * title filtering and a position-based selection set saved to SharedPreferences. m_originalAlbums
 * holds the full array and m_albums the filtered view that every getter indexes. Thumbnails come
 * from the album cache when a session key exists, otherwise from an async task tracked per view so
 * a recycled view's pending load is cancelled. Two save schemes share m_selections: the sync
 * scheme stores deselected ids under "syncAlbums"+user, and the slideshow scheme stores selected
 * ids under a per-tab key plus the user.
 */
package com.bravazo.dropfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.TimeZone;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class AlbumListAdapter extends BaseAdapter
{
	private Activity	m_parent			= null;
	private Bravazo	m_bravazo			= null;
	/**
	 * Full unfiltered array; filter always rebuilds m_albums from this, never from the current
	 * filtered result.
	 */
	private SnapImage[]	m_originalAlbums	= null;
	/**
	 * Array currently displayed; equals m_originalAlbums when no filter is active, and all
	 * positions used by getView and the selection methods index into it.
	 */
	private SnapImage[]	m_albums			= null;
	
	/**
	 * Parses "date" strings in the "EEE, dd MMM yyyy kk:mm:ss ZZZZZ" pattern in GMT, while
	 * m_formatter renders dates in the default locale's medium style.
	 */
	private SimpleDateFormat	m_dateParser	= null;
	private DateFormat			m_formatter		= null;
	private boolean				m_select		= false;
	/**
	 * Lowercased text of the last applied filter; the empty string means unfiltered.
	 */
	private	String				m_filter		= "";

	/**
	 * Only the keys matter and values are always stored as null: a key present means that position
	 * in m_albums is selected.
	 */
	private HashMap<Integer, Integer>					m_selections	= new HashMap<Integer, Integer>();
	/**
	 * Maps a row view's hashCode to a soft reference to the thumbnail task loading into it, so
	 * rebinding or cancel() can stop it; a collected reference simply can no longer be cancelled.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>>		m_viewTaskMap	= new HashMap<Integer, SoftReference<ICancelTask>>();
	
	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums, boolean select, boolean fromFavorites)
	{
		m_parent = parent;
		m_bravazo = bravazo;
		m_albums = albums;
		m_originalAlbums = albums;
		m_dateParser = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
		m_select = select;
		
		// Selection mode starts with every position selected; loadDeselections or slideshowLoad
		// then adjust the set from saved preferences.
		if (select)
		{
			for (int i = 0; i < m_albums.length; i++)
			{
				m_selections.put(i, null);
			}
		}

		// Only plain browsing, neither selection mode nor favorites, applies the text already
		// typed in the search field.
		if (m_select)
			;
		else if (fromFavorites)
			;
		else
		{
			EditText searchText = (EditText) parent.findViewById(R.id.searchField);
			// The parent layout may lack a search field, hence the null check.
			if (searchText != null)
				filter(searchText.getText().toString());
		}
	}
	
	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums)
	{
		this(parent, bravazo, albums, false, false);
	}
	
	public SnapImage[] getAlbums()
	{
		return m_albums;
	}
	
	/**
	 * Returns true only when the old and new arrays have the same length and the same "id" at
	 * every index, e.g. old [a,b] with new [a,b] gives true, new [a,c] or a different length gives
	 * false; the new array is stored either way.
	 */
	public boolean setAlbums(SnapImage[]	albums)
	{
		boolean changed = false;
		if (m_originalAlbums != null && m_originalAlbums.length == albums.length)
		{
			changed = true;
			for (int i = 0; changed && i < m_originalAlbums.length; i++)
			{
				if ((m_originalAlbums[i].get("id").equals(albums[i].get("id"))) == false)
					changed = false;
			}
		}
		
		m_originalAlbums = albums;
		m_albums = albums;
		
		// Clearing m_filter first forces filter to rebuild, because filter does nothing when the
		// text equals m_filter; the previous filter text is thus reapplied to the new array.
		String filter = m_filter;
		m_filter = "";
		filter(filter);
		return changed;
	}
	
	/**
	 * Case-insensitive substring match on "title"; entries with no title are dropped while a
	 * filter is active, e.g. "Be" keeps "Beach" and "Maybe". Whitespace-only text resets to the
	 * full array, but non-blank text is matched untrimmed.
	 */
	public void filter(String string)
	{
		String lowercase = string.toLowerCase();
		// Same filter as before: no rebuild and no change notification.
		if (lowercase.equals(m_filter))
			;
		else if (lowercase.trim().equals(""))
		{
			m_filter = "";
			m_albums = m_originalAlbums;
			notifyDataSetChanged();
		}
		else
		{
			m_filter = lowercase;
			List<SnapImage>	albumList = new ArrayList<SnapImage>();
			for (SnapImage album : m_originalAlbums)
			{
				String title = (String) album.get("title");
				if (title != null && title.toLowerCase().contains(lowercase))
				{
					albumList.add(album);
				}
			}
			
			m_albums = new SnapImage[albumList.size()];
			albumList.toArray(m_albums);
			notifyDataSetChanged();
		}
	}

	public int getCount()
	{
		return m_albums.length;
	}

	public Object getItem(int position)
	{
		return m_albums[position];
	}

	public long getItemId(int position)
	{
		// Ids come from the entry's hashCode rather than its position, so they follow SnapImage's
		// own hashCode.
		return m_albums[position].hashCode();
	}

	/**
	 * Builds a grid cell; getView calls it only outside list and selection mode when the parent is
	 * a SelectAlbumActivity, which the cast below relies on.
	 */
	public View getThumbnailView(int position, View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			// Cancels the task still loading into a recycled view before rebinding it, so a late
			// result cannot land on the new item.
			SoftReference<ICancelTask>	oldRef = m_viewTaskMap.remove(convertView.hashCode());
			if (oldRef != null)
			{
				ICancelTask oldTask = oldRef.get();
				if (oldTask != null)
					oldTask.cancel(true);
			}
		}
		
		SnapImage item = m_albums[position];
		View v = convertView;

		// A recycled list row has no caption, so it is replaced by a fresh thumbnail layout.
		if (v == null || v.findViewById(R.id.caption) == null)
		{
			LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.albumthumbnail, null);
		}

		v.setId(position);

		ImageView thumbView = (ImageView)v.findViewById(R.id.albumimage);
		int width = ((SelectAlbumActivity)m_parent).getColumnWidth();
		
		// Cell height is three quarters of the column width, e.g. width 200 gives 200 x 150.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int)(width * 0.75));
		thumbView.setLayoutParams(params);
		// Clears the previous bitmap so the old image is not shown while the new one loads.
		thumbView.setImageBitmap(null);

		TextView captionText = (TextView)v.findViewById(R.id.caption);
		Resources resources = m_parent.getResources();
		captionText.setTextColor(resources.getColor(R.color.thumbnail_text_color));
		boolean gotimage = false;
		// Only albums get a caption; plain images show an empty caption.
		if (item instanceof SnapAlbum || item.isAlbum())
		{
			captionText.setText((String)m_albums[position].get("title"));
		}
		else
		{
			captionText.setText("");
		}
		
		ImageView video = (ImageView)v.findViewById(R.id.video);
		if ("video".equals(item.get("type")))
		{
			video.setVisibility(View.VISIBLE);
		}
		else
		{
			video.setVisibility(View.GONE);
		}
		
		try
		{
			// A session string keyed by id + "RANDOM" gives the album cache key; any exception is
			// printed and treated as a cache miss.
			String randomid = SDKHelper.getSessionString(m_parent, item.get("id") + "RANDOM");
			if (randomid != null)
			{
				Bitmap thumbBitmap = m_bravazo.checkAlbumCache(randomid);
				if (thumbBitmap != null)
				{
					gotimage = true;
					thumbView.setImageBitmap(thumbBitmap);
				}
			}
		}
		catch (Throwable t)
		{t.printStackTrace();};
		
		// On a cache miss the task depends on the entry: SnapAlbum is used directly, album-like
		// entries are converted with toAlbum, and single images get a synthetic SnapAlbum
		// describing the current location.
		if (!gotimage)
		{
			ICancelTask task = null;
			if (item instanceof SnapAlbum)
			{
				task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, thumbView, (SnapAlbum) item);
			}
			else if (item.isAlbum())
			{
				SnapAlbum album = item.toAlbum();
				task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, thumbView, album);
			}
			else
			{
				String startingLocation = SDKHelper.getSessionString(m_parent, "startingLocation", "root");

				// The synthetic album takes its location from the local or network tab settings,
				// or from the session "startingLocation" (default "root") stored as "path".
				SnapAlbum dummy = new SnapAlbum();
				if (LocalTabHelper.isLocalPhotos(m_parent))
				{
					startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
					dummy.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
				}
				else if (LocalTabHelper.isNetworkPhotos(m_parent))
				{
					startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
					dummy.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_NETWORK);
				}
				else
				{
					dummy.put("path", startingLocation);
				}
				
				if (LocalTabHelper.isServicePhotos(m_parent))
				{
					// Service photo locations are URI-encoded before being used as the id.
					dummy.put("id", Uri.encode(startingLocation));
				}
				else
				{
    				dummy.put("id", startingLocation);
				}
				// Entries PhotoUtils identifies as network use the SMB thumbnail task.
				if (PhotoUtils.isNetwork(item.m_data))
				{
					task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, thumbView, dummy, item, "album", 0, false);
				}
				else
				{
					task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, thumbView, dummy, item, "album", 0, false);
				}
			}
			// put returns any task already registered for the same view hashCode, which is
			// cancelled so only the newest load writes to this view.
			SoftReference<ICancelTask>	oldRef = m_viewTaskMap.put(v.hashCode(), new SoftReference<ICancelTask>(task));
			if (oldRef != null)
			{
				ICancelTask oldTask = oldRef.get();
				if (oldTask != null)
					oldTask.cancel(true);
			}
			task.execute();
		}
		return v;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);

		// The grid cell is used only when not in list mode, not in selection mode and the parent
		// is a SelectAlbumActivity; every other case builds a list row below.
		if (LocalTabHelper.isList(m_parent) || m_select || ((m_parent instanceof SelectAlbumActivity) == false))
			;
		else
		{
			return getThumbnailView(position, convertView, parent);
		}
		

		if (convertView != null)
		{
			SoftReference<ICancelTask>	oldRef = m_viewTaskMap.remove(convertView.hashCode());
			if (oldRef != null)
			{
				ICancelTask oldTask = oldRef.get();
				if (oldTask != null)
					oldTask.cancel(true);
			}
		}

		SnapImage item = m_albums[position];
		View v = convertView;

		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(SharedConstants.isTV(m_parent) ? R.layout.albumtv : R.layout.album, null);
		}
		
		CheckBox checkView = (CheckBox)v.findViewById(R.id.check);
		// A recycled grid cell lacks the check box, so a list row is inflated in its place.
		if (checkView == null)
		{
			LayoutInflater vi = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(SharedConstants.isTV(m_parent) ? R.layout.albumtv : R.layout.album, null);
			checkView = (CheckBox)v.findViewById(R.id.check);
		}
		
		v.setId(position);

		ImageView thumbView = (ImageView)v.findViewById(R.id.albumimage);
		thumbView.setImageBitmap(null);
		
		// Outside selection mode the check box is hidden; inside it shows m_selections and is
		// neither clickable nor focusable, so only the adapter's toggle methods change it.
		if (!m_select)
			checkView.setVisibility(View.GONE);
		else
		{
			checkView.setChecked(m_selections.containsKey(position));
			checkView.setClickable(false);
			checkView.setFocusable(false);
		}

		// Folder icon is the default until a special icon, cached bitmap or async task replaces
		// it.
		thumbView.setImageResource(R.drawable.folder);
		boolean gotimage = false;
		try
		{
			String type = (String) item.get("id");
			// Entries with id "folderup" or "CONTACTLIST" get fixed icons and skip the async load,
			// though a cached bitmap found below still replaces the icon.
			if ("folderup".equals(type))
			{
				gotimage = true;
				thumbView.setImageResource(R.drawable.folderup);
			}
			String primaryImage = (String) item.get("primary");
			if ("CONTACTLIST".equals(type))
			{
				gotimage = true;
				thumbView.setImageResource(R.drawable.star_off);
			}
			String randomid = SDKHelper.getSessionString(m_parent, item.get("id") + "RANDOM");
			if (randomid != null)
			{
				Bitmap thumbBitmap = m_bravazo.checkAlbumCache(randomid);
				if (thumbBitmap != null)
				{
					gotimage = true;
					// List rows show the cached bitmap with rounded corners, unlike grid cells.
					thumbView.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, thumbBitmap));
				}
			}
		}
		catch (Throwable t)
		{t.printStackTrace();};
		
		if (!gotimage)
		{
			ICancelTask task = null;
			if (item instanceof SnapAlbum)
			{
				task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, thumbView, (SnapAlbum) item);
			}
			else if (item.isAlbum())
			{
				SnapAlbum album = item.toAlbum();
				
				task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, thumbView, album);
			}
			else
			{
				String startingLocation = SDKHelper.getSessionString(m_parent, "startingLocation", "root");
				
				SnapAlbum dummy = new SnapAlbum();
				if (LocalTabHelper.isLocalPhotos(m_parent))
				{
					startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
					dummy.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
				}
				else if (LocalTabHelper.isNetworkPhotos(m_parent))
				{
					startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
					dummy.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_NETWORK);
				}
				else
				{
					dummy.put("path", startingLocation);
				}
				
				if (LocalTabHelper.isServicePhotos(m_parent))
				{
					dummy.put("id", Uri.encode(startingLocation));
				}
				else
				{
    				dummy.put("id", startingLocation);
				}
				if (PhotoUtils.isNetwork(item.m_data))
				{
					task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, thumbView, dummy, item, "album", 0, false);
				}
				else
				{
					task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, thumbView, dummy, item, "album", 0, false);
				}
			}
			SoftReference<ICancelTask>	oldRef = m_viewTaskMap.put(v.hashCode(), new SoftReference<ICancelTask>(task));
			if (oldRef != null)
			{
				ICancelTask oldTask = oldRef.get();
				if (oldTask != null)
					oldTask.cancel(true);
			}
			task.execute();
		}
		
		TextView textView = (TextView) v.findViewById(R.id.albumtext);
		Resources resources = m_parent.getResources();
		textView.setTextColor(resources.getColor(R.color.list_text_color));
		textView.setTextSize(16);
		
		String albumId = (String) item.get("id");
		// Label rules: "folderup" gets a fixed label, a null or empty title shows "/", otherwise
		// the title.
		if ("folderup".equals(albumId))
			textView.setText("Go to parent folder");
		else if (m_albums[position].get("title") == null || m_albums[position].get("title").equals(""))
			textView.setText("/");
		else 
			textView.setText((String)m_albums[position].get("title"));
		// Preference "a_"+id holds a favorite index, -1 when absent; an index of 1 or more blanks
		// the size line, e.g. a_x=3 hides the size of album x.
		int favIndex = settings.getInt("a_"+albumId, -1);
		Integer favInteger = Integer.valueOf(favIndex);
		
		String dateString = (String) item.get("date");
		
		TextView subText2 = (TextView) v.findViewById(R.id.albumsubtext2);
		subText2.setTextColor(Color.GRAY);
		subText2.setTextSize(12);
		if (favInteger < 1)
		{
			Long sizeLong = (Long) item.get("size");
			// Size is shown only when positive; otherwise the line stays visible but empty,
			// keeping row height stable.
			if (sizeLong != null && sizeLong > 0)
			{
				subText2.setVisibility(View.VISIBLE);
				subText2.setText(SystemUtils.convertBytesToReadableSize(sizeLong));
			}
			else
			{
				subText2.setText("");
				subText2.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			subText2.setText("");
			subText2.setVisibility(View.VISIBLE);
		}
		
		TextView subText = (TextView) v.findViewById(R.id.albumsubtext);
		subText.setTextColor(Color.GRAY);
		// Without a "date" string, a positive "date_long" is formatted. With one, any non-null
		// "date_long" still wins, and only otherwise is the string parsed; parse or cast failures
		// are logged and leave an empty line.
		if (dateString == null)
		{
			Long dateLong = (Long) item.get("date_long");
			if (dateLong != null && dateLong > 0)
			{
				Date date = new Date(dateLong);
				subText.setText(m_formatter.format(date));
				subText.setVisibility(View.VISIBLE);
			}
			else
			{
				subText.setText("");
				subText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			subText.setVisibility(View.VISIBLE);
			try
			{
				Long dateLong = (Long) item.get("date_long");
				if (dateLong != null)
				{
					Date date = new Date(dateLong);
					subText.setText(m_formatter.format(date));
				}
				else
				{
					Date date = m_dateParser.parse(dateString);
					subText.setText(m_formatter.format(date));
				}
			}
			catch (Throwable e)
			{
				Bravazo.log("Sam - parse error", e);
				e.printStackTrace();
				subText.setText("");
				subText.setVisibility(View.VISIBLE);
			}
		}

		return v;
	}
	
	/**
	 * Selects every position of the current m_albums; with save, the stored deselection list
	 * becomes empty.
	 */
	public void selectAll(boolean save)
	{
		for (int i = 0; i < m_albums.length; i++)
		{
			m_selections.put(i, null);
		}
		if (save)
			saveDeselections();
	}
	
	public void deselectAll()
	{
		m_selections.clear();
		saveDeselections();
	}
	
	public void toggleSelection(int position)
	{
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		saveDeselections();
	}
	
	/**
	 * Starts from all selected because the sync scheme stores only deselected ids.
	 */
	public void loadDeselections()
	{
		selectAll(false);
		
		load(m_parent, m_selections, m_albums);
	}
	
	// Removes the saved deselected album ids from the selection
	static public void load(Context parent, HashMap<Integer, Integer> selections, SnapImage[] albums)
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parent);
		String username = settings.getString("currentUser", null);
		if (username == null)
			username = "";
		// Saved value is a comma-separated list of deselected ids; ids not in albums are ignored.
		// Example: "a,c" with albums [a,b,c] removes positions 0 and 2, leaving {1}.
		String saved = settings.getString("syncAlbums"+username, "");
		if (saved != null && saved.length() > 0)
		{
			HashMap<String, Integer>	albumMap = new HashMap<String, Integer>();
			int pos = 0;
			for (SnapImage album : albums)
			{
				String id = (String) album.get("id");
				albumMap.put(id, Integer.valueOf(pos++));
			}
			if (saved.indexOf(',') == -1)
			{
				Integer vpos = albumMap.get(saved);
				selections.remove(vpos);
			}
			else
			{
				StringTokenizer tok = new StringTokenizer(saved, ",");
				while (tok.hasMoreTokens())
				{
					String vId = tok.nextToken();
					Integer vpos = albumMap.get(vId);
					if (vpos != null)
						selections.remove(vpos);
				}
			}
		}
	}
	
	/**
	 * Writes the ids of unselected positions of m_albums, giving an empty string when everything
	 * is selected; the key includes the current user so each user keeps their own list.
	 */
	public void saveDeselections()
	{
		String saved = "";
		for (int i = 0; i < m_albums.length; i++)
		{
			if (!m_selections.containsKey(i))
			{
				String id = (String)m_albums[i].get("id");
				if (saved.length() == 0)
					saved = String.valueOf(id);
				else
					saved += ","+id;
			}
		}

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String username = settings.getString("currentUser", null);
		if (username == null)
			username = "";
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("syncAlbums"+username, saved);
		SDKHelper.commit(editor);
	}

	/**
	 * Slideshow scheme mirrors the sync scheme but stores selected ids, so select-all writes every
	 * id of m_albums.
	 */
	public void slideshowSelectAll(boolean save)
	{
		for (int i = 0; i < m_albums.length; i++)
		{
			m_selections.put(i, null);
		}
		
		if (save)
			slideshowSave();
	}
	
	public void slideshowDeselectAll(boolean save)
	{
		m_selections.clear();
		if (save)
			slideshowSave();
	}
	
	public void slideshowToggleSelection(int position)
	{
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		
		slideshowSave();
	}
	
	/**
	 * Starts from an empty set because the slideshow scheme stores only selected ids, read from
	 * the active tab's key.
	 */
	public void slideshowLoad()
	{
		slideshowDeselectAll(false);
		
		slideshowLoad(m_parent, m_selections, m_albums, LocalTabHelper.activeTab(m_parent));
	}
	
	static public void slideshowLoad(Context parent, HashMap<Integer, Integer> selections, SnapImage[] albums, int tab)
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parent);
		String username = settings.getString("currentUser", null);
		if (username == null)
			username = "";
		// Key is the tab's selected-album variable plus the user name. Example: saved "b" with
		// albums [a,b] selects {1}.
		String saved = settings.getString(LocalTabHelper.selectedAlbumVariable(parent, tab)+username, "");
		if (saved != null && saved.length() > 0)
		{
			HashMap<String, Integer>	albumMap = new HashMap<String, Integer>();
			int pos = 0;
			for (SnapImage album : albums)
			{
				String id = (String) album.get("id");
				albumMap.put(id, Integer.valueOf(pos++));
			}
			if (saved.indexOf(',') == -1)
			{
				Integer vpos = albumMap.get(saved);
				selections.put(vpos, null);
			}
			else
			{
				StringTokenizer tok = new StringTokenizer(saved, ",");
				while (tok.hasMoreTokens())
				{
					String vId = tok.nextToken();
					Integer vpos = albumMap.get(vId);
					if (vpos != null)
						selections.put(vpos, null);
				}
			}
		}
	}
	
	/**
	 * Writes selected ids comma-separated under the active tab's key, so each tab keeps its own
	 * slideshow choice.
	 */
	public void slideshowSave()
	{
		String saved = "";
		for (int i = 0; i < m_albums.length; i++)
		{
			if (m_selections.containsKey(i))
			{
				String id = (String)m_albums[i].get("id");
				if (saved.length() == 0)
					saved = id;
				else
					saved += ","+id;
			}
		}

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String username = settings.getString("currentUser", null);
		if (username == null)
			username = "";
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LocalTabHelper.selectedAlbumVariable(m_parent, LocalTabHelper.activeTab(m_parent))+username, saved);
		SDKHelper.commit(editor);
	}
	/**
	 * Cancels every task still reachable through the map and empties it, so no pending load writes
	 * into views afterwards.
	 */
	public void cancel()
	{
		for (SoftReference<ICancelTask> ref : m_viewTaskMap.values())
		{
			if (ref != null)
			{
				ICancelTask t = ref.get();
				if (t != null)
					t.cancel(true);
			}
		}
		m_viewTaskMap.clear();
	}
	
}
