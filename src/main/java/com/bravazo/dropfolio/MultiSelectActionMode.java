/*
 * Drives the contextual action bar shown while several thumbnails are selected in
 * ThumbnailActivity. The menu is inflated once, then refreshed on each prepare call from the
 * activity's current selection and the "readonly" preference, which decide which bulk actions are
 * visible and enabled. Item clicks are forwarded to the matching bulk method on the activity and,
 * except for select-all, end the mode. Ending the mode in any way calls back into the activity to
 * leave multi-select.
 */
package com.bravazo.dropfolio;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;

public class MultiSelectActionMode implements ActionMode.Callback {
    /**
     * Owning activity; it supplies the selection and performs every bulk action.
     */
    private ThumbnailActivity m_activity = null;

    public MultiSelectActionMode(ThumbnailActivity activity) {
        m_activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.multiplemenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Visibility is recomputed from scratch on every call, so the read-only defaults below are
        // applied first and then narrowed by what is selected.
        List<SnapImage> selection = m_activity.getSelection();
        MenuItem selectAll = menu.findItem(R.id.selectAll);
        MenuItem copy = menu.findItem(R.id.copyMultiple);
        MenuItem move = menu.findItem(R.id.moveMultiple);
        MenuItem delete = menu.findItem(R.id.deleteMultiple);
        MenuItem share = menu.findItem(R.id.shareMultiple);
        MenuItem download = menu.findItem(R.id.exportMultiple);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
        copy.setVisible(!prefs.getBoolean("readonly", false));
        move.setVisible(!prefs.getBoolean("readonly", false));
        delete.setVisible(!prefs.getBoolean("readonly", false));
        if (selection.size() != 0) {
            boolean isService = true;
            boolean isFolder = false;
            // isService ends true only if every item checked is a service item. The loop stops at
            // the first folder, which loses nothing: isFolder alone leads to the same hidden copy
            // and move.
            for (SnapImage image : selection) {
                if (!PhotoUtils.isService(image.m_data))
                    isService = false;
                if ("folder".equals(image.get("type"))) {
                    isFolder = true;
                    break;
                }
            }
            copy.setVisible(!isFolder && !prefs.getBoolean("readonly", false));
            move.setVisible(!isFolder && !prefs.getBoolean("readonly", false));
            share.setVisible(!isFolder);
            download.setVisible(!isFolder);
            copy.setEnabled(true);
            move.setEnabled(true);
            delete.setEnabled(true);
            share.setEnabled(true);
            download.setEnabled(true);
            // Example: two items, one not a service item, no folders: copy and move are hidden and
            // delete keeps showing under the shared library's delete title. On Android 10 (API 29)
            // delete is hidden too.
            if (!isService || isFolder) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    delete.setVisible(false);
                }
                copy.setVisible(false);
                move.setVisible(false);
                delete.setTitle(com.bravazo.sharedlibrary.R.string.action_delete);
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } else {
            // An empty selection keeps the items in place but disabled.
            copy.setEnabled(false);
            move.setEnabled(false);
            delete.setEnabled(false);
            share.setEnabled(false);
            download.setEnabled(false);
        }

        if (m_activity.isSelectAll()) {
            selectAll.setTitle(R.string.menu_selectall);
        } else {
            selectAll.setTitle(R.string.menu_deselectall);
        }
        // The selected-count format string receives the selection size, e.g. 3.
        mode.setTitle(String.format(m_activity.getResources().getString(R.string.ef_selected), selection.size()));
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        m_activity.disableMultiselect();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.copyMultiple) {
            m_activity.copyMultiple();
            mode.finish();
            return true;
        } else if (itemId == R.id.moveMultiple) {
            m_activity.moveMultiple();
            mode.finish();
            return true;
        } else if (itemId == R.id.shareMultiple) {
            m_activity.shareMultiple();
            mode.finish();
            return true;
        } else if (itemId == R.id.deleteMultiple) {
            m_activity.deleteMultiple();
            mode.finish();
            return true;
        } else if (itemId == R.id.exportMultiple) {
            m_activity.downloadMultiple();
            mode.finish();
            return true;
        } else if (itemId == R.id.cancel) {
            m_activity.disableMultiselect();
            mode.finish();
            return true;
        } else if (itemId == R.id.selectAll) {
            // Select-all is handled by the activity's options handler and leaves the mode open, so
            // the new selection can still be acted on.
            m_activity.onOptionsItemSelected(item);
            return true;
        }
        return false;
    }
}
