package com.bravazo.dropfolio;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.dropfolio.adapters.GalleryPagerAdapter;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.dropfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements
		IProgress,
		IRefresh,
		ITagFilterActivity,
		IMediaScanner,
		ActivityCompat.OnRequestPermissionsResultCallback
{
	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
	private ProgressSlideShow m_slideshow = null;

	private List<MusicTrack> mSlideshowMusic = new ArrayList<MusicTrack>();
	MusicUtils.BackgroundPlayer mExoPlayer;
	private String mMusicSelectionKey;
	private long mMusicLoadGeneration = 0;
	String mPlayingMusic;
	
	public OverlayHelper mOverlayHelper = null;
	
	private android.os.Handler mPreloadHandler = null;
	
    float mOldBrightness = 1.0f;
	
	boolean mVlcReturned = false;
	
	private SnapAlbum[] m_slideshowAlbums = null;

	/**
	 * Runs on the Timer's thread, so the step is posted to the UI thread. A TimerTask can be
	 * scheduled only once, which is why every reschedule below builds a new ProgressSlideShow
	 * after cancelling the old one.
	 */
	public class ProgressSlideShow extends TimerTask 
	{
	      @Override
		  public void run() 
	      {
		      runOnUiThread(new Runnable() 
		      {
		          public void run() 
		          {
		        	  slideshowProgress();
		          }
		      });
	      }
	}
	
	public void preloadNextVideo(boolean bImmediate)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean preload = false;
		// Precedence makes this (cellular flag && connected) || WIFI, so any WIFI connection
		// enables preloading whatever the cellular flag says.
		if (RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(this) || SDKHelper.isWIFI(this))
			preload = true;
		if (RemoteConfig.bool("video_preload") && preload && prefs.getBoolean("slideshowVideos", false) && isTestSlideshow() == false)
		{
			// Starts the preload some time before the photo's interval ends, but never under 2 s.
			// With interval "10" and 3000 remaining: 10000 - 3000 = 7000 ms; with interval "3" and
			// 3000 remaining the result is 0, raised to 2000.
			long delay = Math.max((Integer.valueOf(prefs.getString("slideshowInterval", "3"))*1000) - RemoteConfig.number("video_preload_photo_remaining"), 2000);
			if (bImmediate)
				delay = 0;
			
			ExoUtils.loadCapabilities();
			
			// Drops any preload still pending so at most one is queued; mPreloadHandler must
			// already be set.
			mPreloadHandler.removeCallbacksAndMessages(null);
			mPreloadHandler.postDelayed(new Runnable()
			{

				@Override
				public void run() 
				{
					try
					{
						if (isNextVideo() && !isNextSameVideo())
						{
							if (SystemUtils.isSystemLowMemory(GalleryActivity.this))
							{
								Bravazo.log("Not preloading due to low memory");
								return;
							}
							
							// Wraps to the first item after the last.
							int nextPos = m_gallery.getSelectedItemPosition() + 1;
							int count = m_gallery.getCount();
							if (nextPos >= count)
								nextPos = 0;
							GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
							if (adapter == null || adapter.getListAdapter() == null)
								return;
							SnapImage image = (SnapImage)adapter.getListAdapter().getItem(nextPos);
			       			String path = (String)image.get("name");
			       			if ((path != null && (path.toLowerCase().endsWith(".mpg") || path.toLowerCase().endsWith(".mpeg"))) || CastActivity.isCasting() || VideoUtils.isVLC(GalleryActivity.this, path))
			       				return;
							// An already cached synchronized copy needs no preload.
							if (prefs.getBoolean("synchronize", true))
							{
								String url = getBravazo().getImageFileURL(GalleryActivity.this, (String)getAlbum().get("id"), image, "image");
								if (prefs.getBoolean("idmd5", false) == true)
									url += ".mp4";
			
								File cachedFile = new File(url);
								if (cachedFile.exists())
									return;
							}
							// Items with id "0" are never preloaded.
							if (image != null && !"0".equals(image.get("id")))
							{
								Bravazo.log("Casey - running PreloadVideoTask " + image.get("path"));
								new PreloadVideoTask(GalleryActivity.this, (String)image.get("path"), image).execute();
							}
						}
					}
					catch (Throwable t)
					{
						// Any failure is logged and only this preload is skipped.
						Bravazo.log("", t);
					}
				}
			}, delay);
		}
	}

	public void startSlideshow(boolean bFirst, List<Integer> albums)
	{
		startSlideshow(bFirst, albums, false);
	}
	
	@SuppressWarnings("deprecation")
	public void startSlideshow(boolean bFirst, List<Integer> albums, boolean forced)
	{
		SharedConstants.RUNNING_SLIDESHOW = true;
		HideOverlayTimerTask task = new HideOverlayTimerTask();
		task.run();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean("slideshowScreenOn", true))
        {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	m_gallery.setKeepScreenOn(true);
        }
        else
        {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	m_gallery.setKeepScreenOn(false);
        }
        if (m_gallery.getAdapter() != null && VideoActivity.mShowingVideo == false)
        {
        	if (!prefs.getString("slideshowAnimation", "0").equals("kenburns"))
        		captureAndShowBitmap();
        }
		if (isMultiSlideshow() == true)
		{
			if (m_gallery.getAdapter() == null || bFirst == false)
			{
				int position = 0;
				if (albums != null)
					position = m_gallery.getSelectedItemPosition();
				// The position is kept only when albums is non-null; otherwise the pager restarts
				// at 0.
				m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, albums));

				if (m_gallery.getAdapter().getCount() > 0)
				{
					// The current album is taken from position 0 even when another position is
					// restored.
					m_snapAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(0);
					if (albums != null)
						m_gallery.setCurrentItem(position);
				}
			}
		}
		else
		{
			if (prefs.getBoolean("slideshowRandom", false))
			{
				if (m_gallery.getAdapter() != null && bFirst == false)
				{
					List<SnapImage> list = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
					List<SnapImage> shuffled = new ArrayList<SnapImage>(list.size());
					shuffled.addAll(list);
					m_gallery.getGalleryPagerAdapter().getListAdapter().setImages(shuffled);
				}
			}
			if (prefs.getBoolean("slideshowVideos", false) == false)
			{
				m_gallery.getGalleryPagerAdapter().getListAdapter().filterVideos();
			}
		}

		if (m_slideshow != null)
			m_slideshow.cancel();
		
		m_slideshow = new ProgressSlideShow();
		
		if (bFirst == false)
		{
			int current = m_gallery.getSelectedItemPosition();
			// Setting the same adapter again rebuilds the pages, so the current position is saved
			// and restored around it.
			m_gallery.setAdapter(m_gallery.getAdapter());
			m_gallery.setCurrentItem(current);
		}
		if (m_gallery != null && m_gallery.getAdapter() != null)
			FirebaseCrashlytics.getInstance().setCustomKey("s_items", m_gallery.getCount());
		AnimatedViewPager.TransitionEffect slideshowTransition = AnimatedViewPager.getSlideshowTransition(this, SDKHelper.isTV(this));
		m_gallery.setTransitionEffect(slideshowTransition);
		m_gallery.setScrollDurationFactor(this, AnimatedViewPager.getDuration(slideshowTransition));
		mOverlayHelper.startSlideshowOverlays(bFirst && forced == false);
		// Restarting while a video shows leaves music and timers alone.
		if (VideoActivity.mShowingVideo == true && bFirst == false)
		{
			Bravazo.log("Returning from startslideshow because currently showing video");
			return;
		}

		if (MusicUtils.isMusicEnabled(this))
		{
			String musicKey = MusicUtils.getSelectionKey(this);
			// The running player is resumed only on a first start with an unchanged music
			// selection; otherwise music is reloaded.
			if (bFirst == true && mExoPlayer != null && mPlayingMusic != null && musicKey.equals(mMusicSelectionKey))
			{
				mExoPlayer.play();
			}
			else
			{
				Analytics.logEvent("slideshow_music");
		    	loadSlideshowMusic();
			}
		}
		else
		{
			mMusicLoadGeneration++;
			mSlideshowMusic.clear();
			mPlayingMusic = null;
			mMusicSelectionKey = null;
			if (mExoPlayer != null)
				mExoPlayer.stop();
		}
		
		// checkSleep schedules its own wake-up timer, so no slideshow timer is set here.
		if (prefs.getBoolean("sleep", false) && checkSleep())
		{
			Bravazo.log("not starting slideshow because it is sleeping");
			return;
		}
		
		if (isTestSlideshow() == true && bFirst == false)
		{
			Toast.makeText(this, R.string.test_slideshow_toast, Toast.LENGTH_LONG).show();
		}
		else if (bFirst == false)
		{
			SDKHelper.isConnected(this);
		}
		
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run() 
			{
				try
				{
					mOverlayHelper.loadSlideshowCaption(false);
				}
				catch (Throwable t) {}
			}
		}, 10);

		if (prefs.getBoolean("slideshowVideos", false) == true && (bFirst == false || forced == true) && isTestSlideshow() == false)
		{
			Handler handler2 = new Handler();
			handler2.postDelayed(new Runnable()
			{
				public void run() 
				{
					try
					{
						if (m_slideshow != null && (PlayVideoTask.mActiveTask == null || PlayVideoTask.mActiveTask.isCancelled()) && VideoActivity.mShowingVideo == false)
						{
							View v = m_gallery.getSelectedView();
							View button = null;
							if (v != null)
								button = v.findViewById(R.id.button);
							if (button != null && prefs.getBoolean("slideshowVideos", false) == true && isTestSlideshow() == false)
							{
								// On a first, unforced start with a video on screen the slideshow
								// advances at once instead of playing it.
								if (bFirst == true && forced == false)
								{
									if (m_slideshow != null)
										m_slideshow.cancel();
									m_slideshow = new ProgressSlideShow();
						  			Timer timer = new Timer();
						  			timer.schedule(m_slideshow, 0);
								}
								else
								{
									Bravazo.log("Casey - call on click in startSlideshow");
									// Music is ducked to 20% only when video sound is not muted.
									if (mExoPlayer != null && prefs.getBoolean("duck_music", false) && prefs.getBoolean("slideshowMuteVideos", false) == false)
										mExoPlayer.setVolume(0.2f);
									button.callOnClick();
								}
							}
							else
							{
								if (m_slideshow != null)
									m_slideshow.cancel();
								m_slideshow = new ProgressSlideShow();
					  			Timer      timer    = new Timer();
					  			int delayInterval = Integer.valueOf(prefs.getString("slideshowInterval", "3"))*1000;
					  			timer.schedule(m_slideshow, delayInterval);
							}
						}
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
				}
			}, 10);
		}
		else
		{
			if (m_slideshow != null)
				m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
  			Timer      timer    = new Timer();
  			// After returning from VLC the next step comes after 400 ms; the flag is cleared below
  			// so only one start uses it.
  			int interval = mVlcReturned ? 400 : Integer.valueOf(prefs.getString("slideshowInterval", "3"))*1000;
  			timer.schedule(m_slideshow, interval);
		}
		mVlcReturned = false;
	}
	
	public boolean isBetweenTimes(int sStartHour, int sStartMinute, int sEndHour, int sEndMinute)
	{
		boolean sleep = false;
		Date today = new Date();
		// Seconds since local midnight; the window is half-open, so the end second itself is awake
		// and equal start and end never match.
		long starttime = (((sStartHour*60)+sStartMinute)*60);
		long endtime = (((sEndHour*60)+sEndMinute)*60);
		long timenow = ((((today.getHours())*60)+today.getMinutes())*60)+today.getSeconds();
		if (timenow >= starttime && timenow < endtime)
			sleep = true;
		return sleep;
	}

	public long timeUntilWakeup(int endHour, int endMinute, boolean nextDay)
	{
		long endtime = endHour*60;
		endtime += endMinute;
		
		Date today = new Date();
		long timenow = ((today.getHours())*60)+today.getMinutes();
		if (timenow < endtime)
		{
			// The easy case
			//    remaining minutes minus the seconds already passed
			return (((endtime - timenow) * 60) * 1000) - ((today.getSeconds()) * 1000);
		}
		else
		{
			if (nextDay)
			{
				// Sleeping overnight
				//   minutes left this day + endtime minutes
				long mins_left_today = ((24-(today.getHours()+1))*60) + (60-today.getMinutes());
				return (((endtime + mins_left_today) * 60) * 1000) - ((today.getSeconds()) * 1000);
			}
		}
		// Returns 0 once the end time has passed on a same-day window.
		return 0;
	}
	
	public boolean checkSleep()
	{
		if (isTestSlideshow())
			return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean sleep = false;
		boolean sleepSkipsDays = false;
		if (prefs.getBoolean("sleep", false) && m_slideshow != null)
		{
			int sStartHour = prefs.getInt("sleepStartHour", 0);
			int sStartMinute = prefs.getInt("sleepStartMinute", 0);
			int sEndHour = prefs.getInt("sleepEndHour", 7);
			int sEndMinute = prefs.getInt("sleepEndMinute", 0);
			// A non-null m_slideshow is required, so sleep is only evaluated while a slideshow
			// runs.
			if (sEndHour > sStartHour)
			{
				sleep = isBetweenTimes(sStartHour, sStartMinute, sEndHour, sEndMinute);
			}
			else if (sEndHour == sStartHour)
			{
				if (sEndMinute > sStartMinute)
					sleep = isBetweenTimes(sStartHour, sStartMinute, sEndHour, sEndMinute);
				else
				{
					// Equal start and end times also land here; since that empty window never
					// matches, the negation makes sleep cover the whole day.
					sleep = !isBetweenTimes(sEndHour, sEndMinute, sStartHour, sStartMinute);
					sleepSkipsDays = true;
				}
			}
			else
			{
				// Here we assume it goes overnight
				sleep = !isBetweenTimes(sEndHour, sEndMinute, sStartHour, sStartMinute);
				sleepSkipsDays = true;
			}
			
			if (sleep)
			{
				// Replaces the slideshow timer with one that fires at wake-up time.
				long timeRemaining = timeUntilWakeup(sEndHour, sEndMinute, sleepSkipsDays);

		        {
		        	if (m_slideshow != null)
		            	m_slideshow.cancel();
		      	    m_slideshow = new ProgressSlideShow();
		      	    Timer timer = new Timer();
		      	    timer.schedule(m_slideshow, timeRemaining);
		      	    Bravazo.log("Sleeping slideshow for " + timeRemaining);
		        }

				final View view = findViewById(R.id.sleep);
				// Toast, music release and dimming happen only on entering sleep, not on each
				// repeated check.
				if (view.getVisibility() != View.VISIBLE)
				{
					view.setVisibility(View.VISIBLE);
					SimpleDateFormat ampmFmt = new SimpleDateFormat("hh:mm a");
					SimpleDateFormat fmt = ampmFmt;
					if (DateFormat.is24HourFormat(this))
						fmt = new SimpleDateFormat("HH:mm");
					Date date = new Date();
					// Only the time of this date is formatted, so today's date part does not
					// matter.
					date.setHours(sEndHour);
					date.setMinutes(sEndMinute);
					Analytics.logEvent("slideshow_sleep");
					Toast.makeText(this, getResources().getString(R.string.slideshow_sleeping_until) + " " + fmt.format(date), Toast.LENGTH_LONG).show();
					if (mExoPlayer != null && mPlayingMusic != null)
					{
						mExoPlayer.stop();
						mExoPlayer.release();
						mExoPlayer = null;
						mPlayingMusic = null;
					}
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							// Dims only if still asleep after the 4 s delay, and saves the prior
							// brightness for endSleep to restore.
							if (view.getVisibility() == View.VISIBLE)
							{
								try
								{
									WindowManager.LayoutParams lp = getWindow().getAttributes();
									mOldBrightness = lp.screenBrightness;
									lp.screenBrightness = 0.0f;
									getWindow().setAttributes(lp); 
								}
								catch (Throwable t)
								{
									Bravazo.log("", t);
								}
							}
						}
					}, 4000);
				}
				return true;
			}
		}

		// Does nothing unless the sleep view is showing.
		endSleep();
		return false;
	}
	
	public void endSleep()
	{
		try
		{
			final View view = findViewById(R.id.sleep);
			if (view.getVisibility() == View.VISIBLE)
			{
				Bravazo.log("Ending sleep");
				Toast.makeText(this, R.string.slideshow_end_sleep, Toast.LENGTH_LONG).show();

			    WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = mOldBrightness;
				getWindow().setAttributes(lp); 

				findViewById(R.id.sleep).setVisibility(View.GONE);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (MusicUtils.isMusicEnabled(this))
				{
			    	// Music is reloaded because entering sleep released the player.
			    	loadSlideshowMusic();
				}
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}
	
	public boolean isSleeping()
	{
		final View view = findViewById(R.id.sleep);
		return view.getVisibility() == View.VISIBLE;
	}

	public void downloadForSlideShow(SnapImage image)
	{
		if (PlayVideoTask.mActiveTask != null && PlayVideoTask.mActiveTask.isCancelled() == false)
			return;
		if (VideoActivity.mShowingVideo == true)
			return;
		// Identity check: only the currently selected image continues the slideshow.
		if (m_gallery == null || image != m_gallery.getSelectedItem())
			return;
		View progressView = findViewById(R.id.loading);
		if (progressView != null)
			progressView.setVisibility(View.GONE);
		castImage(m_snapAlbum, image);
		mOverlayHelper.loadSlideshowCaption();
		// While casting the timer is not reset here.
		if (m_slideshow != null && isCasting() == false)
		{
			m_slideshow.cancel();
			View v = m_gallery.getSelectedView();
			if (v != null)
			{
				if (v.getTag() != null)
		        	((ZoomImageView)v.getTag()).startAnimation();
				View button = v.findViewById(R.id.button);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (button != null && prefs.getBoolean("slideshowVideos", false) == true && isTestSlideshow() == false)
				{
					Bravazo.log("Casey - call on click in downloadForSlideshow");
					if (mExoPlayer != null && prefs.getBoolean("duck_music", false) && prefs.getBoolean("slideshowMuteVideos", false) == false)
						mExoPlayer.setVolume(0.2f);
					// No timer is scheduled when a video is started.
					button.callOnClick();
					return;
				}
			}
			
			m_slideshow = new ProgressSlideShow();
  			Timer      timer    = new Timer();
  			int delayInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3"))*1000;
  			timer.schedule(m_slideshow, delayInterval);
		}
	}

	public void videoSlideShow()
	{
		// Uses a fixed 5 s step, and only while a slideshow is running.
		if (m_slideshow != null)
		{
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
    		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		Timer      timer    = new Timer();
  			timer.schedule(m_slideshow, 5000);
  		}
	}
}
