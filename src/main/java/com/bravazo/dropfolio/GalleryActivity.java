/*
 * Shows one album, or a file-stored set of albums, in a swipeable full-screen pager and runs a
 * timed slideshow over it. onCreate builds the views, then StartGalleryAsyncTask,
 * BuildSlideshowAsyncTask or startSlideshow fills the pager, and each page change refreshes
 * captions, ratings, casting and prefetching. A slideshow counts as running exactly while
 * m_slideshow is non-null. startSlideshow creates it, each reschedule swaps in a fresh
 * ProgressSlideShow, slideshowProgress advances one page, and stopSlideshow clears it. onPause and
 * long-press stop it only temporarily, so onResume and touch release can restart it. Background
 * music, sleep hours and the overlay read the same state.
 */
package com.bravazo.dropfolio;
import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.GalleryPagerAdapter;
import com.bravazo.dropfolio.adapters.RatingListAdapter;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.storage.RatingFile;
import com.bravazo.dropfolio.tasks.BuildSlideshowAsyncTask;
import com.bravazo.dropfolio.tasks.DeleteAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetMusicAsyncTask;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.dropfolio.tasks.PreloadVideoTask;
import com.bravazo.dropfolio.tasks.RenameAsyncTask;
import com.bravazo.dropfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.dropfolio.tasks.StartSlideshowTask;
import com.bravazo.dropfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.DialogUtils;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.GalleryInfoPanel;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoInfoMetadataLoader;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.database.PhotoMetadata;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Full-screen photo and video pager for one album, or for several albums in a multi-album
 * slideshow. It listens for app-local broadcasts that pause music, stop or advance the slideshow,
 * or step to the next video.
 * <p>
 * Full-screen photo viewer for one album. It handles the toolbar and overflow actions and pauses a
 * running slideshow while the gallery is long-pressed.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * The timer fires on a background thread, so slideshowProgress is posted to the UI thread.
	 * A TimerTask can be scheduled only once, which is why every reschedule below builds a new
	 * ProgressSlideShow after cancelling the old one.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		/**
		 * Each firing advances at most one page. The next firing is not scheduled here: later
		 * callbacks such as resetSlideshowTimer from onPageSelected, downloadForSlideShow or
		 * castImageLoaded build and schedule a new task.
		 */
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

	/**
	 * Extra keys read by the NEXT_VIDEO branch of mStopSlideshowReceiver: the sign of the step,
	 * whether stepping past either end wraps around, and whether the step belongs to a running
	 * slideshow.
	 */
	public static final String	EXTRA_VIDEO_NAVIGATION_DIRECTION = "galleryNavigationDirection";
	public static final String	EXTRA_VIDEO_NAVIGATION_WRAP = "galleryNavigationWrap";
	public static final String	EXTRA_VIDEO_NAVIGATION_SLIDESHOW = "galleryNavigationSlideshow";
	/**
	 * Local broadcast actions handled by mStopSlideshowReceiver (progress, next video, stop) and
	 * mMusicReceiver (pause music). The receivers in onCreate and slideshowNext use the same
	 * literal strings rather than these constants, so both places must change together.
	 */
	public static final String	INTENT_RECEIVER_PROGRESS_SLIDESHOW = "com.bravazo.dfolio.GalleryActivity.PROGRESS_SLIDESHOW";
	public static final String	INTENT_RECEIVER_NEXT_VIDEO = "com.bravazo.dfolio.GalleryActivity.NEXT_VIDEO";
	public static final String	INTENT_RECEIVER_STOP_SLIDESHOW = "com.bravazo.dfolio.GalleryActivity.STOP_SLIDESHOW";
	public static final String	INTENT_RECEIVER_MUSIC = "com.bravazo.dfolio.GalleryActivity.PAUSE_MUSIC";
	/**
	 * While true, a temporary stopSlideshow pauses the music player. onVideoActivity clears it so
	 * music keeps playing while a video screen covers the gallery, and onResume sets it back.
	 */
	boolean mPauseMusic = true;

	/**
	 * Values of the "overlay" preference. Code elsewhere compares against the raw numbers: 0 arms
	 * the auto-hide timer after each interaction, and 2 forces the overlay off in onSingleTapUp.
	 * Value 1 gets neither behaviour, so the overlay stays until tapped again.
	 */
	public static final int		TOGGLE = 1;
	public static final int		AUTO_HIDE = 0;
	public static final int		ALWAYS_OFF = 2;

	/**
	 * Milliseconds the overlay stays up after a button or rating interaction before
	 * HideOverlayTimerTask hides it. The timer is only armed when getOverlayPreference() is 0.
	 * <p>
	 * Milliseconds the local video controller stays visible after showVideoController.
	 */
	private static int			DELAY = 3750;
	/**
	 * Bundle keys written in onSaveInstanceState. STATE_SAVED_SLIDESHOW_POSITIONS is only a flag:
	 * the positions themselves go to the SlideshowPositions file through storeSlideshowPositions.
	 */
	public static final String	STATE_SLIDESHOW = "state.slideshow";
	public static final String	STATE_SAVED_SLIDESHOW_POSITIONS = "state.saved.slideshow.positions";
	public static final String	STATE_RATINGFILTER = "state.ratingfilter";
	public static final String	STATE_TAGFILTER = "state.tagfilter";

	/**
	 * Id of the image that was selected when the user backed out, written by onBackPressed. It is
	 * static, so it outlives this activity instance.
	 */
	public static String		sRestoreOnBack;

	/**
	 * Music player, created lazily by initExoPlayer. It is stopped and released in onDestroy and
	 * when checkSleep puts the slideshow to sleep, after which the next setSlideshowMusic creates
	 * a new one.
	 */
	MusicUtils.BackgroundPlayer	mExoPlayer;
	private BroadcastReceiver	mMusicReceiver;
	/**
	 * Selection key of the music currently loaded into the player. startSlideshow compares it with
	 * MusicUtils.getSelectionKey to decide between resuming playback and loading tracks again.
	 */
	private String				mMusicSelectionKey;
	/**
	 * Id of the track last handed to the player, or null when none. Resume in startSlideshow and
	 * nextSlideshowMusic both require it to be non-null.
	 */
	String						mPlayingMusic;
	private BroadcastReceiver	mStopSlideshowReceiver;
	private Bravazo			m_bravazo = null;
	private SnapAlbum			m_snapAlbum = null;
	/**
	 * The pager. Each page is a FrameLayout whose tag is the page's ZoomImageView, and that view's
	 * tag is a ViewHolder. Much of the code below walks this chain to reach the image, the error
	 * text or the play button.
	 */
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
	/**
	 * Captured when the info panel first opens, so the panel's dismiss callback can restore the
	 * overlay, or the lights-out state, that was in effect before it.
	 */
	private boolean				m_restoreOverlayAfterInfo = false;
	private boolean				m_lightsOnBeforeInfo = false;
	/**
	 * Pending auto-hide task. Each interaction cancels it and schedules a new one.
	 * HideOverlayTimerTask.run sets it back to null once it has fired.
	 */
	private HideOverlayTimerTask	m_timer = null;
	/**
	 * Non-null exactly while a slideshow runs (see isSlideshow). A TimerTask instance can be
	 * scheduled once, so it is always replaced, never rescheduled.
	 */
	private ProgressSlideShow	m_slideshow = null;
	/**
	 * Set to 1 when onZoom opens the web zoom view.
	 */
	private int					m_zoomLevel = 0;
	private MaterialDialog		m_progressDialog = null;
	/**
	 * Image id to star rating (1 to 4). Unrated images have no entry, because setRating removes an
	 * id when its rating drops to 0. It stays null until a ratings file is read or a first rating
	 * is set.
	 */
	private HashMap<String, Integer>	m_ratings = null;
	private TextView			m_header = null;
	private TextView			m_count = null;
	private int					m_ratingFilter = 0;
	private String				m_tagFilter = "";
	private String				mSearchFilter = "";
	/**
	 * Copy of the "honorHidden" preference (default true), read again before each gallery load.
	 */
	private boolean				m_isHidden = true;
	/**
	 * Page index seen by the last onPageSelected, or -1 before the first one. It lets that
	 * listener tell a real page change from the first selection or a repeat of the same page.
	 */
	private int					m_lastSelected = -1;
	private MediaScannerConnection	m_scanner = null;
	/**
	 * Bottom padding of the toolbar as laid out, before any system-bar inset is added. It stays -1
	 * until captured, so repeated inset updates add the inset to this base instead of piling up.
	 */
	private int					mBottomToolbarBasePaddingBottom = -1;
	/**
	 * Activity start time. Slideshow auto-refresh of albums with 500 or more items waits 5, 15 or
	 * 30 minutes from this moment.
	 */
	private long				mStartTime = 0L;
	private List<MusicTrack>	mSlideshowMusic = new ArrayList<>();
	/**
	 * Incremented for each music load and whenever music is disabled. A track-load callback
	 * carrying an older number is ignored by acceptsMusicRequest, so a slow load cannot replace
	 * newer music.
	 */
	private long				mMusicLoadGeneration = 0L;
	/**
	 * True only while a progress step was triggered by a video ending or an explicit progress
	 * broadcast. resetSlideshowTimer and castImageLoaded leave the timer alone during that step.
	 */
	public boolean				mVideoCausedProgress = false;
	/**
	 * True while a slideshow is paused rather than stopped. resumeSlideshow acts only when it is
	 * set, and the key handlers use it to tell "paused" from "never started".
	 */
	private boolean				m_pausedSlideshow = false;
	/**
	 * Marks a pause caused by holding a finger on the gallery, so releasing the touch resumes. A
	 * permanent stopSlideshow(false) clears it.
	 */
	private boolean				mTemporarySlideshowPause = false;
	public OverlayHelper		mOverlayHelper = null;
	/**
	 * Handler for delayed video preloads. preloadNextVideo clears its queue before each post, so
	 * only the latest preload request survives.
	 */
	private Handler				mPreloadHandler = null;
	/**
	 * Set in onCreate on API 28 and later when not on TV. Content is then drawn under the system
	 * bars, so the overlay helper and the bottom toolbar must add the bar insets themselves.
	 */
	public boolean				mEdgeToEdge = false;
	public boolean				mLightsOn = false;
	/**
	 * Start index of the last prefetch request. prefetch skips a request with the same start so
	 * repeated selections of one page do not queue the same images twice.
	 */
	public int					mLastPrefetchStart = 0;
	/**
	 * Slideshow pause time and start time, in milliseconds. checkAmazonFireTVPause compares them
	 * to detect a slideshow that was paused after about four hours of running.
	 */
	long						mPauseSlideshowTime = 0L;
	long						mStartSlideshowTime = 0L;
	/**
	 * Flag for a multi-album refresh in progress. It is consulted before starting one and reset
	 * here when starting it throws.
	 */
	public boolean				mSlideshowRefreshing = false;
	/**
	 * When set, the next slideshowProgress skips waiting for images to load. It is consumed
	 * (reset) on that call.
	 */
	private boolean				m_progressVideoImmediately = false;
	/**
	 * Window brightness saved before sleep mode dims the screen to 0, and restored by endSleep.
	 */
	float						mOldBrightness = 1.0F;
	/**
	 * Set by onActivityResult for request code 88. The next startSlideshow then waits only 400 ms
	 * before advancing and clears the flag.
	 */
	boolean						mVlcReturned = false;
	/**
	 * Albums of a multi-album slideshow, read from the SlideshowAlbums file. They are passed to
	 * each SlideshowGalleryPagerAdapter built for the pager.
	 */
	private SnapAlbum[]			m_slideshowAlbums = null;

	/**
	 * Missing preference means AUTO_HIDE (0), so by default the overlay hides itself DELAY ms
	 * after the last interaction.
	 */
	private int getOverlayPreference()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		return prefs.getInt("overlay", GalleryActivity.AUTO_HIDE);
	}

	/**
	 * Static handoff of a single-album image list from onSaveInstanceState to
	 * onRestoreInstanceState within the same process, which keeps the list out of the Bundle.
	 * Restore takes it once and nulls it.
	 */
	private static List<SnapImage> SAVED_IMAGES = null;

	@Override
	protected void
	onSaveInstanceState(Bundle outState)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// A paused slideshow is saved as running too, so a recreated activity restarts it instead
		// of staying paused.
		if (isSlideshow() || m_pausedSlideshow)
			outState.putBoolean(STATE_SLIDESHOW, true);

		// A multi-album slideshow's shuffled order lives in the adapter's mRandomPositions. It is
		// written to a file, and only the flag goes into the Bundle.
		if (isMultiSlideshow())
		{
			if (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)
			{
				GalleryActivity.storeSlideshowPositions(this, ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).mRandomPositions);
				outState.putBoolean(STATE_SAVED_SLIDESHOW_POSITIONS, true);
			}
		}
		else
		{
			if (m_gallery != null && m_gallery.getAdapter() != null)
				SAVED_IMAGES = ((GalleryPagerAdapter)m_gallery.getAdapter()).getListAdapter().getImages();
		}
		// The selection is saved only when there is one. onRestoreInstanceState falls back to
		// position 0.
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
		// Cleared because the restore path below restarts any saved slideshow itself, rather than
		// resuming a paused one.
		m_pausedSlideshow = false;

		Bravazo.log("Alex - on restore saved instance state");

		boolean slideshow = state.getBoolean(STATE_SLIDESHOW);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		List<Integer> positions = null;
		List<SnapImage> saved = null;

		// Exactly one of the two sources is used: file positions when the multi-album flag was
		// saved, otherwise the static image list.
		boolean restorePositions = state.getBoolean(STATE_SAVED_SLIDESHOW_POSITIONS);
		if (restorePositions)
		{
			positions = readSlideshowPositions(this);
			Bravazo.log("Alex - restored last positions: " + (positions != null ? positions.size() : 0));
		}
		else
		{
			saved = SAVED_IMAGES;
			SAVED_IMAGES = null;
			Bravazo.log("Alex - restored saved images");

		}

		m_ratingFilter = state.getInt(STATE_RATINGFILTER, 0);
		m_tagFilter = state.getString(STATE_TAGFILTER, m_tagFilter);
		mSearchFilter = state.getString("searchFilter", mSearchFilter);

		// Multi-album restore rebuilds the adapter directly from the album file and the saved
		// order. Without the album file there is nothing to show, so the activity finishes.
		if (isMultiSlideshow())
		{
			m_slideshowAlbums = readSlideshowAlbums(this);
			if (m_slideshowAlbums != null)
			{
				m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, positions));
				int selection = state.getInt("selection", 0);
				m_gallery.setCurrentItem(selection);
				// m_snapAlbum tracks the album of the selected page, because ratings, captions and
				// refreshes are keyed by album.
				m_snapAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(selection);
				if (slideshow)
					startSlideshow(true, positions);
			}
			else
				finish();
		}
		else
		{
			// Single-album restore reloads through StartGalleryAsyncTask, passing the restored
			// selection, the slideshow flag and any saved image list.
			m_isHidden = prefs.getBoolean("honorHidden", true);
			int selection = state.getInt("selection", 0);
			(new StartGalleryAsyncTask(GalleryActivity.this, selection, false, false, slideshow, false, saved)).execute();
		}
	}
	/**
	 * Applies the "theme_photos" preference and reports whether the result is light. "20", the
	 * default, gives the dark theme with forced night mode and returns false. "0" follows the
	 * system and is light only when the system is not in night mode. "10" forces day mode, and any
	 * other value keeps the current night mode; both return true.
	 */
	public static boolean
	assignTheme(AppCompatActivity activity)
	{
		boolean light = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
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
		// mLightsOn mirrors the system-bar state, so other code (slideshowProgress, the info
		// panel) can tell whether bars are showing. The toolbar insets are then recomputed because
		// the bar inset changes with it.
		mLightsOn = false;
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

	/**
	 * Queues the next images of the list for background download. Example: startPos 5,
	 * prefetch_gallery_count 10 and 12 images give positions 5 to 11. It runs only for
	 * single-album galleries, on API 26 or later, with the remote flag on.
	 */
	public void
	prefetch(int startPos)
	{
		if (isDestroyed())
			return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("slideshowCombineSources", false))
			return;

		// onPageSelected passes selected + offscreen limit + 1, so the start changes with every
		// real page change. An unchanged start is a repeat and is dropped.
		if (startPos == mLastPrefetchStart)
			return;

		Bravazo.log("gallery prefetch: " + startPos);
		mLastPrefetchStart = startPos;

		if (RemoteConfig.bool("prefetch_gallery") && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && m_gallery != null)
		{
			GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();

			if (adapter != null)
			{
				List<SnapImage> images = adapter.getListAdapter().getImages();
				if (images != null && startPos < images.size())
				{
					long length = startPos + RemoteConfig.number("prefetch_gallery_count");
					if (length > images.size())
						length = images.size();

					// The chosen range is copied into its own list, so the prefetcher is not
					// handed the adapter's live list.
					List<SnapImage> copy = new ArrayList<>();
					for (int i = startPos; i < length; i++)
						copy.add(images.get(i));

					Prefetcher.enqueueGallery(GalleryActivity.this, m_bravazo, m_snapAlbum, copy);
				}
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clears static video state that may remain from an earlier gallery instance, so no stale
        // video task or screen blocks slideshow progress.
        PlayVideoTask.mActiveTask = null;
        VideoActivity.mShowingVideo = false;
        VideoActivity.sGalleryActivity = null;
        mStartTime = System.currentTimeMillis();
        m_pausedSlideshow = false;

        // Window flags and features go in before super.onCreate and setContentView, because a
        // window feature cannot be requested after content is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Edge-to-edge on API 28 and later except TV: decor no longer fits system windows,
        // navigation is translucent and content may extend into short-edge cutouts.
        if (Build.VERSION.SDK_INT >= 28 && !SDKHelper.isTV(this)) {
            mEdgeToEdge = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        try {
            // Calls each task class's getMaxThreads and discards the results. Any Throwable from
            // them is swallowed so startup continues.
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetAlbumImagesAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
            GalleryBaseAsyncTask.getMaxThreads();
        } catch (Throwable ignore) {}

        super.onCreate(savedInstanceState);

        SDKHelper.setPrivateWindow(this);

        setContentView(R.layout.gallery);

        mTvZoomController = new GalleryTvZoomController(this, (FrameLayout) findViewById(R.id.framelayout), R.string.zoom_start);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SDKHelper.homeUp(this);
        SDKHelper.enableOverflowMenu(this);

        // The gallery starts with system bars hidden. The overlay and bars appear only after a
        // tap.
        lightsOut(findViewById(R.id.gallerylayout));
        mPreloadHandler = new Handler();

        // The overlay helper asks back for slideshow state through this callback: running means
        // m_slideshow is set, paused means m_pausedSlideshow. It never reuses current or forecast
        // data.
        mOverlayHelper = new OverlayHelper(this, new OverlayHelper.Callback() {
            @Override
            public boolean isSlideshow() { return GalleryActivity.this.m_slideshow != null; }
            @Override
            public boolean isSlideshowPaused() { return GalleryActivity.this.m_pausedSlideshow; }
            @Override
            public void loadSlideshowCaption(boolean reuse) {
                GalleryActivity.fillSlideshowCaption(GalleryActivity.this, GalleryActivity.this, reuse);
            }
            @Override public boolean reuseCurrent() { return false; }
            @Override public boolean reuseForecast() { return false; }
        });
        mOverlayHelper.showOverlay();

        final Intent intent = getIntent();

        Account saccount = Account.restore(this);
        m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");
        m_bravazo = Bravazo.INSTANCE;
        // With no live Bravazo singleton and no stored account, the activity cannot load
        // anything, so it finishes and returns before any view setup.
        if (m_bravazo == null) {
            // Without the Bravazo singleton, a stored account is needed to build one. With
            // neither, the activity finishes.
            if (saccount == null) {
                finish();
                return;
            }
            m_bravazo = Bravazo.getInstance(this, saccount);
        }

        // Filters come from the launching intent. Null strings become "" so later comparisons need
        // no null checks.
        m_ratingFilter = intent.getIntExtra("filter", 0);
        m_tagFilter = intent.getStringExtra("tagFilter");
        if (m_tagFilter == null)
            m_tagFilter = "";
        mSearchFilter = intent.getStringExtra("search");
        if (mSearchFilter == null)
            mSearchFilter = "";

        // Ratings live in a private file named "ALBUM_R_" plus the album id. Service albums use
        // SDKHelper's file storage. A missing file is normal and leaves m_ratings null, which
        // getRating treats as all zero.
        try {
            if (PhotoUtils.isService(m_snapAlbum.m_data)) {
                m_ratings = RatingFile.read(SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id")));
            } else {
                m_ratings = RatingFile.read(openFileInput("ALBUM_R_" + m_snapAlbum.get("id")));
            }
        } catch (FileNotFoundException e) {
            // No ratings saved for this album yet
        } catch (Throwable t) {
            Log.e(Constants.LOG_TAG, "Error opening rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
        }

        checkAmazonMargins();

        getSupportActionBar().setTitle("");

        LinearLayout galleryLayout = findViewById(R.id.gallerylayout);
        m_gallery = new GalleryWidget(this);
        m_gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        boolean slideshow = intent.getBooleanExtra("slideshow", false);
        // Two pages are kept on each side only when browsing (not any slideshow), on API 26 or
        // later, and when getMaxMemory reports at least 256. Otherwise the pager keeps its
        // default.
        if (Build.VERSION.SDK_INT >= 26 && !slideshow && !isMultiSlideshow() && SDKHelper.getMaxMemory(this) >= 256) {
            m_gallery.setOffscreenPageLimit(2);
        }

        // Swipe transition for manual browsing. startSlideshow swaps in the slideshow transition
        // and a permanent stopSlideshow puts this one back.
        m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this)));

        m_gallery.setHorizontalFadingEdgeEnabled(false);
        m_gallery.setVerticalFadingEdgeEnabled(false);
        m_gallery.setFadingEdgeLength(0);

        m_gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int selected) {
                // True only for a real change after the first selection. Example: -1 to 0 gives
                // false, 3 to 4 gives true, 4 to 4 gives false. Only real changes trigger a video
                // preload.
                boolean sel = selected == m_lastSelected || m_lastSelected == -1 ? false : true;

                if (mTvZoomController != null) {
                    mTvZoomController.onPageSelected();
                }
                // Any playing video is stopped first, so it does not keep playing off-screen.
                stopCurrentVideo();
                m_lastSelected = selected;

                TextView watermark = findViewById(R.id.watermark);
                // Watermark: trial users see the in-trial text when the remote flag is on,
                // non-entitled users see the expired text, and anyone else sees none. The same
                // check runs once more after the pager is added.
                if (RemoteConfig.bool("watermark") && IAP.isTrial(GalleryActivity.this)) {
                    watermark.setText(R.string.intrial);
                    watermark.setVisibility(View.VISIBLE);
                } else if (!IAP.isEntitled(GalleryActivity.this)) {
                    watermark.setText(R.string.extrial);
                    watermark.setVisibility(View.VISIBLE);
                } else {
                    watermark.setVisibility(View.GONE);
                }
                if (CastActivity.isCasting()) {
                    castVideoStopped(selected);
                }
                // During a slideshow the interval restarts from this page and the page's play
                // button is hidden, because slideshowProgress or the video start handles playback.
                if (isSlideshow()) {
                    resetSlideshowTimer();
                    final View view = m_gallery.getSelectedView();
                    if (view != null) {
                        final View button = view.findViewById(R.id.button);
                        if (button != null) {
                            button.setVisibility(View.GONE);
                        }
                    }
                } else if (sel && RemoteConfig.bool("video_preload_on_swipe")) {
                    ExoUtils.saveLastPreload();
                    preloadNextVideo(true);
                }
                // In a multi-album slideshow the album follows the selected page.
                if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                    m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(m_gallery.getSelectedItemPosition());
                }

                // The rating bar is refreshed only while the overlay shows it.
                if (m_overlayDisplayed) {
                    final SnapImage entry = (SnapImage) m_gallery.getSelectedItem();
                    m_ratingsBar.setRating(getRating((String) entry.get("id")));
                }
                showPhotoInformation();
                if (m_infoPanel != null && m_infoPanel.isShowing()) {
                    final SnapImage entry = (SnapImage) m_gallery.getSelectedItem();
                    if (entry != null) {
                        showPhotoInfoPanel(entry);
                    }
                }
                // The showInfo extra is a one-shot request. It is removed after opening the panel
                // so later pages do not reopen it.
                if (getIntent().getBooleanExtra("showInfo", false) && m_infoPanel != null && m_gallery.getSelectedItem() != null) {
                    getIntent().removeExtra("showInfo");
                    showSelectedImageInfo();
                }
                updateBottomToolbarVisibility();

                // Pre-cache the next photo in the background
                if (isSlideshow()) {
                    // In slideshow, the prefetch is delayed
                    new Handler().postDelayed(new Runnable() {
                        // Prefetch starts just past the pages the pager already keeps. Example:
                        // selected 10 with limit 2 keeps 11 and 12, so prefetch starts at 13. In a
                        // slideshow it is delayed 2000 ms so it does not compete with the page
                        // being shown.
                        @Override
                        public void run() {
                            prefetch(selected + m_gallery.getOffscreenPageLimit() + 1);
                        }
                    }, 2000);
                } else {
                    prefetch(selected + m_gallery.getOffscreenPageLimit() + 1);
                }
            }
        });
        galleryLayout.addView(m_gallery);
        registerForContextMenu(m_gallery);

        TextView watermark = findViewById(R.id.watermark);
        if (RemoteConfig.bool("watermark") && IAP.isTrial(this)) {
            watermark.setText(R.string.intrial);
            watermark.setVisibility(View.VISIBLE);
        } else if (!IAP.isEntitled(this)) {
            watermark.setText(R.string.extrial);
            watermark.setVisibility(View.VISIBLE);
        } else {
            watermark.setVisibility(View.GONE);
        }
        // Resumes when the intent carries play=true and pauses otherwise. It does nothing when no
        // player exists yet.
        mMusicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.bravazo.dfolio.GalleryActivity.PAUSE_MUSIC")) {
                    if (mExoPlayer != null) {
                        if (intent.getBooleanExtra("play", false)) {
                            if (!mExoPlayer.isPlaying()) {
                                mExoPlayer.play();
                            }
                        } else {
                            if (mExoPlayer.isPlaying()) {
                                mExoPlayer.pause();
                            }
                        }
                    }
                }
            }
        };
        // Local broadcasts reach only this app's receivers. The receiver is unregistered in
        // onDestroy.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter sif = new IntentFilter();
        sif.addAction("com.bravazo.dfolio.GalleryActivity.PAUSE_MUSIC");
        lbm.registerReceiver(mMusicReceiver, sif);
        m_small = findViewById(R.id.smallgallery);
        m_small.setVisibility(View.GONE);
        m_isHidden = settings.getBoolean("honorHidden", true);
        m_header = findViewById(R.id.header);
        m_header.setVisibility(View.GONE);
        m_count = findViewById(R.id.count);
        m_count.setTextSize(13);
        m_count.setVisibility(View.GONE);
        m_leftButton = findViewById(R.id.left);
        m_leftButton.setImageResource(R.drawable.left);
        // Previous-page button. It wraps from the first page to the last (0 goes to count - 1),
        // then re-arms the auto-hide timer so the overlay stays DELAY ms after the press.
        m_leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentVideo();
                int position = m_gallery.getSelectedItemPosition() - 1;
                if (position < 0)
                    position = m_gallery.getCount() - 1;

                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;
                }

                m_gallery.setSelection(position);

                SnapImage entry = (SnapImage) m_gallery.getSelectedItem();

                m_ratingsBar.setRating(getRating((String) entry.get("id")));
                showPhotoInformation();

                // Both branches hide the menu button. A video page also hides the zoom button.
                final String type = (String) entry.get("type");
                if (!"video".equals(type)) {
                    m_menuButton.setVisibility(View.GONE);
                } else {
                    m_zoomButton.setVisibility(View.GONE);
                    m_menuButton.setVisibility(View.GONE);
                }
                if (getOverlayPreference() == 0) {
                    m_timer = new HideOverlayTimerTask();
                    Timer timer = new Timer();
                    timer.schedule(m_timer, DELAY);
                }
            }
        });

        m_rightButton = findViewById(R.id.right);
        m_rightButton.setImageResource(R.drawable.right);
        // Next-page button. It wraps from the last page to 0 and otherwise mirrors the
        // previous-page button.
        m_rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentVideo();
                int position = m_gallery.getSelectedItemPosition() + 1;
                if (position == m_gallery.getCount())
                    position = 0;

                if (m_timer != null) {
                    m_timer.cancel();
                    m_timer = null;
                }

                m_gallery.setSelection(position);

                SnapImage entry = (SnapImage) m_gallery.getSelectedItem();
                m_ratingsBar.setRating(getRating((String) entry.get("id")));
                showPhotoInformation();

                final String type = (String) entry.get("type");
                if (!"video".equals(type)) {
                    m_menuButton.setVisibility(View.GONE);
                } else {
                    m_zoomButton.setVisibility(View.GONE);
                    m_menuButton.setVisibility(View.GONE);
                }

                if (getOverlayPreference() == 0) {
                    m_timer = new HideOverlayTimerTask();
                    Timer timer = new Timer();
                    timer.schedule(m_timer, DELAY);
                }
            }
        });

        m_zoomButton = findViewById(R.id.zoombutton);
        m_zoomButton.setImageResource(R.drawable.ic_menu_zoom);
        m_zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onZoom();
            }
        });

        m_menuButton = findViewById(R.id.menubutton);
        m_menuButton.setVisibility(View.GONE);
        m_menuButton.setImageResource(R.drawable.ic_menu_actions);
        m_menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup reuses the context menu resource and handler, so its items behave the
                // same as a long-press menu.
                PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), m_menuButton);
                popup.inflate(R.menu.imagecontextmenu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onContextItemSelected(item);
                    }
                });
                prepareContextMenu(popup.getMenu());
                popup.show();
            }
        });

        // The bottom toolbar is set up before the info panel is built, because the panel receives
        // m_bottomToolbar and needs it to exist.
        setupBottomToolbar();

        m_infoPanel = new GalleryInfoPanel(
            this,
            (FrameLayout) findViewById(R.id.framelayout),
            findViewById(R.id.gallerylayout),
            m_gallery,
            findViewById(R.id.top_toolbar),
            m_bottomToolbar,
            new Runnable() {
            // Dismiss callback. If the overlay was up before the panel opened, onSingleTapUp
            // toggles it back on. Otherwise, off TV, the bars return to lights-out unless they
            // were on before.
            @Override
            public void run() {
                final boolean restoreOverlay = m_restoreOverlayAfterInfo;
                final boolean restoreLightsOut = m_lightsOnBeforeInfo;
                m_restoreOverlayAfterInfo = false;
                m_lightsOnBeforeInfo = false;
                if (restoreOverlay && !m_overlayDisplayed) {
                    onSingleTapUp();
                } else {
                    if (!restoreLightsOut && !SDKHelper.isTV(GalleryActivity.this)) {
                        lightsOut(findViewById(R.id.gallerylayout));
                    }
                    showPhotoInformation();
                }
                updateBottomToolbarVisibility();
            }
        });

        // Four whole stars. Each user change updates the map and rewrites the whole ratings file.
        // Opacity is full for a rated image and 0.25 for an unrated one.
        m_ratingsBar = findViewById(R.id.ratingbar);
        m_ratingsBar.setNumStars(4);
        m_ratingsBar.setStepSize(1);
        m_ratingsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    if (getOverlayPreference() == 0) {
                        if (m_timer != null) {
                            m_timer.cancel();
                            m_timer = null;
                        }
                    }
                    SnapImage entry = (SnapImage) m_gallery.getSelectedItem();

                    setRating((String) entry.get("id"), (int) rating);
                    saveRatings();
                    if (getOverlayPreference() == 0) {
                        m_timer = new HideOverlayTimerTask();
                        Timer timer = new Timer();
                        timer.schedule(m_timer, DELAY);
                    }
                }
                if (rating > 0) {
                    ratingBar.setAlpha(1.0f);
                } else {
                    ratingBar.setAlpha(.25f);
                }
            }
        });
        // Touching the bar re-arms the auto-hide timer. Returning false lets the bar still handle
        // the touch.
        m_ratingsBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (getOverlayPreference() == 0) {
                    if (m_timer != null) {
                        m_timer.cancel();
                        m_timer = null;
                    }

                    m_timer = new HideOverlayTimerTask();
                    Timer timer = new Timer();
                    timer.schedule(m_timer, DELAY);
                }
                return false;
            }
        });

        // These are ImageView alpha values on the 0 to 255 scale, so 66 is about 26% opacity. The
        // rating bar uses the float scale.
        m_leftButton.setAlpha(66);
        m_rightButton.setAlpha(66);
        m_ratingsBar.setAlpha(.25f);
        m_leftButton.setVisibility(View.GONE);
        m_rightButton.setVisibility(View.GONE);
        m_zoomButton.setVisibility(View.GONE);
        m_ratingsBar.setVisibility(View.GONE);
        m_menuButton.setVisibility(View.GONE);

        // On TV the screen stays on even outside a slideshow.
        if (SDKHelper.isTV(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            m_gallery.setKeepScreenOn(true);
        }

        mStopSlideshowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.bravazo.dfolio.GalleryActivity.STOP_SLIDESHOW")) {
                    stopSlideshow(false);
                } else if (intent.getAction().equals("com.bravazo.dfolio.GalleryActivity.PROGRESS_SLIDESHOW")) {
                    // The running task is replaced by an unscheduled one, so the slideshow still
                    // counts as running. The flags make this step skip load checks, and keep
                    // resetSlideshowTimer and castImageLoaded from rescheduling while it runs.
                    if (m_slideshow != null) {
                        m_slideshow.cancel();
                    }
                    m_slideshow = new ProgressSlideShow();
                    m_progressVideoImmediately = true;
                    mVideoCausedProgress = true;
                    slideshowProgress();
                    mVideoCausedProgress = false;
                } else if (intent.getAction().equals("com.bravazo.dfolio.GalleryActivity.NEXT_VIDEO")) {
                    // Advance to the next/prev slide and start it if it's a video.
                    // Direction: galleryNavigationDirection > 0 = forward, < 0 = backward.
                    final int direction = intent.getIntExtra("galleryNavigationDirection", 1) < 0 ? -1 : 1;
                    // Any negative direction becomes -1, anything else +1. Example: count 5 at
                    // position 4 going forward wraps to 0, or returns without moving when wrap is
                    // false.
                    final boolean wrap = intent.getBooleanExtra("galleryNavigationWrap", true);
                    final boolean isSlideshow = intent.getBooleanExtra("galleryNavigationSlideshow", false);
                    final int count = m_gallery.getCount();
                    if (count <= 0) return;
                    int newPos = m_gallery.getSelectedItemPosition() + direction;
                    if (wrap) {
                        if (newPos < 0) newPos = count - 1;
                        else if (newPos >= count) newPos = 0;
                    } else {
                        if (newPos < 0 || newPos >= count) return;
                    }

                    // In slideshow mode an unscheduled task keeps isSlideshow true. Otherwise the
                    // slideshow ends without stopSlideshow's teardown.
                    if (m_slideshow != null) m_slideshow.cancel();
                    m_slideshow = isSlideshow ? new ProgressSlideShow() : null;

                    if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                        m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(newPos);
                    }
                    // The zoom animation of the page being left is stopped before moving.
                    final FrameLayout fl = (FrameLayout) m_gallery.getSelectedView();
                    if (fl != null) {
                        final View v = (View) fl.getTag();
                        if (v instanceof ZoomImageView) {
                            ((ZoomImageView) v).stopAnimating();
                        }
                    }

                    lightsOut(findViewById(R.id.gallerylayout));

                    if (!isSlideshow) {
                        showCurrentVideoButton(true);
                    }

                    m_gallery.setSelection(newPos, false);
                    if (m_gallery.getSelectedItem() instanceof SnapImage) {
                        final View fv = m_gallery.getSelectedView();
                        final View button = fv != null ? fv.findViewById(R.id.button) : null;
                        if (button != null) {
                            if (isSlideshow) {
                                button.setVisibility(View.GONE);
                            } else {
                                // Show the play button after a short delay
                                button.setVisibility(View.INVISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        button.setVisibility(View.VISIBLE);
                                    }
                                }, 500);
                            }
                        }
                        final SnapImage entry = (SnapImage) m_gallery.getSelectedItem();
                        final String type = (String) entry.get("type");
                        // On a video page the adapter's click handler starts playback. In a
                        // slideshow, music is ducked to 0.2 unless videos are muted. A photo page
                        // in a slideshow restores full music volume.
                        if ("video".equals(type)) {
                            if (isSlideshow) {
                                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                if (mExoPlayer != null && settings.getBoolean("duck_music", false)
                                        && !settings.getBoolean("slideshowMuteVideos", false)) {
                                    mExoPlayer.setVolume(0.2f);
                                }
                            }
                            m_gallery.getGalleryPagerAdapter().getListAdapter().onClick(null);
                        } else if (isSlideshow) {
                            if (mExoPlayer != null) {
                                mExoPlayer.setVolume(1.0f);
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager lbm2 = LocalBroadcastManager.getInstance(this);
        IntentFilter sif2 = new IntentFilter();
        sif2.addAction("com.bravazo.dfolio.GalleryActivity.STOP_SLIDESHOW");
        sif2.addAction("com.bravazo.dfolio.GalleryActivity.PROGRESS_SLIDESHOW");
        sif2.addAction("com.bravazo.dfolio.GalleryActivity.NEXT_VIDEO");
        lbm2.registerReceiver(mStopSlideshowReceiver, sif2);

        // Removed so the start request is not acted on again from this intent. Recreation relies
        // on the saved Bundle instead.
        intent.removeExtra("slideshow");

        if (Constants.WINDOWS) {
            Toast.makeText(this, com.bravazo.sharedlibrary.R.string.windows_full_screen, Toast.LENGTH_SHORT).show();
        }

        // Before a slideshow, image caches are cleared and a collection is requested to leave
        // memory for full-screen images.
        if (isMultiSlideshow() || slideshow) {
            mStartSlideshowTime = System.currentTimeMillis();
            try {
                m_bravazo.clearImageCaches();
                m_bravazo.getImageCache().zero();
                System.gc();
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
            Analytics.logTrialAction(this, "slideshow");
        } else {
            Analytics.logTrialAction(this, "gallery");
        }

        // Only a fresh start loads content here. On recreation onRestoreInstanceState does it. A
        // delayed multi-album start builds the album file in BuildSlideshowAsyncTask. A ready one
        // reads the file and finishes when it is empty. Its startSlideshow call always gets bFirst
        // false here, so the adapter is built.
        if (savedInstanceState == null) {
            if (isMultiSlideshowDelayed()) {
                setProgress(MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, false));
                new BuildSlideshowAsyncTask(this).execute();
                intent.removeExtra("multiSlideshowDelayed");
            } else if (isMultiSlideshow()) {
                m_slideshowAlbums = readSlideshowAlbums(this);
                if (m_slideshowAlbums == null || m_slideshowAlbums.length <= 0) {
                    finish();
                    return;
                }

                startSlideshow(savedInstanceState != null, null);
            } else {
                m_isHidden = settings.getBoolean("honorHidden", true);
                int selection = intent.getIntExtra("selection", 0);
                new StartGalleryAsyncTask(this, selection, false, false, slideshow, false, null).execute();
            }

        }
    }

	/**
	 * Static so other activities can fill the caption from this gallery's selection. It returns
	 * early when the views are missing or the pager is empty. When nothing in the caption is
	 * visible and no map shows, the whole caption layout is hidden.
	 */
	public static void fillSlideshowCaption(Activity activity, GalleryActivity ga, boolean force) {
		View captionLayout = activity.findViewById(R.id.slideshowCaption);
		if (captionLayout == null)
			return;
		if (ga == null)
			return;
		captionLayout.setVisibility(View.VISIBLE);
		final TextView infoView = (TextView) activity.findViewById(R.id.information);
		TextView descriptionView = (TextView) activity.findViewById(R.id.description);
		TextView dateView = (TextView) activity.findViewById(R.id.slidedate);
		TextView albumTitleView = (TextView) activity.findViewById(R.id.albumtitle);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		if (descriptionView == null || ga.m_gallery.getCount() == 0)
			return;
		boolean mapShowing = false;
		SnapImage selected = (SnapImage) ga.m_gallery.getSelectedItem();
		if (selected != null) {
			if (ga.mOverlayHelper != null) {
				mapShowing = ga.mOverlayHelper.fillMetadata(selected.m_data);
				ga.mOverlayHelper.showMap(selected.m_data);
				ga.prefetchNextSlideshowMap();
			}
			String description = (String) selected.get("description");
			if (prefs.getBoolean("slideshowHideExtension", false)) {
				description = StringUtils.removeFileExtension(description);
			}
			// Operator precedence makes this read: hide when (not forced and captions are off) or
			// the description is blank. Example: force=false with captions on and text "Beach"
			// shows it, and force=true with text "" hides it.
			if (!force && !prefs.getBoolean("slideshowCaptions", false) ||
					description == null || description.trim().equals("")) {
				descriptionView.setText("");
				descriptionView.setVisibility(View.GONE);
			} else {
				descriptionView.setText(description);
				descriptionView.setVisibility(View.VISIBLE);
			}
			String title = (String) ga.m_snapAlbum.get("title");
			if (prefs.getBoolean("slideshowAlbumTitle", false) && title != null && !title.trim().equals("")) {
				albumTitleView.setText(title);
				albumTitleView.setVisibility(View.VISIBLE);
			} else {
				albumTitleView.setText("");
				albumTitleView.setVisibility(View.GONE);
			}
			dateView.setText("");
			dateView.setVisibility(View.GONE);
			if (prefs.getBoolean("slideshowDateUpdated", false)) {
				// date_long is used as epoch milliseconds and shown in the locale's medium date
				// style. A formatting failure leaves the date hidden.
				Long datel = (Long) selected.get("date_long");
				if (datel != null) {
					String date;
					try {
						date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(datel));
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
			}
		} else {
			descriptionView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			albumTitleView.setVisibility(View.GONE);
		}
		if (!mapShowing && infoView.getVisibility() == View.GONE && descriptionView.getVisibility() == View.GONE &&
				dateView.getVisibility() == View.GONE && albumTitleView.getVisibility() == View.GONE) {
			captionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Outside a slideshow, a caption shows when always-show is on or the overlay is up. On first
	 * need the overlay layout is inflated at the "slideshowInformationLocation" corner (default
	 * bottom-left). In a slideshow the overlay helper loads the caption itself.
	 */
	public void showPhotoInformation() {
		try {
			if (m_slideshow == null && !m_pausedSlideshow) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				View layout = findViewById(R.id.slideshowCaption);
				if (prefs.getBoolean("alwaysShowCaptions", false) || m_overlayDisplayed) {
					if (layout == null) {
						String pref = prefs.getString("slideshowInformationLocation", "bottom-left");
						View newView = View.inflate(GalleryActivity.this, R.layout.overlay, null);
						mOverlayHelper.addToLayout(newView, pref);
					}
					mOverlayHelper.startInformation(true);
				} else if (layout != null) {
					layout.setVisibility(View.GONE);
				}
			} else {
				mOverlayHelper.loadSlideshowCaption();
			}
			ActionBar bar = getSupportActionBar();
			if (bar != null && m_gallery != null) {
				if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
					bar.setTitle("");
				} else {
					int count = m_gallery.getCount();
					if (count > 0) {
						// The title shows a 1-based position. Example: index 0 of 12 gives the
						// string with 1 and 12. Multi-album slideshows show no title.
						String text = GalleryActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.number_in_gallery, m_gallery.getSelectedItemPosition() + 1, m_gallery.getCount());
						bar.setTitle(text);
					}
				}
			}
		} catch (Throwable e) {
			Bravazo.log("", e);
		}
	}

	public void doLastConfig() {
		showPhotoInformation();
	}

	/**
	 * Fetches the map for the following page, wrapping to 0 after the last, so it is ready when
	 * the slideshow arrives there. It runs only with two or more pages and the map preference on.
	 */
	public void prefetchNextSlideshowMap() {
		try {
			if (mOverlayHelper != null && m_gallery != null && m_gallery.getCount() > 1) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean showMap = prefs.getBoolean("slideshowMap", false);
				if (showMap) {
					int position = m_gallery.getSelectedItemPosition() + 1;
					if (position >= m_gallery.getCount())
						position = 0;
					GalleryPagerAdapter gpa = m_gallery.getGalleryPagerAdapter();
					if (gpa != null && gpa.getListAdapter() != null && position < gpa.getCount()) {
						SnapImage image = (SnapImage) gpa.getListAdapter().getItem(position);
						mOverlayHelper.prefetchMap(image.m_data);
					}
				}
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}

	}

	/**
	 * Called once the slideshow album file is available. With no readable albums the activity
	 * finishes.
	 */
	public void onLoadSlideshowAlbums() {
		if ((m_slideshowAlbums = readSlideshowAlbums(this)) != null)
			startSlideshow(false, null);
		else
			finish();
	}

	/**
	 * Overlays the selected page with a zoomable WebView showing the full-size image file. The
	 * overlay is hidden first. The fixed view ids let onDestroy and the exit button find the
	 * WebView and its button bar.
	 */
	public void onZoom() {
		if (m_overlayDisplayed)
			onSingleTapUp();
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		final FrameLayout current = (FrameLayout) m_gallery.getSelectedView();
		if (image != null && current != null) {
			final WebView webView = new WebView(getApplicationContext());
			webView.setId(999990);
			webView.setBackgroundColor(Color.BLACK);
			webView.setWebChromeClient(new WebChromeClient() {
				// A progress dialog appears only if a report arrives below 80% while none is open.
				// It tracks the percentage and closes at 100.
				public synchronized void onProgressChanged(WebView view, int progress) {
					if (m_progressDialog != null) {
						m_progressDialog.setContent("Loading " + progress + "%");
						if (progress == 100) {
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}
					} else if (progress < 80) {
						m_progressDialog = MyProgressDialog.show(GalleryActivity.this, "", "Loading " + progress + "%", true, false);
					}
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});
			SDKHelper.setScrollbarFadingEnabled(webView, true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			// Initial scale in percent, so the image opens at 160%.
			webView.setInitialScale(160);
			String loading = m_bravazo.getImageFileURL(this, (String) m_snapAlbum.get("id"), image, "image");
			File file = new File(loading);
			webView.loadUrl(Uri.fromFile(file).toString());
			current.addView(webView);
			m_zoomLevel = 1;

			final LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setId(999991);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
			ll.setLayoutParams(lp);
			current.addView(ll);
			Button button = new Button(this);
			button.setText(R.string.menu_exitzoom);
			ll.addView(button);
			LinearLayout.LayoutParams bip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(bip);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Exit removes the WebView and button bar from the page and destroys the
					// WebView. If the view has already been detached, the activity finishes
					// instead.
					ViewGroup vg = (ViewGroup) webView.getParent();
					if (vg != null && m_gallery != null) {
						View selected = vg.findViewById(m_gallery.getSelectedItemPosition());
						selected.setVisibility(View.VISIBLE);
						vg.removeView(webView);
						webView.destroy();
						View buttons = vg.findViewById(999991);
						vg.removeView(buttons);
					} else {
						finish();
					}
				}
			});
		}
	}

	public Bravazo getBravazo() {
		return m_bravazo;
	}

	public SnapAlbum getAlbum() {
		return m_snapAlbum;
	}

	public GalleryWidget getGallery() {
		return m_gallery;
	}

	@Override
	public void stopProgress() {
		findViewById(R.id.progresslayout).setVisibility(View.GONE);
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
				m_progressDialog = null;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog) {
		m_progressDialog = progressDialog;
	}

	/**
	 * Adds right or bottom margins on the devices selected by the Constants flags. Landscape sets
	 * a right margin from width: 0 up to 1024 px, 38 up to 1280 px, else 48. Portrait sets a
	 * bottom margin of 29, 38 or 48 by the same widths. Example: a 1280 px wide landscape screen
	 * gets a right margin of 38.
	 */
	private void checkAmazonMargins() {
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE && !Constants.AMAZON_DEVICE_FIREOS5) {
			FrameLayout root = (FrameLayout) findViewById(R.id.framelayout);
			FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) root.getLayoutParams();

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			if (metrics.widthPixels > metrics.heightPixels) {
				if (metrics.widthPixels <= 1024)
					rlp.rightMargin = 0;
				else if (metrics.widthPixels <= 1280)
					rlp.rightMargin = 38;
				else
					rlp.rightMargin = 48;
				rlp.bottomMargin = 0;
			} else {
				if (metrics.widthPixels <= 1024)
					rlp.bottomMargin = 29;
				else if (metrics.widthPixels <= 1280)
					rlp.bottomMargin = 38;
				else
					rlp.bottomMargin = 48;
				rlp.rightMargin = 0;
			}
			root.setLayoutParams(rlp);
		}
	}

	/**
	 * Margins are recomputed for the new size. While the page's VideoView (id 844) plays, pages
	 * are left alone so playback continues. Otherwise re-setting the adapter rebuilds pages for
	 * the new configuration and keeps the selection.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Bravazo.log("Gallery onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		checkAmazonMargins();
		View view = m_gallery.getSelectedView();
		if (view != null) {
			View child = view.findViewById(844);
			if (child != null && child instanceof VideoView && ((VideoView) child).isPlaying())
				return;
		}
		int selected = m_gallery.getSelectedItemPosition();
		m_gallery.setAdapter(m_gallery.getAdapter());
		m_gallery.setSelection(selected);
	}

	@Override
	protected void onPause() {
		Bravazo.log("Gallery onPause");
		stopProgress();
		endSleep();
		// The pause time is recorded only for a photo page with no video screen. Otherwise it is
		// 0, so the still-watching check cannot fire for a pause caused by video.
		if (isSlideshow()) {
			m_pausedSlideshow = true;
			if (!VideoActivity.mShowingVideo && !isCurrentVideo()) {
				mPauseSlideshowTime = System.currentTimeMillis();
				Bravazo.log("Alex - pausing slideshow, time since start: " + (mPauseSlideshowTime - mStartSlideshowTime));
			} else {
				mPauseSlideshowTime = 0;
			}
		}
		// A temporary stop pauses music instead of stopping it and keeps overlays, so onResume can
		// continue.
		stopSlideshow(true);

		int selection = m_gallery.getSelectedItemPosition();
		// The selection is stored in the intent so the current page is not lost if the intent is
		// read again.
		if (selection >= 0)
			getIntent().putExtra("selection", selection);

		Prefetcher.restartGallery(this);
		if (m_gallery.getAdapter() != null)
			m_gallery.getGalleryPagerAdapter().getListAdapter().cancel();

		View selectedView = m_gallery.getSelectedView();
		if (selectedView != null) {
			View child = selectedView.findViewById(844);
			if (child != null && child instanceof VideoView) {
				VideoView videoView = (VideoView) child;
				if (videoView.isPlaying())
					videoView.pause();
			}
		}
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}
		// Unregistered while paused and registered again in onResume.
		unregisterForContextMenu(m_gallery);
		super.onPause();
	}

	/**
	 * Shows a still-watching dialog when the slideshow paused between 4 hours and 4 hours 90
	 * seconds after it started. Example: a pause at 4 h 30 s shows it, at 4 h 2 min it does not.
	 * It applies only to the TV device flag with the remote switch on.
	 */
	public void checkAmazonFireTVPause() {
		if (Constants.AMAZON_TV && RemoteConfig.bool("still_watching_check")) {
			long current = System.currentTimeMillis();
			long diff = mPauseSlideshowTime - mStartSlideshowTime;
			if (diff >= AlarmManager.INTERVAL_HOUR * 4 && diff <= (AlarmManager.INTERVAL_HOUR * 4) + (1000 * 90)) {
				SharedConstants.okDialog(GalleryActivity.this, getResources().getString(R.string.settings_slideshow),
						getResources().getString(com.bravazo.sharedlibrary.R.string.still_watching_error));
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public void resumeSlideshow() {
		resumeSlideshow(false);
	}

	/**
	 * Acts only on a paused slideshow. A multi-album slideshow keeps its shuffled order and
	 * re-reads its albums. A single album passes an empty position list. force skips the
	 * still-watching check.
	 */
	public void resumeSlideshow(boolean force) {
		if (m_pausedSlideshow) {
			if (m_gallery != null) {
				if (!force)
					checkAmazonFireTVPause();
				if (isMultiSlideshow()) {
					List<Integer> randomPositions = null;
					if (m_gallery != null && (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter)) {
						SlideshowGalleryPagerAdapter adapter = (SlideshowGalleryPagerAdapter) m_gallery.getAdapter();
						randomPositions = adapter.mRandomPositions;
					}
					m_slideshowAlbums = readSlideshowAlbums(this);
					startSlideshow(true, randomPositions, force);
				} else {
					int selected = m_gallery.getSelectedItemPosition();
					startSlideshow(true, new ArrayList<Integer>(), force);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		Bravazo.log("Gallery onResume");
		super.onResume();
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			long totalMegs = mi.totalMem;
			long used = totalMegs - mi.availMem;
			// Used-memory percentage. Example: 4096 MB total with 1024 MB available gives 3072 MB
			// used and 75%.
			long percentage = 100 * used / totalMegs;
			Bravazo.log("Device ram: " + String.format("%,d", totalMegs / 1048576L) + " used: " + String.format("%,d", used / 1048576L) + " %" + percentage);

			//Used
			long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();

			//Total free
			long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();

			Runtime info = Runtime.getRuntime();
			long total = info.totalMemory() - info.freeMemory();
			long free = Runtime.getRuntime().maxMemory() - total - nativeHeapAllocatedSize;

			Bravazo.log("Heap size: " + String.format("%,d", Runtime.getRuntime().maxMemory() / 1048576L) + " used: "
					+ String.format("%,d", total / 1048576L) + " + " + String.format("%,d", nativeHeapAllocatedSize / 1048576L)
					+ " available: " + String.format("%,d", free / 1048576L) + " low: " + mi.lowMemory);
		} catch (Throwable t) {
		}

		// Music may pause again on temporary stops now that any video screen is gone.
		mPauseMusic = true;
		if (m_gallery != null)
			registerForContextMenu(m_gallery);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		resumeSlideshow();
		if (prefs.getBoolean("maxBrightness", false))
			SDKHelper.maxBrightness(this);
		View layout = findViewById(R.id.framelayout);
		if (layout != null) {
			// The "calibrate" preference pads every side of the content by the same number of
			// pixels, for screens that crop their edges.
			int calibration = prefs.getInt("calibrate", 0);
			layout.setPadding(calibration, calibration, calibration, calibration);
		}
	}

    /**
     * Releases what onCreate and later calls acquired: zoom controller, web zoom view, slideshow
     * timer, handler callbacks, scanner, both broadcast receivers and the music player. The
     * slideshow flag in SharedConstants is reset so other code no longer sees a running slideshow.
     */
    @Override
    protected void onDestroy() {
        Bravazo.log("Gallery onDestroy");
        if (mTvZoomController != null) {
            mTvZoomController.destroy();
            mTvZoomController = null;
        }
        if (m_gallery != null) {
            FrameLayout view = (FrameLayout)m_gallery.getSelectedView();
            if (view != null) {
                WebView web = (WebView)view.findViewById(999990);
                if (web != null) {
                    view.removeAllViews();
                    web.destroy();
                }
            }
            unregisterForContextMenu(m_gallery);
        }
        if (m_slideshow != null) {
            m_slideshow.cancel();
            m_slideshow = null;
        }
        SharedConstants.RUNNING_SLIDESHOW = false;
        if (mPreloadHandler != null) mPreloadHandler.removeCallbacksAndMessages(null);
        if (mOverlayHelper.mSlideshowHandler != null) mOverlayHelper.mSlideshowHandler.removeCallbacksAndMessages(null);
        if (m_scanner != null) {
            m_scanner.disconnect();
            m_scanner = null;
        }
        if (mMusicReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMusicReceiver);
        if (mStopSlideshowReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopSlideshowReceiver);
        if (mExoPlayer != null) {
            mExoPlayer.stop();
            mExoPlayer.release();
            mExoPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Remaps paging, seek and previous/next navigation keys to D-pad left/right,
     * routes slideshow select keys to onKeyDown and treats Enter/Space as play/pause.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // The menu key goes straight to onKeyDown/onKeyUp, so it opens the overflow sheet instead
        // of the framework menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_NAVIGATE_PREVIOUS) {
            return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_LEFT));
        }
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {
            return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Select keys during a running or paused slideshow first go to TV zoom. On key down they
        // become play/pause. Key up is swallowed so the up event triggers nothing more.
        if (isSlideshowSelectKey(keyCode) && (isSlideshow() || m_pausedSlideshow)) {
            if (down && handleTvZoomKeyDown(keyCode)) {
                return true;
            }
            if (down) {
                int normalizedKeyCode = normalizeSlideshowSelectKey(keyCode);
                KeyEvent normalizedEvent = new KeyEvent(event.getAction(), normalizedKeyCode);
                return onKeyDown(normalizedKeyCode, normalizedEvent);
            }
            return true;
        }
        if (down && handleTvZoomKeyDown(keyCode)) {
            return true;
        }
        // Enter, numpad Enter and Space act as play/pause. The matching key up is consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
            // Enter/Space act as play/pause
            return down ? onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) : true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * On TV, passes the key to the zoom controller for the selected image.
     * Called from dispatchKeyEvent before onKeyDown.
     *
     * @return true if the key was consumed
     */
    private boolean handleTvZoomKeyDown(int keyCode) {
        if (!SDKHelper.isTV(this) || mTvZoomController == null || m_gallery == null || m_gallery.getAdapter() == null) {
            return false;
        }
        // Don't intercept keys when info panel is showing
        if (m_infoPanel != null && m_infoPanel.isShowing()) {
            return false;
        }

        View selectedView = m_gallery.getSelectedView();
        if (selectedView == null) return false;

        // The page's tag is its image view. Anything other than a ZoomImageView means there is
        // nothing to zoom.
        @SuppressWarnings("ConstantConditions")
        View scaledImage = (View) selectedView.getTag();
        if (!(scaledImage instanceof ZoomImageView)) return false;

        ZoomImageView zoomImage = (ZoomImageView) scaledImage;

        // While a slideshow is running, only intercept keys if the image is in zoom mode
        if (isSlideshow() && !m_pausedSlideshow && !mTvZoomController.isInZoomMode(zoomImage)) {
            return false;
        }

        return mTvZoomController.handleKeyDown(keyCode, zoomImage, m_gallery.getWidth(), m_gallery.getHeight());
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (m_infoPanel != null && m_infoPanel.handleKeyDown(keyCode))
            return true;
        // While sleeping, any key, and Escape at any time, ends sleep and closes the gallery.
        if (!isSleeping() && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            if (m_gallery.getAdapter() == null)
                return super.onKeyDown(keyCode, msg);
            // Outside a slideshow, center on a video page presses its visible play button.
            if (!isSlideshow() && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                SnapImage snapImage = (SnapImage)m_gallery.getSelectedItem();
                if (snapImage != null && "video".equals(snapImage.get("type"))) {
                    View selectedView = m_gallery.getSelectedView();
                    if (selectedView != null) {
                        View button = selectedView.findViewById(R.id.button);
                        if (button != null && button.getVisibility() == View.VISIBLE) {
                            button.callOnClick();
                            return true;
                        }
                    }
                }
            }
            // Play/pause, Play, B, and center during a slideshow toggle the slideshow. Running
            // pauses it and stops the image animation. Paused resumes it and restarts the
            // animation. Otherwise a new slideshow starts.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                        keyCode == KeyEvent.KEYCODE_B ||
                        ((isSlideshow() || m_pausedSlideshow) && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                try {
                    FrameLayout view = (FrameLayout)m_gallery.getSelectedView();
                    if (view != null) {
                        @SuppressWarnings("ConstantConditions")
                        View scaledImage = (View) view.getTag();
                        if (scaledImage instanceof ZoomImageView) {
                            ZoomImageView image = (ZoomImageView) scaledImage;
                            if (isSlideshow()) {
                                image.stopAnimating();
                            } else if (m_pausedSlideshow) {
                                image.startAnimation();
                            }
                        }
                    }
                } catch (Throwable e) {
                    Bravazo.log("", e);
                }
                if (isSlideshow()) {
                    Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
                    m_pausedSlideshow = true;
                    stopSlideshow(true);
                    return true;
                } else if (m_pausedSlideshow) {
                    Toast.makeText(this, R.string.slideshow_play, Toast.LENGTH_SHORT).show();
                    resumeSlideshow(true);
                    m_pausedSlideshow = false;
                } else {
                    handleOptionSelected(R.id.slideshow);
                }
                return true;
            }
            // Let the TV zoom controller handle keys for the selected image
            View selectedView = m_gallery.getSelectedView();
            if (selectedView != null) {
                @SuppressWarnings("ConstantConditions")
                View scaledImage = (View) selectedView.getTag();
                if (!isSlideshow() && scaledImage instanceof ZoomImageView && SDKHelper.isTV(this)) {
                    if (mTvZoomController != null && mTvZoomController.handleKeyDown(keyCode, (ZoomImageView) scaledImage, m_gallery.getWidth(), m_gallery.getHeight())) {
                        return true;
                    }
                }
            }
            // Menu or D-pad up opens the overflow bottom sheet.
            if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                handleOptionSelected(R.id.overflow);
                return true;
            }
            // If the selected item holds a VideoView, give it the key event
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                        || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                // A media key reaching here is handed to the page's VideoView when one exists.
                // Without one, media keys are swallowed, while BUTTON_A falls through to the
                // slideshow toggle below.
                View selectedItemView = m_gallery.getSelectedView();
                if (selectedItemView != null) {
                    View view = selectedItemView.findViewById(844);
                    if (view != null && view instanceof VideoView) {
                        view.onKeyDown(keyCode, msg);
                        return true;
                    }
                }
                if (keyCode != KeyEvent.KEYCODE_BUTTON_A) {
                    return true;
                }
            }
            if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
                // stop slideshow
                Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
                // A running slideshow is paused rather than stopped, so the same key can resume
                // it.
                m_pausedSlideshow = true;
                stopSlideshow(true);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                handleOptionSelected(R.id.slideshow);
                return true;
            }
            // Gamepad B closes the gallery.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                finish();
                return true;
            }
            return super.onKeyDown(keyCode, msg);
        } else {
            endSleep();
            finish();
            return true;
        }

    }

	/**
	 * Shows only the actions that apply. Read-only mode hides delete, move and copy. Otherwise
	 * wallpaper follows device support. TV hides save, send and wallpaper. Albums of other kinds
	 * (other, contact, group, search) cannot be changed.
	 */
	public void prepareContextMenu(Menu menu) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		MenuItem wallpaper = (MenuItem) menu.findItem(R.id.wallpaper);
		MenuItem delete = menu.findItem(R.id.delete);
		MenuItem sendurl = menu.findItem(R.id.sendurl);
		MenuItem send = menu.findItem(R.id.send);
		MenuItem save = menu.findItem(R.id.save);
		save.setVisible(!SDKHelper.isTV(this));
		MenuItem move = menu.findItem(R.id.move);
		MenuItem copy = menu.findItem(R.id.copy);
		MenuItem hide = menu.findItem(R.id.hide);
		MenuItem unhide = menu.findItem(R.id.unhide);
		hide.setVisible(false);
		unhide.setVisible(false);
		sendurl.setVisible(false);

		if (prefs.getBoolean("readonly", false)) {
			delete.setVisible(false);
			move.setVisible(false);
			copy.setVisible(false);
		} else {
			wallpaper.setVisible(SDKHelper.supportsWallpaper());
		}

		if (SDKHelper.isTV(this)) {
			save.setVisible(false);
			send.setVisible(false);
			wallpaper.setVisible(false);
		}

		if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isGroup() || m_snapAlbum.isSearch()) {
			delete.setVisible(false);
			move.setVisible(false);
			copy.setVisible(false);
		}

	}

    private void setupBottomToolbar() {
        m_bottomToolbar = findViewById(R.id.galleryBottomToolbar);
        m_bottomShareButton = findViewById(R.id.bottomShare);
        m_bottomFavoriteButton = findViewById(R.id.bottomFavorite);
        m_bottomInfoButton = findViewById(R.id.bottomInfo);
        m_bottomDeleteButton = findViewById(R.id.bottomDelete);

        if (m_bottomToolbar == null)
            return;

        // The padding as laid out becomes the base that updateBottomToolbarInsets adds the system
        // inset to.
        mBottomToolbarBasePaddingBottom = m_bottomToolbar.getPaddingBottom();
        m_bottomToolbar.setVisibility(View.GONE);

        if (m_bottomShareButton != null) {
            m_bottomShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Simulate context menu "Send"
                    handleContextSelection(R.id.send);
                }
            });
        }

        if (m_bottomFavoriteButton != null) {
            m_bottomFavoriteButton.setVisibility(View.GONE);
        }

        if (m_bottomInfoButton != null) {
            m_bottomInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Simulate context menu "Details"
                    handleContextSelection(R.id.details);
                }
            });
        }

        if (m_bottomDeleteButton != null) {
            m_bottomDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Simulate context menu "Delete"
                    handleContextSelection(R.id.delete);
                }
            });
        }
        
        updateBottomToolbarVisibility();
    }
    
    /**
     * Delete is offered only for a selected image in a writable, non-TV album of the user's own
     * kind, matching the context menu rules.
     */
    private boolean canShowBottomDeleteAction() {
        if (m_gallery == null || m_snapAlbum == null || m_gallery.getSelectedItem() == null)
            return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        return !prefs.getBoolean("readonly", false)
                && !SDKHelper.isTV(this)
                && !SnapAlbumOperations.isOtherAlbum(m_snapAlbum)
                && !m_snapAlbum.isContact()
                && !m_snapAlbum.isGroup()
                && !m_snapAlbum.isSearch();
    }
    
    private void updateBottomToolbarVisibility() {
        if (m_bottomToolbar == null)
            return;
        
        // Never shown on TV; otherwise shown with the overlay or info panel while no slideshow runs
        boolean shouldShow = !SDKHelper.isTV(this) && (m_overlayDisplayed || (m_infoPanel != null && m_infoPanel.isShowing())) && !isSlideshow();
        
        // The toolbar shows together with the overlay or info panel, never on TV and never while a
        // slideshow runs.
        m_bottomToolbar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        
        if (m_bottomShareButton != null) {
            m_bottomShareButton.setVisibility(shouldShow && !SDKHelper.isTV(this) ? View.VISIBLE : View.GONE);
        }
        
        if (m_bottomFavoriteButton != null) {
            m_bottomFavoriteButton.setVisibility(View.GONE);
        }
        
        if (m_bottomInfoButton != null) {
            m_bottomInfoButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
        
        if (m_bottomDeleteButton != null) {
            m_bottomDeleteButton.setVisibility(shouldShow && canShowBottomDeleteAction() ? View.VISIBLE : View.GONE);
        }

        // Visibility changes the toolbar's height and the gallery's bottom margin, so insets are
        // recomputed.
        updateBottomToolbarInsets();
    }

    private void updateBottomToolbarInsets() {
        // The gap between toolbar content and its bottom comes from a dimension resource
        // referenced by raw id.
        int gap = getResources().getDimensionPixelSize(2131165431);
        int toolbarClearance = 0;
        if (m_bottomToolbar != null) {
            if (mBottomToolbarBasePaddingBottom < 0)
                mBottomToolbarBasePaddingBottom = m_bottomToolbar.getPaddingBottom();

            int bottomInset = 0;
            if (mEdgeToEdge && m_bottomToolbar.getVisibility() == View.VISIBLE)
                bottomInset = SystemUtils.bottomEdgePadding(m_bottomToolbar);

            // Example: base padding 8, gap 48, inset 24 give padding 32 and height 80. The gallery
            // clearance is 56, since it leaves out the inset.
            int paddingBottom = mBottomToolbarBasePaddingBottom + bottomInset;
            int height = mBottomToolbarBasePaddingBottom + gap + bottomInset;
            ViewGroup.LayoutParams layoutParams = m_bottomToolbar.getLayoutParams();
            if (layoutParams != null && layoutParams.height != height) {
                layoutParams.height = height;
                m_bottomToolbar.setLayoutParams(layoutParams);
            }
            m_bottomToolbar.setPadding(
                    m_bottomToolbar.getPaddingLeft(),
                    m_bottomToolbar.getPaddingTop(),
                    m_bottomToolbar.getPaddingRight(),
                    paddingBottom);
            // The clearance leaves out the edge-to-edge inset
            if (m_bottomToolbar.getVisibility() == View.VISIBLE)
                toolbarClearance = mBottomToolbarBasePaddingBottom + gap;
        }

        if (m_infoPanel != null && m_infoPanel.isShowing())
            m_infoPanel.updateBottomToolbarClearance();

        View galleryItem = findViewById(R.id.galleryItem);
        if (galleryItem != null && galleryItem.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) galleryItem.getLayoutParams();
            // The gallery item's bottom margin becomes the larger of its side margins and the
            // toolbar clearance. Example: side margins 16 and clearance 56 give 56. With the
            // toolbar hidden it is 16.
            int margin = Math.max(Math.max(marginLayoutParams.leftMargin, marginLayoutParams.rightMargin), toolbarClearance);
            marginLayoutParams.bottomMargin = margin;
            galleryItem.setLayoutParams(marginLayoutParams);
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleContextSelection(item.getItemId());
	}

    /**
     * Shared by the context menu, popup menu, bottom toolbar and bottom sheet, so all act on the
     * selected image the same way. Details toggles the info panel. Share-link does nothing but is
     * reported as handled.
     */
    public boolean handleContextSelection(int id) {
        switch(id)
        {
            case R.id.copy:
                SnapImage image = (SnapImage)m_gallery.getSelectedItem();
                List<SnapImage> images = new ArrayList<>();
                images.add(image);
                ImageContextMenu.copy(this, m_bravazo, m_snapAlbum, images);
                return true;
            case R.id.move:
                image = (SnapImage)m_gallery.getSelectedItem();
                images = new ArrayList<>();
                images.add(image);
                ImageContextMenu.move(this, m_bravazo, m_snapAlbum, images);
                return true;
            case R.id.delete:
                image = (SnapImage)m_gallery.getSelectedItem();
                ImageContextMenu.delete(this, m_bravazo, false, (String)image.get("path"), image);
                return true;
            case R.id.details:
                image = (SnapImage)m_gallery.getSelectedItem();
                if (m_infoPanel != null && m_infoPanel.isShowing())
                    m_infoPanel.dismiss();
                else
                    showSelectedImageInfo();
                return true;
            case R.id.wallpaper:
                onSetWallpaper();
                return true;
            case R.id.save:
                onSave();
                return true;
            case R.id.send:
                image = (SnapImage) m_gallery.getSelectedItem();
                m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
                return true;
            case R.id.sendurl:
                return true;
        }
        return false;
    }

    /**
     * The user edits only the name without its extension, and the old extension is added back.
     * Example: "beach.jpg" is offered as "beach", and typing "sunset" renames to "sunset.jpg".
     */
    private void showRenameDialog(final SnapImage image) {
        if (image == null)
            return;
        String currentTitle = renameTitle(image);
        final String extension = renameExtension(currentTitle);
        DialogUtils.renameDialog(this, renameRootTitle(currentTitle), new Function1<String, Unit>() {
            @Override
            public Unit invoke(String name) {
                renameImage(image, renameWithExtension(name, extension));
                return null;
            }
        });
    }

    private void renameImage(SnapImage image, String name) {
        setProgress(MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(com.bravazo.sharedlibrary.R.string.rename), true, false));
        new RenameAsyncTask(this, m_bravazo, image, name).execute();
    }

    /**
     * Title lookup order: name, title, filename, else "".
     */
    private String renameTitle(SnapImage image) {
        String title = (String) image.get("name");
        if (title == null)
            title = (String) image.get("title");
        if (title == null)
            title = (String) image.get("filename");
        return title == null ? "" : title;
    }

    private String renameRootTitle(String title) {
        String extension = renameExtension(title);
        if (extension.length() == 0)
            return title;
        return title.substring(0, title.length() - extension.length());
    }

    /**
     * Returns the last dot and what follows, or "" when there is no dot or it is the final
     * character. Example: "archive.tar.gz" gives ".gz" and "note." gives "".
     */
    private String renameExtension(String title) {
        if (title == null)
            return "";
        int dot = title.lastIndexOf('.');
        if (dot == -1 || dot == title.length() - 1)
            return "";
        return title.substring(dot);
    }

    private String renameWithExtension(String name, String extension) {
        if (extension.length() == 0)
            return name;
        return name + extension;
    }

    /**
     * Rename needs a writable, non-TV album of the user's own kind and an image not marked
     * editable=false. A missing editable flag allows it. Only local or service images qualify.
     */
    private boolean canRenameImage(SnapImage image) {
        if (image == null || m_snapAlbum == null)
            return false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (sharedPrefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
            return false;
        if (Boolean.FALSE.equals(image.get("editable")))
            return false;
        return PhotoUtils.isLocalType(image.m_data) || PhotoUtils.isService(image.m_data);
    }

    /**
     * The overlay and light state are captured only when the panel was closed. Reopening it for
     * another page would otherwise record the panel's own state. The overlay is hidden before the
     * panel shows.
     */
    public void showSelectedImageInfo() {
        if (m_gallery == null || m_infoPanel == null)
            return;
        SnapImage image = (SnapImage)m_gallery.getSelectedItem();
        if (image == null)
            return;
        boolean wasShowing = m_infoPanel.isShowing();
        if (!wasShowing) {
            m_restoreOverlayAfterInfo = m_overlayDisplayed;
            m_lightsOnBeforeInfo = mLightsOn;
        }
        if (m_overlayDisplayed)
            onSingleTapUp();
        showPhotoInfoPanel(image);
        updateBottomToolbarVisibility();
        if (!wasShowing)
            ReviewUtils.showInfo(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
    }

    /**
     * Metadata is loaded through a callback so the panel can fetch it when needed. Off TV, a side
     * panel keeps bars hidden and a bottom panel shows them.
     */
    private void showPhotoInfoPanel(final SnapImage image) {
        m_infoPanel.show(image.m_data, new PhotoInfoMetadataLoader() {
            @Override
            public PhotoMetadata load() {
                return Bravazo.loadMetadata(GalleryActivity.this, image);
            }
        });
        if (!SDKHelper.isTV(this)) {
            if (m_infoPanel.usesSidePanel())
                lightsOut(findViewById(R.id.gallerylayout));
            else
                lightsOn(findViewById(R.id.gallerylayout));
        }
    }

    public void onGallerySwipeDismiss() {
        if (m_infoPanel != null && m_infoPanel.isShowing())
            m_infoPanel.dismiss();
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request 1 comes from onSave and 2 from onSetWallpaper. A denied permission does nothing.
        if ((requestCode == 1) && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            onSavePermission();
        }
        if ((requestCode == 2) && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            onSetWallpaperPermission();
        }
    }

    public void onSetWallpaper() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SET_WALLPAPER)
                == PackageManager.PERMISSION_GRANTED) {
            onSetWallpaperPermission();
        }
        else
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.SET_WALLPAPER},
                    2);
        }
    }

    public void onSetWallpaperPermission()
    {
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
    }

    public void onSave() {
        // Below Android 10 saving needs storage write permission. From Android 10 on it saves
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            onSavePermission();
        }
    }

    public void onSavePermission()
    {
        SnapImage image = (SnapImage) m_gallery.getSelectedItem();
        m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        try {
            // If inflating the cast menu or its button fails, the menu without cast is used
            // instead.
            if (!shouldUseCastMenu()) {
                inflater.inflate(R.menu.gallerymenu_noncast, menu);
            } else {
                inflater.inflate(R.menu.gallerymenu, menu);
                createCastButton(menu);
            }
        }
        catch (Throwable e) {
            Bravazo.log("error creating cast containing menu", e);
            inflater.inflate(R.menu.gallerymenu_noncast, menu);
        }
        // On TV every item goes into the overflow, since action bar icons are awkward to reach
        // with a remote.
        if (SDKHelper.isTV(this)) {
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareCastButton(menu);
        final boolean isSlideshow = getGallery() != null && (getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // While a slideshow runs, overflow and refresh are hidden unless tap-to-stop is on. The
        // last three calls below hide filter, settings and send regardless of these branches.
        if (!sharedPrefs.getBoolean("tapToStop", false) && isSlideshow())
        {
            menu.findItem(R.id.overflow).setVisible(false);
            menu.findItem(R.id.refresh).setVisible(false);
        }
        if (isSlideshow()) {
            menu.findItem(R.id.slideshow).setIcon(R.drawable.ic_pause);
            menu.findItem(R.id.slideshow).setTitle(R.string.slideshow_pause);
            menu.findItem(R.id.send).setVisible(false);
        }
        else {
            menu.findItem(R.id.slideshow).setIcon(R.drawable.ic_slideshow2);
            menu.findItem(R.id.slideshow).setTitle(R.string.menu_slideshow);
            menu.findItem(R.id.send).setVisible(!SDKHelper.isTV(this));
        }
        menu.findItem(R.id.filter).setVisible(false);
        menu.findItem(R.id.settings).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return handleOptionSelected(item.getItemId());
    }

    /**
     * Leaves zoom before info and info before start-slideshow, so TV focus meets them in that
     * order.
     */
    private void reorderGalleryBottomSheetForTV(ViewGroup sheet) {
        moveBottomSheetItemBefore(sheet, R.id.action_info, R.id.action_startslideshow);
        moveBottomSheetItemBefore(sheet, R.id.action_zoom, R.id.action_info);
    }

    private void moveBottomSheetItemBefore(ViewGroup sheet, int itemId, int beforeItemId) {
        View item = sheet.findViewById(itemId);
        View beforeItem = sheet.findViewById(beforeItemId);
        if (item == null || beforeItem == null || item == beforeItem)
            return;
        sheet.removeView(item);
        int beforeIndex = sheet.indexOfChild(beforeItem);
        if (beforeIndex >= 0)
            sheet.addView(item, beforeIndex);
        else
            sheet.addView(item);
    }

    public boolean handleOptionSelected(int id) {
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.send:
                handleContextSelection(id);
                return true;
            case R.id.settings:
                Intent intentsettings = new Intent(GalleryActivity.this, SettingsActivity.class);
                if (Constants.SCREENSPACE)
                    intentsettings = new Intent(GalleryActivity.this, SettingsSlideshowActivity.class);
                intentsettings.putExtra("account", m_bravazo.getAccount());
                intentsettings.putExtra("gallery", true);
                // Request code 202. onActivityResult reapplies the transition and adapter when
                // settings return.
                startActivityForResult(intentsettings, 202);
                return true;
            case R.id.slideshow:
                if (isSlideshow()) {
                    stopSlideshow(false);
                    invalidateOptionsMenu();
                    return true;
                }
                IAP.incrementSlideshow(this);
                Toast.makeText(GalleryActivity.this, R.string.startingslideshow, Constants.DURATION_ERROR).show();
                // Starting keeps a multi-album slideshow's shuffled order. forced=true makes video
                // pages start at once and shows overlays as for a resumed slideshow.
                startSlideshow(false, (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) ?
                                ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions : null,
                        true);
                if (m_gallery != null && m_gallery.getSelectedView() != null && m_gallery.getSelectedView().getTag() != null) {
                    ((ZoomImageView) m_gallery.getSelectedView().getTag()).startAnimation();
                }
                return true;
            case R.id.refresh:
            case R.id.overflow:
                if (id == R.id.overflow) {

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                    View content = getLayoutInflater().inflate(R.layout.gallery_bottomsheet, null);
                    if (SDKHelper.isTV(this)) {
                        // On TV the sheet is padded by the screen calibration plus 2 and its items
                        // by 8 dp, so they stay inside cropped screen edges.
                        int pad = prefs.getInt("calibrate", 0) + 2;
                        content.setPadding(pad, pad, pad, pad);
                        View nested = content.findViewById(R.id.nested_layout);
                        if (nested instanceof ViewGroup) {
                            ViewGroup vg = (ViewGroup) nested;
                            vg.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                            reorderGalleryBottomSheetForTV(vg);
                        }
                    }
                    final SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                    if (image == null)
                        return true;
                    String headerTitle = (String) image.get("name");
                    if (headerTitle != null) {
                        content.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                        ((TextView) content.findViewById(R.id.bottom_sheet_header_title)).setText(headerTitle);
                        ImageView headerIcon = ((ImageView) content.findViewById(R.id.bottom_sheet_header_icon));
                        headerIcon.setImageBitmap(null);
                        try {
                            // Header thumbnail at size 120, loaded by the network (SMB) task for
                            // network images and the regular task otherwise.
                            if (PhotoUtils.isNetwork(image.m_data))
                                new SMBThumbGetImageAsyncTask(this, m_bravazo, headerIcon, m_snapAlbum, image, "album", 120, true).execute();
                            else
                                new ThumbGetImageAsyncTask(this, m_bravazo, headerIcon, m_snapAlbum, image, "album", 120, true).execute();
                        } catch (Throwable e) {
                            Bravazo.log("", e);
                        }
                    } else {
                        content.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                    }
                    content.findViewById(R.id.action_zoom).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View view = m_gallery.getSelectedView();
                            if (view != null) {
                                ZoomImageView imageView = (ZoomImageView) view.getTag();
                                if (imageView.isZooming())
                                    imageView.resetZoom();
                                else
                                    imageView.zoom(2.2f, m_gallery.getWidth() / 2, m_gallery.getHeight() / 2);
                            }
                            dialog.dismiss();
                        }
                    });
                    if (!SDKHelper.isTV(this)) {
                        content.findViewById(R.id.action_zoom).setVisibility(View.GONE);
                    }
                    content.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.send);
                            dialog.dismiss();
                        }
                    });
                    if (SDKHelper.isTV(this))
                        content.findViewById(R.id.action_share).setVisibility(View.GONE);
                    content.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.sendurl);
                            dialog.dismiss();
                        }
                    });
                    content.findViewById(R.id.action_share_link).setVisibility(View.GONE);
                    content.findViewById(R.id.action_rename).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.logEvent("action_rename");
                            dialog.dismiss();
                            showRenameDialog(image);
                        }
                    });
                    if (canRenameImage(image))
                        content.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
                    else
                        content.findViewById(R.id.action_rename).setVisibility(View.GONE);
                    content.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.save);
                            dialog.dismiss();
                        }
                    });
                    // Export is hidden for local images, and on TV unless local photos are
                    // enabled.
                    if (PhotoUtils.isLocal(image.m_data) || (!prefs.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this))) {
                        content.findViewById(R.id.action_export).setVisibility(View.GONE);
                    }
                    content.findViewById(R.id.action_copy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.copy);
                            dialog.dismiss();
                        }
                    });
                    // Copy and move are hidden for local images, read-only mode, TV, albums of
                    // other kinds and the ROOTPHOTOS album. Delete uses the same rules except that
                    // local images keep it, with a different label.
                    if (PhotoUtils.isLocal(image.m_data) || prefs.getBoolean("readonly", false) ||
                            SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) ||
                            "ROOTPHOTOS".equals(m_snapAlbum.get("id")))
                        content.findViewById(R.id.action_copy).setVisibility(View.GONE);
                    content.findViewById(R.id.action_move).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.move);
                            dialog.dismiss();
                        }
                    });
                    if (prefs.getBoolean("readonly", false) || PhotoUtils.isLocal(image.m_data) ||
                            SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) ||
                            "ROOTPHOTOS".equals(m_snapAlbum.get("id")))
                        content.findViewById(R.id.action_move).setVisibility(View.GONE);
                    content.findViewById(R.id.action_info).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.details);
                            dialog.dismiss();
                        }
                    });
                    content.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.delete);
                            dialog.dismiss();
                        }
                    });
                    if (prefs.getBoolean("readonly", false) ||
                            SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) ||
                            "ROOTPHOTOS".equals(m_snapAlbum.get("id")))
                        content.findViewById(R.id.action_delete).setVisibility(View.GONE);
                    if (PhotoUtils.isLocal(image.m_data)) {
                        ((BottomSheetItem) content.findViewById(R.id.action_delete)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.action_delete));
                    }
                    content.findViewById(R.id.acion_folder_thumbnail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Makes this image the album's thumbnail. RESULT_CASCADING_REFRESH
                            // tells the caller to reload.
                            m_bravazo.setAsFolderThumbnail(GalleryActivity.this, m_snapAlbum, image);
                            setResult(Constants.RESULT_CASCADING_REFRESH);
                            dialog.dismiss();
                        }
                    });
                    content.findViewById(R.id.action_wallpaper).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleContextSelection(R.id.wallpaper);
                            dialog.dismiss();
                        }
                    });
                    if (SDKHelper.isTV(this))
                        content.findViewById(R.id.action_wallpaper).setVisibility(View.GONE);
                    content.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes the cached full-size and album-size files of the image and
                            // drops both from the bitmap map, then reloads the gallery so the
                            // image is downloaded again.
                            try {
                                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                                String id = m_bravazo.getImageFileURL(GalleryActivity.this, (String) m_snapAlbum.get("id"), image, "image");
                                if (id != null) {
                                    File f = new File(id);
                                    f.delete();
                                }
                                Bravazo.m_bitmaps.remove(id);
                                id = m_bravazo.getImageFileURL(GalleryActivity.this, (String) m_snapAlbum.get("id"), image, "album");
                                if (id != null) {
                                    File f = new File(id);
                                    f.delete();
                                }
                                Bravazo.m_bitmaps.remove(id);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            refresh();
                            dialog.dismiss();
                        }
                    });
                    // Toggles always-show captions. The row is hidden below, so only code can
                    // reach this toggle.
                    final boolean showTitle = prefs.getBoolean("alwaysShowCaptions", false);
                    content.findViewById(R.id.action_showtitle).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.logEvent("action_showtitle");
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("alwaysShowCaptions", !showTitle);
                            edit.apply();
                            showPhotoInformation();
                            dialog.dismiss();
                        }
                    });
                    ((BottomSheetItem) content.findViewById(R.id.action_showtitle)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            content.findViewById(R.id.action_showtitle).callOnClick();
                        }
                    }, showTitle);
                    content.findViewById(R.id.action_showtitle).setVisibility(View.GONE);
                    content.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleOptionSelected(R.id.settings);
                            dialog.dismiss();
                        }
                    });
                    // On TV, focus starts on settings, and D-pad down from there closes the sheet.
                    if (SDKHelper.isTV(this)) {
                        content.findViewById(R.id.action_settings).requestFocus();
                        content.findViewById(R.id.action_settings).setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    switch (event.getKeyCode()) {
                                        case KeyEvent.KEYCODE_DPAD_DOWN:
                                            dialog.dismiss();
                                            return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }

                    content.findViewById(R.id.action_startslideshow).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isSlideshow()) {
                                stopSlideshow(false);
                            } else
                                handleOptionSelected(R.id.slideshow);
                            dialog.dismiss();
                        }
                    });
                    // The start/stop slideshow row exists only on TV, labelled by current state.
                    if (SDKHelper.isTV(this)) {
                        if (isSlideshow())
                            ((BottomSheetItem) content.findViewById(R.id.action_startslideshow)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.stop_slideshow));
                        else
                            ((BottomSheetItem) content.findViewById(R.id.action_startslideshow)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.start_slideshow));
                    } else
                        content.findViewById(R.id.action_startslideshow).setVisibility(View.GONE);

                    // Menu closes the sheet, matching the key that opened it.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                switch (event.getKeyCode()) {
                                    case KeyEvent.KEYCODE_MENU:
                                        dialog.dismiss();
                                        return true;
                                }
                            }
                            return false;
                        }
                    });
                    dialog.setContentView(content);
                    dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    dialog.show();
                    return true;
                }
                // Refresh menu item: deletes both cached sizes of the selected image and their
                // bitmaps, then reloads, as the sheet's refresh row does.
                try {
                    SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                    String path = m_bravazo.getImageFileURL(this, (String) m_snapAlbum.get("id"), image, "image");
                    if (path != null) {
                        File f = new File(path);
                        f.delete();
                    }
                    Bravazo.m_bitmaps.remove(path);
                    path = m_bravazo.getImageFileURL(this, (String) m_snapAlbum.get("id"), image, "album");
                    if (path != null) {
                        File f = new File(path);
                        f.delete();
                    }
                    Bravazo.m_bitmaps.remove(path);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                refresh();
                return true;
            case R.id.filter:
                showRatingFilter();
                return true;
        }
        return false;
    }

    /**
     * Holding the gallery during a running slideshow pauses it temporarily and freezes the image
     * animation. Returning true consumes the long press.
     */
    public boolean onGalleryLongPress() {
        if (m_gallery != null && isSlideshow()) {
            if (!m_pausedSlideshow) {
                try {
                    FrameLayout fl = (FrameLayout) m_gallery.getSelectedView();
                    if (fl != null) {
                        Object o = fl.getTag();
                        if (o instanceof ZoomImageView)
                            ((ZoomImageView) o).stopAnimating();
                    }
                } catch (Throwable e) {
                    Bravazo.log("", e);
                }
                mTemporarySlideshowPause = true;
                m_pausedSlideshow = true;
                stopSlideshow(true);
                invalidateOptionsMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Release after a long-press pause resumes with force, which skips the still-watching check.
     */
    public void onGalleryTouchReleased() {
        if (mTemporarySlideshowPause) {
            mTemporarySlideshowPause = false;
            if (m_pausedSlideshow) {
                resumeSlideshow(true);
                m_pausedSlideshow = false;
                invalidateOptionsMenu();
            }
        }
    }

	/**
	 * Toggles the overlay. A "finish" extra makes a tap close the gallery. With the info panel
	 * open, a tap only hides the panel's overlay. The overlay code is skipped entirely in
	 * SCREENSPACE builds.
	 */
	public void onSingleTapUp()
	{
    	if (getIntent().getBooleanExtra("finish", false))
    	{
	    	finish();
	    	return;
    	}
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
	    	// With tap-to-stop on, a tap ends a running slideshow permanently.
	    	if (stopSlideshow && isSlideshow())
	    	{
		    	stopSlideshow(false);
		    	invalidateOptionsMenu();
	    	}
	    	// While a video screen covers a slideshow, taps are ignored.
	    	if (isSlideshow() && VideoActivity.mShowingVideo)
	    	{
	    		return;
	    	}
	    	
	        m_overlayDisplayed = !m_overlayDisplayed;
	        if (prefs.getBoolean("pauseVideos", true))
	        {
		        stopCurrentVideo();
	        }

			// Overlay mode 2 keeps the overlay off, so the tap only stops video and hides
			// controls.
			if (getOverlayPreference() == 2)
			{
				m_overlayDisplayed = false;
			}
	        if (!m_overlayDisplayed)
	        {
	        	// lights out
				if (getOverlayPreference() == 0 && m_timer != null)
				{
					// Hiding cancels any pending auto-hide, which would otherwise fire later for
					// nothing.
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
					// Any older auto-hide is cancelled before a new one may be armed below.
					m_timer.cancel();
					m_timer = null;
	        	}
	        	lightsOn(findViewById(R.id.gallerylayout));
				SnapImage current = (SnapImage)m_gallery.getSelectedItem();
				
				if (current == null)
				{
					// With no selected item there is nothing to show, so the overlay is turned
					// back off.
					m_overlayDisplayed = false;
	    			updateBottomToolbarVisibility();
				}
				else
				{
			    	// During a slideshow without tap-to-stop, only captions and the toolbar state
			    	// refresh. The navigation and rating controls stay hidden.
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
							// densityDpi is read by reflection. Density is dpi/160 and the top
							// margin is 12 dp plus the action bar height. Example: 320 dpi and a
							// 112 px bar give density 2 and margin 24 + 112 = 136.
							int pixelDensity = (Integer)metrics.getClass().getField("densityDpi").get(metrics);
							
							int actionBarHeight = SDKHelper.getActionBarHeight(this);
					        
							float density = ((float)pixelDensity)/160f;
							int margin = (int)(12*density);
							margin += actionBarHeight;
					        if (actionBarHeight <= 0)
					        {
					        	// no action bar height known, fall back to density based sizes
					        	margin = (int)(66*density);
					        	// Without a known bar height, 66 dp and 58 dp are used instead. At
					        	// density 2 that is margin 132 and bar 116.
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
	 * Advances the slideshow one page if it is ready. It does not advance while a video plays,
	 * during sleep, or while images are still loading. It also may start a video, trigger
	 * downloadForSlideShow (which schedules the next step) and start an auto-refresh of the album.
	 */
	public void slideshowProgress()
	{
		try
		{
			if (m_slideshow != null)
			{
				// The task is swapped for an unscheduled one so the slideshow still counts as
				// running while nothing is timed. Later callbacks schedule the replacement.
				m_slideshow.cancel();
				m_slideshow = new ProgressSlideShow();
			}
			m_bravazo.getImageCache().zero();
			Runtime.getRuntime().gc();
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}

		if (m_gallery == null)
			return;
		
		// Nothing advances while a video task is active or a video screen shows.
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
				// Unless told to move at once, a page that shows a web view or error text is not
				// waited for. For a normal image, both this page and the next must have a
				// drawable, except when the next page is a video.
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
								if (!isNextVideo(false))
								{
									if (v2.getVisibility() != View.VISIBLE || ((ImageView)v2).getDrawable() == null)
									{
										Bravazo.log("didn't progress because next is still loading");
										if (m_slideshow != null)
											m_slideshow.cancel();
										// When the next image is still loading, a retry is
										// scheduled after the remote wait_for_load_delay instead
										// of advancing onto a blank page.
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
				// Animated transitions happen only for video-driven or broadcast-driven steps. A
				// normal timed step moves at once.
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
					// A playing or still-buffering page video holds the slideshow on this page.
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
				// Wrapping from the last page to 0 finishes the gallery when repeat is off.
				// Otherwise the widget is told the jump is a slideshow move.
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

				// The wrap to 0 never uses the immediate path.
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
					// A video page plays automatically when slideshow videos are on, except in a
					// test slideshow. Music is ducked unless videos are muted.
					if ("video".equals(((SnapImage)m_gallery.getSelectedItem()).get("type")) && prefs.getBoolean("slideshowVideos", false) && !isTestSlideshow())
					{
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
									// Error text longer than five characters counts as a failed
									// load. The slideshow then still moves on, instead of waiting
									// for an image that will not come.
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
					// Minimum time between auto-refreshes, from remote config. By default the
					// slowest rate. With auto-refresh on, small albums get faster tiers: under 32,
					// 100, 200 and 400 items. Business accounts have their own tier values.
					long refreshMin = RemoteConfig.number("refresh_standard_slowest");
					if (business)
						refreshMin = RemoteConfig.number("refresh_business_slowest");
					if (prefs.getBoolean("slideshowAutoRefresh", false))
					{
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
						// Very large albums multiply the interval. Example: 3500 items keep the
						// slowest tier, then the 3000-item step multiplies it by 3.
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
						// Large albums wait after start: 30 minutes from 10000 items, 15 from
						// 5000, 5 from 500. Smaller albums may refresh at once. Local albums that
						// may refresh use the faster tier.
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
						if (prefs.getBoolean("slideshowCombineSources", false))
							return;
						// The last refresh time per album is stored under "lastRefreshed" plus the
						// album id. slideshowNext zeroes it to force the next check.
						long maxtime = prefs.getLong("lastRefreshed"+m_snapAlbum.get("id"), 0);
						if (System.currentTimeMillis()-maxtime > finalrefreshMin)
						{
							if (VideoActivity.mShowingVideo || ExoUtils.isPreloadHappening())
							{
								// For 5000 or more items no refresh starts while a video plays or
								// preloads, to avoid competing for bandwidth.
								if (m_gallery.getCount() >= 5000)
								{
									Bravazo.log("Not refreshing since video is playing or preloading");
									return;
								}
							}
							Bravazo.log("Time exceeds max refresh time, so refreshing... " + isMultiSlideshow());
							try
							{
								if (!isMultiSlideshow())
								{
									Bravazo.log("Slideshow refreshing single album");
									int position2 = m_gallery.getSelectedItemPosition();
									// A single album reloads in place from the current position,
									// with the slideshow kept running.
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
										// Multi-album refresh runs on a background thread. It
										// reads the parent albums and rechecks the refresh time.
										// StartSlideshowTask.m_active keeps a second refresh from
										// starting, and the refresh time is stored before the task
										// runs.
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
														if (!StartSlideshowTask.m_active)
														{
															StartSlideshowTask.m_active = true;
															SharedPreferences.Editor editor = prefs.edit();
															editor.putLong("lastRefreshed" + refresh, System.currentTimeMillis());
															SDKHelper.commit(editor);
															Bravazo.log("Refreshing multialbum");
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

	/**
	 * Schedules a background download of the next page when it is a video, so it starts without
	 * delay. It needs slideshow videos on, no test slideshow, the remote flag, and Wi-Fi or the
	 * cellular flag with a connection.
	 */
	public void preloadNextVideo(boolean bImmediate)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean preload = false;
		// Precedence makes this (cellular flag and connected) or on Wi-Fi.
		if (RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(this) || SDKHelper.isWIFI(this))
			preload = true;
		if (RemoteConfig.bool("video_preload") && preload && prefs.getBoolean("slideshowVideos", false) && isTestSlideshow() == false)
		{
			// The delay leaves video_preload_photo_remaining ms of the interval, but never less
			// than 2000 ms. Example: a 3 s interval with 1500 remaining gives 1500, raised to
			// 2000. An immediate request uses 0.
			long delay = Math.max((Integer.valueOf(prefs.getString("slideshowInterval", "3"))*1000) - RemoteConfig.number("video_preload_photo_remaining"), 2000);
			if (bImmediate)
				delay = 0;
			
			ExoUtils.loadCapabilities();
			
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
							
							int nextPos = m_gallery.getSelectedItemPosition() + 1;
							int count = m_gallery.getCount();
							if (nextPos >= count)
								nextPos = 0;
							GalleryPagerAdapter adapter = m_gallery.getGalleryPagerAdapter();
							if (adapter == null || adapter.getListAdapter() == null)
								return;
							SnapImage image = (SnapImage)adapter.getListAdapter().getItem(nextPos);
			       			String path = (String)image.get("name");
			       			// Skipped for MPEG files, while casting, and for files isVLC accepts.
			       			if ((path != null && (path.toLowerCase().endsWith(".mpg") || path.toLowerCase().endsWith(".mpeg"))) || CastActivity.isCasting() || VideoUtils.isVLC(GalleryActivity.this, path))
			       				return;
							// With synchronization on, a video already in the cache needs no
							// preload. The idmd5 option stores it with an added .mp4 suffix.
							if (prefs.getBoolean("synchronize", true))
							{
								String url = getBravazo().getImageFileURL(GalleryActivity.this, (String)getAlbum().get("id"), image, "image");
								if (prefs.getBoolean("idmd5", false) == true)
									url += ".mp4";
			
								File cachedFile = new File(url);
								if (cachedFile.exists())
									return;
							}
							// Id "0" marks a placeholder entry, which has no video to fetch.
							if (image != null && !"0".equals(image.get("id")))
							{
								Bravazo.log("Casey - running PreloadVideoTask " + image.get("path"));
								new PreloadVideoTask(GalleryActivity.this, (String)image.get("path"), image).execute();
							}
						}
					}
					catch (Throwable t)
					{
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
	
	/**
	 * Starts or restarts the slideshow. bFirst true resumes with the current adapter and shuffle.
	 * false rebuilds or reshuffles them. forced marks a user request, which starts a video page at
	 * once. albums carries a multi-album shuffled order.
	 */
	@SuppressWarnings("deprecation")
	public void startSlideshow(boolean bFirst, List<Integer> albums, boolean forced)
	{
		SharedConstants.RUNNING_SLIDESHOW = true;
		HideOverlayTimerTask task = new HideOverlayTimerTask();
		// The overlay is hidden at once, because called on the UI thread runOnUiThread runs the
		// hide right away.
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
        // Unless the slideshow animation is "kenburns", the current screen is captured and faded
        // out over the first transition.
        if (m_gallery.getAdapter() != null && VideoActivity.mShowingVideo == false)
        {
        	if (!prefs.getString("slideshowAnimation", "0").equals("kenburns"))
        		captureAndShowBitmap();
        }
		if (isMultiSlideshow() == true)
		{
			// The multi-album adapter is rebuilt when absent or on a non-first start. The
			// selection is kept only when a saved order is passed in.
			if (m_gallery.getAdapter() == null || bFirst == false)
			{
				int position = 0;
				if (albums != null)
					position = m_gallery.getSelectedItemPosition();
				m_gallery.setAdapter(new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, albums));

				if (m_gallery.getAdapter().getCount() > 0)
				{
					m_snapAlbum = ((SlideshowGalleryPagerAdapter)m_gallery.getAdapter()).getAlbumForPosition(0);
					if (albums != null)
						m_gallery.setCurrentItem(position);
				}
			}
		}
		else
		{
			// A non-first random start shuffles a copy of the list. Slideshow videos off removes
			// videos from the list.
			if (prefs.getBoolean("slideshowRandom", false))
			{
				if (m_gallery.getAdapter() != null && bFirst == false)
				{
					List<SnapImage> list = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
					List<SnapImage> shuffled = new ArrayList<SnapImage>(list.size());
					shuffled.addAll(list);
					Collections.shuffle(shuffled);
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
		
		// A non-first start re-sets the adapter, so pages are rebuilt for the filtered or shuffled
		// list.
		if (bFirst == false)
		{
			int current = m_gallery.getSelectedItemPosition();
			m_gallery.setAdapter(m_gallery.getAdapter());
			m_gallery.setCurrentItem(current);
		}
		if (m_gallery != null && m_gallery.getAdapter() != null)
			FirebaseCrashlytics.getInstance().setCustomKey("s_items", m_gallery.getCount());
		AnimatedViewPager.TransitionEffect slideshowTransition = AnimatedViewPager.getSlideshowTransition(this, SDKHelper.isTV(this));
		m_gallery.setTransitionEffect(slideshowTransition);
		m_gallery.setScrollDurationFactor(this, AnimatedViewPager.getDuration(slideshowTransition));
		mOverlayHelper.startSlideshowOverlays(bFirst && forced == false);
		// While a video screen shows, the timer is not scheduled here. The video's end progresses
		// the slideshow.
		if (VideoActivity.mShowingVideo == true && bFirst == false)
		{
			Bravazo.log("Returning from startslideshow because currently showing video");
			return;
		}

		if (MusicUtils.isMusicEnabled(this))
		{
			String musicKey = MusicUtils.getSelectionKey(this);
			// Resuming with the same music selection continues the player. Anything else loads
			// tracks again.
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
			// Disabling music bumps the generation, so a load already running cannot start music
			// later.
			mMusicLoadGeneration++;
			mSlideshowMusic.clear();
			mPlayingMusic = null;
			mMusicSelectionKey = null;
			if (mExoPlayer != null)
				mExoPlayer.stop();
		}
		
		// Asleep: checkSleep has already scheduled a wake-up step, so no normal timer is set.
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

		// With slideshow videos, a video page (play button present) starts playing after 10 ms
		// when the start is non-first or forced. A plain resume instead advances at once. Other
		// pages wait the normal interval.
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
  			// The interval preference is in seconds. Example: "3" gives 3000 ms. Right after
  			// returning from the external player the step comes after 400 ms.
  			int interval = mVlcReturned ? 400 : Integer.valueOf(prefs.getString("slideshowInterval", "3"))*1000;
  			timer.schedule(m_slideshow, interval);
		}
		mVlcReturned = false;
	}
	
	/**
	 * Compares seconds since midnight against the half-open range [start, end). Example: 1:30 to
	 * 7:00 is 5400 to 25200. 06:59:59 (25199) is inside and 07:00:00 is not.
	 */
	public boolean isBetweenTimes(int sStartHour, int sStartMinute, int sEndHour, int sEndMinute)
	{
		boolean sleep = false;
		Date today = new Date();
		long starttime = (((sStartHour*60)+sStartMinute)*60);
		long endtime = (((sEndHour*60)+sEndMinute)*60);
		long timenow = ((((today.getHours())*60)+today.getMinutes())*60)+today.getSeconds();
		if (timenow >= starttime && timenow < endtime)
			sleep = true;
		return sleep;
	}

	/**
	 * Milliseconds until endHour:endMinute. Example: at 05:30:10 with end 07:00 it returns 90
	 * minutes minus 10 s, 5,390,000. Past the end, nextDay counts across midnight. Otherwise it
	 * returns 0.
	 */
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
			// Example: at 22:15:20 with end 07:00, minutes left today are 60 + 45 = 105. The total
			// is (420 + 105) min minus 20 s = 31,480,000 ms.
			if (nextDay)
			{
				// Sleeping overnight
				//   minutes left this day + endtime minutes
				long mins_left_today = ((24-(today.getHours()+1))*60) + (60-today.getMinutes());
				return (((endtime + mins_left_today) * 60) * 1000) - ((today.getSeconds()) * 1000);
			}
		}
		return 0;
	}
	
	/**
	 * Returns true while the current time is inside the configured sleep hours of a running,
	 * non-test slideshow. It then schedules a wake-up step and shows the sleep screen once.
	 * Outside sleep hours it ends any sleep in progress.
	 */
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
			// An end hour after the start hour is a same-day window. An end before the start is
			// read as overnight: sleep is the time not between end and start. Example: 23:00 to
			// 07:00 at 02:00 is asleep.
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
				// The next step is scheduled for wake-up time, so the slideshow continues by
				// itself then.
				long timeRemaining = timeUntilWakeup(sEndHour, sEndMinute, sleepSkipsDays);

		        {
		        	if (m_slideshow != null)
		            	m_slideshow.cancel();
		      	    m_slideshow = new ProgressSlideShow();
		      	    Timer timer = new Timer();
		      	    timer.schedule(m_slideshow, timeRemaining);
		      	    Bravazo.log("Sleeping slideshow for " + timeRemaining);
		        }

				// The sleep view doubles as the sleeping flag (see isSleeping), so the toast, the
				// music release and the dimming happen only on entering sleep.
				final View view = findViewById(R.id.sleep);
				if (view.getVisibility() != View.VISIBLE)
				{
					view.setVisibility(View.VISIBLE);
					SimpleDateFormat ampmFmt = new SimpleDateFormat("hh:mm a");
					SimpleDateFormat fmt = ampmFmt;
					if (android.text.format.DateFormat.is24HourFormat(this))
						fmt = new SimpleDateFormat("HH:mm");
					Date date = new Date();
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
					// After 4 s the screen is dimmed to brightness 0, if still asleep. The old
					// brightness is kept for endSleep.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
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

		endSleep();
		return false;
	}
	
	/**
	 * Leaves sleep only if the sleep view shows. It restores brightness, hides the view and
	 * reloads music, since entering sleep released the player.
	 */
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

	/**
	 * Called when the selected image has finished loading. It casts it, updates the caption and,
	 * if not casting, schedules the next step or starts the page video. It ignores stale calls for
	 * another item and calls made while a video plays. While casting, castImageLoaded schedules
	 * the next step instead.
	 */
	public void downloadForSlideShow(SnapImage image)
	{
		if (PlayVideoTask.mActiveTask != null && PlayVideoTask.mActiveTask.isCancelled() == false)
			return;
		if (VideoActivity.mShowingVideo == true)
			return;
		if (m_gallery == null || image != m_gallery.getSelectedItem())
			return;
		View progressView = findViewById(R.id.loading);
		if (progressView != null)
			progressView.setVisibility(View.GONE);
		castImage(m_snapAlbum, image);
		mOverlayHelper.loadSlideshowCaption();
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

	/**
	 * Gives a running slideshow 5 s before the next step.
	 */
	public void videoSlideShow()
	{
		if (m_slideshow != null)
		{
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
    		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		Timer      timer    = new Timer();
  			timer.schedule(m_slideshow, 5000);
  		}
	}

	/**
	 * temp=true is a pause: music pauses (if allowed), overlays stay while paused, and the
	 * transition stays. temp=false ends the slideshow: it shows a message, stops overlays and
	 * music, and restores the swipe transition at normal speed. Either way the screen may sleep
	 * again except on TV.
	 */
	public void stopSlideshow(boolean temp) {
		if (!temp)
			mTemporarySlideshowPause = false;
		SharedConstants.RUNNING_SLIDESHOW = false;
		if (m_slideshow != null) {
			if (!temp)
				Constants.showError(this, R.string.stoppingslideshow, Constants.DURATION_ERROR);							
			m_slideshow.cancel();
			m_slideshow = null;
			if (!temp || !m_pausedSlideshow)
				mOverlayHelper.stopSlideshowOverlays();
			if (mExoPlayer != null) {
				if (temp) {
					if (mPauseMusic) {
						mExoPlayer.pause();
					}
				} else {
					mExoPlayer.stop();
					mPlayingMusic = null;
				}
			}
			if (!SDKHelper.isTV(this)) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				m_gallery.setKeepScreenOn(false);
			}
			if (!temp) {
				AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSwipeTransition(GalleryActivity.this, SDKHelper.isTV(this));
				m_gallery.setTransitionEffect(effect);
				m_gallery.setScrollDurationFactor(this, 1.0);
				m_gallery.invalidate();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the info panel, then leaves zoom, and only then leaves the gallery.
		if (m_infoPanel != null) {
			if (m_infoPanel.isShowing()) {
				m_infoPanel.dismiss();
				return;
			}
		}
		endSleep();
		// see if we have an image selected
		if (m_gallery != null) {
			SnapImage prop = (SnapImage)m_gallery.getSelectedItem();
			if (prop != null)
				sRestoreOnBack = (String)prop.get("id");
		}
		// check if we are zoomed in...
		boolean skip = isSlideshow();
		// Outside a slideshow, back first leaves TV zoom mode, then undoes pinch zoom.
		if (!skip && m_gallery != null) {
			View selectedView = m_gallery.getSelectedView();
			if (selectedView != null) {
				View zoomView = (View) selectedView.getTag();
				if (zoomView instanceof ZoomImageView) {
					if (mTvZoomController != null
							&& mTvZoomController.exitZoomIfNeeded((ZoomImageView) zoomView)) {
						return;
					}
					ZoomImageView v = (ZoomImageView) zoomView;
					if (v.isZooming()) {
						v.resetZoom();
						return;
					}
				}
			}
		}
		// Leaving the gallery restarts gallery tasks, may prompt for a review after a slideshow,
		// and drops video preloads.
		GalleryBaseAsyncTask.restart();
		if (isSlideshow()) {
			ReviewUtils.afterSlideshow(this, SDKHelper.isTV(this));
		}
		ExoUtils.clearPreloads();

		super.onBackPressed();
	}

	/**
	 * After a video ends, a running or paused slideshow with videos enabled advances at once.
	 * run() is called directly, and it posts the step to the UI thread.
	 */
	public void videoCompleted() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (((m_slideshow != null) || m_pausedSlideshow) && pref.getBoolean("slideshowVideos", false)) {
			if (m_slideshow != null)
				m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			m_slideshow.run();
		}
	}

	/**
	 * While casting, the remote playback pauses. Locally, the page's VideoView (id 844) pauses and
	 * hides its MediaController, which is stored as the view's tag.
	 */
	public void stopCurrentVideo() {
		if (isCasting()) {
			castPause();
			if (mMediaController != null)
				mMediaController.hide();
		} else {
			View vp = m_gallery.getSelectedView();
			if (vp != null) {
				View view = vp.findViewById(844);
				if (view != null && view instanceof VideoView) {
					((VideoView) view).pause();
					((MediaController)view.getTag()).hide();
				}
			}
		}
	}

	/**
	 * While casting the controller stays until hidden. Locally it shows for DELAY ms.
	 */
	public void showVideoController() {
		if (isCasting()) {
			if (mMediaController != null)
				mMediaController.show(Integer.MAX_VALUE);
		} else {
			View vp = m_gallery.getSelectedView();
			if (vp != null) {
				View view = vp.findViewById(844);
				if (view != null && view instanceof VideoView) {
					((MediaController)view.getTag()).show(DELAY);
				}
			}
		}
	}

	public int getRating(String id) {
		if (m_ratings != null) {
			Integer i = m_ratings.get(id);
			if (i != null) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * A rating of 0 or less removes the entry, so unrated images are not stored.
	 */
	public void setRating(String id, int rating) {
		if (m_ratings == null)
			m_ratings = new HashMap<String, Integer>();
		if (rating <= 0) {
			m_ratings.remove(id);
		}
		else
			m_ratings.put(id, rating);
	}

	public void saveRatings() {
		try {
			// The whole map is rewritten on each save, to the same storage the ratings were read
			// from.
			FileOutputStream fos = PhotoUtils.isService(m_snapAlbum.m_data) ? SDKHelper.openFileOutput(this, "ALBUM_R_" + m_snapAlbum.get("id"), MODE_PRIVATE) : openFileOutput("ALBUM_R_" + m_snapAlbum.get("id"), MODE_PRIVATE);
			RatingFile.write(fos, m_ratings);
		} catch (FileNotFoundException e) {
		}
		catch (Throwable t) {
			Bravazo.log("Error writing rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
		}
	}

	public void showRatingFilter() {
		showDialog(R.id.filter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case R.id.filter:
			final MaterialDialog dialog = new MaterialDialog.Builder(this)
			.title(R.string.menu_filter)
			.customView(R.layout.ratingfilter, false).build();
			
			((Dialog)dialog).getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);

			((ListView)dialog.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
			((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Row 0 clears the filter. Row p filters on rating 5 - p. Example: row 1 is 4
				// stars and row 4 is 1 star.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						filterRating(0);
					} else {
						filterRating(5-position);
					}
					dialog.dismiss();
				}
			});
			return dialog;
		}
		return null;
	}

	@Override
	public void setTagFilter(String filter) {
		m_tagFilter = filter;
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask start = new StartGalleryAsyncTask(this, position, false, true, false);
		start.execute();
	}

	public String getTagFilter() {
		return m_tagFilter;
	}

	public String getSearchFilter() {
		return mSearchFilter;
	}

	public void filterRating(int rating) {
		m_ratingFilter = rating;
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask start = new StartGalleryAsyncTask(this, position, false, true, false);
		start.execute();
	}

	public int getRatingFilter() {
		return m_ratingFilter;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 88 marks a return from the external player. 202 is settings, which reapplies transition
		// and adapter and restarts slideshow overlays when a slideshow is active. 204 refreshes on
		// success. 781 finishes a pending rename or delete on approval and drops both on refusal.
		if (requestCode == 88) {
			mVlcReturned = true;
			return;
		} else if (requestCode == 202) {
			SelectAlbumActivity.checkLogging(this);
			if (m_gallery != null && m_gallery.getAdapter() != null) {
				AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSwipeTransition(GalleryActivity.this, SDKHelper.isTV(this));
				m_gallery.setTransitionEffect(effect);					
				int sel = m_gallery.getSelectedItemPosition();
				m_gallery.setAdapter(m_gallery.getAdapter());
				m_gallery.setSelection(sel);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (!isSlideshow() && !m_pausedSlideshow)
							return;
						mOverlayHelper.startSlideshowOverlays(false);
					}

				});
			}
			if (resultCode == Constants.RESULT_NEWACCOUNT) {
				setResult(Constants.RESULT_NEWACCOUNT);
				finish();
			}
		} else if (requestCode == 204) {
			if (resultCode == Activity.RESULT_OK) {
				refresh();
				return;
			}
		} else if (requestCode == 781) {
			if (resultCode == Activity.RESULT_OK) {
				if (RenameAsyncTask.hasPendingImage()) {
					RenameAsyncTask.renamePendingImage(this, m_bravazo);
				}
				else if (DeleteAsyncTask.hasPendingImage()) {
					DeleteAsyncTask.deletePendingImage(this, m_bravazo);
				} else {
					refresh();
				}
			} else {
				RenameAsyncTask.clearPendingImage();
				DeleteAsyncTask.clearPendingImage();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Shows a progress dialog and reloads the album at the current position.
	 */
	@Override
	public void refresh() {
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);		
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask start = new StartGalleryAsyncTask(this, position, true, false, false);
		start.execute();
	}

	/**
	 * One scanner at a time. A new scan disconnects the old one, and the scanner disconnects
	 * itself when its scan completes. Every file is scanned as image/jpeg.
	 */
	@Override
	public void scan(final String filename) {
		if (m_scanner != null) {
			m_scanner.disconnect();
		}
		m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				if (m_scanner != null) {
					m_scanner.scanFile(filename, "image/jpeg");
				}
			}
			@Override
			public void onScanCompleted(String path, Uri uri) {
				if (m_scanner != null) {
					m_scanner.disconnect();
					m_scanner = null;
				}
			}
		});
		m_scanner.connect();
	}

	public boolean isMultiSlideshowDelayed() {
		Intent intent = getIntent();
		if (intent != null)
			return intent.getBooleanExtra("multiSlideshowDelayed", false);
		return false;
	}

	public boolean isMultiSlideshow() {
		Intent intent = getIntent();
		if (intent != null)
			return intent.getBooleanExtra("multiSlideshow", false);
		return false;
	}

	public boolean isTestSlideshow() {
		Intent intent = getIntent();
		if (intent != null)
			return intent.getBooleanExtra("testSlideshow", false);
		return false;
	}

	/**
	 * Albums are written with Java serialization through GZIP to private files. Parents are
	 * written only along with albums. Failures are logged and leave old files in place.
	 */
	public static void storeSlideshowAlbums(Context context, SnapAlbum[] albums, SnapAlbum[] parents) {

		if (albums != null) {
			try {
				FileOutputStream fos = SDKHelper.openFileOutput(context, "SlideshowAlbums", MODE_PRIVATE);
				ObjectOutputStream obj = new ObjectOutputStream(new GZIPOutputStream(fos));
				obj.writeObject(albums);
				obj.flush();
				obj.close();
				Bravazo.log("Stored " + albums.length + " albums");
			} catch (Throwable e) {
				Bravazo.log("Exception saving albums", e);
			}
			if (parents != null) {
				try {
					FileOutputStream fos = SDKHelper.openFileOutput(context, "SlideshowParentAlbums", MODE_PRIVATE);
					ObjectOutputStream obj = new ObjectOutputStream(new GZIPOutputStream(fos));
					obj.writeObject(parents);
					obj.flush();
					obj.close();
					Bravazo.log("Stored " + albums.length + " albums");
				} catch (Throwable e) {
					Bravazo.log("Exception saving albums", e);
				}
			}
		}
	}

	/**
	 * Returns null when the file is missing or cannot be read. Callers treat null as nothing to
	 * show.
	 */
	public SnapAlbum[] readSlideshowAlbums(Context context) {
		SnapAlbum[] returnAlbums = null;
		try {
			FileInputStream fis = SDKHelper.openFileInput(context, "SlideshowAlbums");
			InputStream buffer = new BufferedInputStream(new GZIPInputStream(fis), 8192);
			ObjectInputStream fobj = new ObjectInputStream(buffer);
			Object[] albums = (Object[])fobj.readObject();
			fobj.close();
			if (albums != null) {
				Bravazo.log("Read " + albums.length + " albums");
			} else {
				Bravazo.log("Read albums deserialize is null");
			}
			returnAlbums = new SnapAlbum[albums.length];
			for (int i =0 ; i < albums.length; i++)
				returnAlbums[i] = (SnapAlbum)albums[i];
		} catch (FileNotFoundException fnfe) {
			// do nothing
		} catch (Throwable t) {
			Bravazo.log("Exception reading albums", t);
		}			
		return returnAlbums;
	}

	public SnapAlbum[] readSlideshowParentAlbums(Context context) {
		SnapAlbum[] returnAlbums = null;
		try {
			FileInputStream fis = SDKHelper.openFileInput(context, "SlideshowParentAlbums");
			InputStream buffer = new BufferedInputStream(new GZIPInputStream(fis), 8192);
			ObjectInputStream fobj = new ObjectInputStream(buffer);
			Object[] albums = (Object[])fobj.readObject();
			fobj.close();
			if (albums != null) {
				Bravazo.log("Read " + albums.length + " albums");
			} else {
				Bravazo.log("Read albums deserialize is null");
			}
			returnAlbums = new SnapAlbum[albums.length];
			for (int i =0 ; i < albums.length; i++)
				returnAlbums[i] = (SnapAlbum)albums[i];
		} catch (FileNotFoundException fnfe) {
			// do nothing
		} catch (Throwable t) {
			Bravazo.log("Exception reading albums", t);
		}			
		return returnAlbums;
	}

	public boolean isSlideshow() {
		return m_slideshow != null;
	}

	public void showCurrentVideoButton(boolean show) {
		View vp = m_gallery.getSelectedView();
		if (vp != null) {
			ImageButton button = (ImageButton) vp.findViewById(R.id.button);
			if (button != null) {
				if (show)
					button.setVisibility(View.VISIBLE);
				else
					button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true when the answer is unknown or the item is the placeholder id "0". Callers then
	 * treat the page as a video, for example onPause skips the pause time.
	 */
	public boolean isCurrentVideo() {
		try {
			final int index = m_gallery.getSelectedItemPosition();
			final GalleryPagerAdapter collectionAdapter = m_gallery.getGalleryPagerAdapter();
			if (collectionAdapter != null && collectionAdapter.getListAdapter() != null && index < collectionAdapter.getCount()) {
				SnapImage item = (SnapImage)collectionAdapter.getListAdapter().getItem(index);
				if ("0".equals(item.get("id"))) {
					Bravazo.log("Image is dummy image, so can't check if video...");
					return true;
				}
				return "video".equals((String)item.get("type"));
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}			
		Bravazo.log("Can't calc video so returning true");
		return true;
	}

	public boolean isNextVideo() {
		return isNextVideo(true);
	}

	/**
	 * Steps of only -1 or +1 are allowed, with no wrap. Example: at position 4 of 5, +1 gives
	 * index 5, so false.
	 */
	public boolean canNavigateFromVideo(int delta) {
		if (delta != -1 && delta != 1)
			return false;
		if (isFinishing() || isDestroyed())
			return false;
		GalleryWidget gallery = m_gallery;
		if (gallery == null || gallery.getAdapter() == null)
			return false;

		int index = gallery.getSelectedItemPosition() + delta;
		return index >= 0 && index < gallery.getCount();
	}

	/**
	 * Looks at the next page, wrapping to 0. The argument is returned when the answer is unknown
	 * or the next item is the placeholder.
	 */
	public boolean isNextVideo(boolean _return) {
		try {
			int index = m_gallery.getSelectedItemPosition()+1;
			if (index >= m_gallery.getCount())
				index = 0;
			final GalleryPagerAdapter collectionAdapter = m_gallery.getGalleryPagerAdapter();
			if (collectionAdapter != null && collectionAdapter.getListAdapter() != null && index < collectionAdapter.getCount()) {
				SnapImage item = (SnapImage)collectionAdapter.getListAdapter().getItem(index);
				if ("0".equals(item.get("id"))) {
					Bravazo.log("Next image is dummy image, so can't check if video...");
					return _return;
				}
				return "video".equals((String)item.get("type"));
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}			
		Bravazo.log("Can't calc next video so returning true");
		return _return;
	}

	/**
	 * With a single item the next page is this same video, so there is nothing new to preload.
	 */
	public boolean isNextSameVideo() {
		return (m_gallery.getCount() == 1);
	}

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
								// A new mutated drawable from the constant state, so changes to it
								// do not alter the page's background.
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
	 * Saves a multi-album slideshow's shuffled order as a gzipped Integer array.
	 * readSlideshowPositions returns null when the file is missing or unreadable.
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
			;
		} catch (Throwable t){
			Bravazo.log("Exception reading albums", t);
		}
		return positions;
	}

	/**
	 * When the cast target is not the selected image yet: a page with a VideoView (id 844) plays
	 * its video through the adapter, using the button tag as the path, and any other page casts
	 * the image.
	 */
	@Override
	public void castStarted() {
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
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

	/**
	 * Restores the page after casting or a video ends: hides error text and progress, removes the
	 * video view (id 27837) and shows the button and image again. In a slideshow with no video
	 * removed it stops there. Otherwise it casts the image, immediately for -1, or only once the
	 * given image view holds a bitmap.
	 */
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
				if (isSlideshow() && !mediaControllerRemoved) {
					return;
				}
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

    /**
     * Once a cast image is loaded, the normal interval starts, or 0 ms when the page has a play
     * button so the video starts at once.
     */
    @Override
    public void castImageLoaded() {
    	if (m_slideshow != null && !VideoActivity.mShowingVideo && !mVideoCausedProgress) {
	        m_slideshow.cancel();
	        m_slideshow = new ProgressSlideShow();
	        String value = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3");
	        int interval = Integer.valueOf(value).intValue() * 1000;
	        if (m_gallery.getSelectedView().findViewById(R.id.button) != null) 
	        	// showing a video play button, auto play
	        	interval = 0;
	        new Timer().schedule(m_slideshow, interval);
    	}
    }

    /**
     * Restarts the interval from now, except during a video-driven step.
     */
    public void resetSlideshowTimer() {
    	if (m_slideshow != null && !mVideoCausedProgress) {
            m_slideshow.cancel();
            m_slideshow = new ProgressSlideShow();
            String value = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3");
            int interval = Integer.valueOf(value).intValue() * 1000;
	        new Timer().schedule(m_slideshow, interval);
    	}
    }
    
    /**
     * Zeroes the album's last refresh time, so the next auto-refresh check sees it as overdue, and
     * asks the receiver to advance at once.
     */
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

    /**
     * Hides the overlay, navigation and rating controls and returns to lights-out. startSlideshow
     * also runs it directly for an immediate hide.
     */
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
			m_timer = null;
		}

	}

	/**
	 * The "dropbox" source loads through GetMusicAsyncTask with this generation. Other sources
	 * load through MusicUtils, and their tracks are accepted only if the generation and source
	 * still match.
	 */
	private void loadSlideshowMusic() {
		String source = MusicUtils.getSource(this);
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
	 * Music is accepted only for the current source while the activity is alive, a slideshow or
	 * video is showing, and it is not sleeping.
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
	 * Synchronized with the generation getter, since track callbacks may arrive off the UI thread.
	 */
	public synchronized boolean acceptsMusicRequest(String source, long generation) {
		return generation == mMusicLoadGeneration && acceptsMusicSource(source);
	}

	/**
	 * Tracks the player cannot resolve itself: a "dropbox" track is played through playMusic with
	 * its decoded id as path, and any other track is reported as failed.
	 */
	public void initExoPlayer() {
		if (mExoPlayer == null) {
			mExoPlayer = new MusicUtils.BackgroundPlayer(getApplicationContext(), new MusicUtils.BackgroundPlayer.Listener() {
				@Override
				public void onTrackNeedsResolution(MusicTrack track) {
					if ("dropbox".equals(track.getSource()))
						playMusic(track, Uri.decode(track.getId()));
					else
						mExoPlayer.onTrackFailed(track);
				}
			});
		}
	}
    public synchronized void nextSlideshowMusic() {
    	if (mExoPlayer != null && mPlayingMusic != null && (isSlideshow() || VideoActivity.mShowingVideo) && !isSleeping()) {
			mExoPlayer.next();
    	}
    }
    /**
     * The list is copied so later changes by the caller do not affect the player. The first track
     * id becomes mPlayingMusic, or null for an empty list. Shuffle follows "musicRandom", default
     * on.
     */
    public synchronized void setSlideshowMusic(List<MusicTrack> music) {
    	mSlideshowMusic = new ArrayList<>(music);
		mMusicSelectionKey = MusicUtils.getSelectionKey(this);
		initExoPlayer();
		if (mExoPlayer != null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			mPlayingMusic = music.isEmpty() ? null : music.get(0).getId();
			mExoPlayer.setTracks(mSlideshowMusic, sharedPref.getBoolean("musicRandom", true), true);
		}
    }
    /**
     * Plays a resolved track only if its source is still wanted. The data source factory ignores
     * request properties and builds a source for the given path. Music is ducked if the current
     * page is a video.
     */
    public synchronized void playMusic(final MusicTrack track, final String path) {
		if (acceptsMusicSource(track.getSource()) && mExoPlayer != null) {
    		Bravazo.log("Jordan - playMusic: " + path);
            mPlayingMusic = track.getId();
			HttpDataSource.BaseFactory factory = new HttpDataSource.BaseFactory() {
				@Override
				protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
					return MyHttpDataSource.createDataSource(path);
				}
			};
			if (isCurrentVideo()) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (mExoPlayer != null && sharedPref.getBoolean("duck_music", false) && !sharedPref.getBoolean("slideshowMuteVideos", false)) {
					mExoPlayer.setVolume(0.2f);
				}
			}
			mExoPlayer.playResolved(track, Uri.parse(Constants.dropboxUrl("https://content.dropboxapi.com/2/files/download")), factory);
    	}
    }
    /**
     * Reports whether music is enabled in settings, not whether the player is currently playing.
     */
    public boolean isPlayingMusic() {
    	return MusicUtils.isMusicEnabled(this);
    }

	public void onVideoActivity() {
		mPauseMusic = false;
	}

	/**
	 * Keys that toggle a slideshow when it is running or paused. normalizeSlideshowSelectKey maps
	 * every one of them to play/pause.
	 */
	private boolean isSlideshowSelectKey(int keyCode) {
		return (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_BUTTON_A)
				|| (keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
				|| (keyCode == KeyEvent.KEYCODE_SPACE);
	}

	private int normalizeSlideshowSelectKey(int keyCode) {
		return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
	}

	/**
	 * Captures the screen into a bitmap and shows it over the gallery, then fades it out after 1 s
	 * over 333 ms, masking the adapter rebuild at slideshow start. Example: a 1920x1080 capture in
	 * ARGB_8888 takes 4 bytes per pixel, 8,294,400 bytes.
	 */
	public void captureAndShowBitmap() {
		boolean bmSet = false;
		Bitmap bitmap = null;
		try {
			// With more than two pages, the previous page's background bitmap is released first to
			// leave memory for the capture.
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
			// On Android 12 and later with the remote flag, PixelCopy copies the window region
			// asynchronously. A nonzero result code recycles the bitmap. If the request is
			// rejected, the view is drawn into the bitmap instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && RemoteConfig.bool("new_blur")) {
				int[] pos = new int[2];
				v1.getLocationInWindow(pos);
				try {
					final Bitmap bitmap1 = bitmap;
					PixelCopy.request(getWindow(), new Rect(pos[0], pos[1], pos[0] + bitmap.getWidth(), pos[1] + bitmap.getHeight()), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
						@Override
						public void onPixelCopyFinished(int i) {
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

			new Handler().postDelayed(new Runnable() {
				public void run() {
					imageView.animate().alpha(0f).setDuration(333).
							setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animator) {
								}

								@Override
								public void onAnimationEnd(Animator animator) {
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
			// A bitmap that was never shown is recycled here. One handed to PixelCopy counts as
			// shown, and its callback handles failure.
			if (!bmSet && bitmap != null && !bitmap.isRecycled()) {
				Bravazo.log("Bitmap not set, recycling it");
				bitmap.recycle();
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
	}

}
