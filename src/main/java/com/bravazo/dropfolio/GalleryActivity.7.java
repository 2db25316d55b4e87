package com.bravazo.dropfolio;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.dropfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.dropfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.GalleryInfoPanel;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
    MusicUtils.BackgroundPlayer mExoPlayer;

    private Bravazo            m_bravazo          = null;
    private SnapAlbum           m_snapAlbum         = null;
    private GalleryWidget       m_gallery           = null;
    private GalleryInfoPanel    m_infoPanel         = null;
    private ImageButton         m_leftButton        = null;
    private ImageButton         m_rightButton       = null;
    private ImageButton         m_zoomButton        = null;
    private ImageButton         m_menuButton        = null;
    private RatingBar           m_ratingsBar        = null;
    public  boolean             m_overlayDisplayed  = false;
    private HideOverlayTimerTask    m_timer = null;
    private ProgressSlideShow   m_slideshow = null;
    private TextView            m_header            = null;
    private TextView            m_count             = null;
    private long                mStartTime = 0;
    public boolean mVideoCausedProgress = false;
    public OverlayHelper mOverlayHelper = null;
    public boolean mLightsOn = false;
    public boolean mSlideshowRefreshing = false;
    /**
     * Auto-hide delay for the overlay in milliseconds, used only when the overlay preference is 0.
     */
    private static int DELAY = 3750;

    
	public void onSingleTapUp()
	{
    	// The "finish" intent extra makes any tap close the activity.
    	if (getIntent().getBooleanExtra("finish", false))
    	{
	    	finish();
	    	return;
    	}
		// A tap that closes the info panel does nothing else.
		if (m_infoPanel != null && m_infoPanel.isShowing())
		{
			m_infoPanel.hideOverlay();
			updateBottomToolbarVisibility();
			return;
		}
    	if (!Constants.SCREENSPACE)
    	{
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
	    	boolean stopSlideshow = prefs.getBoolean("tapToStop", false);
	    	if (stopSlideshow && isSlideshow())
	    	{
		    	stopSlideshow(false);
		    	invalidateOptionsMenu();
	    	}
	    	// During a slideshow with a video showing, the tap changes nothing beyond the optional
	    	// stop above.
	    	if (isSlideshow() && VideoActivity.mShowingVideo)
	    	{
	    		return;
	    	}
	    	
	        m_overlayDisplayed = !m_overlayDisplayed;
	        if (prefs.getBoolean("pauseVideos", true))
	        {
		        stopCurrentVideo();
	        }

			// Overlay preference 2 keeps the overlay from ever being shown by a tap.
			if (getOverlayPreference() == 2)
			{
				m_overlayDisplayed = false;
			}
	        if (!m_overlayDisplayed)
	        {
	        	// lights out
				if (getOverlayPreference() == 0 && m_timer != null)
				{
					m_timer.cancel();
					m_timer = null;
				}
				lightsOut(findViewById(R.id.gallerylayout));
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
	        else
	        {
	        	// lights on
	        	if (m_timer != null)
	        	{
					m_timer.cancel();
					m_timer = null;
	        	}
	        	lightsOn(findViewById(R.id.gallerylayout));
				SnapImage current = (SnapImage)m_gallery.getSelectedItem();
				
				if (current == null)
				{
					m_overlayDisplayed = false;
	    			updateBottomToolbarVisibility();
				}
				else
				{
			    	// While a slideshow keeps running, a tap shows only the photo information. The
			    	// navigation buttons and rating bar stay hidden.
			    	if (!stopSlideshow && isSlideshow())
			    	{
			    		updateBottomToolbarVisibility();
					    showPhotoInformation();
					    if (getOverlayPreference() == 0)
					    {
					    	m_timer = new HideOverlayTimerTask();
					    	new Timer().schedule(m_timer, DELAY);
					    }
					    invalidateOptionsMenu();
			    		return;
			    	}
	
			    	// The menu button is hidden only for non-video items. For videos its
			    	// visibility is left as it was.
			    	if (!"video".equals(current.get("type")))
			        	m_menuButton.setVisibility(View.GONE);
				    m_leftButton.setVisibility(View.VISIBLE);
				    m_rightButton.setVisibility(View.VISIBLE);
				    
				    int rating = getRating((String)current.get("id"));
				    m_ratingsBar.setRating(rating);
	    			m_ratingsBar.setVisibility(View.VISIBLE);
					m_count.setVisibility(View.VISIBLE);
				    
				    if (SDKHelper.isTablet())
				    {
						WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					    DisplayMetrics metrics = new DisplayMetrics();
					    wm.getDefaultDisplay().getMetrics(metrics);
					    try
					    {
							int pixelDensity = (Integer)metrics.getClass().getField("densityDpi").get(metrics);
							
							int actionBarHeight = SDKHelper.getActionBarHeight(this);
					        
							// Density is dpi over 160. At 320 dpi that gives 2.0 and a 24 px
							// margin plus the action bar height.
							float density = ((float)pixelDensity)/160f;
							int margin = (int)(12*density);
							margin += actionBarHeight;
					        // With no known action bar height, 320 dpi gives a 132 px margin and a
					        // 116 px header.
					        if (actionBarHeight <= 0)
					        {
					        	// no action bar height known, fall back to density based sizes
					        	margin = (int)(66*density);
					        	actionBarHeight = (int)(58*density);
					        }
					        
							((ViewGroup.MarginLayoutParams)m_count.getLayoutParams()).topMargin = margin;
							((ViewGroup.MarginLayoutParams)m_ratingsBar.getLayoutParams()).topMargin = margin;
							
							m_header.setVisibility(View.VISIBLE);
							m_header.setText(" "); 
							m_header.setMinHeight(actionBarHeight);
							m_header.setMaxHeight(actionBarHeight);
					    }
					    catch (Throwable t)
					    {
					    	Bravazo.log("", t);
					    }
				    }
				    showPhotoInformation();
	    			updateBottomToolbarVisibility();
	    			showVideoController();
	    			if (getOverlayPreference() == 0)
	    			{
				    	m_timer = new HideOverlayTimerTask();
				    	new Timer().schedule(m_timer, DELAY);
	    			}
				}
			}
		}
	}

    /**
     * Set elsewhere to advance past a video without waiting for the current image to load.
     */
    private boolean m_progressVideoImmediately = false;
	
	/**
	 * Timer threads cannot touch views, so each tick posts slideshowProgress to the UI thread.
	 */
	public class ProgressSlideShow extends TimerTask
	{
	    @Override
	    public void run()
		{
	    	runOnUiThread(new Runnable()
			{
				@Override
		        public void run()
				{
					slideshowProgress();
    			}
    		});
		}
	}
	
	public void slideshowProgress()
	{
		try
		{
			// A TimerTask can be scheduled only once, so a pending task is cancelled and replaced
			// by a fresh, unscheduled instance.
			if (m_slideshow != null)
			{
				m_slideshow.cancel();
				m_slideshow = new ProgressSlideShow();
			}
			// The image cache is emptied and a GC is requested before each advance.
			m_bravazo.getImageCache().zero();
			Runtime.getRuntime().gc();
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}

		if (m_gallery == null)
			return;
		
		// The slideshow does not advance while a video task is active or the video screen is
		// showing.
		if ((PlayVideoTask.mActiveTask == null || PlayVideoTask.mActiveTask.isCancelled()) && !VideoActivity.mShowingVideo)
		{
			FrameLayout frame = (FrameLayout)m_gallery.getSelectedView();
			if (frame == null)
				return;
			View v = (View)frame.getTag();
			if (v != null)
			{
				if (checkSleep())
				{
					Bravazo.log("didn't progress slideshow because it is sleeping");
					return;
				}
				ViewHolder holder = (ViewHolder)v.getTag();
				// The load checks are skipped when a video progress was forced, a web view is
				// shown or the error text is visible.
				if (!m_progressVideoImmediately && !(holder.m_webView != null) && ((ViewHolder)((ZoomImageView)m_gallery.getSelectedView().getTag()).getTag()).m_textView.getVisibility() == View.GONE)
				{
					// wait for image to load
					if (v == null || v.getVisibility() != View.VISIBLE || ((ImageView)v).getDrawable() == null)
					{
						Bravazo.log("didn't progress because current is still loading");
						return;
					}
					try
					{
						int nextPosition = m_gallery.getSelectedItemPosition()+1;
						if (nextPosition >= m_gallery.getCount())
							nextPosition = 0;
						FrameLayout frame2 = (FrameLayout)m_gallery.findViewFromPosition(nextPosition);
						if (frame2 != null)
						{
							View v2 = (View)frame2.getTag();
							if (v2 != null)
							{
								// If the next item is an image that has not loaded, this tick
								// gives up and retries after the remote "wait_for_load_delay".
								if (!isNextVideo(false))
								{
									if (v2.getVisibility() != View.VISIBLE || ((ImageView)v2).getDrawable() == null)
									{
										Bravazo.log("didn't progress because next is still loading");
										if (m_slideshow != null)
											m_slideshow.cancel();
										m_slideshow = new ProgressSlideShow();
										new Timer().schedule(m_slideshow, RemoteConfig.number("wait_for_load_delay"));
										return;
									}
								}
							}
						}
					}
					catch (Throwable t)
					{
						Bravazo.log("", t);
					}
				}
				// The move is immediate only when neither the video flag nor mVideoCausedProgress
				// is set. The video flag is cleared on every pass, so it affects a single step
				// only.
				boolean immediate = false;
				if (m_progressVideoImmediately)
				{
					immediate = false;
				}
				else if (mVideoCausedProgress)
				{
					immediate = false;
				}
				else
				{
					immediate = true;
				}
				m_progressVideoImmediately = false;
				
				View videoView = frame.findViewById(844);
				if (videoView != null && videoView instanceof VideoView)
				{
					// A playing VideoView, or a visible progress indicator, keeps the current
					// slide.
					if (((VideoView)videoView).isPlaying() || (holder.mProgress != null && holder.mProgress.getVisibility() == View.VISIBLE))
					{
						return;
					}
				}
					
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
				int position = m_gallery.getSelectedItemPosition();
				if (position < m_gallery.getCount()-1)
				{
					++position;
				}
				else
				{
					position = 0;
				}
				
				if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
				{
					m_snapAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(position);
				}
				if (v instanceof ZoomImageView)
					((ZoomImageView)v).stopAnimating();
				// Wrapping from a later item to 0 ends the activity when repeat is off. Otherwise
				// it sets mSlideshowOverride before the selection changes.
				if (position == 0 && m_gallery.getCurrentItem() > 0)
				{
					if (!prefs.getBoolean("slideshowRepeat", true))
					{
						Bravazo.log("Stopping slideshow because repeat is disabled");
						finish();
						return;
					}
					m_gallery.mSlideshowOverride = true;
				}
				if (mLightsOn)
				{
					lightsOut(findViewById(R.id.gallerylayout));
				}
				m_gallery.randomizeTransition();

				// Wrapping back to position 0 is never passed as immediate.
				m_gallery.setSelection(position, immediate && (position != 0));
				
				if (m_gallery.getSelectedItem() instanceof SnapImage)
				{
					View vh = m_gallery.getSelectedView();
					if (vh != null)
					{
						final View fview = vh.findViewById(R.id.button);
						if (fview != null)
							fview.setVisibility(View.INVISIBLE);
					}
					if ("video".equals(((SnapImage)m_gallery.getSelectedItem()).get("type")) && prefs.getBoolean("slideshowVideos", false) && !isTestSlideshow())
					{
						// Music is ducked to 20% only when ducking is on and slideshow videos are
						// not muted. Images restore full volume below.
						if (mExoPlayer != null && prefs.getBoolean("duck_music", false) && !prefs.getBoolean("slideshowMuteVideos", false))
						{
							mExoPlayer.setVolume(.2f);
						}
						m_gallery.getGalleryPagerAdapter().getListAdapter().onClick(null);
					}
					else
					{
						if (mExoPlayer != null)
						{
							mExoPlayer.setVolume(1f);
						}
			            preloadNextVideo(false);

						View frameLayout = m_gallery.getSelectedView();
						if (frameLayout != null)
						{
							v = (View)frameLayout.getTag();
							if (v != null)
							{
								ViewHolder viewHolder = (ViewHolder)v.getTag();
								if (viewHolder != null)
								{
									TextView tv = viewHolder.m_textView;
									CharSequence text = tv.getText();
									// Visible status text longer than 5 characters counts as an
									// error, so the item is still handed to downloadForSlideShow.
									boolean hasError = (tv.getVisibility() == View.VISIBLE && text != null && text.length() > 5);
									if ((((ZoomImageView)frameLayout.getTag()).getDrawable() != null) || viewHolder.m_webView != null || (hasError))
									{
										Bravazo.log("Jordan - progress slideshow downloadForSlideshow");
										downloadForSlideShow((SnapImage)m_gallery.getSelectedItem());
									}
								}
							}
						}
					}
					mOverlayHelper.loadSlideshowCaption(false);
				if (SDKHelper.isConnected(this))
				{
					boolean business = IAP.isBusiness(this);
					long refreshMin = RemoteConfig.number("refresh_standard_slowest");
					if (business)
						refreshMin = RemoteConfig.number("refresh_business_slowest");
					if (prefs.getBoolean("slideshowAutoRefresh", false))
					{
						// Auto refresh picks a shorter base interval for smaller galleries. From
						// 400 items up, the "slowest" base from above stays.
						if (m_gallery.getCount() < 32)
						{
							if (business)
								refreshMin = RemoteConfig.number("refresh_business_fastest"); 
							else
								refreshMin = RemoteConfig.number("refresh_standard_fastest");
						}
						else if (m_gallery.getCount() < 100)
						{
							if (business)
								refreshMin = RemoteConfig.number("refresh_business_faster");
							else
								refreshMin = RemoteConfig.number("refresh_standard_faster");
						}
						else if (m_gallery.getCount() < 200)
						{
							if (business)
								refreshMin = RemoteConfig.number("refresh_business_middle");
							else
								refreshMin = RemoteConfig.number("refresh_standard_middle");
						}
						else if (m_gallery.getCount() < 400)
						{
							if (business)
								refreshMin = RemoteConfig.number("refresh_business_slower");
							else
								refreshMin = RemoteConfig.number("refresh_standard_slower");
						}
						// Larger galleries stretch the interval by a multiplier, for example 2500
						// items give ×2 and 70000 give ×144. Below 2000 items the interval is left
						// as chosen above.
						if (m_gallery.getCount() >= 65000)
							refreshMin *= 144;
						else if (m_gallery.getCount() >= 50000)
							refreshMin *= 120;
						else if (m_gallery.getCount() >= 42000)
							refreshMin *= 108;
						else if (m_gallery.getCount() >= 35000)
							refreshMin *= 84;
						else if (m_gallery.getCount() >= 28000)
							refreshMin *= 60;
						else if (m_gallery.getCount() >= 18000)
							refreshMin *= 36;
						else if (m_gallery.getCount() >= 12000)
							refreshMin *= 24;
						else if (m_gallery.getCount() >= 8000)
							refreshMin *= 8;
						else if (m_gallery.getCount() >= 5000)
							refreshMin *= 6;
						else if (m_gallery.getCount() >= 4000)
							refreshMin *= 4;
						else if (m_gallery.getCount() >= 3000)
							refreshMin *= 3;
						else if (m_gallery.getCount() >= 2000)
							refreshMin *= 2;
						boolean update = false;
						// Large galleries refresh only after the activity has run long enough: 30
						// minutes from 10000 items, 15 from 5000 and 5 from 500. Under 500 items
						// the check always passes. A failed check ends this tick without
						// refreshing.
						if (m_gallery.getCount() >= 10000)
							update = System.currentTimeMillis()-mStartTime >= (30*60*1000);
						else if (m_gallery.getCount() >= 5000)
							update = System.currentTimeMillis()-mStartTime >= (15*60*1000);
						else if (m_gallery.getCount() >= 500)
							update = System.currentTimeMillis()-mStartTime >= (5*60*1000);
						else
							update = true;
						
						if (update)
						{
							// Local albums use the "faster" interval, which replaces any tier or
							// multiplier chosen above.
							if (PhotoUtils.isLocal(m_snapAlbum.m_data))
							{
								if (business)
									refreshMin = RemoteConfig.number("refresh_business_faster");
								else
									refreshMin = RemoteConfig.number("refresh_standard_faster");
							}
						}
						else
						{
							return;
						}
						final long finalrefreshMin = refreshMin;
						// Combined-source slideshows are never refreshed from here.
						if (prefs.getBoolean("slideshowCombineSources", false))
							return;
						long maxtime = prefs.getLong("lastRefreshed"+m_snapAlbum.get("id"), 0);
						// The interval is compared against elapsed milliseconds since this album's
						// stored refresh time, which is 0 when none was ever stored.
						if (System.currentTimeMillis()-maxtime > finalrefreshMin)
						{
							if (VideoActivity.mShowingVideo || ExoUtils.isPreloadHappening())
							{
								// Only galleries of 5000 items or more skip a refresh while a
								// video plays or preloads. Smaller ones refresh anyway.
								if (m_gallery.getCount() >= 5000)
								{
									Bravazo.log("Not refreshing since video is playing or preloading");
									return;
								}
							}
							Bravazo.log("Time exceeds max refresh time, so refreshing... " + isMultiSlideshow());
							try
							{
								// A single album is reloaded from the current position. Multiple
								// albums are reloaded on a background thread.
								if (!isMultiSlideshow())
								{
									Bravazo.log("Slideshow refreshing single album");
									int position2 = m_gallery.getSelectedItemPosition();
									StartGalleryAsyncTask task2 = new StartGalleryAsyncTask(this, position2, true, false, true, true, null);
									task2.execute();
								}
								else
								{
									if (mSlideshowRefreshing)
									{
										Bravazo.log("Slideshow refresh already running");
										return;
									}
									final String refresh = (String)m_snapAlbum.get("id");
									if (SDKHelper.isConnected(this))
									{
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												Bravazo.log("Slideshow running multi album refresh");
												SnapAlbum[] albums = readSlideshowParentAlbums(GalleryActivity.this);
												if (albums == null || albums.length <= 0)
													return;
												long lastRefreshed = prefs.getLong("lastRefreshed"+refresh, 0);
												Bravazo.log("Checking album " + refresh + " = " + (System.currentTimeMillis()-lastRefreshed));
												if (System.currentTimeMillis()-lastRefreshed > finalrefreshMin)
												{
													// start refresh
													List<SnapAlbum> list = new ArrayList<SnapAlbum>();
													for (SnapAlbum album : albums)
													{
														Bravazo.log("Looking for album: " + album.get("id") + " == " + refresh);
														list.add(album);
													}
													if (SDKHelper.isConnected(GalleryActivity.this))
													{
														// StartSlideshowTask.m_active is set before the
														// refresh time is stored and the task runs, so a
														// second tick cannot start an overlapping
														// multi-album refresh.
														if (!StartSlideshowTask.m_active)
														{
															StartSlideshowTask.m_active = true;
															SharedPreferences.Editor editor = prefs.edit();
															editor.putLong("lastRefreshed" + refresh, System.currentTimeMillis());
															SDKHelper.commit(editor);
															Bravazo.log("Refreshing multialbum");
															// The adapter's current random positions are passed
															// on when it is a SlideshowGalleryPagerAdapter,
															// otherwise null.
															final List positions = m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter ? ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions : null;
															StartSlideshowTask task3 = new StartSlideshowTask(GalleryActivity.this, m_bravazo, list, true, positions);
															task3.execute();
														}
													}
												}
											}
										}).start();
									}
								}
							}
							catch (Throwable t)
							{
								// The flag is cleared on failure so later ticks are not blocked by
								// the "already running" check.
								mSlideshowRefreshing = false;
								Bravazo.log("", t);
							}
						}
					}
				}
				}
			}
		}
	}
}
