/*
 * Turns a list of SnapImage items into full-screen gallery pages for GalleryActivity, styling each
 * image view and overlaying a play button on video items. A tap on that button (onClick) always
 * acts on the gallery's selected item and picks a source in turn: a local item, a copy already on
 * disk, a preloaded URL, or a PlayVideoTask that is given this adapter and the button. playVideo
 * then either casts from the selected page, starts VideoActivity, or hands the video to VLC by
 * intent, offering a store link if VLC is absent. useVideoCache is a standalone static check built
 * from preferences and remote config limits.
 */
package com.bravazo.dropfolio.adapters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.Application;
import com.bravazo.dropfolio.CastActivity;
import com.bravazo.dropfolio.CastMediaPlayer;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SnapFileProvider;
import com.bravazo.dropfolio.VideoActivity;
import com.bravazo.dropfolio.ViewHolder;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;

import java.io.File;
import java.util.List;

public class GalleryListAdapter extends SharedImageAdapter implements View.OnTouchListener, View.OnClickListener {
	/**
	 * View id given to the cast icon that playVideo adds beside the selected image.
	 */
	public static final int       CAST_ICON           = 27837;
	/**
	 * Screen size in pixels, filled lazily by getLayoutParams; 0 means not measured yet.
	 */
	private             int       m_width             = 0;
	private             int       m_height            = 0;
	/**
	 * Resource id read from attribute index 0 of the mygallery styleable; getResourceId yields 0
	 * when the attribute is absent.
	 */
	int                           m_galleryItemBackground = 0;

	/**
	 * Builds the adapter for the parent's current album, passing "image" as the type to the base
	 * adapter.
	 */
	public GalleryListAdapter(GalleryActivity parent, List<SnapImage> images) {
		super(parent, parent.getBravazo(), parent.getAlbum(), images, "image");
		m_parent = parent;

		TypedArray attr = m_parent.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = attr.getResourceId(0, 0);
		// TypedArray instances are pooled, so it must be recycled once the id is read.
		attr.recycle();
	}


	/**
	 * Same setup as the other constructor, but hands the base adapter a null album.
	 */
	public GalleryListAdapter(GalleryActivity parent, List<SnapImage> images, boolean albums) {
		super(parent, parent.getBravazo(), null, images, "image");
		m_parent = parent;

		TypedArray attr = m_parent.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = attr.getResourceId(0, 0);
		attr.recycle();
	}

	public GalleryActivity getParent() {
		return (GalleryActivity) m_parent;
	}

