package com.bravazo.dropfolio;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.storage.RatingFile;
import com.bravazo.dropfolio.tasks.BuildSlideshowAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageAsyncTask;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.dropfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.GalleryInfoPanel;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen photo and video pager for one album, or for several albums in a multi-album
 * slideshow. It listens for app-local broadcasts that pause music, stop or advance the slideshow,
 * or step to the next video.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {

    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget       m_gallery = null;
    private GalleryInfoPanel    m_infoPanel = null;
    private GalleryTvZoomController mTvZoomController = null;
    private LinearLayout        m_small = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_zoomButton = null;
    private ImageButton m_menuButton = null;
    private View m_bottomToolbar = null;
    private RatingBar           m_ratingsBar = null;
    public boolean              m_overlayDisplayed = false;
    private boolean             m_restoreOverlayAfterInfo = false;
    private boolean             m_lightsOnBeforeInfo = false;
    private HideOverlayTimerTask m_timer = null;
    private ProgressSlideShow   m_slideshow = null;
    private HashMap<String, Integer> m_ratings = null;
    private TextView            m_header = null;
    private TextView            m_count = null;
    private BroadcastReceiver   mStopSlideshowReceiver = null;
    private BroadcastReceiver mMusicReceiver = null;
    MusicUtils.BackgroundPlayer mExoPlayer;
    private int m_ratingFilter = 0;
    private String m_tagFilter = "";
    private String mSearchFilter = "";
    private boolean             m_isHidden = true;

    /**
     * Milliseconds the overlay stays up after a button or rating interaction before
     * HideOverlayTimerTask hides it. The timer is only armed when getOverlayPreference() is 0.
     */
    private static int DELAY = 3750;

    private int                 m_lastSelected = -1;
    private long mStartTime = 0;
    public boolean mVideoCausedProgress = false;
    private boolean m_pausedSlideshow = false;
    public OverlayHelper mOverlayHelper = null;
    private Handler mPreloadHandler = null;
    public boolean mEdgeToEdge = false;

    /**
     * Runs on a java.util.Timer thread, so it posts slideshowProgress() to the UI thread, which
     * owns every view it touches.
     */
    public class ProgressSlideShow extends TimerTask {
        @Override
        public void run() {
            GalleryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    slideshowProgress();
                }
            });
        }
    }

    long mStartSlideshowTime = 0;
    private boolean m_progressVideoImmediately = false;
    private SnapAlbum[] m_slideshowAlbums = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clears static video state so a task or activity reference left by an earlier instance is
        // not reused by this one.
        PlayVideoTask.mActiveTask = null;
        VideoActivity.mShowingVideo = false;
        VideoActivity.sGalleryActivity = null;
        mStartTime = System.currentTimeMillis();
        m_pausedSlideshow = false;

        // Window flags and features have to be set before super.onCreate and setContentView;
        // requestWindowFeature throws once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Edge-to-edge layout is limited to API 28 and up on non-TV devices. The display-cutout
        // mode constant used here needs API 28.
        if (Build.VERSION.SDK_INT >= 28 && !SDKHelper.isTV(this)) {
            mEdgeToEdge = true;
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The return values are discarded, and any Throwable is swallowed so these calls can never
        // abort onCreate.
        try {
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

        lightsOut(findViewById(R.id.gallerylayout));
        mPreloadHandler = new Handler();

        // The overlay's slideshow state comes from m_slideshow and m_pausedSlideshow. Reuse of
        // current and forecast data is always refused.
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
            if (saccount == null) {
                finish();
                return;
            }
            m_bravazo = Bravazo.getInstance(this, saccount);
        }

        m_ratingFilter = intent.getIntExtra("filter", 0);
        m_tagFilter = intent.getStringExtra("tagFilter");
        // Missing filters are normalised to "" so later code never has to check them for null.
        if (m_tagFilter == null)
            m_tagFilter = "";
        mSearchFilter = intent.getStringExtra("search");
        if (mSearchFilter == null)
            mSearchFilter = "";

        // Ratings are kept per album in a file named "ALBUM_R_" plus the album id. Service albums
        // open it through SDKHelper, others through the app's own files. If the file is absent,
        // m_ratings stays null.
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
        // Keeping two pages on each side costs memory. It is only done on API 26 and up, outside
        // any slideshow, and when getMaxMemory reports at least 256.
        if (Build.VERSION.SDK_INT >= 26 && !slideshow && !isMultiSlideshow() && SDKHelper.getMaxMemory(this) >= 256) {
            m_gallery.setOffscreenPageLimit(2);
        }

        m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this, SDKHelper.isTV(this)));

        m_gallery.setHorizontalFadingEdgeEnabled(false);
        m_gallery.setVerticalFadingEdgeEnabled(false);
        m_gallery.setFadingEdgeLength(0);

        m_gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int selected) {
                // True only when the page really changed from an earlier selection. The first
                // selection (m_lastSelected == -1) and reselecting the same page give false, so
                // neither triggers the swipe preload below.
                boolean sel = selected == m_lastSelected || m_lastSelected == -1 ? false : true;

                if (mTvZoomController != null) {
                    mTvZoomController.onPageSelected();
                }
                // The playing video belongs to the page being left, so it is stopped before
                // m_lastSelected moves on.
                stopCurrentVideo();
                m_lastSelected = selected;

                TextView watermark = findViewById(R.id.watermark);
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
                // In a multi-album slideshow, m_snapAlbum follows whichever album the selected
                // page came from.
                if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                    m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(m_gallery.getSelectedItemPosition());
                }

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
                // The "showInfo" extra is consumed on the first selection that has an item, so the
                // panel opens automatically only once.
                if (getIntent().getBooleanExtra("showInfo", false) && m_infoPanel != null && m_gallery.getSelectedItem() != null) {
                    getIntent().removeExtra("showInfo");
                    showSelectedImageInfo();
                }
                updateBottomToolbarVisibility();

                // Pre-cache the next photo in the background
                if (isSlideshow()) {
                    // In slideshow, the prefetch is delayed
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The pager already holds pages up to selected + offscreen limit, so
                            // this fetches the first page beyond them. For example, selected 5
                            // with limit 2 keeps pages up to 7 and prefetches 8. In a slideshow
                            // the fetch waits 2000 ms.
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
        mMusicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "play" extra set to true resumes the music. If it is false or missing, the
                // music is paused. Nothing happens when there is no player or it is already in the
                // requested state.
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
        m_leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentVideo();
                // Stepping left from the first item wraps to the last one.
                int position = m_gallery.getSelectedItemPosition() - 1;
                if (position < 0)
                    position = m_gallery.getCount() - 1;

                // The pending hide is cancelled before the page changes and re-armed afterwards,
                // so the full DELAY counts from this tap.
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

        m_rightButton = findViewById(R.id.right);
        m_rightButton.setImageResource(R.drawable.right);
        m_rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCurrentVideo();
                // Stepping right from the last item wraps to item 0.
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
                // The popup runs through onContextItemSelected and prepareContextMenu, so it
                // behaves the same as the long-press context menu registered above.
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

        setupBottomToolbar();

        m_infoPanel = new GalleryInfoPanel(
            this,
            (FrameLayout) findViewById(R.id.framelayout),
            findViewById(R.id.gallerylayout),
            m_gallery,
            findViewById(R.id.top_toolbar),
            m_bottomToolbar,
            new Runnable() {
            @Override
            public void run() {
                // The flags are copied and cleared before acting, so a later close does not see
                // stale values. If the overlay was up before the panel opened and is now hidden, a
                // tap is replayed to bring it back. Otherwise lights-out is reapplied unless the
                // lights were on before, and never on TV.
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

        m_ratingsBar = findViewById(R.id.ratingbar);
        // Ratings are whole numbers from 0 to 4 and are stored as int per image id.
        m_ratingsBar.setNumStars(4);
        m_ratingsBar.setStepSize(1);
        m_ratingsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only changes made by the user are saved. Programmatic setRating calls on page
                // change only update the alpha below.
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
                // A rated image shows the bar at full opacity. An unrated one (0) shows it at 25%.
                if (rating > 0) {
                    ratingBar.setAlpha(1.0f);
                } else {
                    ratingBar.setAlpha(.25f);
                }
            }
        });
        // Any touch restarts the hide timer. Returning false lets the RatingBar still handle the
        // touch itself.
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

        // ImageView.setAlpha(int) takes 0 to 255, so 66 is roughly 26% opacity.
        m_leftButton.setAlpha(66);
        m_rightButton.setAlpha(66);
        m_ratingsBar.setAlpha(.25f);
        m_leftButton.setVisibility(View.GONE);
        m_rightButton.setVisibility(View.GONE);
        m_zoomButton.setVisibility(View.GONE);
        m_ratingsBar.setVisibility(View.GONE);
        m_menuButton.setVisibility(View.GONE);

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
                    // Replaces the timer task with a fresh one and advances at once.
                    // mVideoCausedProgress is true only during this synchronous
                    // slideshowProgress() call.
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
                    final boolean wrap = intent.getBooleanExtra("galleryNavigationWrap", true);
                    final boolean isSlideshow = intent.getBooleanExtra("galleryNavigationSlideshow", false);
                    final int count = m_gallery.getCount();
                    // With an empty gallery there is nothing to step to, and the slideshow state
                    // is left untouched.
                    if (count <= 0) return;
                    int newPos = m_gallery.getSelectedItemPosition() + direction;
                    // With wrapping, count 10 at position 9 going forward lands on 0. Without it,
                    // the broadcast is ignored at either end.
                    if (wrap) {
                        if (newPos < 0) newPos = count - 1;
                        else if (newPos >= count) newPos = 0;
                    } else {
                        if (newPos < 0 || newPos >= count) return;
                    }

                    if (m_slideshow != null) m_slideshow.cancel();
                    // Outside slideshow mode m_slideshow becomes null, which is what makes
                    // isSlideshow report false from here on.
                    m_slideshow = isSlideshow ? new ProgressSlideShow() : null;

                    // The album is switched before the selection changes, so listeners fired by
                    // setSelection already see the new album.
                    if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
                        m_snapAlbum = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).getAlbumForPosition(newPos);
                    }
                    final FrameLayout fl = (FrameLayout) m_gallery.getSelectedView();
                    if (fl != null) {
                        // The page's zoom view is kept in the frame's tag. Its animation is
                        // stopped before the page is left.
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
                        if ("video".equals(type)) {
                            if (isSlideshow) {
                                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                // Music is ducked to 20% under a slideshow video only when ducking
                                // is enabled and videos are not muted. The next non-video slide
                                // restores full volume.
                                if (mExoPlayer != null && settings.getBoolean("duck_music", false)
                                        && !settings.getBoolean("slideshowMuteVideos", false)) {
                                    mExoPlayer.setVolume(0.2f);
                                }
                            }
                            // A null view asks the list adapter to start the selected item, here
                            // the video.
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
        // LocalBroadcastManager delivers only broadcasts sent from within this app.
        LocalBroadcastManager lbm2 = LocalBroadcastManager.getInstance(this);
        IntentFilter sif2 = new IntentFilter();
        sif2.addAction("com.bravazo.dfolio.GalleryActivity.STOP_SLIDESHOW");
        sif2.addAction("com.bravazo.dfolio.GalleryActivity.PROGRESS_SLIDESHOW");
        sif2.addAction("com.bravazo.dfolio.GalleryActivity.NEXT_VIDEO");
        lbm2.registerReceiver(mStopSlideshowReceiver, sif2);

        // After this, later reads of the intent see "slideshow" as false. The local variable keeps
        // the value for the rest of onCreate.
        intent.removeExtra("slideshow");

        if (Constants.WINDOWS) {
            Toast.makeText(this, com.bravazo.sharedlibrary.R.string.windows_full_screen, Toast.LENGTH_SHORT).show();
        }

        if (isMultiSlideshow() || slideshow) {
            mStartSlideshowTime = System.currentTimeMillis();
            try {
                // Slideshows start with empty image caches to free memory. A failure here is only
                // logged and does not stop the slideshow.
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

        // Content is loaded only on first creation. A restored instance does not start loading
        // here.
        if (savedInstanceState == null) {
            if (isMultiSlideshowDelayed()) {
                // For a delayed multi-album slideshow, a progress dialog is shown while
                // BuildSlideshowAsyncTask assembles the albums. The extra is removed so the build
                // runs once.
                setProgress(MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, false));
                new BuildSlideshowAsyncTask(this).execute();
                intent.removeExtra("multiSlideshowDelayed");
            } else if (isMultiSlideshow()) {
                m_slideshowAlbums = readSlideshowAlbums(this);
                // With no albums to show, the activity finishes instead of opening an empty
                // slideshow.
                if (m_slideshowAlbums == null || m_slideshowAlbums.length <= 0) {
                    finish();
                    return;
                }

                // Inside this branch savedInstanceState is null, so the first argument is always
                // false.
                startSlideshow(savedInstanceState != null, null);
            } else {
                m_isHidden = settings.getBoolean("honorHidden", true);
                int selection = intent.getIntExtra("selection", 0);
                // The start position comes from the "selection" extra and defaults to the first
                // item.
                new StartGalleryAsyncTask(this, selection, false, false, slideshow, false, null).execute();
            }

        }
    }
}
