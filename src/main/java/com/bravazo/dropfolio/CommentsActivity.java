package com.bravazo.dropfolio;

import android.os.Bundle;

/**
 * Shows the comments of a photo (extras "comments" SnapComment[], "account", "album", "image").
 */
public class CommentsActivity extends SnapCompatLockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the comment list of the photo.
	}
}
