/*
 * Starts an ExoUtils preload for a video item, picking the data source by where the item lives.
 * doInBackground tries a network share first, then a local item by its URI, and otherwise the
 * Dropbox download endpoint with an OkHttp data source made for the item's path. Errors are logged
 * and swallowed, so callers only see the returned string or null.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.dropbox.core.DbxRequestConfig;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.MyHttpDataSource;
import com.bravazo.dropfolio.adapters.GalleryListAdapter;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.PhotoUtils;

public class PreloadVideoTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private String m_url = null;
    private SnapImage m_image = null;

    public PreloadVideoTask(Activity activity, String url, SnapImage image) {
        this.m_activity = activity;
        this.m_url = url;
        this.m_image = image;
        // Capabilities are loaded when the task is built, on the creating thread, before any
        // preload in doInBackground.
        ExoUtils.loadCapabilities();
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            if (isCancelled())
                return null;
            // The "name" field is matched on its suffix without regard to case: "Clip.MPG" returns
            // null and no preload starts.
            String ext = (String)m_image.get("name");
            if (ext != null && (ext.toLowerCase().endsWith(".mpg") || ext.toLowerCase().endsWith(".mpeg")))
                return null;
            if (PhotoUtils.isNetwork(m_image.m_data)) {
                DataSource.Factory factory = LoadSMBPhotos.exoSourceFactory(m_activity.getApplicationContext(), m_image.m_data);
                // A null factory skips the preload, yet "network" is still returned.
                if (factory != null)
                    ExoUtils.startPreload(m_activity.getApplicationContext(), (String)m_image.get("id"), "network", null, factory);
                return "network";
            }
            if (PhotoUtils.isLocal(m_image.m_data)) {
                String url = PhotoUtils.uri(m_image.m_data);
                ExoUtils.startPreload(m_activity.getApplicationContext(), (String)m_image.get("id"), url, null);
                return url;
            }

            // Only the Dropbox branch reaches here, and the shared credential is refreshed first
            // when it is near expiry, before any request is set up.
            if (Account.mCredential.aboutToExpire()) {
                Account.mCredential.refresh(new DbxRequestConfig("dfolio"));
            }
            // The url given to the constructor is replaced here by the download endpoint from
            // Constants.dropboxUrl.
            m_url = Constants.dropboxUrl("https://content.dropboxapi.com/2/files/download");
            boolean useCache = GalleryListAdapter.useVideoCache(m_activity instanceof GalleryActivity ? (GalleryActivity)m_activity : null, m_image);
            // The cache key is derived from the endpoint url and stays null when the adapter says
            // not to cache, so the preload then runs without a key.
            String cacheKey = useCache ? m_image.getVideoCacheKey(m_url) : null;
            Context context = m_activity.getApplicationContext();
            // The activity reference is dropped once its application context is taken; nothing
            // after this line uses it.
            m_activity = null;
            HttpDataSource.BaseFactory factory = new HttpDataSource.BaseFactory() {
                @Override
                protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                    // Each data source from this factory is made for the image's "path", and the
                    // default request properties passed in are not used.
                    return MyHttpDataSource.createDataSource((String)m_image.get("path"));
                }
            };
            ExoUtils.startPreload(context, (String)m_image.get("id"), m_url, cacheKey, factory);
        } catch (Exception e) {
            Bravazo.log("Alex -", e);
        }
        // Dropbox preloads and caught exceptions both end here with null.
        return null;
    }
}
