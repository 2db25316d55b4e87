package com.bravazo.dropfolio.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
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

	/**
	 * A square grid cell of the column width.
	 */
	@Override
	public ViewGroup.LayoutParams getLayoutParams()
	{
		return new AbsListView.LayoutParams(m_size, m_size);
	}

	/**
	 * The thumbnail fills its square, cropped; taps go to the grid.
	 */
	@Override
	public void buildImageView(View view)
	{
		ImageView imageView = (ImageView) view;
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setPadding(0, 0, 0, 0);
	}

	/**
	 * The play icon centred on a video's thumbnail, 48dp (at most half the cell). It takes no
	 * clicks, so a tap still reaches the grid.
	 */
	@Override
	public View addVideoControl(SnapImage image)
	{
		int size = Math.min(SDKHelper.scaleToDPI(m_parent, 48), m_size / 2);
		ImageView video = new ImageView(m_parent);
		video.setAdjustViewBounds(true);
		video.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		video.setScaleType(ImageView.ScaleType.FIT_CENTER);
		video.setImageResource(R.drawable.ic_play_circle);
		return video;
	}
}