	public void setParent(GalleryActivity parent) {
		m_parent = parent;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		// Measures the display only on the first call; the params returned always fill the parent
		// on both axes, whatever size was measured.
		if (m_width == 0 || m_height == 0) {
			WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);

			m_width = dm.widthPixels;
			m_height = dm.heightPixels;
		}
		Gallery.LayoutParams p = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return p;
	}

	@Override
	public View addVideoControl(SnapImage image) {
		ImageButton imageButton = new ImageButton(m_parent);
		imageButton.setId(R.id.button);
		WindowManager      wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics     dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int dpi = dm.densityDpi;
		// Converts 92 dp to pixels using the 160 dpi baseline, e.g. 320 dpi gives 92 * 2 = 184 px
		// square, centred in the FrameLayout.
		int size = (int) (92f * (((float)dm.densityDpi) / 160f));
		GalleryActivity ga = (GalleryActivity) m_parent;
		imageButton.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		// In a slideshow the button gets no background and no play icon.
		if (ga.isSlideshow())
			imageButton.setBackgroundDrawable(null);
		else {
			imageButton.setPadding(1, 1, 1, 1);
			imageButton.setBackgroundResource(R.drawable.rounded_video_play);
			imageButton.setImageResource(R.drawable.ic_play_circle_120);
		}
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageButton.setOnClickListener(this);
		// Tags the button with the item path, while onClick itself reads the gallery's selected
		// item.
		imageButton.setTag((String) image.get("path"));
		return imageButton;
	}

	@Override
	public void buildImageView(View view) {
		view.setOnTouchListener(this);
		// Any failure applying the styled background is swallowed so view setup carries on.
		try {
			view.setBackgroundResource(m_galleryItemBackground);
		}
		catch (Throwable t) {
			
		}
		if (SDKHelper.isLightGallery((GalleryActivity) m_parent))
			view.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
		else
			view.setBackgroundColor(m_parent.getResources().getColor(R.color.black));
		view.setFadingEdgeLength(0);
		view.setPadding(0, 0, 0, 0);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);
		// A slideshow reads slideshowBackground, manual viewing reads slideBackground, both
		// defaulting to "black".
		String slideBackground = ((GalleryActivity) m_parent).isSlideshow() ? settings.getString("slideshowBackground", "black") : settings.getString("slideBackground", "black");
		// With new_overscan_settings on, slideBackground applies in slideshows too.
		if (settings.getBoolean("new_overscan_settings", false)) {
			slideBackground = settings.getString("slideBackground", "black");
		}
		view.setBackgroundColor(m_parent.getResources().getColor(R.color.transparent));
		// Any choice other than "black" needs a backing ImageView, created once per ViewHolder and
		// inserted at index 0 of the parent FrameLayout so it sits behind the image; the view's
		// tag must be a ViewHolder and its parent a FrameLayout.
		if (!slideBackground.equals("black")) {
			ViewHolder    holder = (ViewHolder) view.getTag();
			if (holder.mImageBackground == null) {
				ImageView back = new ImageView(m_parent);
				back.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.mImageBackground = back;
				((FrameLayout) view.getParent()).addView(back, 0);
			}
		}
	}

	@Override
	public int getRating(String id) {
		return getParent().getRating(id);
	}

	@Override
	public void onClick(View view) {
		// The clicked view is ignored; the gallery's selected item decides what happens.
		GalleryActivity ga = getParent();
		SnapImage       si = (SnapImage) ga.getGallery().getSelectedItem();
		// A non-video item just advances the slideshow; on TV a DPAD_CENTER key-down is also sent
		// to the activity.
		if (!"video".equals((String) si.get("type"))) {
			ga.videoSlideShow();
			if (SDKHelper.isTV((GalleryActivity) m_parent))
				ga.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
			return;
		}
		// Rebinds view to the selected page's play button, which is what playVideo receives.
		view = ga.getGallery().getSelectedView().findViewById(R.id.button);
		// The progress overlay is shown only outside a slideshow; playVideo hides it again.
		if (!ga.isSlideshow()) {
			ga.findViewById(R.id.progresslayout).bringToFront();
			ga.findViewById(R.id.progresslayout).setVisibility(View.VISIBLE);
		}
		// Local items pass the placeholder "local", because playVideo resolves their URI from the
		// item data instead.
		if (PhotoUtils.isLocal(si.m_data)) {
			playVideo(view, "local");
		}
		else
		{
			String    url = (String) si.get("path");

			// An item with no path is skipped by moving the slideshow on.
			if (url == null) {
				ga.videoSlideShow();
				return;
			}

			if (ga.isTestSlideshow()) {
				ga.videoSlideShow();
			}
			else {
				Bravazo.log("Sam - call on click on " + url);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getParent());
				// Path of a local copy of the video; with the idmd5 preference ".mp4" is appended.
				String filePath = ga.getBravazo().getImageFileURL(ga, (String) ga.getAlbum().get("id"), si, "image");
				if (settings.getBoolean("idmd5", false))
					filePath += ".mp4";
				File file = new File(filePath);
				// Order matters: an existing file is used unless casting, then the preloaded URL
				// when video_preload is on and the item id matches, otherwise PlayVideoTask.
				if (!CastActivity.isCasting() && file.exists()) {
					playVideo(view, filePath);
				} else if (RemoteConfig.bool("video_preload") && si.get("id").equals(ExoUtils.getPRELOAD_IMAGE())) {
					playVideo(view, ExoUtils.getPRELOAD_URL());
				} else {
					PlayVideoTask task = new PlayVideoTask(m_parent, this, view, url, ga.getAlbum(), si);
					task.execute();
				}
			}
		}
	}

	public void playVideo(View view, String url) {
		// Always hides the progress overlay first, then bails out if the activity is already
		// destroyed.
		m_parent.findViewById(R.id.progresslayout).setVisibility(View.GONE);
		if (((GalleryActivity) m_parent).isDestroyed())
			return;
		// Needs the selected page and, inside it, the child whose id equals the selected position;
		// if either is missing the slideshow moves on instead.
		FrameLayout sview = (FrameLayout) getParent().getGallery().getSelectedView();
		if (sview == null) {
			((GalleryActivity) m_parent).videoSlideShow();
			return;
		}
		View iview = sview.findViewById(getParent().getGallery().getSelectedItemPosition());
		if (iview == null) {
			((GalleryActivity) m_parent).videoSlideShow();
			return;
		}
		SnapImage si = (SnapImage) ((GalleryActivity) m_parent).getGallery().getSelectedItem();

		// Casting hides the play button and image, shows a MediaController driven by a
		// CastMediaPlayer, and adds the cast icon to the image's parent.
		if (CastActivity.isCasting()) {
			if (sview.findViewById(R.id.button) != null)
				sview.findViewById(R.id.button).setVisibility(View.GONE);
			iview.setVisibility(View.GONE);
			MediaController mc = new MediaController(m_parent);
			mc.setClickable(false);
			int          position = 0;
			// stop a local video player, if any, and resume casting from its position
			View videocheck       = sview.findViewById(844);
			if (videocheck != null && videocheck instanceof VideoView) {
				VideoView vv = (VideoView) videocheck;
				position = vv.getCurrentPosition();
				vv.stopPlayback();
				vv.setMediaController(null);
				sview.removeView(videocheck);
			}
			CastMediaPlayer player = new CastMediaPlayer((GalleryActivity) m_parent);
			mc.setMediaPlayer(player);
			mc.setAnchorView(sview);
			// Only volume keys are forwarded to the activity; returning false for others leaves
			// them to the controller.
			mc.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE)
						return false;
					return m_parent.onKeyDown(keyCode, event);
				}
			});
			ImageView icon = new ImageView(m_parent);
			icon.setId(CAST_ICON);
			icon.setImageResource(R.drawable.casticon);
			((ViewGroup) iview.getParent()).addView(icon);
			if (SDKHelper.isLightGallery((GalleryActivity) m_parent))
				((ViewGroup) iview.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
			else
				((ViewGroup) iview.getParent()).setBackgroundColor(m_parent.getResources().getColor(R.color.black));
			// The controller is stored as the cast icon's tag.
			icon.setTag(mc);
			ViewHolder    holder = (ViewHolder) iview.getTag();
			// Clears the backing image so nothing stale shows behind the cast icon.
			if (holder.mImageBackground != null)
				holder.mImageBackground.setImageBitmap(null);
			try {
				// Integer.MAX_VALUE keeps the controller on screen with no practical timeout; a
				// failure here or in castVideo is only logged.
				mc.show(Integer.MAX_VALUE);
				((GalleryActivity) m_parent).castVideo(mc, CastActivity.cleanURL(url), ((GalleryActivity) m_parent).getAlbum(), si, position);
			} catch (Throwable t) {
				Bravazo.log("", t);
			}
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_parent);
			// Without VLC the URL is rewritten for VideoActivity: network items become "network",
			// local items their item URI, and any other non-http path a content URI from the file
			// provider.
			if (!VideoUtils.isVLC(m_parent, (String) si.get("name"))) {
				if (PhotoUtils.isNetwork(si.m_data)) {
					url = "network";
				} else if (PhotoUtils.isLocal(si.m_data)) {
					url = PhotoUtils.uri(si.m_data);
				} else if (!url.startsWith("http")) {
					Uri contentUri = SnapFileProvider.getUriForFile(m_parent, "com.bravazo.dropfolio.fileprovider", new File(url));
					Bravazo.log("Sam - didn't start with http: " + url + " uri: " + contentUri);
					url = contentUri.toString();
				}
				// Surface view defaults on; on TV with a known source width, a portrait source
				// turns it off unless accelerateVideos allows it, e.g. 1080x1920 gives
				// sourceLandscape false, so surfaceView = accelerateVideos.
				boolean surfaceView = settings.getBoolean("videoSurfaceView", true);
				if (surfaceView && SDKHelper.isTV(m_parent)) {
					try {
						// If the page is not a ZoomImageView the cast throws, is logged, and
						// surfaceView keeps the preference value.
						ZoomImageView zoom = (ZoomImageView) iview;
						int width = zoom.m_width;
						int height = zoom.m_height;
						if (width > 0) {
							boolean sourceLandscape = width > height;
							Bravazo.log("Sam - sourceLandscape: " + sourceLandscape + " width: " + width + " height: " + height);
							surfaceView = sourceLandscape || SDKHelper.accelerateVideos(m_parent);
							Bravazo.log("Sam - using surface view for video: " + surfaceView);
						}
					} catch (Throwable t) {
						Bravazo.log("Sam -", t);
					}
				}

				((GalleryActivity) m_parent).onVideoActivity();
				// Music pauses when it is playing and slideshowMusicPause is off, or when videos
				// are muted in a slideshow; duck_music replaces this with the mute-in-slideshow
				// rule alone.
				boolean pausemusic = ((GalleryActivity) m_parent).isPlayingMusic() && !settings.getBoolean("slideshowMusicPause", false);
				pausemusic = pausemusic || settings.getBoolean("slideshowMuteVideos", false) && ((GalleryActivity)m_parent).isSlideshow();
				if (settings.getBoolean("duck_music", false)) {
					pausemusic = settings.getBoolean("slideshowMuteVideos", false) && ((GalleryActivity)m_parent).isSlideshow();
				}

				VideoActivity.startActivity(m_parent, url, ((GalleryActivity) m_parent).isSlideshow(), surfaceView, pausemusic, si);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// For VLC, local items are served through the CastActivity web server, started
					// on demand, at the URL from getVideoURL.
					if (PhotoUtils.isLocal(si.m_data)) {
						if (CastActivity.mSimpleWebServer == null)
							CastActivity.startWebServer();
						intent.setDataAndType(Uri.parse(((GalleryActivity) m_parent).getVideoURL(si, url)), "video/*");
					}
					else if (!url.startsWith("http")) {
						intent.setDataAndType(SnapFileProvider.getUriForFile(m_parent, "com.bravazo.dropfolio.fileprovider", new File(url)), "video/*");
					}
					else if (url.startsWith("file://")) {
						Uri uri = SnapFileProvider.getUriForFile(m_parent, "com.bravazo.dropfolio.fileprovider", new File(url.replace("file://", "")));
						Bravazo.log("Sam - using content resolver... " + uri.toString());
						intent.setDataAndType(uri, "video/*");
					}
					else
						intent.setDataAndType(Uri.parse(url), "video/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Bravazo.log("Sam - launching vlc on " + intent.getData());
					// From API 33 only the package is targeted; older versions name VLC's player
					// activity directly.
					if (Build.VERSION.SDK_INT >= 33)
						intent.setPackage("org.videolan.vlc");
					else
						intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
					m_parent.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					String vlcLink = Constants.AMAZON_STORE || Constants.AMAZON_DEVICE ? "amzn://apps/android?p=org.videolan.vlc" : "market://details?id=org.videolan.vlc";
					// With VLC missing, a slideshow simply continues via videoCompleted; otherwise
					// promptedVLC is recorded and a dialog offers the Amazon or Play store link.
					if (((GalleryActivity) m_parent).isSlideshow()) {
						((GalleryActivity) m_parent).videoCompleted();
					} else {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("promptedVLC", true);
						editor.apply();
						final String link = vlcLink;
						MaterialDialog dialog = new MaterialDialog.Builder(getParent()).title(R.string.app_name).content(R.string.vlc_required)
								.positiveText(R.string.vlc_get)
								.positiveFocus(true)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
										// NEW_TASK lets the store open as its own task.
										viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										m_parent.startActivity(viewIntent);
									}
								})
								.negativeText(R.string.dialog_no)
								.onNegative(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
									}
								})
								.positiveFocus(true)
								.build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					}
				}
			}
		}
	}

	/**
	 * Returns false when caching is disabled by preference or remote config; a null parent returns
	 * true and skips every per-activity limit below.
	 */
	public static boolean useVideoCache(GalleryActivity parent, SnapImage si) {
		SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(Application.sInstance);
		if (settings.getBoolean("disable_cache", false))
			return false;
		if (!RemoteConfig.bool("video_cache_enabled"))
			return false;
		if (parent == null) {
			return true;
		}
		long count = RemoteConfig.number("video_cache_max_count");
		// Business accounts double the maximum item count and quadruple the allowed size.
		if (IAP.isBusiness(parent))
			count *= 2;
		// A slideshow with more items than the count limit is never cached.
		if (parent.isSlideshow() && parent.getGallery() != null && parent.getGallery().getAdapter() != null && parent.getGallery().getCount() > count)
			return false;
		if (parent.isSlideshow() && !RemoteConfig.bool("video_cache_allow_slideshow"))
			return false;
		if (!parent.isSlideshow() && !RemoteConfig.bool("video_cache_allow_manual"))
			return false;
		try {
			Long    length         = (Long) si.get("size");
			long    countsize     = RemoteConfig.number("video_cache_allow_size");
			if (IAP.isBusiness(parent))
				countsize *= 4;
			String  lengthS = String.valueOf(length);
			// allowed size is configured in megabytes
			countsize *= 1024 * 1024;
			Bravazo.log("Video size: " + lengthS + " allow: " + countsize);
			// A null size passes; a size that is not a Long throws, is logged, and the method
			// still returns true.
			if (length != null && length > countsize) {
				Bravazo.log("Video size is larger than allow size");
				return false;
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		return true;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves every touch unconsumed, so normal gallery handling continues.
		return false;
	}
}
