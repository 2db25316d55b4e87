package com.bravazo.dropfolio;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.GalleryPagerAdapter;
import com.bravazo.dropfolio.adapters.RatingListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.RatingFile;
import com.bravazo.dropfolio.tasks.DeleteAsyncTask;
import com.bravazo.dropfolio.tasks.RenameAsyncTask;
import com.bravazo.dropfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.GalleryInfoPanel;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Id of the image selected when this screen is left with Back, kept in a static field so it
	 * outlives this activity.
	 */
	public static String        sRestoreOnBack = null;
	private Bravazo            m_bravazo = null;
	private SnapAlbum           m_snapAlbum = null;
	private GalleryWidget       m_gallery = null;

	private GalleryInfoPanel    m_infoPanel = null;
	private GalleryTvZoomController mTvZoomController = null;
	private ProgressSlideShow   m_slideshow = null;
	private MaterialDialog      m_progressDialog = null;
	private HashMap<String, Integer> m_ratings = null;
	private int                 m_ratingFilter = 0;
	private String              m_tagFilter = "";
	private String              mSearchFilter = "";

	private MediaScannerConnection m_scanner = null;
	boolean mVlcReturned = false;
	private boolean m_pausedSlideshow = false;
	private boolean mTemporarySlideshowPause = false;
	MusicUtils.BackgroundPlayer mExoPlayer;
	String mPlayingMusic;
	boolean mPauseMusic = true;

	public OverlayHelper mOverlayHelper = null;

	/**
	 * Milliseconds the local video controller stays visible after showVideoController.
	 */
	private static int DELAY = 3750;

	/**
	 * Runs on the timer's thread, so each tick is posted to the UI thread before slideshowProgress
	 * touches views.
	 */
	public class ProgressSlideShow extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					slideshowProgress();
				}});
		}
	}

	/**
	 * A temporary stop (temp true) keeps mTemporarySlideshowPause and the slideshow transition,
	 * shows no message, and only pauses music when mPauseMusic is set. A full stop also stops the
	 * music and forgets the track.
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
			// During a temporary stop of a paused slideshow the overlays stay up.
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
			// The keep-screen-on flag is cleared only off TV.
			if (!SDKHelper.isTV(this)) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				m_gallery.setKeepScreenOn(false);
			}
			// Only a full stop restores the swipe transition and normal scroll speed.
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
		if (m_infoPanel != null) {
			if (m_infoPanel.isShowing()) {
				m_infoPanel.dismiss();
				return;
			}
		}
		endSleep();
		// see if we have an image selected
		if (m_gallery != null) {
			// Remember the current image even if Back is then consumed by zoom handling.
			SnapImage prop = (SnapImage)m_gallery.getSelectedItem();
			if (prop != null)
				sRestoreOnBack = (String)prop.get("id");
		}
		// check if we are zoomed in...
		boolean skip = isSlideshow();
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
		GalleryBaseAsyncTask.restart();
		if (isSlideshow()) {
			ReviewUtils.afterSlideshow(this, SDKHelper.isTV(this));
		}
		ExoUtils.clearPreloads();

		super.onBackPressed();
	}

	public void videoCompleted() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Resumes only when a slideshow was running or paused and the "slideshowVideos" preference
		// is on. The new task's run() is called directly, so it posts one tick at once and
		// isSlideshow() becomes true.
		if (((m_slideshow != null) || m_pausedSlideshow) && pref.getBoolean("slideshowVideos", false)) {
			if (m_slideshow != null)
				m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			m_slideshow.run();
		}
	}

	public void stopCurrentVideo() {
		if (isCasting()) {
			castPause();
			if (mMediaController != null)
				mMediaController.hide();
		} else {
			View vp = m_gallery.getSelectedView();
			if (vp != null) {
				// The video view is found by id 844. showVideoController uses the same id and
				// expects the MediaController in the view's tag.
				View view = vp.findViewById(844);
				if (view != null && view instanceof VideoView) {
					((VideoView) view).pause();
					((MediaController)view.getTag()).hide();
				}
			}
		}
	}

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

	public void setRating(String id, int rating) {
		if (m_ratings == null)
			m_ratings = new HashMap<String, Integer>();
		// Zero or negative ratings are stored as absence, matching getRating's default of 0.
		if (rating <= 0) {
			m_ratings.remove(id);
		}
		else
			m_ratings.put(id, rating);
	}

	public void saveRatings() {
		try {
			// The file is "ALBUM_R_" plus the album id. Service albums are opened through
			// SDKHelper. A missing file is ignored and any other failure is only logged.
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
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						filterRating(0);
					} else {
						// Row 0 clears the filter. Other rows map to 5 - position, so row 1 gives
						// 4 and row 4 gives 1.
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
		// Request 88 returns without calling super.
		if (requestCode == 88) {
			mVlcReturned = true;
			return;
		} else if (requestCode == 202) {
			SelectAlbumActivity.checkLogging(this);
			if (m_gallery != null && m_gallery.getAdapter() != null) {
				AnimatedViewPager.TransitionEffect effect = AnimatedViewPager.getSwipeTransition(GalleryActivity.this, SDKHelper.isTV(this));
				m_gallery.setTransitionEffect(effect);					
				int sel = m_gallery.getSelectedItemPosition();
				// Setting the same adapter again rebuilds the pages with the new transition, then
				// the previous selection is restored.
				m_gallery.setAdapter(m_gallery.getAdapter());
				m_gallery.setSelection(sel);
				// Posted so overlays restart after the rebuilt pager is laid out, and only if a
				// slideshow is running or paused.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (!isSlideshow() && !m_pausedSlideshow)
							return;
						mOverlayHelper.startSlideshowOverlays(false);
					}

				});
			}
			// A new-account result is passed back to the caller and this screen closes.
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
				// A pending rename is handled before a pending delete, and only one of them per
				// result. A cancelled result clears both.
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

	@Override
	public void refresh() {
		// Unlike the filter reloads, a refresh shows a progress dialog and uses different task
		// flags.
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);		
		int position = m_gallery.getSelectedItemPosition();
		StartGalleryAsyncTask start = new StartGalleryAsyncTask(this, position, true, false, false);
		start.execute();
	}

	@Override
	public void scan(final String filename) {
		// Any earlier scan connection is dropped first, so only one is open at a time. Every file
		// is scanned as "image/jpeg".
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

	/**
	 * With no intent, this and the other slideshow checks below report false.
	 */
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
	 * Both arrays are stored as gzip-compressed Java serialization. readSlideshowAlbums and
	 * readSlideshowParentAlbums must read the same format. Parents are written only when albums is
	 * non-null. Failures are logged and never thrown.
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
	 * Returns null when the file is missing or cannot be read or cast.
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
	 * Returns true whenever the answer is unknown: no adapter, index out of range, an error, or
	 * the placeholder item with id "0".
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
	 * Only single steps are allowed, and no wrap-around, unlike isNextVideo. It is false once the
	 * activity is finishing or destroyed.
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
	 * The index wraps to 0 after the last item. _return is the answer when the next item cannot be
	 * checked.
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
	 * With one item, "next" is the same video.
	 */
	public boolean isNextSameVideo() {
		return (m_gallery.getCount() == 1);
	}
}
