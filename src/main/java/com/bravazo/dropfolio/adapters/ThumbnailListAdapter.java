package com.bravazo.dropfolio.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;

import java.util.List;

/**
 * The thumbnail grid of an album: square cells of the column width the screen computed, loaded
 * by ThumbGetImageAsyncTask (SharedImageAdapter.getView).
 */
public class ThumbnailListAdapter extends SharedImageAdapter
{
	private final int m_size;

	/**
	 * size: the column width in pixels, which is also the thumbnail size asked for.
	 */
	public ThumbnailListAdapter(ThumbnailActivity parent, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, int size)
	{
		super(parent, bravazo, album, images, "thumb");
		m_size = size;
	}

	/**
	 * The cell size in pixels.
	 */
	public int getSize()
	{
		return m_size;
	}

	@Override
	public int getRating(String id)
	{
		return ((ThumbnailActivity) m_parent).getRating(id);
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public void buildImageView(View view)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public View addVideoControl(SnapImage image)
	{
		throw new UnsupportedOperationException("SKELETON");
	}
}
