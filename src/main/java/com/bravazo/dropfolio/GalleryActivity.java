package com.bravazo.dropfolio;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.GalleryPagerAdapter;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.GalleryInfoPanel;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * The timer fires on a background thread, so slideshowProgress is posted to the UI thread.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		@Override
		public void
		run()
		{
			GalleryActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void
				run()
				{
					GalleryActivity.this.slideshowProgress();
				}
			});
		}
	}

	public static final String	EXTRA_VIDEO_NAVIGATION_DIRECTION = "galleryNavigationDirection";
	public static final String	EXTRA_VIDEO_NAVIGATION_WRAP = "galleryNavigationWrap";
	public static final String	EXTRA_VIDEO_NAVIGATION_SLIDESHOW = "galleryNavigationSlideshow";
	public static final String	INTENT_RECEIVER_PROGRESS_SLIDESHOW = "com.bravazo.dfolio.GalleryActivity.PROGRESS_SLIDESHOW";
	public static final String	INTENT_RECEIVER_NEXT_VIDEO = "com.bravazo.dfolio.GalleryActivity.NEXT_VIDEO";
	public static final String	INTENT_RECEIVER_STOP_SLIDESHOW = "com.bravazo.dfolio.GalleryActivity.STOP_SLIDESHOW";
	public static final String	INTENT_RECEIVER_MUSIC = "com.bravazo.dfolio.GalleryActivity.PAUSE_MUSIC";
	boolean mPauseMusic = true;

	public static final int		TOGGLE = 1;
	public static final int		AUTO_HIDE = 0;
	public static final int		ALWAYS_OFF = 2;

	private static int			DELAY = 3750;
	public static final String	STATE_SLIDESHOW = "state.slideshow";
	public static final String	STATE_SAVED_SLIDESHOW_POSITIONS = "state.saved.slideshow.positions";
	public static final String	STATE_RATINGFILTER = "state.ratingfilter";
	public static final String	STATE_TAGFILTER = "state.tagfilter";

	public static String		sRestoreOnBack;

	MusicUtils.BackgroundPlayer	mExoPlayer;
	private BroadcastReceiver	mMusicReceiver;
	private String				mMusicSelectionKey;
	String						mPlayingMusic;
	private BroadcastReceiver	mStopSlideshowReceiver;
	private Bravazo			m_bravazo = null;
	private SnapAlbum			m_snapAlbum = null;
	private GalleryWidget		m_gallery = null;
	private GalleryInfoPanel	m_infoPanel = null;
	private GalleryTvZoomController	mTvZoomController = null;
	private LinearLayout		m_small = null;
	private ImageButton			m_leftButton = null;
	private ImageButton			m_rightButton = null;
	private ImageButton			m_zoomButton = null;
	private ImageButton			m_menuButton = null;
	private View				m_bottomToolbar = null;
	private ImageButton			m_bottomShareButton = null;
	private ImageButton			m_bottomFavoriteButton = null;
	private ImageButton			m_bottomInfoButton = null;
	private ImageButton			m_bottomDeleteButton = null;
	private RatingBar			m_ratingsBar = null;
	public boolean				m_overlayDisplayed = false;
	private boolean				m_restoreOverlayAfterInfo = false;
	private boolean				m_lightsOnBeforeInfo = false;
	private HideOverlayTimerTask	m_timer = null;
	private ProgressSlideShow	m_slideshow = null;
	private int					m_zoomLevel = 0;
	private MaterialDialog		m_progressDialog = null;
	private HashMap<String, Integer>	m_ratings = null;
	private TextView			m_header = null;
	private TextView			m_count = null;
	private int					m_ratingFilter = 0;
	private String				m_tagFilter = "";
	private String				mSearchFilter = "";
	private boolean				m_isHidden = true;
	private int					m_lastSelected = -1;
	private MediaScannerConnection	m_scanner = null;
	private int					mBottomToolbarBasePaddingBottom = -1;
	private long				mStartTime = 0L;
	private List<MusicTrack>	mSlideshowMusic = new ArrayList<>();
	private long				mMusicLoadGeneration = 0L;
	public boolean				mVideoCausedProgress = false;
	private boolean				m_pausedSlideshow = false;
	private boolean				mTemporarySlideshowPause = false;
	public OverlayHelper		mOverlayHelper = null;
	private Handler				mPreloadHandler = null;
	public boolean				mEdgeToEdge = false;
	public boolean				mLightsOn = false;
	public int					mLastPrefetchStart = 0;
	long						mPauseSlideshowTime = 0L;
	long						mStartSlideshowTime = 0L;
	public boolean				mSlideshowRefreshing = false;
	private boolean				m_progressVideoImmediately = false;
	float						mOldBrightness = 1.0F;
	boolean						mVlcReturned = false;
	private SnapAlbum[]			m_slideshowAlbums = null;

	private int getOverlayPreference()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Holds one of TOGGLE, AUTO_HIDE or ALWAYS_OFF, and defaults to AUTO_HIDE.
		return prefs.getInt("overlay", GalleryActivity.AUTO_HIDE);
	}

	private static List<SnapImage> SAVED_IMAGES = null;

	@Override
	protected void
	onSaveInstanceState(Bundle outState)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A paused slideshow is saved as running, so restoring the activity starts it again;
		// onRestoreInstanceState clears the paused flag.
		if (isSlideshow() || m_pausedSlideshow)
			outState.putBoolean(STATE_SLIDESHOW, true);

		if (isMultiSlideshow())
		{
			if (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
			{
				// Shuffled positions are written through storeSlideshowPositions rather than into
				// the bundle. The bundle flag only tells the restore step to read them back.
				GalleryActivity.storeSlideshowPositions(this, ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions);
				outState.putBoolean(STATE_SAVED_SLIDESHOW_POSITIONS, true);
			}
		}
		else
		{
			if (m_gallery != null && m_gallery.getAdapter() != null)
				SAVED_IMAGES = ((GalleryPagerAdapter)m_gallery.getAdapter()).getListAdapter().getImages();
		}
		// A selection is stored only when non-negative; restore falls back to position 0 when it
		// is absent.
		int sel = m_gallery.getSelectedItemPosition();
		if (sel >= 0)
			outState.putInt("selection", sel);

		outState.putInt(STATE_RATINGFILTER, m_ratingFilter);
		outState.putString(STATE_TAGFILTER, m_tagFilter);
		outState.putString("searchFilter", mSearchFilter);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void
	onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		m_pausedSlideshow = false;

		Bravazo.log("Alex - on restore saved instance state");

		// A missing key reads as false, so the slideshow restarts only when it was saved as
		// running.
		boolean slideshow = state.getBoolean(STATE_SLIDESHOW);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		List<Integer> positions = null;
		List<SnapImage> saved = null;

		boolean restorePositions = state.getBoolean(STATE_SAVED_SLIDESHOW_POSITIONS);
		if (restorePositions)
		{
			positions = readSlideshowPositions(this);
			Bravazo.log("Alex - restored last positions: " + positions.size());
		}
		else
		{
			// The static image list hands images to the restored instance without putting them in
			// the bundle. It is cleared after reading, so it is used once and not held beyond
			// restore.
			saved = SAVED_IMAGES;
			SAVED_IMAGES = null;
			Bravazo.log("Alex - restored saved images");

		}

		m_ratingFilter = state.getInt(STATE_RATINGFILTER, 0);
		m_tagFilter = state.getString(STATE_TAGFILTER, m_tagFilter);
		mSearchFilter = state.getString("searchFilter", mSearchFilter);

		// A multi-album slideshow is rebuilt from the stored albums and positions. If no albums
		// can be read, the activity finishes instead of showing an empty pager.
		if (isMultiSlideshow())
		{
			m_slideshowAlbums = readSlideshowAlbums(this);
			if (m_slideshowAlbums != null)
			{
				m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, positions));
				int selection = state.getInt("selection", 0);
				m_gallery.setCurrentItem(selection);
				// The current album follows the restored position, because a slideshow adapter can
				// mix albums.
				m_snapAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(selection);
				if (slideshow)
					startSlideshow(true, positions);
			}
			else
				finish();
		}
		else
		{
			// Hidden items are honoured unless the preference turns this off.
			m_isHidden = prefs.getBoolean("honorHidden", true);
			int selection = state.getInt("selection", 0);
			(new StartGalleryAsyncTask(GalleryActivity.this, selection, false, false, slideshow, false, saved)).execute();
		}
	}
	public static boolean
	assignTheme(AppCompatActivity activity)
	{
		boolean light = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		// An unset preference counts as "20", which forces the dark theme. "0" follows the system,
		// "10" forces light, and any other value uses the light theme without changing the night
		// mode.
		String theme = prefs.getString("theme_photos", "20");
		if (theme.equals("20"))
		{
			activity.setTheme(R.style.Theme_DarkTheme);
			activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			light = false;
		}
		else
		{
			activity.setTheme(R.style.Theme_MyTheme);
			if (theme.equals("0"))
			{
				activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				// Light is reported only when the configuration says night mode is off, so an
				// undefined night mode counts as dark.
				int flags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				light = (flags == Configuration.UI_MODE_NIGHT_NO);
			}
			else
			{
				light = true;

				if (theme.equals("10"))
				{
					activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
			}
		}
		return light;
	}

	public void
	lightsOut(View decorView)
	{
		mLightsOn = false;
		// The helper's overlay is switched only in edge-to-edge mode. The bottom toolbar insets
		// are recomputed after every switch either way.
		SDKHelper.lightsOut(this, decorView);

		if (mEdgeToEdge && mOverlayHelper != null)
			mOverlayHelper.lightsOut();

		updateBottomToolbarInsets();
	}

	public void
	lightsOn(View decorView)
	{
		mLightsOn = true;
		SDKHelper.lightsOn(this, decorView);

		if (mEdgeToEdge && mOverlayHelper != null)
			mOverlayHelper.lightsOn();

		updateBottomToolbarInsets();
	}

	public void
	prefetch(int startPos)
	{
		if (isDestroyed())
			return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Prefetch is skipped entirely when slideshow sources are combined.
		if (prefs.getBoolean("slideshowCombineSources", false))
			return;

		// Repeated calls for the same start position do nothing.
		if (startPos == mLastPrefetchStart)
			return;

		Bravazo.log("gallery prefetch: " + startPos);
		mLastPrefetchStart = startPos;

		// Runs only when enabled remotely and on API levels above N_MR1.
		if (RemoteConfig.bool("prefetch_gallery") && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && m_gallery != null)
		{
			GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();

			if (adapter != null)
			{
				List<SnapImage> images = adapter.getListAdapter().getImages();
				if (images != null && startPos < images.size())
				{
					// The end is clamped to the list size. For example, start 10, a count of 5 and
					// 12 images prefetch indices 10 and 11.
					long length = startPos + RemoteConfig.number("prefetch_gallery_count");
					if (length > images.size())
						length = images.size();

					// The slice goes into a new list, so the prefetcher does not receive the
					// adapter's own list.
					List<SnapImage> copy = new ArrayList<>();
					for (int i = startPos; i < length; i++)
						copy.add(images.get(i));

					Prefetcher.enqueueGallery(GalleryActivity.this, m_bravazo, m_snapAlbum, copy);
				}
			}
		}
	}

}
