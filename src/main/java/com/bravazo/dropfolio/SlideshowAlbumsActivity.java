package com.bravazo.dropfolio;

import android.os.Bundle;

/**
 * Picks the folders a slideshow of several albums shows (the album list in its slideshow
 * selection mode: AlbumListAdapter.slideshowLoad, slideshowToggleSelection, slideshowSave).
 */
public class SlideshowAlbumsActivity extends SnapCompatLockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the album list with slideshow checkboxes, select all / none, saving on exit.
	}
}
