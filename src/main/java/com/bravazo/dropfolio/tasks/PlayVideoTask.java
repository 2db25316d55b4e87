/*
 * Works out the URL a video should play from, then starts playback in the list adapter, on the
 * thumbnail screen, or through the gallery slideshow. When casting, or when VideoUtils reports VLC
 * for the file name, it uses a Dropbox temporary link, reusing the one cached on the image while
 * it is younger than the remotely configured lifetime. Otherwise it refreshes the credential if it
 * is close to expiry and uses the Dropbox download endpoint. The static mActiveTask marks the
 * running task during a gallery slideshow and is cleared on completion, error or cancellation.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.dropbox.core.DbxRequestConfig;
import com.bravazo.dropfolio.CastActivity;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.adapters.GalleryListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.VideoUtils;

import java.io.File;

public class PlayVideoTask extends CustomAsyncTask<Object, Void, Object>
{
    /**
     * Set only when the activity is a GalleryActivity in slideshow mode. It is cleared in
     * onPostExecute, in onCancelled and on a background exception.
     */
    public static PlayVideoTask mActiveTask = null;
    
    private Exception m_exception = null;
    private Activity m_activity = null;
    private GalleryListAdapter m_adapter = null;
    private View m_view = null;
    /**
     * Starts as the path the caller passed in and is replaced in doInBackground by the URL
     * actually played.
     */
    private String m_url = null;
    private SnapImage m_image = null;
    private SnapAlbum m_album = null;

    public PlayVideoTask(Activity activity, GalleryListAdapter adapter, View view, String url, SnapAlbum album, SnapImage image)
    {
        m_activity = activity;
        m_adapter = adapter;
        m_view = view;
        m_url = url;
        m_image = image;
        m_album = album;
        if (activity instanceof GalleryActivity && ((GalleryActivity)activity).isSlideshow())
        {
            mActiveTask = this;
        }
    }
    
    protected Object doInBackground(Object... params)
    {
        try
        {
            if (!isCancelled())
            {
                if (CastActivity.isCasting() || VideoUtils.isVLC(m_activity, (String)m_image.get("name")))
                {
                    Long lastTime = (Long)m_image.get("last_temp_link_time");
                    if (lastTime != null)
                    {
                        long diff = System.currentTimeMillis() - lastTime;
                        // The setting is in seconds and is scaled to milliseconds. With 3600, a
                        // link stored 600000 ms ago is reused and one stored two hours ago is not.
                        // diff > 0 rejects a stored time that lies in the future.
                        if (diff > 0 && diff < RemoteConfig.number("dropbox_temp_link_time") * 1000)
                        {
                            m_url = (String)m_image.get("last_temp_link");
                            if (m_url != null)
                            {
                                // Returns early with the cached link and leaves the stored link
                                // and time unchanged.
                                return null;
                            }
                        }
                    }
                    m_url = Account.getDropBoxClient().files().getTemporaryLink(m_url).getLink();
                    // The new link and its creation time are cached on the image for later plays
                    // within the lifetime.
                    m_image.put("last_temp_link", m_url);
                    m_image.put("last_temp_link_time", System.currentTimeMillis());
                }
                else
                {
                    // The shared credential is refreshed when it is near expiry, before the
                    // download endpoint is handed back.
                    if (Account.mCredential.aboutToExpire())
                        Account.mCredential.refresh(new DbxRequestConfig("dfolio"));
                    m_url = Constants.dropboxUrl("https://content.dropboxapi.com/2/files/download");
                }
            }
        }
        catch (Exception e)
        {
            Bravazo.log("Dev -", e);
            m_exception = e;
            mActiveTask = null;
        }
        return null;
    }

    protected void onPostExecute(Object result)
    {
        ((IProgress)m_activity).stopProgress();
        
        // After a cancel during a slideshow, the slideshow moves on through videoSlideShow instead
        // of stalling.
        if (isCancelled())
        {
                mActiveTask = null;
                if (m_activity instanceof GalleryActivity && ((GalleryActivity)m_activity).isSlideshow())
                    ((GalleryActivity)m_activity).videoSlideShow();
                return;
        }

        // On error the progress layout is hidden. A slideshow skips to its next item without a
        // dialog, and any other screen shows an error dialog.
        if (m_exception != null)
        {
                mActiveTask = null;
            //errored out
            View v = m_activity.findViewById(R.id.progresslayout);
            if (v != null)
                v.setVisibility(View.GONE);
            // The cause text falls back from the localized message to the plain message to
            // toString().
            String cause = null;
            if (m_exception.getCause() != null)
            {
                cause = m_exception.getCause().getLocalizedMessage();
                if (cause == null)
                {
                    cause = m_exception.getCause().getMessage();
                    if (cause == null)
                    {
                        cause = m_exception.getCause().toString();
                    }
                }
                
            }
            
            if (m_activity instanceof GalleryActivity && ((GalleryActivity)m_activity).isSlideshow())
                ((GalleryActivity)m_activity).videoSlideShow();
            else
            {
                String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
                if (msg != null)
                {
                    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), msg);
                }
                else
                    Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected, cause);
            }
            
        }
        else
        {
            if (m_adapter != null)
            {
                // With no URL the slideshow is advanced instead; this branch casts the activity to
                // GalleryActivity.
                if (m_url != null)
                    m_adapter.playVideo(m_view, m_url);
                else
                    ((GalleryActivity)m_activity).videoSlideShow();
            }
            else
            {
                // Without an adapter, playback starts only from ThumbnailActivity or
                // SelectAlbumActivity, which are cast to CastActivity. Any other activity gets no
                // playback.
                if (m_activity instanceof ThumbnailActivity || m_activity instanceof SelectAlbumActivity)
                {
                    ThumbnailActivity.playVideo((CastActivity)m_activity, m_url, m_album, m_image);
                }
            }
        }
        mActiveTask = null;
    }
    
    /**
     * The "clearedVideoCache" flag is saved before deleting, so the purge runs at most once per
     * preference store, even when deleting fails. Any error is swallowed.
     */
    public void deleteCache(Context context)
    {
        try 
        {
            SharedPreferences cachePrefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
            boolean executed = cachePrefs.getBoolean("clearedVideoCache", false);
            if (!executed)
            {
                SharedPreferences.Editor cacheEditor = cachePrefs.edit();
                cacheEditor.putBoolean("clearedVideoCache", true);
                cacheEditor.apply();
                File dir = context.getCacheDir();
                deleteDir(dir);
            }
        } 
        catch (Throwable e) 
        {
        }
    }
    
    /**
     * Deletes depth-first, removing children before their parent. It returns false at the first
     * failure and leaves the remaining entries in place, and it also returns false for null or for
     * a path that is neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) 
    {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
        {
            return dir.delete();
        }
        else
        {
            return false;
        }
    }
    @Override
    public void onCancelled()
    {
        // Clears the static reference so a cancelled task does not stay marked as active.
        mActiveTask = null;
        super.onCancelled();
    }
}
