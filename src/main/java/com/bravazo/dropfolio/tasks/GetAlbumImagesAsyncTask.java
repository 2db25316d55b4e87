/*
 * Warms album cover caches for a batch of albums by running GetAlbumImageAsyncTask's background
 * work inline, one album after another on this task's thread, with no view attached. Nothing is
 * done on TV devices, and onPostExecute does nothing.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;

public class GetAlbumImagesAsyncTask extends AlbumBaseAsyncTask<Object, Void, Bitmap>
{
    private UserException m_exception = null;
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_albums[] = null;

    public GetAlbumImagesAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum albums[])
    {
        m_activity = activity;
        m_bravazo = bravazo;
        m_albums = albums;
    }

    protected Bitmap doInBackground(Object... params)
    {
        try
        {
            PreferenceManager.getDefaultSharedPreferences(m_activity);
            if (SDKHelper.isTV(m_activity))
                return null;

            int index = 0;
            for (SnapAlbum album : m_albums)
            {
                new GetAlbumImageAsyncTask(m_activity, m_bravazo, null, album).doInBackground();

                index += 1;
                // The check follows the increment, so at most 17 albums are processed: after the
                // 17th, index is 17 and the method returns.
                if (index > 16)
                    return null;
            }
        }
        catch (Throwable e)
        {
            Bravazo.log("Exception happened during getAlbumsAsyncTask", e);
        }
        return null;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
    }
}
