package com.bravazo.dropfolio;

import android.os.Bundle;

/**
 * The upload screen: picks photos and videos to upload ("pickPhotos") and shows the upload queue
 * (extra and action "TAB" = 1).
 */
public class UploaderActivity extends SnapCompatLockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: photo picker and upload queue tabs.
	}
}
