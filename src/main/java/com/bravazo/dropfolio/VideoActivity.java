package com.bravazo.dropfolio;

import android.app.Activity;
import android.os.Bundle;

import com.bravazo.dropfolio.data.SnapImage;

/**
 * Full-screen video player for one item (the in-app player; VLC and casting are the other ways).
 */
public class VideoActivity extends SnapCompatLockActivity
{
	/** True while a video is on screen; the slideshow and music wait meanwhile. */
	public static boolean			mShowingVideo = false;
	/** The gallery that started the video, if any. */
	public static GalleryActivity	sGalleryActivity = null;

	/**
	 * Plays url ("network" for an item on a network share, a content or http URL otherwise).
	 * slideshow: started by a running slideshow, which goes on when the video ends; surfaceView:
	 * render on a SurfaceView rather than a TextureView; pauseMusic: pause the slideshow music
	 * meanwhile.
	 */
	public static void startActivity(Activity activity, String url, boolean slideshow, boolean surfaceView, boolean pauseMusic, SnapImage image)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the player view and playback.
	}
}
