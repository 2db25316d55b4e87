/*
 * Loads the images of the activity's current album on a background thread, drops those below the
 * activity's rating filter or without a matching tag, and hands the list to the activity's grid. A
 * task built with an existing list is a silent background refresh: it compares the new list with
 * the old one and touches the adapter only when they differ, and it only logs errors. A task built
 * with the refresh and invalidate flags is a foreground load: it stops the activity's progress
 * indicator, shows an error or filter dialog when needed, and either fills the existing adapter or
 * calls populate.
 */
package com.bravazo.dropfolio.tasks;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.adapters.ListItemAdapter;
import com.bravazo.dropfolio.adapters.ThumbnailListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * doInBackground stores any failure in m_exception instead of throwing, so onPostExecute can tell
 * an error from a list that filtering emptied.
 */
public class GetImagesAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>> {
    private ThumbnailActivity m_activity;
    private UserException m_exception = null;
    private boolean m_refresh;
    private boolean m_invalidate = false;
    /**
     * Non-null only for a background refresh; it is the list shown now, compared element by
     * element with the new result.
     */
    private List<SnapImage> m_existing;
    private String m_deferredTitle = null;

    /**
     * Background-refresh constructor: it always asks the server for fresh data and leaves
     * m_invalidate false.
     */
    public GetImagesAsyncTask(ThumbnailActivity activity, List<SnapImage> existing) {
        m_activity = activity;
        m_refresh = true;
        m_existing = existing;
        Bravazo.log("Doing background refresh...");
    }

    /**
     * Foreground constructor: m_existing stays null, so onPostExecute takes the user-visible path
     * with dialogs.
     */
    public GetImagesAsyncTask(ThumbnailActivity activity, boolean refresh, boolean invalidate) {
        m_activity = activity;
        m_refresh = refresh;
        m_invalidate = invalidate;
    }

    @Override
    protected List<SnapImage> doInBackground(Object... params) {
        List<SnapImage> images = null;
        try {
            SnapAlbum album = m_activity.getSmugAlbum();
            boolean isContact = album.isContact();
            boolean isGroup = album.isGroup();
            boolean isSearch = album.isSearch();
            // The album list is reloaded first only for a foreground refresh of a non-local,
            // ordinary album; contact, group and search albums skip that step.
            if (!PhotoUtils.isLocal(album.m_data) && m_refresh && m_existing == null && !isContact && !isGroup && !isSearch) {
                m_activity.getBravazo().getAlbums(m_activity, 0, true, true, false, LocalTabHelper.TYPE_SERVICE);
            }
            images = m_activity.getBravazo().getImages(m_activity, album, 0, m_refresh, "");
        } catch (UserException e) {
            // A UserException is kept as is; any other Throwable is wrapped in error_unexpected
            // with the original as its cause.
            m_exception = e;
        } catch (Throwable t) {
            Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask", t);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(t);
        }
        // The copy means the removals below never change the list that getImages returned.
        if (images != null)
            images = new ArrayList<SnapImage>(images);
        if (images != null && images.size() != 0) {
            int filter = m_activity.getRatingFilter();
            // Iterating over a snapshot while removing from images avoids a
            // ConcurrentModificationException; with a filter of 3, images rated 2, 3 and 5 keep
            // only the 3 and the 5.
            if (filter > 0 && images != null) {
                ArrayList<SnapImage> temp = new ArrayList<SnapImage>(images);
                Iterator<SnapImage> iterator = temp.listIterator();
                while (iterator.hasNext()) {
                    SnapImage item = iterator.next();
                    String id = (String) item.get("id");
                    int rating = m_activity.getRating(id);
                    if (rating < filter) {
                        images.remove(item);
                    }
                }
            }
            String tagFilter = m_activity.getTagFilter();
            if (tagFilter.length() > 0 && images != null) {
                // Only the keys are used, as a set of space-separated filter words, so a repeated
                // word counts once.
                Map<String, String> tagFilters = new HashMap<String, String>();
                StringTokenizer st = new StringTokenizer(tagFilter, " ");
                while (st.hasMoreElements()) {
                    String t = st.nextToken();
                    tagFilters.put(t, null);
                }
                ArrayList<SnapImage> temp = new ArrayList<SnapImage>(images);
                Iterator<SnapImage> iterator = temp.listIterator();
                while (iterator.hasNext()) {
                    SnapImage item = iterator.next();
                    if (!GetImagesAsyncTask.matchFilter(tagFilters, (String) item.get("tags"))) {
                        images.remove(item);
                    }
                }
            }
            // A list that filtering emptied becomes null, which onPostExecute reads as "nothing
            // matches the filter"; an album that was empty to begin with still returns an empty
            // list and shows the empty-folder view.
            if (images != null && images.size() == 0)
                return null;
        }
        return images;
    }

