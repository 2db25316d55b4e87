package com.bravazo.dropfolio;

import android.widget.MediaController;

/**
 * Lets a MediaController drive the video playing on the cast device (play, pause, seek, position)
 * through the gallery's cast session.
 */
public class CastMediaPlayer implements MediaController.MediaPlayerControl
{
	private final GalleryActivity m_activity;

	public CastMediaPlayer(GalleryActivity activity)
	{
		m_activity = activity;
	}

	@Override
	public void start()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public void pause()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public int getDuration()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public int getCurrentPosition()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public void seekTo(int pos)
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public boolean isPlaying()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public int getBufferPercentage()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public boolean canPause()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public boolean canSeekBackward()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public boolean canSeekForward()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public int getAudioSessionId()
	{
		throw new UnsupportedOperationException("SKELETON");
	}
}
