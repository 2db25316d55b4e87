package com.bravazo.dropfolio;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * The views of one thumbnail, list row or gallery page, kept as the tag of its ImageView so the
 * adapters and image tasks find them again without searching. Each field is null when the cell
 * has no such view.
 */
public class ViewHolder
{
	/** Caption or error text; its own tag holds the video control, if any. */
	public TextView		m_textView;
	/** Spinner shown while a gallery image loads. */
	public View			mProgress;
	/** Gradient under a thumbnail's caption. */
	public View			mScrim;
	/** Name line of a folder thumbnail. */
	public TextView		m_folderView;
	public RatingBar	m_ratingBar;
	/** Multiselect check mark. */
	public ImageView	m_checkBox;
	/** Play button or icon of a video item. */
	public View			m_video;
	/** Image behind a gallery page (blurred, tinted or cropped copy of the photo). */
	public ImageView	mImageBackground;
	/** Web view that shows an animated image in the gallery. */
	public WebView		m_webView;
}
