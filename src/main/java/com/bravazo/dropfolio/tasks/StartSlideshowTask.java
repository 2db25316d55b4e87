/*
 * Works out which albums, and which folders nested under them, hold photos for a slideshow, then
 * stores that list and starts or refreshes the slideshow screen. doInBackground walks every album
 * given to the constructor through the recursive inspectAlbum, which fills m_slideshowAlbums and
 * records any failure in mException. onPostExecute then reads both fields on the UI thread: it
 * stores the albums through GalleryActivity and then either swaps the gallery adapter (refresh) or
 * launches GalleryActivity with a synthetic "slideshow" album. The static m_active flag is cleared
 * when the background walk ends.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartSlideshowTask extends AsyncTask<Object, Void, Object>
{
	/**
	 * Static, so it is shared by every instance; doInBackground sets it back to false when the
	 * walk ends, even after an exception.
	 */
	public static boolean 	m_active = false;
	private Context 		m_activity = null;
	private Bravazo 		m_bravazo = null;
	private List<SnapAlbum> m_albums = null;
	private List<SnapAlbum> m_slideshowAlbums = new ArrayList<SnapAlbum>();
	private boolean 		m_refresh = false;
	private Throwable		mException = null;
	private boolean			mDream = false;
	public long				mStartTime = 0;
	/**
	 * The defaults 5 and 2 are always replaced in the three-argument constructor, which every
	 * other constructor chains to.
	 */
	public long				mMaxEmptyPeers = 5;
	public long				mMaxEmptyDepth = 2;
	
	public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_albums = albums;
		mMaxEmptyPeers = RemoteConfig.number("slideshow_empty_peers");
		mMaxEmptyDepth = RemoteConfig.number("slideshow_empty_depth");
	}
	
	public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, boolean dream)
	{
		// Passes null for lastPositions, so a dream task never captures a screenshot or reuses
		// earlier positions.
		this(activity, bravazo, albums, refresh, null);
		mDream = dream;
	}
	
	private List<Integer> mLastPositions = null;
	public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, List<Integer> lastPositions)
	{
		this(activity, bravazo, albums);
		m_refresh = refresh;
		mLastPositions = lastPositions;
	}

	@Override
	public Object doInBackground(Object ... params)
	{
		try
		{
			mStartTime = System.currentTimeMillis();
			for (SnapAlbum album : m_albums)
				inspectAlbum(album, false, 0);
			Bravazo.log("Alex - start slideshow time: " + (System.currentTimeMillis()  - mStartTime));
		}
		catch (Throwable e)
		{
			Bravazo.log("Alex -", e);
		}
		m_active = false;
		return null;
	}
	
	/**
	 * Returns the photo count found in this album plus all nested folders, or 0 when the album is
	 * skipped, too deep or fails. It only fetches albums that are not local or that are typed
	 * "folder", and only non-"other" albums unless force is set.
	 */
	private int inspectAlbum(SnapAlbum album, boolean force, int depth)
	{
		if (depth > RemoteConfig.number("max_slideshow_depth"))
			return 0;
		try
		{
			if (!(PhotoUtils.isLocal(album.m_data)) || ("folder".equals(album.get("type"))))
			{
				System.currentTimeMillis();
				if (force || !SnapAlbumOperations.isOtherAlbum(album))
				{
					List<SnapImage> images = m_bravazo.getImages(m_activity, album, 0, m_refresh, null, m_refresh, true);
					// An empty result for a root-like id ("root", the empty string, or an id
					// containing "_root") falls back to the service's root image list.
					if ((images == null || images.size() == 0) && ("root".equals(album.get("id")) || "".equals(album.get("id")) || (album.get("id") != null && album.get("id").toString().contains("_root"))))
					{
						SnapImage[] ims = m_bravazo.getRootImages(m_activity, 0, true);
						if (ims != null)
							images = Arrays.asList(ims);
					}
					if (images != null)
					{
						int thumbs = 0;
						int folders = 0;
						int nestedPhotos = 0;
						for (SnapImage el : images)
						{
							if ("folder".equals(el.get("type")))
							{
								folders++;
								// Each folder entry becomes a temporary SnapAlbum that shares the
								// entry's data map and is scanned one level deeper.
								SnapAlbum child = new SnapAlbum();
								child.m_data = el.m_data;
								child.put("title", el.get("name"));
								int size = inspectAlbum(child, force, depth + 1);
								nestedPhotos += size;
							}
							else
								thumbs++;
							
							// Stops scanning a deep, empty branch early: with 5 peers and depth 2,
							// a level-2 album whose first five entries are folders with no photos
							// in them ends the loop after the fifth.
							if (folders >= mMaxEmptyPeers && thumbs == 0 && nestedPhotos == 0 && depth >= mMaxEmptyDepth)
							{
								Bravazo.log("Empty peers for " + album.get("title"));
								break;						
							}
						}
						
						// Only albums holding photos directly join the slideshow list; folders
						// with nothing but nested photos still report them to their parent through
						// the return value.
						if (thumbs > 0)
						{
							album.put("sphotos", thumbs);
							album.put("sfolders", folders);
							if (!m_slideshowAlbums.contains(album))
								m_slideshowAlbums.add(album);
						}
						
						return thumbs + nestedPhotos;
					}
				}
			}
		}
		catch (Throwable e)
		{
			// A failure at any depth is kept, and it makes onPostExecute skip storing the albums.
			mException = e;
			Bravazo.log("Alex -", e);			
		}
		return 0;
	}

	@Override
	public void onPostExecute(Object obj)
	{
		try
		{
			if (m_activity instanceof IProgress)
				((IProgress)m_activity).stopProgress();
			
			if (mException != null)
			{
				if (m_activity instanceof GalleryActivity)
					((GalleryActivity)m_activity).doLastConfig();
				return;
			}
			// Runs on the UI thread once the walk has finished, so m_slideshowAlbums is no longer
			// being changed.
			SnapAlbum[] albums = new SnapAlbum[m_slideshowAlbums.size()];
			m_slideshowAlbums.toArray(albums);
			
			// On refresh, an empty result keeps the current slideshow instead of storing an empty
			// list.
			if (m_refresh && albums.length == 0)
			{
				Bravazo.log("Exiting StartSlideshowTask - no albums");
				if (m_activity instanceof GalleryActivity)
					((GalleryActivity)m_activity).mSlideshowRefreshing = false;
				return;
			}
			SnapAlbum[] originals = new SnapAlbum[0];
			if (m_albums != null)
			{
				originals = new SnapAlbum[m_albums.size()];
				m_albums.toArray(originals);
			}
			
			GalleryActivity.storeSlideshowAlbums(m_activity, albums, originals);
			if (m_refresh && mLastPositions != null)
			{
				if (((GalleryActivity)m_activity).getGallery().getAdapter() != null)
				{
					((GalleryActivity)m_activity).captureAndShowBitmap();  // get a screenshot
				}
			}
			
			if (!mDream)
			{
				if (m_refresh)
				{
					// Swap in the new adapter and keep the current position if it still exists
					try
					{
						if (m_activity instanceof GalleryActivity)
						{
							// The selection is read before the adapter is replaced and restored
							// only if it is still within the new count.
							int currentPosition = ((GalleryActivity)m_activity).getGallery().getSelectedItemPosition();
							((GalleryActivity)m_activity).getGallery().setAdapter(new SlideshowGalleryPagerAdapter((GalleryActivity)m_activity, albums, mLastPositions));
							((GalleryActivity)m_activity).getGallery().getAdapter().notifyDataSetChanged();
							if (currentPosition < ((GalleryActivity)m_activity).getGallery().getAdapter().getCount())
								((GalleryActivity)m_activity).getGallery().setSelection(currentPosition);
						}
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
				}
				else
				{
					SnapAlbum slideshow = new SnapAlbum();
					slideshow.put("id", "slideshow");
					Intent intent = new Intent();
					intent.setClass(m_activity, GalleryActivity.class);
					intent.putExtra("album", slideshow);
					intent.putExtra("selection", 0);
					intent.putExtra("multiSlideshow", true);
					
					boolean finish = false;
					// The "daydream" extra defaults to true, so a GalleryActivity started without
					// it takes the finish path.
					if (m_activity instanceof GalleryActivity)
						finish = ((GalleryActivity)m_activity).getIntent().getBooleanExtra("daydream", true);
					
					// A normal activity waits for a result under request code 202; any other
					// context needs FLAG_ACTIVITY_NEW_TASK, and the finish path also clears the
					// existing task.
					if (!finish && m_activity instanceof Activity)
						((Activity)m_activity).startActivityForResult(intent, 202);
					else
					{
						if (finish)
						{
							intent.putExtra("finish", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
						else
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						m_activity.startActivity(intent);
					}
				}
			}
		}
		finally
		{
			// Clears the refreshing flag on every exit path, including the early returns above.
			if (m_activity instanceof GalleryActivity)
				((GalleryActivity)m_activity).mSlideshowRefreshing = false;
		}
	}
}
