/*
 * Supplies list rows for an album's images and folders. It keeps the full image array next to a
 * filtered view of it, and getCount, getItem and getView read only the filtered view. filter
 * narrows the full array and refreshes the list; setImages replaces both arrays and reapplies the
 * current word. getView binds one row at a time. Folders get a cached or decoded thumbnail at
 * once, while other items start a cancellable thumbnail task stored under the row view's hash.
 * That task is cancelled when the view is reused or when cancel() runs.
 */
package com.bravazo.dropfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.ViewHolder;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ListItemAdapter extends BaseAdapter {
	private static final long MB = 1024 * 1024;
	private Activity m_parent = null;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	/**
	 * Unfiltered images; m_images is either this same array or a filtered copy of it.
	 */
	private SnapImage[] m_originalImages = null;
	private SnapImage[] m_images = null;
	private SimpleDateFormat m_dateParser = null;
	private DateFormat m_formatter = null;
	private boolean m_select = false;
	/**
	 * Active search word, already lowercased; an empty string means no filter is applied.
	 */
	private String m_filter = "";
	/**
	 * In select mode this gets one key per image index, each mapped to null.
	 */
	private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
	/**
	 * Maps a row view's hashCode to its thumbnail task; get() can return null once a soft
	 * reference is cleared, so every read checks for it.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();

	public ListItemAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, SnapImage[] images, boolean select, boolean skipFilter) {
		super();
		m_parent = parent;
		m_bravazo = bravazo;
		m_album = album;
		m_images = images;
		m_originalImages = images;
		// Reads textual "date" values, with the parser's zone set to GMT, for items that have no
		// usable date_long.
		m_dateParser = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
		m_select = select;
		// Select mode registers every index and ignores the search field; otherwise the text
		// already typed is applied at once, so a new adapter matches the visible query.
		if (select) {
			for (int i = 0; i < m_images.length; ++i) {
				m_selections.put(i, null);
			}
		}
		if (!select && !skipFilter) {
			EditText filterField = parent.findViewById(R.id.searchField);
			if (filterField != null) {
				filter(filterField.getText().toString());
			}
		}
	}

	public ListItemAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, SnapImage[] images) {
		this(parent, bravazo, album, images, false, false);
	}

	public SnapImage[] getImages() {
		return m_images;
	}

	public void setImages(SnapImage[] images) {
		m_originalImages = images;
		m_images = images;
		// m_filter is cleared first because filter() returns early on an unchanged word: after
		// filtering "cat", setImages(x) would otherwise call filter("cat"), return at once and
		// show all of x.
		String oldFilter = m_filter;
		m_filter = "";
		filter(oldFilter);
	}

	public String getFilter() {
		return m_filter;
	}

	public void filter(String word) {
		// Lowercasing makes "Cat" after "cat" count as unchanged, so no rebuild or notify happens.
		String oldFilter = word.toLowerCase();
		if (oldFilter.equals(m_filter))
			return;
		// Only whitespace clears the filter; other words match untrimmed, so " cat" needs the
		// leading space.
		if (word.trim().equals("")) {
			m_filter = "";
			m_images = m_originalImages;
		} else {
			m_filter = oldFilter;
			List<SnapImage> result = filter(Arrays.asList(m_originalImages), m_filter);
			m_images = new SnapImage[result.size()];
			result.toArray(m_images);
		}
		notifyDataSetChanged();
	}

	/**
	 * Keeps source order and adds each image at most once, on the first of name, description or
	 * date that contains word. Only the fields are lowercased, so callers must pass a lowercase
	 * word.
	 */
	public static List<SnapImage> filter(List<SnapImage> source, String word) {
		List<SnapImage> res = new ArrayList<SnapImage>();
		for (SnapImage image : source) {
			String test = (String) image.get("name");
			if (test != null && test.toLowerCase().contains(word)) {
				res.add(image);
				continue;
			}
			test = (String) image.get("description");
			if (test != null && test.toLowerCase().contains(word)) {
				res.add(image);
				continue;
			}
			test = (String) image.get("date");
			if (test != null && test.toLowerCase().contains(word)) {
				res.add(image);
				continue;
			}
		}
		return res;
	}

	public int getCount() {
		return m_images.length;
	}

	public Object getItem(int pos) {
		return m_images[pos];
	}

	public long getItemId(int pos) {
		return m_images[pos].hashCode();
	}

	public View getView(int position, View convertView, ViewGroup container) {
		// A reused view still owns its previous row's load; cancelling it stops a late result from
		// drawing an old thumbnail into this row.
		if (convertView != null) {
			SoftReference<ICancelTask> task = m_viewTaskMap.remove(convertView.hashCode());
			if (task != null) {
				ICancelTask running = task.get();
				if (running != null)
					running.cancel(true);
			}
		}
		View v = convertView;
		SnapImage image = m_images[position];
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (SharedConstants.isTV(m_parent)) {
				v = inflater.inflate(R.layout.listitemtv, null);
			} else {
				v = inflater.inflate(R.layout.listitem, null);
			}
			WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
		}
		// The row's id becomes its current position and is set again on every bind.
		v.setId(position);
		ImageView i = (ImageView) v.findViewById(R.id.image);
		// Cleared first so a reused row shows no stale image while folder decoding or the async
		// task runs.
		i.setImageBitmap(null);
		// Every item needs a String "type"; a missing one throws here.
		if (((String) m_images[position].get("type")).equals("folder")) {
			i.setImageResource(R.drawable.folder);
			if ("folderup".equals(image.get("id"))) {
				i.setImageResource(R.drawable.folderup);
			}
			try {
				String albumId = (String) m_images[position].get("id");
				String primary = (String) m_images[position].get("primary");
				// Folder thumbnail: the primary image's file if it resolves, otherwise a random
				// thumbnail from the folder. Decoded bitmaps are put into the Bravazo cache. Any
				// failure, out-of-memory included, leaves the folder icon in place.
				if (primary != null) {
					String filename = m_bravazo.getImageFilename(m_parent, albumId, primary);
					if (filename != null) {
						Bitmap b = m_bravazo.checkCache(filename);
						if (b == null)
							b = BitmapFactory.decodeFile(filename);
						if (b != null) {
							m_bravazo.putCache(filename, b);
							i.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, b));
						}
					} else {
						filename = m_bravazo.getRandomThumbnailFilename(m_parent, albumId);
						if (filename != null) {
							Bitmap b = m_bravazo.checkCache(filename);
							if (b == null)
								b = BitmapFactory.decodeFile(filename);
							if (b != null) {
								m_bravazo.putCache(filename, b);
								i.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, b));
							}
						}
					}
				} else {
					String filename = m_bravazo.getRandomThumbnailFilename(m_parent, albumId);
					if (filename != null) {
						Bitmap b = m_bravazo.checkCache(filename);
						if (b == null)
							b = BitmapFactory.decodeFile(filename);
						if (b != null) {
							m_bravazo.putCache(filename, b);
							i.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, b));
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			ICancelTask task;
			if (PhotoUtils.isNetwork(image.m_data)) {
				task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, i, m_album, image, "album", 0, true);
			} else {
				task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, i, m_album, image, "album", 0, true);
			}
			// Registered under the view's hash; put returns any task still stored for that key,
			// which is cancelled so one load per key remains.
			SoftReference<ICancelTask> prev = m_viewTaskMap.put(v.hashCode(), new SoftReference<ICancelTask>(task));
			if (prev != null) {
				ICancelTask previousTask = prev.get();
				if (previousTask != null)
					previousTask.cancel(true);
			}
			// Started only after it is registered, so cancel() and later reuse of the view can
			// reach it.
			task.execute();
		}
		ImageView cb = (ImageView) v.findViewById(R.id.check);
		// Checkmarks show only when the host is a ThumbnailActivity in multiselect mode, and
		// selection is checked by position.
		if (m_parent instanceof ThumbnailActivity && ((ThumbnailActivity) m_parent).isMultiselect()) {
			if (((ThumbnailActivity) m_parent).isSelected(position)) {
				cb.setVisibility(View.VISIBLE);
				cb.setImageResource(R.drawable.ic_checkmark);
			} else {
				cb.setVisibility(View.GONE);
				cb.setImageDrawable(null);
			}
		} else {
			cb.setVisibility(View.GONE);
		}
		// A blank name falls back to the description; the parent-folder entry always gets a fixed
		// label.
		String name = (String) m_images[position].get("name");
		if (name == null || name.trim().equals(""))
			name = (String) m_images[position].get("description");
		if ("folderup".equals(image.get("id"))) {
			name = "Back to parent folder";
		}

		TextView tv = (TextView) v.findViewById(R.id.albumtext);
		tv.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
		tv.setTextSize(15);
		tv.setText(name);
		// A new holder is made on every bind and hung on the image view, while the row's own tag
		// is the image view.
		ViewHolder holder = new ViewHolder();
		i.setTag(holder);
		holder.m_checkBox = cb;
		v.setTag(i);

		ImageView video = (ImageView) v.findViewById(R.id.video);
		// The play overlay is added once per row view: 48 scaled to the screen density, centred in
		// imageLayout. Later binds find it by id and only toggle its visibility.
		if (video == null) {
			int size = SDKHelper.scaleToDPI(m_parent, 48);
			video = new ImageView(m_parent);
			video.setId(R.id.video);
			video.setAdjustViewBounds(true);
			video.setMaxHeight(size);
			video.setMaxWidth(size);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
			video.setLayoutParams(params);
			video.setImageResource(R.drawable.ic_play_circle);
			FrameLayout iv = (FrameLayout) v.findViewById(R.id.imageLayout);
			iv.addView(video);
		}
		if ("video".equals(image.get("type"))) {
			video.setVisibility(View.VISIBLE);
		} else {
			video.setVisibility(View.GONE);
		}
		holder.m_video = video;

		tv = (TextView) v.findViewById(R.id.albumsubtext);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(13);
		Long lsize = (Long) image.get("size");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		Integer alpha = prefs.getInt("a_" + image.get("id"), -1);
		// A blank text stays visible when the size is missing or zero.
		if (lsize != null && lsize > 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(SystemUtils.convertBytesToReadableSize(lsize));
		} else {
			tv.setText("");
			tv.setVisibility(View.VISIBLE);
		}

		tv = (TextView) v.findViewById(R.id.albumsubtext2);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(13);
		String date = (String) image.get("date");
		// With no date string, the sort setting picks the timestamp. The per-album key (tab sort
		// key plus album id) comes first, then the tab-wide key, which defaults to 2. Sort 1 shows
		// date_taken_long; any other value shows date_long. Example: no keys stored gives -1, then
		// 2, so date_long.
		if (date == null) {
			int sort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(m_parent, LocalTabHelper.activeTab(m_parent)) + m_album.get("id"), -1);
			if (sort == -1)
				sort = prefs.getInt(LocalTabHelper.sortThumbnailsVariable(m_parent, LocalTabHelper.activeTab(m_parent)), 2);
			Long ldate = null;
			if (sort == 1)
				ldate = (Long) image.get("date_taken_long");
			else
				ldate = (Long) image.get("date_long");
			if (ldate != null && ldate > 0) {
				Date d = new Date(ldate);
				tv.setText(m_formatter.format(d));
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setText("");
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			tv.setVisibility(View.VISIBLE);
			Date d;
			// A positive date_long wins over the string; a parse failure or bad cast leaves the
			// line empty.
			try {
				Long ldate = (Long) image.get("date_long");
				if (ldate != null && ldate > 0) {
					d = new Date(ldate);
					tv.setText(m_formatter.format(d));
				} else {
					d = m_dateParser.parse(date);
					tv.setText(m_formatter.format(d));
				}
			} catch (Throwable e) {
				e.printStackTrace();
				tv.setText("");
				tv.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}

	/**
	 * Stops every registered load, for example when the list is torn down, and empties the map so
	 * no stale entries remain.
	 */
	public void cancel() {
		for (SoftReference<ICancelTask> task : m_viewTaskMap.values()) {
			if (task != null) {
				ICancelTask running = task.get();
				if (running != null)
					running.cancel(true);
			}
		}
		m_viewTaskMap.clear();
	}
}
