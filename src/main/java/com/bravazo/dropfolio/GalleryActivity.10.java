package com.bravazo.dropfolio;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.GetMusicAsyncTask;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_zoomButton = null;
    private ImageButton m_menuButton = null;
    private RatingBar m_ratingsBar = null;
    MusicUtils.BackgroundPlayer mExoPlayer;
    String mPlayingMusic;
	private String mMusicSelectionKey;
	public boolean m_overlayDisplayed = false;
    private HideOverlayTimerTask m_timer = null;
    private ProgressSlideShow m_slideshow = null;
    private TextView m_header = null;
    private TextView m_count = null;
    private List<MusicTrack> mSlideshowMusic = new ArrayList<MusicTrack>();
    private long mMusicLoadGeneration = 0;

    public Drawable clonePhotoBackground() {
    	try {
	        View currentView = m_gallery.getSelectedView();
	        if (currentView != null) {
	        	View view = (View) currentView.getTag();
	        	if (view != null) {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (holder != null) {
						ImageView backgroundView = holder.mImageBackground;
						if (backgroundView != null) {
							Drawable drawable = backgroundView.getDrawable();
							if (drawable != null) {
								// mutate() gives the copy its own state, so changing it leaves the
								// displayed background untouched. Any failure returns null.
								return drawable.getConstantState().newDrawable().mutate();
							}
						}
					}
				}
	        }
    	} catch (Throwable t) {
			Bravazo.log("", t);
    	}
        return null;
    }

	/**
	 * The file holds a gzip-compressed serialized Integer[], the format readSlideshowPositions
	 * expects. Failures are only logged.
	 */
	public static void storeSlideshowPositions(Context context, List<Integer> positions) {
		try {
			FileOutputStream fos = SDKHelper.openFileOutput(context, "SlideshowPositions", 0);
			ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			int size = positions.size();
			Integer[] pos = new Integer[size];
			positions.toArray(pos);
			oos.writeObject(pos);
			oos.flush();
			oos.close();
			Bravazo.log("Stored " + size + " positions");
		} catch(Throwable t) {
			Bravazo.log("Exception saving positions", t);
		}
	}
	@SuppressWarnings("unchecked")
	public static List<Integer> readSlideshowPositions(Context context) {
		List<Integer> positions = null;
		try {
			FileInputStream file = SDKHelper.openFileInput(context, "SlideshowPositions");
			BufferedInputStream buffer = new BufferedInputStream(new GZIPInputStream(file), 8192);
			ObjectInputStream input = new ObjectInputStream(buffer);
			Object[] pos;
			pos = (Object[]) input.readObject();
			input.close();
			buffer.close();
			file.close();
			if (pos != null)
				Bravazo.log("Read " + pos.length + " positions");
			else
				Bravazo.log("Read positions deserialize is null");
			positions = new ArrayList<Integer>(pos.length);
			for(int i=0; i<pos.length; i++)
				positions.add((Integer) pos[i]);
		} catch (FileNotFoundException fnfe) {
			// A missing file just means nothing was stored yet, so it is not logged.
			;
		} catch (Throwable t){
			Bravazo.log("Exception reading albums", t);
		}
		return positions;
	}

	@Override
	public void castStarted() {
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		// Only cast when the selected item differs from the one already being cast.
		if (mActiveCastImage == null || (mActiveCastImage != null && !mActiveCastImage.equals(image))) {
			View currentView = m_gallery.getSelectedView();
			if (currentView != null) {
				// id of the video player view inside a gallery page
				View videoView = currentView.findViewById(844);
				if (videoView != null && videoView instanceof VideoView) {
					View button = currentView.findViewById(R.id.button);
					if (button != null && button.getTag() != null) {
						getGallery().getGalleryPagerAdapter().getListAdapter().playVideo(button, (String)button.getTag());
					}
					return;
				}
			}
			castImage();
		}
	}
	public void castImage() {
    	if (isCasting()) {
    		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
    		if (image != null)
    			castImage(m_snapAlbum, image);
    	}
	}

	@Override
	public void castVideoStopped(int currentImageId) {
		if (getGallery() != null) {
	    	FrameLayout currentView = (FrameLayout) getGallery().getSelectedView();
	    	if (currentView != null && currentView.getTag() instanceof View) {
	        	View currentViewTmp = (View) currentView.getTag();
				ViewHolder holder = (ViewHolder) currentViewTmp.getTag();
				TextView view = holder.m_textView;
				if (view != null)
					view.setVisibility(View.GONE);
				View progress = holder.mProgress;
				if (progress != null)
					progress.setVisibility(View.GONE);
				boolean mediaControllerRemoved = false;
				// id of the video view added while a video is playing
				View videoView = currentView.findViewById(27837);
				if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
					videoView.setVisibility(View.GONE);
					currentView.removeView(videoView);
					mediaControllerRemoved = true;
					if (videoView.getTag() instanceof MediaController)
						((MediaController) videoView.getTag()).hide();
				}
				View button = currentView.findViewById(R.id.button);
				if (button != null)
					button.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) currentView.getTag();
				imageView.setVisibility(View.VISIBLE);
				ViewHolder holder2 = (ViewHolder) imageView.getTag();
				if (holder2.m_webView != null)
					holder2.m_webView.setVisibility(View.VISIBLE);
				// During a slideshow, recasting only happens when a playing video view was just
				// removed.
				if (isSlideshow() && !mediaControllerRemoved) {
					return;
				}
				// With an id given, recast only if that image is visible and holds a decoded
				// bitmap. An id of -1 recasts unconditionally.
				if (currentImageId != -1) {
					ImageView currentImage = (ImageView) getGallery().findViewById(currentImageId);
					if (currentImage != null && currentImage.getVisibility() == View.VISIBLE) {
						if (currentImage.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)currentImage.getDrawable()).getBitmap() != null) {
							castImage();
						}
					}
				} else {
					castImage();
				}
	    	}
		}
	}

    @Override
    public void castImageLoaded() {
    	// No rescheduling happens while the video activity is showing or a video drove the last
    	// advance.
    	if (m_slideshow != null && !VideoActivity.mShowingVideo && !mVideoCausedProgress) {
	        m_slideshow.cancel();
	        m_slideshow = new ProgressSlideShow();
	        String value = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3");
	        // The preference is in seconds: the default "3" gives 3000 ms. A non-numeric value
	        // throws NumberFormatException.
	        int interval = Integer.valueOf(value).intValue() * 1000;
	        if (m_gallery.getSelectedView().findViewById(R.id.button) != null) 
	        	// showing a video play button, auto play
	        	interval = 0;
	        new Timer().schedule(m_slideshow, interval);
    	}
    }

    public void resetSlideshowTimer() {
    	if (m_slideshow != null && !mVideoCausedProgress) {
            // A TimerTask can only be scheduled once, so a fresh task is created after cancelling
            // the old one. Each schedule also starts a new Timer.
            m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();
            String value = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3");
            int interval = Integer.valueOf(value).intValue() * 1000;
	        new Timer().schedule(m_slideshow, interval);
    	}
    }
    
    public void slideshowNext() {
    	if (m_slideshow != null) {
	    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	SharedPreferences.Editor edit = sharedPref.edit();
	    	edit.putLong("lastRefreshed" + m_snapAlbum.get("id").toString(), 0);
	    	edit.apply();
	    	Intent messageIntent = new Intent();
	    	messageIntent.setAction("com.bravazo.dfolio.GalleryActivity.PROGRESS_SLIDESHOW");
	    	LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    	}
    	
    }

    int getCastSelection() {
    	return getGallery().getSelectedItemPosition();
    }
    
    public class ProgressSlideShow extends TimerTask {
    
    	public ProgressSlideShow() {
    	}
		
		public void run() {
			// The task runs on the timer thread, so view work is posted to the UI thread.
			runOnUiThread(new Runnable() {
			     public void run() {
			    	 slideshowProgress();
	            }
			});
		}
    }

    public class HideOverlayTimerTask extends TimerTask {

		public HideOverlayTimerTask() {
			super();
		}

		public void run() {
			runOnUiThread(new Runnable() {
			     public void run() {
					m_overlayDisplayed = false;
					View view = findViewById(R.id.gallerylayout);
					lightsOut(view);
	    			m_leftButton.setVisibility(View.GONE);
	    			m_rightButton.setVisibility(View.GONE);
	    	    	m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
					m_ratingsBar.setVisibility(View.GONE);
					m_count.setVisibility(View.GONE);
	    			m_header.setVisibility(View.GONE);
	    			showPhotoInformation();
					updateBottomToolbarVisibility();
				}
			});
			// This is cleared on the timer thread, possibly before the posted UI work runs.
			m_timer = null;
		}

	}

	private void loadSlideshowMusic() {
		String source = MusicUtils.getSource(this);
		// Each load takes a new generation number. A callback only applies its tracks if its
		// generation still matches, so results from an older, slower load are dropped. For
		// example, if load 4 finishes after load 5 started, load 4's tracks are ignored.
		final long generation = mMusicLoadGeneration + 1;
		mMusicLoadGeneration = generation;
		if ("dropbox".equals(source)) {
			new GetMusicAsyncTask(this, m_bravazo, generation).execute();
			return;
		}
		MusicUtils.loadTracksAsync(this, source, new MusicUtils.TrackLoadCallback() {
			@Override
			public void onTracksLoaded(List<MusicTrack> tracks) {
				if (acceptsMusicRequest(source, generation)) {
					setSlideshowMusic(tracks);
				}
			}

			@Override
			public void onError(Throwable t) {
				Bravazo.log("Unable to load slideshow music", t);
			}
		});
	}

	/**
	 * The source must match the current music setting, and a slideshow or video must be showing
	 * while awake. Any exception counts as not accepted.
	 */
	public boolean acceptsMusicSource(String source) {
		try {
			if (source == null || !source.equals(MusicUtils.getSource(this)))
				return false;
			if (isFinishing() || !(isSlideshow() || VideoActivity.mShowingVideo) || isSleeping())
				return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public synchronized long getMusicLoadGeneration() {
		return mMusicLoadGeneration;
	}

	/**
	 * Both checks must pass: the request is the newest load, and its source is still the selected
	 * one for a running slideshow or video.
	 */
	public synchronized boolean acceptsMusicRequest(String source, long generation) {
		return generation == mMusicLoadGeneration && acceptsMusicSource(source);
	}

	public void initExoPlayer() {
		if (mExoPlayer == null) {
			mExoPlayer = new MusicUtils.BackgroundPlayer(getApplicationContext(), new MusicUtils.BackgroundPlayer.Listener() {
				@Override
				public void onTrackNeedsResolution(MusicTrack track) {
					// Only dropbox tracks are resolved here. Others are reported back to the
					// player as failed.
					if ("dropbox".equals(track.getSource()))
						playMusic(track, Uri.decode(track.getId()));
					else
						mExoPlayer.onTrackFailed(track);
				}
			});
		}
	}
    public synchronized void nextSlideshowMusic() {
    	// Music advances only while something is playing during a slideshow or video and the
    	// device is awake.
    	if (mExoPlayer != null && mPlayingMusic != null && (isSlideshow() || VideoActivity.mShowingVideo) && !isSleeping()) {
			mExoPlayer.next();
    	}
    }
    public synchronized void setSlideshowMusic(List<MusicTrack> music) {
    	// The list is copied, so later changes to the caller's list do not affect playback. An
    	// empty list leaves mPlayingMusic null.
    	mSlideshowMusic = new ArrayList<>(music);
		mMusicSelectionKey = MusicUtils.getSelectionKey(this);
		initExoPlayer();
		if (mExoPlayer != null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			mPlayingMusic = music.isEmpty() ? null : music.get(0).getId();
			mExoPlayer.setTracks(mSlideshowMusic, sharedPref.getBoolean("musicRandom", true), true);
		}
    }
    public synchronized void playMusic(final MusicTrack track, final String path) {
		if (acceptsMusicSource(track.getSource()) && mExoPlayer != null) {
    		Bravazo.log("Jordan - playMusic: " + path);
            mPlayingMusic = track.getId();
			// Request properties are ignored; every data source is built for this track's path.
			HttpDataSource.BaseFactory factory = new HttpDataSource.BaseFactory() {
				@Override
				protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
					return MyHttpDataSource.createDataSource(path);
				}
			};
			if (isCurrentVideo()) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// Music drops to 20% volume under a current video only when ducking is on and
				// videos are not muted.
				if (mExoPlayer != null && sharedPref.getBoolean("duck_music", false) && !sharedPref.getBoolean("slideshowMuteVideos", false)) {
					mExoPlayer.setVolume(0.2f);
				}
			}
			mExoPlayer.playResolved(track, Uri.parse("https://content.dropboxapi.com/2/files/download"), factory);
    	}
    }
    public boolean isPlayingMusic() {
    	return MusicUtils.isMusicEnabled(this);
    }
    boolean mPauseMusic = true;
	public void onVideoActivity() {
		mPauseMusic = false;
	}

	public boolean mVideoCausedProgress = false;

	private boolean isSlideshowSelectKey(int keyCode) {
		return (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_BUTTON_A)
				|| (keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
				|| (keyCode == KeyEvent.KEYCODE_SPACE);
	}

	private int normalizeSlideshowSelectKey(int keyCode) {
		// Every select key maps to play/pause, whatever code was pressed.
		return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
	}

	public void captureAndShowBitmap() {
		boolean bmSet = false;
		Bitmap bitmap = null;
		try {
			// Free the previous page's background before allocating a full-screen ARGB_8888 bitmap
			// at 4 bytes per pixel. For example, 1920x1080 comes to about 8.3 MB.
			if (m_gallery.getCount() > 2) {
				int position = m_gallery.getSelectedItemPosition();
				if (position > 0) {
					FrameLayout layout = (FrameLayout) m_gallery.findViewFromPosition(position - 1);
					if (layout != null) {
						View currentView = (View) layout.getTag();
						if (currentView != null) {
							ViewHolder holder = (ViewHolder) currentView.getTag();
							if (holder != null) {
								ImageView view = holder.mImageBackground;
								if (view != null) {
									view.setImageBitmap(null);
								}
							}
						}
					}
				}
			}
			System.gc();
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			View v1 = findViewById(R.id.framelayout);// Using framelayout id
			// to capturing entire screen (optional)
			if (v1.getMeasuredWidth() <= 0) {
				return;
			}
			bitmap = Bitmap.createBitmap(v1.getMeasuredWidth(), v1
					.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			boolean draw = true;
			final ImageView imageView = findViewById(R.id.screen);
			// On Android S and later with the remote flag on, the screen is copied asynchronously.
			// The bitmap then belongs to the callback, so bmSet is true even before the copy
			// finishes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && RemoteConfig.bool("new_blur")) {
				int[] pos = new int[2];
				v1.getLocationInWindow(pos);
				try {
					final Bitmap bitmap1 = bitmap;
					PixelCopy.request(getWindow(), new Rect(pos[0], pos[1], pos[0] + bitmap.getWidth(), pos[1] + bitmap.getHeight()), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
						@Override
						public void onPixelCopyFinished(int i) {
							// A non-zero result means the copy did not succeed. The bitmap is
							// recycled here because nothing else holds it.
							if (i != 0)
								bitmap1.recycle();
							else {
								try {
									imageView.setImageBitmap(bitmap1);
									imageView.setAlpha(1.0f);
									imageView.setVisibility(View.VISIBLE);
								} catch (Throwable t) {
									Bravazo.log("", t);
								}
							}
						}
					}, new Handler(Looper.getMainLooper()));
					draw = false;
					bmSet = true;
				} catch (IllegalArgumentException e) {
					Bravazo.log("" + e.getMessage());
					draw = true;
				} catch (Throwable t) {
					Bravazo.log("", t);
					draw = true;
				}
			}

			if (draw) {
				try {
					Canvas c = new Canvas(bitmap);
					v1.draw(c);
					imageView.setImageBitmap(bitmap);
					bmSet = true;
					imageView.setAlpha(1.0f);
					imageView.setVisibility(View.VISIBLE);

					c.setBitmap(null);
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}

			// The snapshot stays opaque for 1000 ms, then fades out over 333 ms.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					imageView.animate().alpha(0f).setDuration(333).
							setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animator) {
								}

								@Override
								public void onAnimationEnd(Animator animator) {
									// Both end and cancel hide the overlay and drop the bitmap
									// reference, so an interrupted fade does not keep it alive.
									imageView.setVisibility(View.GONE);
									imageView.setImageBitmap(null);
								}

								@Override
								public void onAnimationCancel(Animator animator) {
									imageView.setVisibility(View.GONE);
									imageView.setImageBitmap(null);
								}

								@Override
								public void onAnimationRepeat(Animator animator) {

								}
							});
				}
			}, 1000);
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		try {
			// Recycle only when no path handed the bitmap to the ImageView or to the copy
			// callback.
			if (!bmSet && bitmap != null && !bitmap.isRecycled()) {
				Bravazo.log("Bitmap not set, recycling it");
				bitmap.recycle();
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}
    
}
