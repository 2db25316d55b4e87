package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.bravazo.dropfolio.adapters.GalleryListAdapter;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.LoadSMBPhotos;

/**
 * Full-screen video player for one item (the in-app player; VLC and casting are the other ways).
 * A video preloaded for the item (ExoUtils) plays at once in its pooled player; any other is read
 * from the network share, from Dropbox's download endpoint (through the video cache when allowed)
 * or from a content URI.
 */
public class VideoActivity extends SnapCompatLockActivity
{
	/** True while a video is on screen; the slideshow and music wait meanwhile. */
	public static boolean			mShowingVideo = false;
	/** The gallery that started the video, if any. */
	public static GalleryActivity	sGalleryActivity = null;
	/** The item played (its map is not kept in the intent). */
	private static SnapImage		sImage = null;

	private static final String		PAUSE_MUSIC = "com.bravazo.dfolio.GalleryActivity.PAUSE_MUSIC";

	private ExoPlayer				mPlayer = null;
	/** False when mPlayer is the pool's player, which stays in the pool afterwards. */
	private boolean					mOwnPlayer = true;
	private PlayerView				mPlayerView = null;
	private boolean					mSlideshow = false;
	private boolean					mPauseMusic = false;

	private final Player.Listener	mListener = new Player.Listener()
	{
		@Override
		public void onPlaybackStateChanged(int state)
		{
			if (state == Player.STATE_ENDED)
				ended();
		}

		@Override
		public void onPlayerError(@NonNull PlaybackException error)
		{
			failed(error);
		}
	};

	/**
	 * Plays url ("network" for an item on a network share, a content or http URL otherwise).
	 * slideshow: started by a running slideshow, which goes on when the video ends; surfaceView:
	 * render on a SurfaceView rather than a TextureView; pauseMusic: pause the slideshow music
	 * meanwhile.
	 */
	public static void startActivity(Activity activity, String url, boolean slideshow, boolean surfaceView, boolean pauseMusic, SnapImage image)
	{
		Intent intent = new Intent(activity, VideoActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("slideshow", slideshow);
		intent.putExtra("surfaceView", surfaceView);
		intent.putExtra("pauseMusic", pauseMusic);
		sImage = image;
		sGalleryActivity = activity instanceof GalleryActivity ? (GalleryActivity) activity : null;
		// Set before the gallery pauses, so it knows a video is why.
		mShowingVideo = true;
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		mSlideshow = intent.getBooleanExtra("slideshow", false);
		mPauseMusic = intent.getBooleanExtra("pauseMusic", false);
		setContentView(intent.getBooleanExtra("surfaceView", true) ? R.layout.video : R.layout.videotexture);
		mPlayerView = (PlayerView) findViewById(R.id.player);
		mShowingVideo = true;
		if (mPauseMusic)
			music(false);

		String url = intent.getStringExtra("url");
		String id = sImage != null ? (String) sImage.get("id") : null;
		ExoPlayer pooled = ExoUtils.currentExoPlayer();
		if (pooled != null && id != null && id.equals(ExoUtils.getPRELOAD_IMAGE()))
		{
			// The preload already holds this video.
			mPlayer = pooled;
			mOwnPlayer = false;
			ExoUtils.setPRELOAD_IMAGE(null);
			ExoUtils.setPRELOAD_URL(null);
		}
		else
		{
			MediaSource source = mediaSource(url, sImage);
			if (source == null)
			{
				failed(null);
				return;
			}
			mPlayer = new ExoPlayer.Builder(this).build();
			mPlayer.setMediaSource(source);
			mPlayer.prepare();
		}
		mPlayer.addListener(mListener);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (mSlideshow && prefs.getBoolean("slideshowMuteVideos", false))
			mPlayer.setVolume(0f);
		// A slideshow's video plays without the controls popping up.
		mPlayerView.setControllerAutoShow(!mSlideshow);
		mPlayerView.setPlayer(mPlayer);
		mPlayer.setPlayWhenReady(true);
	}

	/**
	 * The media of url: the network share's reader for "network", Dropbox's download of the
	 * item's path for an http URL (cached under the item's key when the video cache allows), the
	 * device's own reader for content and file URIs; null when the share is gone.
	 */
	private MediaSource mediaSource(final String url, final SnapImage image)
	{
		DataSource.Factory factory;
		if ("network".equals(url))
		{
			factory = LoadSMBPhotos.exoSourceFactory(getApplicationContext(), image.m_data);
		}
		else if (url.startsWith("http"))
		{
			final String path = (String) image.get("path");
			HttpDataSource.BaseFactory download = new HttpDataSource.BaseFactory()
			{
				@Override
				protected OkHttpDataSource createDataSourceInternal(@NonNull HttpDataSource.RequestProperties requestProperties)
				{
					return MyHttpDataSource.createDataSource(path);
				}
			};
			factory = download;
			if (ExoUtils.getSCache() != null && GalleryListAdapter.useVideoCache(sGalleryActivity, image))
			{
				factory = new CacheDataSource.Factory()
						.setCache(ExoUtils.getSCache())
						.setUpstreamDataSourceFactory(download)
						.setCacheKeyFactory(new CacheKeyFactory()
						{
							@Override
							public String buildCacheKey(DataSpec dataSpec)
							{
								return image.getVideoCacheKey(url);
							}
						});
			}
		}
		else
		{
			factory = new DefaultDataSource.Factory(this);
		}
		if (factory == null)
			return null;
		return new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
	}

	/**
	 * The video played to its end: a slideshow goes on to the next item.
	 */
	private void ended()
	{
		mShowingVideo = false;
		if (mSlideshow && sGalleryActivity != null)
			sGalleryActivity.videoCompleted();
		finish();
	}

	/**
	 * The video can't be played: a slideshow moves on quietly, otherwise the user is told.
	 */
	private void failed(Throwable error)
	{
		if (error != null)
			Bravazo.log("Unable to play video", error);
		if (!mSlideshow)
			Toast.makeText(this, R.string.video_error, Toast.LENGTH_LONG).show();
		ended();
	}

	/**
	 * Pauses (false) or resumes (true) the gallery's slideshow music.
	 */
	private void music(boolean play)
	{
		Intent intent = new Intent(PAUSE_MUSIC);
		intent.putExtra("play", play);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onStop()
	{
		// Leaving the screen without closing it pauses the video.
		if (mPlayer != null && !isFinishing())
			mPlayer.pause();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mShowingVideo = false;
		if (mPauseMusic)
			music(true);
		if (mPlayerView != null)
			mPlayerView.setPlayer(null);
		if (mPlayer != null)
		{
			mPlayer.removeListener(mListener);
			if (mOwnPlayer)
				mPlayer.release();
			else
			{
				mPlayer.stop();
				mPlayer.clearMediaItems();
			}
			mPlayer = null;
		}
		super.onDestroy();
	}
}
