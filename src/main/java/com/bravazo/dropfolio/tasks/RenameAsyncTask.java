/*
 * Renames an item either on the device or through the remote account, then rewrites the item's
 * name fields and refreshes the calling activity. A local rename that returns false leaves the
 * item and new name in two static fields, and renamePendingImage later starts a fresh task for
 * that pair; any exception clears them. onPostExecute, on the UI thread, shows an error dialog or,
 * when the rename neither failed nor was deferred, notifies the activity.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.IRefresh;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapImageOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;

public class RenameAsyncTask extends CustomAsyncTask<Object, Void, Object> {

    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private SnapImage m_image = null;
    private String m_newName = null;
    private UserException m_exception = null;
    /**
     * Static, so a deferred local rename outlives this task; only one pending pair is kept, and a
     * later deferral overwrites it.
     */
    public static SnapImage mPendingImage = null;
    public static String mPendingName = null;
    /**
     * Set when a local rename returns false; onPostExecute then skips the completion callback and
     * the refresh.
     */
    private boolean mRenameDeferred = false;

    public RenameAsyncTask(Activity activity, Bravazo bravazo, SnapImage image, String newName) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_image = image;
        m_newName = newName;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            if (isCancelled())
                return null;

            if (PhotoUtils.isLocalType(m_image.m_data)) {
                // The pair is stored before the rename runs, so it is already pending if
                // PhotoUtils.rename returns false.
                mPendingImage = m_image;
                mPendingName = m_newName;
                boolean success = PhotoUtils.rename(m_activity, m_image.m_data, m_newName);
                mRenameDeferred = !success;
                if (success) {
                    clearPendingImage();
                    updateImageName(m_image, m_newName);
                }
            }
            else {
                String pathLower = (String)m_image.get("path");
                // Items without a "path" fall back to their "id" as the path to rename.
                if (pathLower == null)
                    pathLower = (String)m_image.get("id");
                String newPath = SnapImageOperations.rename(m_activity.getBaseContext(), m_bravazo.getAccount(), pathLower, m_newName);

                // Both "path" and "id" take the new path returned by the rename, so later lookups
                // by either field find the renamed item.
                m_image.put("path", newPath);
                m_image.put("id", newPath);
                updateImageName(m_image, m_newName);
            }
        } catch (UserException e) {
            clearPendingImage();
            m_exception = e;
        } catch (Throwable th) {
            clearPendingImage();
            Bravazo.log("", th);
            m_exception = new UserException(R.string.error_unexpected, th);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        ((IProgress)m_activity).stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                String extras = null;
                // exceptionMessage is tried first; only when it yields null is the cause's text
                // used as extras, falling back from the localized message to the message to
                // toString().
                String message = PhotoUtils.exceptionMessage(m_activity, m_exception, extras);
                if (message != null) {
                    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
                } else {
                    if (m_exception.getCause() != null) {
                        extras = m_exception.getCause().getLocalizedMessage();
                        if (extras == null) {
                            extras = m_exception.getCause().getMessage();
                            if (extras == null) {
                                extras = m_exception.getCause().toString();
                            }
                        }
                    }

                    Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), extras);
                }
            } else if (!isCancelled() && !mRenameDeferred) {
                // A ThumbnailActivity is handed the renamed item, then the activity, which must
                // implement IRefresh, is refreshed.
                if (m_activity instanceof ThumbnailActivity)
                    ((ThumbnailActivity)m_activity).onRenameComplete(m_image);
                ((IRefresh)m_activity).refresh();
            }
        }
    }

    public static void renamePendingImage(Activity activity, Bravazo bravazo) {
        // Does nothing when no rename is pending; the pair is not cleared here but by the new task
        // once it succeeds or throws.
        if (mPendingImage != null)
            new RenameAsyncTask(activity, bravazo, mPendingImage, mPendingName).execute();
    }

    public static boolean hasPendingImage() {
        return mPendingImage != null;
    }

    public static void clearPendingImage() {
        mPendingImage = null;
        mPendingName = null;
    }

    /**
     * The new name goes into "name", "title" and "filename" always, into "description" only when
     * one already exists, and "ext" is set from the name's extension.
     */
    public static void updateImageName(SnapImage image, String imageName) {
        image.put("name", imageName);
        image.put("title", imageName);
        image.put("filename", imageName);
        if (image.get("description") != null)
            image.put("description", imageName);
        image.put("ext", StringUtils.getFileExtension(imageName));
    }
}
