/*
 * Loads a full image for an SMB gallery item by handing both the background work and the UI update
 * to a CommonGetImageAsyncTask that keeps this task as its owner.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.ViewHolder;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.SMBGalleryBaseAsyncTask;

public class SMBGetImageAsyncTask  extends SMBGalleryBaseAsyncTask<Object, Void, Bitmap> {
    private CommonGetImageAsyncTask m_task = null;

    public SMBGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView v, SnapAlbum album, SnapImage image, String access_token) {
        // -1 is passed as the size, where the thumbnail task passes the caller's thumbSize.
        m_task = new CommonGetImageAsyncTask(this, activity, bravazo, v, album, image, access_token, -1);

        // In a GalleryActivity that is not running a slideshow, a video item's marker in the
        // view's ViewHolder is shown as soon as the task is built.
        if (activity instanceof GalleryActivity && !((GalleryActivity)activity).isSlideshow()) {
            boolean isVideo = "video".equals(image.get("type"));
            if (isVideo) {
                ViewHolder holder = (ViewHolder)v.getTag();
                if (holder != null && holder.m_video != null)
                    holder.m_video.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        return m_task.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        m_task.onPostExecute(result);
    }
}
