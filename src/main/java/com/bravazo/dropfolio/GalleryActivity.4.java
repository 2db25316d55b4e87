package com.bravazo.dropfolio;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.GalleryInfoPanel;
import com.bravazo.sharedlibrary.GalleryTvZoomController;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.util.TimerTask;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {

    private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
    private GalleryInfoPanel m_infoPanel = null;
    private GalleryTvZoomController mTvZoomController = null;
    private View m_bottomToolbar = null;
    private ImageButton m_bottomShareButton = null;
    private ImageButton m_bottomFavoriteButton = null;
    private ImageButton m_bottomInfoButton = null;
    private ImageButton m_bottomDeleteButton = null;
    public boolean m_overlayDisplayed = false;
    private ProgressSlideShow m_slideshow = null;
    private MediaScannerConnection m_scanner = null;
    private int mBottomToolbarBasePaddingBottom = -1;
    private boolean m_pausedSlideshow = false;
    MusicUtils.BackgroundPlayer mExoPlayer;
    private BroadcastReceiver mMusicReceiver;
    private BroadcastReceiver mStopSlideshowReceiver;
    public OverlayHelper mOverlayHelper = null;
    private Handler mPreloadHandler = null;

    public boolean mEdgeToEdge = false;

    /**
     * TimerTask runs on the timer thread. The step is posted to the UI thread because
     * slideshowProgress works with views.
     */
    public class ProgressSlideShow extends TimerTask {
        @Override
        public void run() {
            GalleryActivity.this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    GalleryActivity.this.slideshowProgress();
                }
            });
        }
    }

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
                // Only a WebView with this id in the selected item is torn down. It is removed
                // from its parent before destroy is called.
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
        // The global slideshow flag is cleared here so other screens do not see a slideshow still
        // running after this one is gone.
        SharedConstants.RUNNING_SLIDESHOW = false;
        // Pending preload and slideshow callbacks are dropped so none run against a destroyed
        // activity.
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
            // The player is stopped before it is released and cleared, so it cannot be used again.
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

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key goes straight to onKeyDown or onKeyUp, so the default dispatch never
            // sees it.
            return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_NAVIGATE_PREVIOUS) {
            // The new event carries only the action and key code. Repeat count, meta state and
            // source are not copied, and the down and up of one press are mapped alike.
            return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_LEFT));
        }
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {
            return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // While a slideshow runs or is paused, select keys are consumed on key up too. This keeps
        // the up event from reaching the default handling after onKeyDown has toggled the
        // slideshow.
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
        // The info panel gets every key first. A consumed key skips all gallery handling.
        if (m_infoPanel != null && m_infoPanel.handleKeyDown(keyCode))
            return true;
        // Any key while sleeping, and Escape at any time, ends sleep and closes the gallery.
        if (!isSleeping() && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            if (m_gallery.getAdapter() == null)
                return super.onKeyDown(keyCode, msg);
            // Outside a slideshow, center on a video presses its visible play button rather than
            // starting a slideshow.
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
                            // The animation state is read before the flags change below, so the
                            // image pauses or resumes to match the slideshow.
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
                    // The paused flag is set before stopping, so later keys see a paused slideshow
                    // and not an idle gallery.
                    m_pausedSlideshow = true;
                    stopSlideshow(true);
                    return true;
                } else if (m_pausedSlideshow) {
                    Toast.makeText(this, R.string.slideshow_play, Toast.LENGTH_SHORT).show();
                    resumeSlideshow(true);
                    // The flag is cleared only after resuming, so resumeSlideshow still runs in
                    // the paused state.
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
            // Up opens the overflow menu the same way the menu key does.
            if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                handleOptionSelected(R.id.overflow);
                return true;
            }
            // If the selected item holds a VideoView, give it the key event
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                        || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                View selectedItemView = m_gallery.getSelectedView();
                if (selectedItemView != null) {
                    View view = selectedItemView.findViewById(844);
                    if (view != null && view instanceof VideoView) {
                        view.onKeyDown(keyCode, msg);
                        return true;
                    }
                }
                // Media keys are consumed even when no VideoView is selected. Button A alone falls
                // through to the slideshow toggle below.
                if (keyCode != KeyEvent.KEYCODE_BUTTON_A) {
                    return true;
                }
            }
            // This pauses a running slideshow without returning, so the key still reaches the
            // later checks and the default handling.
            if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
                // stop slideshow
                Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
                m_pausedSlideshow = true;
                stopSlideshow(true);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                handleOptionSelected(R.id.slideshow);
                return true;
            }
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
			// Wallpaper visibility is set only when not read-only. In read-only mode it keeps the
			// menu's own default, and TV hides it below in any case.
			wallpaper.setVisible(SDKHelper.supportsWallpaper());
		}

		// TV hiding comes after the read-only branch so that it overrides the wallpaper setting
		// made there.
		if (SDKHelper.isTV(this)) {
			save.setVisible(false);
			send.setVisible(false);
			wallpaper.setVisible(false);
		}

		// Other albums, contacts, groups and searches never allow delete, move or copy, whatever
		// the read-only setting.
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

        // This captures the layout padding before any inset is added. updateBottomToolbarInsets
        // builds on this value on every later call.
        mBottomToolbarBasePaddingBottom = m_bottomToolbar.getPaddingBottom();
        m_bottomToolbar.setVisibility(View.GONE);

        if (m_bottomShareButton != null) {
            m_bottomShareButton.setOnClickListener(new View.OnClickListener() {
                // The toolbar buttons reuse the context menu handlers, so they follow the same
                // rules as the menu items.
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
     * This follows the context menu's delete rule and also excludes TV and an empty selection.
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
        
        m_bottomToolbar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        
        if (m_bottomShareButton != null) {
            m_bottomShareButton.setVisibility(shouldShow && !SDKHelper.isTV(this) ? View.VISIBLE : View.GONE);
        }
        
        if (m_bottomFavoriteButton != null) {
            // The favorite button is hidden on every update.
            m_bottomFavoriteButton.setVisibility(View.GONE);
        }
        
        if (m_bottomInfoButton != null) {
            m_bottomInfoButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
        
        if (m_bottomDeleteButton != null) {
            m_bottomDeleteButton.setVisibility(shouldShow && canShowBottomDeleteAction() ? View.VISIBLE : View.GONE);
        }

        // Insets are recomputed after every visibility change, because the height and the gallery
        // clearance depend on whether the toolbar is visible.
        updateBottomToolbarInsets();
    }

    private void updateBottomToolbarInsets() {
        int gap = getResources().getDimensionPixelSize(2131165431);
        int toolbarClearance = 0;
        if (m_bottomToolbar != null) {
            // The base padding is recorded only once, so repeated calls keep adding the inset to
            // the original padding instead of to an already padded value.
            if (mBottomToolbarBasePaddingBottom < 0)
                mBottomToolbarBasePaddingBottom = m_bottomToolbar.getPaddingBottom();

            int bottomInset = 0;
            // The system inset is added only while the toolbar is visible in edge-to-edge mode. A
            // hidden toolbar keeps its base padding.
            if (mEdgeToEdge && m_bottomToolbar.getVisibility() == View.VISIBLE)
                bottomInset = SystemUtils.bottomEdgePadding(m_bottomToolbar);

            // With a base padding of 8, a gap of 48 and an inset of 24, the padding becomes 32 and
            // the height 80. The gallery clearance is 56, because the inset is left out of it.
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

        // The info panel recomputes its own clearance only while it is showing.
        if (m_infoPanel != null && m_infoPanel.isShowing())
            m_infoPanel.updateBottomToolbarClearance();

        View galleryItem = findViewById(R.id.galleryItem);
        if (galleryItem != null && galleryItem.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) galleryItem.getLayoutParams();
            // While the toolbar is hidden the clearance is 0, so the bottom margin falls back to
            // the larger of the two side margins.
            int margin = Math.max(Math.max(marginLayoutParams.leftMargin, marginLayoutParams.rightMargin), toolbarClearance);
            marginLayoutParams.bottomMargin = margin;
            galleryItem.setLayoutParams(marginLayoutParams);
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleContextSelection(item.getItemId());
	}

}