    @Override
    protected void onPostExecute(List<SnapImage> result) {
        // this is a background refresh of an existing dataset
        if (result != null && m_exception == null && m_existing != null) {
            try {
                Bravazo.log("Finishing background refresh...");
                if (result.size() > 0)
                    m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
                else
                    m_activity.findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
                // Lists of equal size whose items are all equal by equals() leave the grid
                // untouched, so an unchanged refresh causes no redraw.
                if (result.size() == m_existing.size()) {
                    boolean same = true;
                    for (int i = 0, cnt = result.size(); i < cnt; i++) {
                        if (!result.get(i).equals(m_existing.get(i))) {
                            same = false;
                            break;
                        }
                    }
                    if (same) {
                        return;
                    }
                }
                // The adapter is updated only while the activity is alive; a list adapter takes an
                // array, any other adapter is cast to ThumbnailListAdapter and takes the list.
                if (!m_activity.isFinishing() && !m_activity.isDestroyed()) {
                    Bravazo.log("Background refresh found differences...");
                    if (m_activity.getGridView() != null && m_activity.getGridView().getAdapter() != null) {
                        if (m_activity.getGridView().getAdapter() instanceof ListItemAdapter) {
                            SnapImage[] array = new SnapImage[result.size()];
                            result.toArray(array);
                            ((ListItemAdapter) m_activity.getGridView().getAdapter()).setImages(array);
                            ((ListItemAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
                        } else {
                            ((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).setImages(result);
                            ((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
        } else {
            // if this was a background refresh, just log the exception
            if (m_existing != null) {
                if (m_exception != null) {
                    Bravazo.log("", m_exception);
                }
                return;
            }
            m_activity.stopProgress();
            // Null without an error means the filters removed every image, or that getImages gave
            // null: the rating filter is reset and the filter dialog is offered again.
            if (result == null && m_exception == null) {
                Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
                m_activity.resetRatingFilter();
                try {
                    m_activity.showDialog(R.id.filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (result == null && m_exception != null) {
                // A message from exceptionMessage is shown in a plain dialog; otherwise the
                // error's resource text is shown with the cause's localized message, and
                // dismissing it closes the activity.
                String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
                if (message != null) {
                    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, message));
                } else {
                    String errorMessage = null;
                    if (m_exception.getCause() != null)
                        errorMessage = m_exception.getCause().getLocalizedMessage();
                    Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_activity.finish();
                        }

                    }, errorMessage);
                }
                return;
            }
            if (result.size() > 0)
                m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
            else
                m_activity.findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);

            if (m_deferredTitle != null)
                m_activity.setTitle(m_deferredTitle);
            // With invalidate set, the data is swapped into the existing adapter; otherwise
            // populate builds the grid from the result.
            if (m_invalidate && m_activity.getGridView() != null && m_activity.getGridView().getAdapter() != null) {
                if (m_activity.getGridView().getAdapter() instanceof ListItemAdapter) {
                    SnapImage[] array = new SnapImage[result.size()];
                    result.toArray(array);
                    ((ListItemAdapter) m_activity.getGridView().getAdapter()).setImages(array);
                    ((ListItemAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
                } else {
                    ((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).setImages(result);
                    ((ThumbnailListAdapter) m_activity.getGridView().getAdapter()).notifyDataSetChanged();
                }
            } else {
                m_activity.populate(result);
            }
        }
    }

    /**
     * Splits the image's tags on spaces and commas and returns true on the first token that is a
     * key of tagFilters; matching is exact and case-sensitive, so tags "beach, sunset" with filter
     * words "sunset dog" match on "sunset".
     */
    static public boolean matchFilter(Map<String, String> tagFilters, String t) {
        StringTokenizer st = new StringTokenizer(t, " ,");
        while (st.hasMoreElements()) {
            String f = st.nextToken();
            if (f != null)
                f = f.trim();
            if (tagFilters.containsKey(f)) {
                return true;
            }
        }
        return false;
    }
}
