package com.bravazo.dropfolio;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.RenameAsyncTask;
import com.bravazo.sharedlibrary.DialogUtils;
import com.bravazo.sharedlibrary.GalleryInfoPanel;
import com.bravazo.sharedlibrary.PhotoInfoMetadataLoader;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.database.PhotoMetadata;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    private Bravazo			m_bravazo = null;
    private SnapAlbum			m_snapAlbum = null;
    private GalleryWidget 		m_gallery = null;
    private GalleryInfoPanel 	m_infoPanel = null;
    public boolean 			m_overlayDisplayed = false;
    private boolean				m_restoreOverlayAfterInfo = false;
    private boolean				m_lightsOnBeforeInfo = false;
    private MaterialDialog 		m_progressDialog = null;
    public boolean 			mLightsOn = false;

    /**
     * Returns true only for ids handled here, so the caller can fall through on false. The sendurl
     * id is consumed without doing anything.
     */
    public boolean handleContextSelection(int id) {
        switch(id)
        {
            // Copy and move take a list, so the single selected image is wrapped in a one-item
            // list.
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
            // Details toggles the info panel: it closes if already showing, otherwise it opens.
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
     * Tries name, then title, then filename, and returns "" when none is set, so the helpers below
     * never see null from here.
     */
    private String renameTitle(SnapImage image) {
        String title = (String) image.get("name");
        if (title == null)
            title = (String) image.get("title");
        if (title == null)
            title = (String) image.get("filename");
        return title == null ? "" : title;
    }

    /**
     * "photo.jpg" gives "photo". "photo." has no extension and is returned whole. ".hidden" gives
     * "".
     */
    private String renameRootTitle(String title) {
        String extension = renameExtension(title);
        if (extension.length() == 0)
            return title;
        return title.substring(0, title.length() - extension.length());
    }

    /**
     * Only the text after the last dot counts: "a.tar.gz" gives ".gz". A trailing dot, or no dot
     * at all, gives "".
     */
    private String renameExtension(String title) {
        if (title == null)
            return "";
        int dot = title.lastIndexOf('.');
        if (dot == -1 || dot == title.length() - 1)
            return "";
        return title.substring(dot);
    }

    /**
     * Adds back the extension the dialog hid: typing "beach" for "photo.jpg" gives "beach.jpg".
     */
    private String renameWithExtension(String name, String extension) {
        if (extension.length() == 0)
            return name;
        return name + extension;
    }

    private boolean canRenameImage(SnapImage image) {
        if (image == null || m_snapAlbum == null)
            return false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (sharedPrefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
            return false;
        // Only an explicit false blocks renaming. A missing "editable" value still allows it.
        if (Boolean.FALSE.equals(image.get("editable")))
            return false;
        return PhotoUtils.isLocalType(image.m_data) || PhotoUtils.isService(image.m_data);
    }

    public void showSelectedImageInfo() {
        if (m_gallery == null || m_infoPanel == null)
            return;
        SnapImage image = (SnapImage)m_gallery.getSelectedItem();
        if (image == null)
            return;
        // The overlay and lights state is saved only when the panel first opens. Reopening it
        // while shown would otherwise record the state the panel itself set.
        boolean wasShowing = m_infoPanel.isShowing();
        if (!wasShowing) {
            m_restoreOverlayAfterInfo = m_overlayDisplayed;
            m_lightsOnBeforeInfo = mLightsOn;
        }
        // Any visible overlay is taken down through the same path as a tap before the panel is
        // shown.
        if (m_overlayDisplayed)
            onSingleTapUp();
        showPhotoInfoPanel(image);
        updateBottomToolbarVisibility();
        // The review prompt is offered only on a fresh open, not on a refresh of an open panel.
        if (!wasShowing)
            ReviewUtils.showInfo(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
    }

    private void showPhotoInfoPanel(final SnapImage image) {
        m_infoPanel.show(image.m_data, new PhotoInfoMetadataLoader() {
            @Override
            public PhotoMetadata load() {
                return Bravazo.loadMetadata(GalleryActivity.this, image);
            }
        });
        // On non-TV devices, a side panel gets lights out and a bottom panel gets lights on.
        if (!SDKHelper.isTV(this)) {
            if (m_infoPanel.usesSidePanel())
                lightsOut(findViewById(R.id.gallerylayout));
            else
                lightsOn(findViewById(R.id.gallerylayout));
        }
    }

    public void onGallerySwipeDismiss() {
        // The panel is closed first so it is not left open when back navigation runs.
        if (m_infoPanel != null && m_infoPanel.isShowing())
            m_infoPanel.dismiss();
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 1 is save and 2 is wallpaper, matching the requestPermissions calls below.
        // A denial or an empty result array does nothing.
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
        // From Android Q onward the save runs without asking for WRITE_EXTERNAL_STORAGE. Below Q
        // it waits for the permission result.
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
        // On TV every item goes to the overflow, so nothing is shown as an action button.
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
        // While a slideshow runs, overflow and refresh are hidden unless the tapToStop preference
        // is set.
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

    private void reorderGalleryBottomSheetForTV(ViewGroup sheet) {
        // Order matters: the second move uses info's new place. The result is zoom, info, then
        // startslideshow.
        moveBottomSheetItemBefore(sheet, R.id.action_info, R.id.action_startslideshow);
        moveBottomSheetItemBefore(sheet, R.id.action_zoom, R.id.action_info);
    }

    private void moveBottomSheetItemBefore(ViewGroup sheet, int itemId, int beforeItemId) {
        View item = sheet.findViewById(itemId);
        View beforeItem = sheet.findViewById(beforeItemId);
        if (item == null || beforeItem == null || item == beforeItem)
            return;
        // The target index is read only after removal. Removing an earlier child shifts later
        // indexes, so a lookup done before it would be off by one.
        sheet.removeView(item);
        int beforeIndex = sheet.indexOfChild(beforeItem);
        if (beforeIndex >= 0)
            sheet.addView(item, beforeIndex);
        else
            sheet.addView(item);
    }

}
