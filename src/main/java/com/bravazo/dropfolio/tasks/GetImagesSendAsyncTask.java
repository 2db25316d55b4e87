/*
 * Builds a share grant for each selected image on a background thread, then opens the system
 * chooser with one send-multiple intent that carries all the grants. After the chooser starts, the
 * share is recorded with ReviewUtils so the review flow can react.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.ShareMediaProvider;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ReviewUtils;

import java.util.ArrayList;
import java.util.List;

public class GetImagesSendAsyncTask extends CustomAsyncTask<Object, Void, ArrayList<ShareMediaProvider.Grant>> {
    private Activity m_activity;
    private List<SnapImage> m_images;
    private Bravazo m_bravazo;
    private UserException m_exception = null;
    private SnapAlbum m_album;
    private String m_type;

    public GetImagesSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_images = images;
        m_type = type;
    }

    @Override
    protected ArrayList<ShareMediaProvider.Grant> doInBackground(Object... params) {
        try {
            ArrayList<ShareMediaProvider.Grant> files = new ArrayList<>();
            for (SnapImage image : m_images) {
                // After cancellation, the remaining images get no grant, but the loop still runs
                // to its end and returns the grants made so far.
                if (!isCancelled())
                    files.add(DfolioShareMediaSource.grant(m_activity, image));
            }
            return files;
        } catch (UserException e) {
            m_exception = e;
        } catch (Throwable t) {
            Log.e(Constants.LOG_TAG, "Exception happened:", t);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<ShareMediaProvider.Grant> files) {
        ((IProgress)m_activity).stopProgress();
        if (isCancelled())
            return;
        // When a grant fails, the result is null, and when there were no images it is empty; in
        // both cases only the progress indicator is stopped and no chooser opens.
        if (files != null && files.size() > 0) {
            Intent sendIntent = ShareMediaProvider.buildSendMultipleIntent(m_activity, files);
            String startOf = m_activity.getResources().getString(R.string.menu_send);
            m_activity.startActivity(Intent.createChooser(sendIntent, startOf));
            ReviewUtils.sharePhoto(m_activity, SDKHelper.isTV(m_activity));
        }
    }
}
