/*
 * Loads a thumbnail for an SMB item through a shared CommonGetImageAsyncTask, after first
 * preparing the target view. On the main thread the constructor clears the view, shows it and sets
 * a placeholder: a rounded drawable, or a dark color picked from the view's hash. After loading,
 * on Android O and later, the bitmap is resized to the view's larger side.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.ViewHolder;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;

public class SMBThumbGetImageAsyncTask extends SMBThumbBaseAsyncTask<Object, Void, Bitmap> {
    private CommonGetImageAsyncTask m_task = null;
    private boolean mRounded = false;

    public SMBThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView v, SnapAlbum album, SnapImage image, String access_token, int thumbSize, boolean isRounded) {
        // The view is changed only when the task is built on the main thread; elsewhere it is left
        // alone and mRounded stays false.
        if (v != null && Looper.myLooper() == Looper.getMainLooper()) {
            // Clearing first means a view that matches no case below shows nothing: hashCode() may
            // be negative, and a hash of -7 gives -7 % 3 = -1.
            v.setImageBitmap(null);
            mRounded = isRounded;
            v.setVisibility(View.VISIBLE);
            if (mRounded)
                v.setImageResource(R.drawable.rounded_thumbnail);
            else if (SDKHelper.isTV(activity)) {
                // placeholder shade picked per view while loading
                switch (v.hashCode() % 3) {
                    case 0:
                        v.setImageDrawable(new ColorDrawable(0xFF000000));
                        break;
                    case 1:
                        v.setImageDrawable(new ColorDrawable(0xFF131313));
                        break;
                    case 2:
                        v.setImageDrawable(new ColorDrawable(0xFF1F1F1F));
                        break;
                }
            } else {
                // Outside TV the three shades are darker grays than the TV set above.
                switch (v.hashCode() % 3) {
                    case 0:
                        v.setImageDrawable(new ColorDrawable(0xFF000000));
                        break;
                    case 1:
                        v.setImageDrawable(new ColorDrawable(0xFF0D0D0D));
                        break;
                    case 2:
                        v.setImageDrawable(new ColorDrawable(0xFF0A0A0A));
                        break;
                }
            }
        }
        // The common task is built after the placeholder is set, whatever thread the constructor
        // runs on.
        m_task = new CommonGetImageAsyncTask(this, activity, bravazo, v, album, image, access_token, thumbSize);

        // Under the same main-thread guard, a video item's ViewHolder marker is shown only when
        // the holder and its marker view exist.
        if (v != null && Looper.myLooper() == Looper.getMainLooper()) {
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
        Bitmap result = m_task.doInBackground(params);
        // From Android O on, the result is scaled to the view's larger side once the view has a
        // size; a 300 by 200 view gives 300, and an unmeasured 0 by 0 view keeps the loaded
        // bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (m_task.m_view != null) {
                int width = Math.max(m_task.m_view.getWidth(), m_task.m_view.getHeight());
                if (width > 0)
                    result = BitmapUtils.resizeBitmap(result, width);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        m_task.onPostExecute(result);
    }
}
