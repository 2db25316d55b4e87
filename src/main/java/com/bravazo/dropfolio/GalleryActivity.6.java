package com.bravazo.dropfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import java.io.File;

/**
 * Full-screen photo viewer for one album. It handles the toolbar and overflow actions and pauses a
 * running slideshow while the gallery is long-pressed.
 */
public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private Bravazo m_bravazo = null;
    private SnapAlbum m_snapAlbum = null;
    private GalleryWidget m_gallery = null;
    /**
     * Set while a running slideshow has been stopped by a long press. It is cleared when the
     * slideshow resumes on release.
     */
    private boolean m_pausedSlideshow = false;
    /**
     * Marks that the current pause came from a long press, so only a touch release resumes it and
     * other stops are left alone.
     */
    private boolean mTemporarySlideshowPause = false;

    /**
     * Returns true when the id was handled here and false for any other id, so the caller can try
     * its own handling.
     */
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
                // The SCREENSPACE build opens a different settings screen but passes the same
                // extras and request code 202.
                if (Constants.SCREENSPACE)
                    intentsettings = new Intent(GalleryActivity.this, SettingsSlideshowActivity.class);
                intentsettings.putExtra("account", m_bravazo.getAccount());
                intentsettings.putExtra("gallery", true);
                startActivityForResult(intentsettings, 202);
                return true;
            case R.id.slideshow:
                // The slideshow item toggles. A running slideshow is stopped and the menu is
                // rebuilt so the item shows the new state.
                if (isSlideshow()) {
                    stopSlideshow(false);
                    invalidateOptionsMenu();
                    return true;
                }
                IAP.incrementSlideshow(this);
                Toast.makeText(GalleryActivity.this, R.string.startingslideshow, Constants.DURATION_ERROR).show();
                // When the current adapter is a slideshow adapter, its random positions are passed
                // on. Otherwise null is passed.
                startSlideshow(false, (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) ?
                                ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions : null,
                        true);
                // The animation starts on the view showing now, because startSlideshow alone does
                // not restart the current view.
                if (m_gallery != null && m_gallery.getSelectedView() != null && m_gallery.getSelectedView().getTag() != null) {
                    ((ZoomImageView) m_gallery.getSelectedView().getTag()).startAnimation();
                }
                return true;
            // Refresh and overflow share this case. The overflow branch always returns, so only
            // refresh reaches the cache clearing below.
            case R.id.refresh:
            case R.id.overflow:
                if (id == R.id.overflow) {

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                    View content = getLayoutInflater().inflate(R.layout.gallery_bottomsheet, null);
                    if (SDKHelper.isTV(this)) {
                        // For example, a stored calibrate of 10 pads the sheet by 12 pixels on
                        // every side.
                        int pad = prefs.getInt("calibrate", 0) + 2;
                        content.setPadding(pad, pad, pad, pad);
                        View nested = content.findViewById(R.id.nested_layout);
                        if (nested instanceof ViewGroup) {
                            ViewGroup vg = (ViewGroup) nested;
                            vg.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                            reorderGalleryBottomSheetForTV(vg);
                        }
                    }
                    // With nothing selected, the sheet is never shown, but true is still returned
                    // as handled.
                    final SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                    if (image == null)
                        return true;
                    String headerTitle = (String) image.get("name");
                    if (headerTitle != null) {
                        content.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                        ((TextView) content.findViewById(R.id.bottom_sheet_header_title)).setText(headerTitle);
                        ImageView headerIcon = ((ImageView) content.findViewById(R.id.bottom_sheet_header_icon));
                        // Clears any image the layout set, so nothing else shows until the async
                        // thumbnail arrives.
                        headerIcon.setImageBitmap(null);
                        // Network images load through the SMB task. Any failure is only logged, so
                        // the sheet still opens without an icon.
                        try {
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
                    // This tag is cast to ZoomImageView without a check. A press toggles between
                    // resetting zoom and a 2.2x zoom about the gallery centre.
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
                    // Zoom is offered only on TV.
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
                    // The share-link row is always hidden. Its listener stays bound.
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
                    // Export is hidden for local images. On TV it is also hidden unless
                    // enable_local_photos is set.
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
                    // Copy and move share the same hiding rules: local image, read-only mode, TV,
                    // the other album, or the ROOTPHOTOS album.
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
                    // Delete follows the copy and move rules, except that it stays visible for
                    // local images and only takes different text there.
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
                            // The cascading refresh result tells the opening screen that folder
                            // thumbnails above this album need reloading.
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
                            // The selection is read again at click time, so this acts on whatever
                            // is shown then, not on the image the sheet opened for.
                            try {
                                SnapImage image = (SnapImage) m_gallery.getSelectedItem();
                                // Both cached sizes, "image" and "album", are deleted from disk
                                // and dropped from the bitmap cache, forcing a fresh download.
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
                    // Captured when the sheet opens. A click stores the opposite, so each opening
                    // of the sheet toggles the setting exactly once.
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
                            // Flipping the switch goes through the row's click, so switch and row
                            // store the same value and both dismiss the sheet.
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
                    if (SDKHelper.isTV(this)) {
                        // On TV the settings row takes the first focus. Pressing down from it
                        // closes the sheet.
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
                    // The slideshow row appears only on TV, and its text matches whether a
                    // slideshow is running when the sheet opens.
                    if (SDKHelper.isTV(this)) {
                        if (isSlideshow())
                            ((BottomSheetItem) content.findViewById(R.id.action_startslideshow)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.stop_slideshow));
                        else
                            ((BottomSheetItem) content.findViewById(R.id.action_startslideshow)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.start_slideshow));
                    } else
                        content.findViewById(R.id.action_startslideshow).setVisibility(View.GONE);

                    // MENU closes the sheet, so the same key that opened it also dismisses it.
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
                    // Opens fully expanded, so every row is reachable without dragging the sheet
                    // up.
                    dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    dialog.show();
                    return true;
                }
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
     * Returns true only when this press paused a running slideshow. A press while already paused,
     * or with no slideshow, returns false so other handling applies.
     */
    public boolean onGalleryLongPress() {
        if (m_gallery != null && isSlideshow()) {
            if (!m_pausedSlideshow) {
                try {
                    // The selected view is cast to FrameLayout. Any failure while stopping the
                    // animation is only logged, so the pause still happens.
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
                // The true argument pairs with resumeSlideshow(true) on release.
                stopSlideshow(true);
                invalidateOptionsMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Resumes only a pause made by a long press. The temporary flag is cleared first, so a second
     * release does nothing.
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

}
