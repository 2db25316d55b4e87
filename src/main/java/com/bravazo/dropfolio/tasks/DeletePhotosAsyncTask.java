/*
 * Deletes a list of images in the background, shows per-photo progress in a MaterialDialog, then
 * shows an error dialog or refreshes the owning activity. On Android API R and later, when the
 * first image is local, all images go to a single LoadLocalPhotos.deleteMultiple call. Otherwise
 * each image is deleted in turn: local ones through LoadLocalPhotos.delete, the rest through
 * SnapImageOperations by id. A false result from a local delete marks the deletion deferred and
 * suppresses the refresh; in the per-image path it also leaves that image in
 * DeleteAsyncTask.mPendingImage.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.IRefresh;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapImageOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.List;

public class DeletePhotosAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
    private boolean m_album = false;
    private UserException m_exception = null;
    private MaterialDialog m_progress = null;
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private List<SnapImage> m_images;
    private int m_count = 1;
    private boolean mDeleteDeferred = false;

    public DeletePhotosAsyncTask(Activity activity, Bravazo bravazo, List<SnapImage> images, MaterialDialog progress)
    {
        m_activity = activity;
        m_bravazo = bravazo;
        m_images = images;
        m_progress = progress;
    }

    protected Object doInBackground(Object... params)
    {
        try
        {
            if (!isCancelled())
            {
	            // Only the first image's type decides this branch, and the rest of the list is
	            // passed along without its own check.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && m_images.size() > 0 && PhotoUtils.getType(m_images.get(0).m_data) == PhotoUtils.TYPE_LOCAL)
	            {
		            ArrayList list = new ArrayList<>();
		            for (SnapImage image: m_images)
		            {
		            	list.add(image.m_data);
		            }
		            boolean result = LoadLocalPhotos.deleteMultiple(m_activity, list);
		            mDeleteDeferred = !result;
	            }
				else
				{
					// m_count is the 1-based position of the photo being deleted, used only for
					// the progress text.
					m_count = 1;
					for (SnapImage image : m_images)
					{
						// Copied into a final local because the Runnable runs later on the UI
						// thread while m_count keeps changing; with 3 images it posts "Deleting
						// photo 1 of 3 from Dropbox...", then 2, then 3.
						final int position = m_count;
						m_activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								m_progress.setContent("Deleting photo " + position + " of " + m_images.size() + " from Dropbox...");
							}
						});
						if (PhotoUtils.isLocal(image.m_data))
						{
							// Set before the call so the shared pending slot names this image if
							// the local delete does not return true.
							DeleteAsyncTask.mPendingImage = image;
							boolean result = LoadLocalPhotos.delete(m_activity, image.m_data);
							mDeleteDeferred = !result;
							// A false result stops the loop, so later images in the list are not
							// deleted by this task.
							if (!result)
								return null;
							DeleteAsyncTask.mPendingImage = null;
						}
						else
							SnapImageOperations.delete(m_activity.getBaseContext(), m_bravazo.getAccount(), (String)image.get("id"));
						m_count += 1;
					}
				}
            }
        }
        catch (UserException e)
        {
            m_exception = e;
        }
        catch (Throwable e)
        {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
            // The cause is attached so onPostExecute can fall back to its message as the reason.
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(e);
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
	                // Reason order is the cause's localized message, then its message, then its
	                // toString; it stays null without a cause.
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
                // A deferred delete skips the refresh.
                if (!isCancelled() && !mDeleteDeferred)
                    ((IRefresh)m_activity).refresh();
            }
        }
    }
}
