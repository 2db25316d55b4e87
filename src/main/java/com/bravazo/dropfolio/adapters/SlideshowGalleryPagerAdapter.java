package com.bravazo.dropfolio.adapters;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager of a slideshow over several albums. Each page starts as a placeholder image (id "0"
 * with "tindex", its page, and "aindex", its position among its album's photos) in a shuffled
 * order, and is replaced by the real image (setImage) once a prefetch or load has looked it up.
 */
public class SlideshowGalleryPagerAdapter extends GalleryPagerAdapter
{
	/** The shuffled order of the pages, kept so a restarted slideshow resumes the same order. */
	public List<Integer> mRandomPositions = null;

	/**
	 * positions: the order saved from an earlier run, or null (or empty) for a new shuffle.
	 */
	public SlideshowGalleryPagerAdapter(GalleryActivity parent, SnapAlbum[] albums, List<Integer> positions)
	{
		super(parent, new ArrayList<SnapImage>());
		throw new UnsupportedOperationException("SKELETON");
	}

	/**
	 * The album of the page at position.
	 */
	public SnapAlbum getAlbumForPosition(int position)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	/**
	 * Puts the real image in place of the placeholder of page index (the "tindex" both carry).
	 */
	public void setImage(int index, SnapImage image)
	{
		throw new UnsupportedOperationException("SKELETON");
	}
}
