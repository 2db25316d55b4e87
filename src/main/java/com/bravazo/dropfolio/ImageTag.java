/*
 * Plain holder for the widgets of one item view: caption text, rating bar, video marker, folder
 * label and check-box image, each null until assigned.
 */
package com.bravazo.dropfolio;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class ImageTag
{
	public TextView m_textView = null;
	public RatingBar m_ratingBar = null;
	public View 	m_video = null;
	public TextView m_folderView = null;
	public ImageView m_checkBox = null;
}
