/*
 * Deletes either an album or a single image off the UI thread, then shows an error dialog or
 * refreshes the owning activity. Album deletions and non-local images go through the album or
 * image operations with the stored path, while local images go through PhotoUtils.delete. A local
 * delete that returns false counts as deferred: the image stays in the static mPendingImage, which
 * DeletePhotosAsyncTask also uses, and no refresh follows, so deletePendingImage can later start a
 * fresh task for it. The owning activity must implement IProgress, and also IRefresh unless it is
 * a ThumbnailActivity deleting an album.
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
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.SnapImageOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class DeleteAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
    private boolean m_album = false;
    private UserException m_exception = null;
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private String mPath;
    private SnapImage mImage;
    private boolean mDeleteDeferred = false;
    /**
     * Static so it outlives the task; it is set before a local delete and cleared only when that
     * delete returns true.
     */
    public static SnapImage mPendingImage = null;

    public DeleteAsyncTask(Activity activity, Bravazo bravazo, boolean album, String path, SnapImage image)
    {
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        mPath = path;
        mImage = image;
    }

    protected Object doInBackground(Object... params)
    {
        try
        {
            if (!isCancelled())
            {
                if (m_album)
                    SnapAlbumOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), mPath);
	            else if (PhotoUtils.isLocal(mImage.m_data))
	            {
		            // Stored before the call so the image stays recorded if PhotoUtils.delete
		            // returns false or throws.
		            mPendingImage = mImage;
		            boolean result = PhotoUtils.delete(m_activity, mImage.m_data);
		            mDeleteDeferred = !result;
		            if (result)
		            	mPendingImage = null;
	            }
                else
                    SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), mPath);
            }
        }
        catch (UserException e)
        {
            m_exception = e;
        }
        catch (Throwable e)
        {
            Bravazo.log("", e);
            // Any other failure is wrapped so onPostExecute can show the generic unexpected-error
            // text with the original throwable as its cause.
            m_exception = new UserException(R.string.error_unexpected, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object empty)
    {
        ((IProgress)m_activity).stopProgress();
        if (!isCancelled())
        {
            if (m_exception != null)
            {
            	String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
            	if (message != null)
            		SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
            	else
            	{
	                // The reason falls back from the cause's localized message to its plain
	                // message and then to its toString, and stays null when there is no cause.
	                String reason = null;
	                if (m_exception.getCause() != null)
	                {
	                    reason = m_exception.getCause().getLocalizedMessage();
	                    if (reason == null)
	                    {
	                        reason = m_exception.getCause().getMessage();
	                        if (reason == null)
	                            reason = m_exception.getCause().toString();
	                    }
	                }
	                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), reason);
            	}
            }
            else
            {
                // A deferred local delete skips the refresh.
                if (!isCancelled() && !mDeleteDeferred)
                {
                    // Deleting an album from a ThumbnailActivity returns RESULT_REFRESH to the
                    // caller and closes that screen instead of refreshing it.
                    if (m_album && m_activity instanceof ThumbnailActivity)
                    {
                        m_activity.setResult(Constants.RESULT_REFRESH);
                        m_activity.finish();
                    }
                    else
                        ((IRefresh)m_activity).refresh();
                }
            }
        }
    }
    
    static public void deletePendingImage(Activity activity, Bravazo bravazo)
    {
	    if (mPendingImage != null)
	    {
		    // The empty path is not read on the local-image branch, and mPendingImage stays set
		    // until the new task's delete returns true.
		    DeleteAsyncTask task = new DeleteAsyncTask(activity, bravazo, false, "", mPendingImage);
		    task.execute();
	    }
    }
	static public boolean hasPendingImage()
	{
		return mPendingImage != null;
	}
	static public void clearPendingImage()
	{
		mPendingImage = null;
	}
}
