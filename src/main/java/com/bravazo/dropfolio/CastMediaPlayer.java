package com.bravazo.dropfolio;

import android.widget.MediaController;

/**
 * Lets a MediaController drive the video playing on the cast device (play, pause, seek, position)
 * through the gallery's cast session (CastActivity's RemoteMediaPlayer).
 */
public class CastMediaPlayer implements MediaController.MediaPlayerControl
{
	private final GalleryActivity m_activity;

	/**
	 * activity: the gallery whose page shows the controller.
	 */
	public CastMediaPlayer(GalleryActivity activity)
	{
		m_activity = activity;
	}

	@Override
	public void start()
	{
		CastActivity.castPlay();
	}

	@Override
	public void pause()
	{
		CastActivity.castPause();
	}

	/**
	 * The video's length in ms as the receiver reported it, 0 until it has.
	 */
	@Override
	public int getDuration()
	{
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, CastActivity.getDuration()));
	}

	/**
	 * The receiver's position in ms, estimated between its status reports.
	 */
	@Override
	public int getCurrentPosition()
	{
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, CastActivity.getStreamPosition()));
	}

	@Override
	public void seekTo(int pos)
	{
		CastActivity.seek(pos);
	}

	/**
	 * Playing or buffering on the receiver.
	 */
	@Override
	public boolean isPlaying()
	{
		return CastActivity.isCasting() && CastActivity.isPlaying();
	}

	/**
	 * The receiver does its own buffering, which it does not report.
	 */
	@Override
	public int getBufferPercentage()
	{
		return 0;
	}

	@Override
	public boolean canPause()
	{
		return CastActivity.isCasting();
	}

	@Override
	public boolean canSeekBackward()
	{
		return CastActivity.isCasting() && getDuration() > 0;
	}

	@Override
	public boolean canSeekForward()
	{
		return CastActivity.isCasting() && getDuration() > 0;
	}

	/**
	 * The sound plays on the receiver: no local audio session.
	 */
	@Override
	public int getAudioSessionId()
	{
		return 0;
	}
}
