/*
 * Hands all loading and display to a CommonGetImageAsyncTask built with this task as its owner, so
 * the gallery base class gets the shared image logic; -1 is passed as its last argument.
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
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

public class GetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap> {
    private CommonGetImageAsyncTask m_task = null;


    public GetImageAsyncTask(Activity activity,
                             Bravazo bravazo,
                             ImageView view,
                             SnapAlbum album,
                             SnapImage image,
                             String size) {
        m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, size, -1);
        // In a GalleryActivity outside slideshow mode, a video item shows the holder's video
        // marker as soon as the task is built, before any loading.
        if (activity instanceof GalleryActivity  && !((GalleryActivity)activity).isSlideshow() && "video".equals(image.get("type"))) {
            // The view's tag must be a ViewHolder or null; a tag of any other type throws
            // ClassCastException here.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder != null && holder.m_video != null) {
                holder.m_video.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        return m_task.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        m_task.onPostExecute(bitmap);
    }
}
