package com.bravazo.dropfolio.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The pager of a slideshow over several albums. Each page starts as a placeholder image (id "0"
 * with "tindex", its page, and "aindex", its position among its album's photos) in a shuffled
 * order, and is replaced by the real image (setImage) once a prefetch or load has looked it up.
 * The pages are the albums' photos ("sphotos", as StartSlideshowTask counted them) one after the
 * other; mRandomPositions maps each page to its place in that sequence.
 */
public class SlideshowGalleryPagerAdapter extends GalleryPagerAdapter
{
	/** The shuffled order of the pages, kept so a restarted slideshow resumes the same order. */
	public List<Integer> mRandomPositions = null;

	private final SnapAlbum[] mAlbums;
	/** mStarts[i]: the place in the sequence of album i's first photo; the last entry is the total. */
	private final int[] mStarts;

	/**
	 * positions: the order saved from an earlier run, or null (or empty) for a new shuffle. A saved
	 * order that no longer fits the albums' photo count is replaced by a new one. The order is
	 * shuffled with the "slideshowRandom" setting, album after album without it.
	 */
	public SlideshowGalleryPagerAdapter(GalleryActivity parent, SnapAlbum[] albums, List<Integer> positions)
	{
		super(parent, new ArrayList<SnapImage>());
		mAlbums = albums != null ? albums : new SnapAlbum[0];
		mStarts = new int[mAlbums.length + 1];
		for (int i = 0; i < mAlbums.length; ++i)
		{
			Object count = mAlbums[i].get("sphotos");
			mStarts[i + 1] = mStarts[i] + (count instanceof Number ? Math.max(0, ((Number) count).intValue()) : 0);
		}
		int total = mStarts[mAlbums.length];

		if (isOrder(positions, total))
		{
			mRandomPositions = new ArrayList<Integer>(positions);
		}
		else
		{
			mRandomPositions = new ArrayList<Integer>(total);
			for (int i = 0; i < total; ++i)
				mRandomPositions.add(i);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
			if (prefs.getBoolean("slideshowRandom", false))
				Collections.shuffle(mRandomPositions);
		}

		List<SnapImage> pages = new ArrayList<SnapImage>(total);
		for (int page = 0; page < total; ++page)
		{
			int place = mRandomPositions.get(page);
			int album = albumIndexOf(place);
			SnapImage image = new SnapImage();
			image.put(SnapImage.PROP_ID, "0");
			image.put(SnapImage.PROP_SLIDESHOWPOSITION, page);
			image.put(SnapImage.PROP_ALBUMINDEX, place - mStarts[album]);
			Object type = mAlbums[album].get(PhotoUtils.getPROP_LOCAL_TYPE());
			if (type != null)
				image.put(PhotoUtils.getPROP_LOCAL_TYPE(), type);
			pages.add(image);
		}
		mListAdapter.setImages(pages);
	}

	/**
	 * The album of the page at position, or null past the last page.
	 */
	public SnapAlbum getAlbumForPosition(int position)
	{
		if (position < 0 || position >= mRandomPositions.size())
			return null;
		return mAlbums[albumIndexOf(mRandomPositions.get(position))];
	}

	/**
	 * Puts the real image in place of the placeholder of page index (the "tindex" both carry).
	 * Called from the loading threads; the page list keeps its size.
	 */
	public void setImage(int index, SnapImage image)
	{
		List<SnapImage> pages = mListAdapter.getImages();
		if (index >= 0 && index < pages.size())
			pages.set(index, image);
	}

	/** The album that holds place (0 <= place < total) of the sequence. */
	private int albumIndexOf(int place)
	{
		int found = Arrays.binarySearch(mStarts, place);
		if (found < 0)
			return -found - 2;
		// Albums without photos start where the next one does: take the last of them.
		while (found + 1 < mAlbums.length && mStarts[found + 1] == place)
			++found;
		return found;
	}

	/** Whether positions is an order of all total places, each once. */
	private static boolean isOrder(List<Integer> positions, int total)
	{
		if (positions == null || positions.size() != total || total == 0)
			return false;
		boolean[] seen = new boolean[total];
		for (Integer place : positions)
		{
			if (place == null || place < 0 || place >= total || seen[place])
				return false;
			seen[place] = true;
		}
		return true;
	}
}
