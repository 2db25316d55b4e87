/*
 * Loads a cover bitmap for an album into an ImageView, falling back to the folder icon. The
 * constructor clears the view and paints a dark placeholder. In the background, the filename
 * remembered in the session string albumId + "RANDOM" (or, if there is none, one from
 * getRandomThumbnailFilename) is looked up in the album cache and then decoded from disk, and a
 * hit is remembered and cached. Otherwise the album's images are listed, and the first non-folder
 * image is loaded by running a thumbnail task's doInBackground inline on this same thread.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.util.List;

public class GetAlbumImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_album = null;
    private ImageView m_view = null;

    public GetAlbumImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album)
    {
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_view = view;

        if (view != null)
        {
            view.setImageBitmap(null);
            // TV devices get slightly lighter shades than other devices.
            if (SDKHelper.isTV(activity))
            {
                // The shade comes from hashCode % 3; a negative hash code gives -1 or -2, which
                // matches no branch, so the view is left cleared.
                int color = view.hashCode() % 3;
                if (color == 0)
                    view.setImageDrawable(new ColorDrawable(0xFF000000));
                else if (color == 1)
                    view.setImageDrawable(new ColorDrawable(0xFF131313));
                else if (color == 2)
                    view.setImageDrawable(new ColorDrawable(0xFF1F1F1F));
            }
            else
            {
                int color = view.hashCode() % 3;
                if (color == 0)
                    view.setImageDrawable(new ColorDrawable(0xFF000000));
                else if (color == 1)
                    view.setImageDrawable(new ColorDrawable(0xFF0D0D0D));
                else if (color == 2)
                    view.setImageDrawable(new ColorDrawable(0xFF0A0A0A));
            }
        }
    }

    protected Bitmap doInBackground(Object... params)
    {
        try
        {
            try
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
                // With folder thumbnails turned off, no bitmap is produced and onPostExecute shows
                // the folder icon without storing a marker.
                if (!preferences.getBoolean("folderThumbnail", true))
                    return null;

                String albumId = (String)m_album.get("id");
                String filename = SDKHelper.getSessionString(m_activity, albumId + "RANDOM");
                if (filename == null)
                {
                    filename = m_bravazo.getRandomThumbnailFilename(m_activity, albumId);
                }

                if (filename != null)
                {
                    Bitmap bitmap = m_bravazo.checkAlbumCache(filename);
                    if (bitmap == null)
                        bitmap = BitmapFactory.decodeFile(filename);
                    if (bitmap != null)
                    {
                        // Remembering the filename lets later tasks for this album reuse it
                        // without asking getRandomThumbnailFilename again.
                        SDKHelper.setSessionString(m_activity, albumId + "RANDOM", filename);
                        m_bravazo.putAlbumCache(filename, bitmap);
                        return bitmap;
                    }
                    // Cleared when neither the cache nor the file yields a bitmap, so the next
                    // attempt chooses again.
                    SDKHelper.setSessionString(m_activity, albumId + "RANDOM", null);
                }

                // Only the first non-folder image is tried, and its task's result is returned
                // directly.
                List<SnapImage> images = m_bravazo.getImages(m_activity, m_album, 0, false, (String)m_album.get("path"), true);
                if (images.size() > 0)
                {
                    for (SnapImage image : images)
                    {
                        if (!"folder".equals(image.get("type")))
                        {
                            // Network images are loaded by SMBThumbGetImageAsyncTask, and all
                            // others by ThumbGetImageAsyncTask.
                            if (PhotoUtils.isNetwork(image.m_data))
                                return new SMBThumbGetImageAsyncTask(m_activity, m_bravazo, m_view, m_album, image, "album", -1, false).doInBackground(params);
                            else
                                return new ThumbGetImageAsyncTask(m_activity, m_bravazo, m_view, m_album, image, "album", -1, false).doInBackground(params);
                        }
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                // Out-of-memory errors are caught here and only printed, not logged.
                e.printStackTrace();
            }
        }
        catch (Throwable e)
        {
        	// Throwables for which SystemUtils.exceptionContains finds "interrupted" are not
        	// logged.
        	if (!SystemUtils.exceptionContains(e, "interrupted"))
                Bravazo.log("Exception during GetAlbumImageAsyncTask", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        try
        {
            if (!isCancelled() && !isCancelled())
            {
                if (bitmap != null && !bitmap.isRecycled())
                    m_view.setImageBitmap(bitmap);
                else
                {
                    // The "FOLDER" marker is stored in place of a filename, so the next task for
                    // this album reads it as the remembered choice.
                    m_view.setImageResource(R.drawable.folder);

                    if (PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("folderThumbnail", true))
                        SDKHelper.setSessionString(m_activity, (String)m_album.get("id") + "RANDOM", "FOLDER");
                }
            }
        }
        catch (Throwable e)
        {
            Bravazo.log("", e);
        }
    }
}
