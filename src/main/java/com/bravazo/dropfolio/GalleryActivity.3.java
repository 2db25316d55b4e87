package com.bravazo.dropfolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.GalleryPagerAdapter;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
	public boolean m_overlayDisplayed = false;
	private ProgressSlideShow m_slideshow = null;
	private int m_zoomLevel = 0;
	private MaterialDialog m_progressDialog = null;
	private MediaScannerConnection m_scanner = null;
	private boolean m_pausedSlideshow = false;
	public OverlayHelper mOverlayHelper = null;
	long mPauseSlideshowTime = 0;
	long mStartSlideshowTime = 0;

	private SnapAlbum[] m_slideshowAlbums = null;
	boolean mPauseMusic = true;

	/**
	 * Makes the caption block visible, fills it from the selected image and the preferences, then
	 * hides it again if nothing ended up showing.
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
			// The && binds tighter than ||. So force shows the caption even with captions off, but
			// an empty or blank description always hides it.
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
		// The whole caption block is hidden only when the map and every text line are hidden. The
		// info line's visibility is left as it was set elsewhere.
		if (!mapShowing && infoView.getVisibility() == View.GONE && descriptionView.getVisibility() == View.GONE &&
				dateView.getVisibility() == View.GONE && albumTitleView.getVisibility() == View.GONE) {
			captionLayout.setVisibility(View.GONE);
		}
	}

	public void showPhotoInformation() {
		try {
			// Outside a running or paused slideshow the info overlay is used; inside one, the
			// slideshow caption.
			if (m_slideshow == null && !m_pausedSlideshow) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				View layout = findViewById(R.id.slideshowCaption);
				if (prefs.getBoolean("alwaysShowCaptions", false) || m_overlayDisplayed) {
					// The overlay is inflated only once, when the caption view is not yet in the
					// layout.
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
						// Positions are 0-based, so the third of ten items reads as 3 of 10.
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

	public void prefetchNextSlideshowMap() {
		try {
			// With a single item there is no next map to fetch.
			if (mOverlayHelper != null && m_gallery != null && m_gallery.getCount() > 1) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean showMap = prefs.getBoolean("slideshowMap", false);
				if (showMap) {
					// The next position wraps around. With 5 items and item 4 selected, 5 becomes
					// 0.
					int position = m_gallery.getSelectedItemPosition() + 1;
					if (position >= m_gallery.getCount())
						position = 0;
					GalleryPagerAdapter gpa = m_gallery.getGalleryPagerAdapter();
					// The list adapter may hold fewer items than the gallery reports, so the
					// position is checked against it too.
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

	public void onLoadSlideshowAlbums() {
		// A null album list ends the activity instead of starting an empty slideshow.
		if ((m_slideshowAlbums = readSlideshowAlbums(this)) != null)
			startSlideshow(false, null);
		else
			finish();
	}

	public void onZoom() {
		// Any open overlay is closed before the zoom view covers the page.
		if (m_overlayDisplayed)
			onSingleTapUp();
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		final FrameLayout current = (FrameLayout) m_gallery.getSelectedView();
		if (image != null && current != null) {
			final WebView webView = new WebView(getApplicationContext());
			webView.setId(999990);
			webView.setBackgroundColor(Color.BLACK);
			webView.setWebChromeClient(new WebChromeClient() {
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
					// Returning false keeps every link loading inside this WebView.
					return false;
				}
			});
			SDKHelper.setScrollbarFadingEnabled(webView, true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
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
					ViewGroup vg = (ViewGroup) webView.getParent();
					if (vg != null && m_gallery != null) {
						// This looks up the page view whose id equals the selected position, makes
						// it visible again, then removes the WebView and the button bar by their
						// ids.
						View selected = vg.findViewById(m_gallery.getSelectedItemPosition());
						selected.setVisibility(View.VISIBLE);
						vg.removeView(webView);
						webView.destroy();
						View buttons = vg.findViewById(999991);
						vg.removeView(buttons);
					} else {
						// When the WebView is already detached or the gallery is gone, the
						// activity closes.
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
			// Cleared even when dismiss throws, so a broken dialog is never dismissed twice.
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog) {
		m_progressDialog = progressDialog;
	}

	private void checkAmazonMargins() {
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE && !Constants.AMAZON_DEVICE_FIREOS5) {
			FrameLayout root = (FrameLayout) findViewById(R.id.framelayout);
			FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) root.getLayoutParams();

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// Landscape screens get a right margin and portrait screens a bottom margin, in raw
			// pixels. A 1280-wide landscape screen gets 38; an 800-wide portrait screen gets 29.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Bravazo.log("Gallery onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		checkAmazonMargins();
		View view = m_gallery.getSelectedView();
		if (view != null) {
			View child = view.findViewById(844);
			// A playing video on the selected page leaves the gallery alone, so re-setting the
			// adapter below does not restart it.
			if (child != null && child instanceof VideoView && ((VideoView) child).isPlaying())
				return;
		}
		// The position is read before setAdapter and restored afterwards, so the same item stays
		// selected across the rotation.
		int selected = m_gallery.getSelectedItemPosition();
		m_gallery.setAdapter(m_gallery.getAdapter());
		m_gallery.setSelection(selected);
	}

	@Override
	protected void onPause() {
		Bravazo.log("Gallery onPause");
		stopProgress();
		endSleep();
		if (isSlideshow()) {
			m_pausedSlideshow = true;
			// A pause time is kept only when no video is showing. Otherwise it is zeroed, so the
			// still-watching check cannot fire after a video.
			if (!VideoActivity.mShowingVideo && !isCurrentVideo()) {
				mPauseSlideshowTime = System.currentTimeMillis();
				Bravazo.log("Alex - pausing slideshow, time since start: " + (mPauseSlideshowTime - mStartSlideshowTime));
			} else {
				mPauseSlideshowTime = 0;
			}
		}
		stopSlideshow(true);

		// The selection is stored in the intent so a later resume can find it. A negative value
		// means nothing is selected and is not stored.
		int selection = m_gallery.getSelectedItemPosition();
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
		// Paired with registerForContextMenu in onResume.
		unregisterForContextMenu(m_gallery);
		super.onPause();
	}

	public void checkAmazonFireTVPause() {
		if (Constants.AMAZON_TV && RemoteConfig.bool("still_watching_check")) {
			long current = System.currentTimeMillis();
			long diff = mPauseSlideshowTime - mStartSlideshowTime;
			// Only a pause that lands between 4 hours (14,400,000 ms) and 4 hours 90 seconds
			// (14,490,000 ms) after the slideshow started shows the dialog. A zero pause time
			// gives a negative difference and never does.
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

	public void resumeSlideshow(boolean force) {
		if (m_pausedSlideshow) {
			if (m_gallery != null) {
				// A forced resume skips the still-watching check.
				if (!force)
					checkAmazonFireTVPause();
				if (isMultiSlideshow()) {
					// A multi-album slideshow keeps its shuffled order and re-reads the album list
					// before restarting.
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
			// Integer percent: 4096 MB total with 3072 MB used gives 75. A zero total throws, and
			// the catch below swallows it.
			long percentage = 100 * used / totalMegs;
			Bravazo.log("Device ram: " + String.format("%,d", totalMegs / 1048576L) + " used: " + String.format("%,d", used / 1048576L) + " %" + percentage);

			//Used
			long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();

			//Total free
			long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();

			Runtime info = Runtime.getRuntime();
			long total = info.totalMemory() - info.freeMemory();
			// Headroom is the maximum Java heap minus the Java heap in use minus the native heap
			// allocated.
			long free = Runtime.getRuntime().maxMemory() - total - nativeHeapAllocatedSize;

			Bravazo.log("Heap size: " + String.format("%,d", Runtime.getRuntime().maxMemory() / 1048576L) + " used: "
					+ String.format("%,d", total / 1048576L) + " + " + String.format("%,d", nativeHeapAllocatedSize / 1048576L)
					+ " available: " + String.format("%,d", free / 1048576L) + " low: " + mi.lowMemory);
		} catch (Throwable t) {
		}

		mPauseMusic = true;
		if (m_gallery != null)
			registerForContextMenu(m_gallery);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		resumeSlideshow();
		if (prefs.getBoolean("maxBrightness", false))
			SDKHelper.maxBrightness(this);
		View layout = findViewById(R.id.framelayout);
		if (layout != null) {
			// The same calibration pads all four sides; the default 0 adds no padding.
			int calibration = prefs.getInt("calibrate", 0);
			layout.setPadding(calibration, calibration, calibration, calibration);
		}
	}

}
