/*
 * Walks the album tree in the background, fetching each album's image listing ahead of a slideshow
 * and recording which albums hold photos. A counter kept in default shared preferences allows at
 * most four attempts, and no further attempt runs once a run finishes without a failed fetch.
 * inspectAlbum recurses into folder entries, counts photos at each level and below, and cuts short
 * a deep level that shows many empty subfolders; both limits come from remote config. A small
 * static executor is exposed for callers to run tasks on.
 */
package com.bravazo.dropfolio.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.RemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PrefetchSlideshowTask extends AsyncTask<Object, Void, Object>
{
    /**
     * These defaults are overwritten from remote config in the constructor.
     */
    public long mMaxEmptyPeers = 5;
    public long mMaxEmptyDepth = 2;

    /**
     * The queue is bounded at 1024. With one core thread, the second thread starts only after the
     * queue fills, and once both threads are busy and the queue is full, ThreadPoolExecutor
     * rejects new tasks by default.
     */
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(1024);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() 
    {
        private final AtomicInteger mCount = new AtomicInteger(1);
    
        public Thread newThread(Runnable r) 
        {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    public static final ThreadPoolExecutor sExecutor ;
    static
    {
        // A keep-alive of Integer.MAX_VALUE seconds means the extra thread practically never times
        // out.
        sExecutor = new ThreadPoolExecutor(1, 2, Integer.MAX_VALUE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
    }

    private Bravazo m_bravazo = null;
    private SnapAlbum[] m_albums = null;
    private Context m_activity = null;
    /**
     * Albums with at least one direct photo, added after their subfolders have been walked, so
     * children come before their parent.
     */
    private List<SnapAlbum> m_slideshowAlbums = new ArrayList<SnapAlbum>();
    private boolean m_refresh = false;
    /**
     * Set when any album fetch throws, which stops the run from being marked complete.
     */
    private boolean m_failed = false;
    
    public PrefetchSlideshowTask(Context activity, Bravazo bravazo, SnapAlbum[] albums)
    {
        m_activity = activity;
        m_bravazo = bravazo;
        m_albums = albums;
        mMaxEmptyPeers = RemoteConfig.number("slideshow_empty_peers");
        mMaxEmptyDepth = RemoteConfig.number("slideshow_empty_depth");
    }
    
    public Object doInBackground(Object... params)
    {
        try 
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
            // The attempt counter is saved before the walk starts, so a run killed midway still
            // counts. Runs start with tries 0 through 3, and a fifth launch sees 4 and returns.
            int tries = prefs.getInt("prefetchtries", 0);
            boolean isComplete = prefs.getBoolean("prefetchcomplete", false);
            if (tries >= 4 || isComplete)
                return null;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("prefetchtries", tries + 1);
            edit.apply();

            Bravazo.log("Slideshow prefetch is starting: " + tries);
            {
                for (SnapAlbum album : m_albums)
                {
                    inspectAlbum(album, 0);
                }
            }
            Bravazo.log("Slideshow prefetch is complete");   
            // Saved only when the walk finishes with no failed fetch, so an interrupted or failed
            // run leaves this false and a later launch retries.
            if (!m_failed)
            {
                edit.putBoolean("prefetchcomplete", true);
                edit.apply();
            }
        } 
        catch (Throwable e) 
        {
            Bravazo.log("Dev -",e);
        }
        return null;
    }

    /**
     * Returns this album's direct photos plus the totals of its subfolders. It returns 0 for
     * "other" albums, for a null listing and on failure.
     */
    private int inspectAlbum(SnapAlbum album, int slevel)
    {
        try 
        {
            if (SnapAlbumOperations.isOtherAlbum(album))
                return 0;
            List<SnapImage> remoteImages = m_bravazo.getImages(m_activity, album, 0, m_refresh, null, m_refresh, true);
            if (remoteImages != null)
            {
                int sphotos = 0;
                int sfolders = 0;
                int ssfolders = 0;
                for (SnapImage image : remoteImages)
                {
                    
                    if ("folder".equals((String)image.get("type")))
                    {
                        sfolders++;
                        SnapAlbum a = new SnapAlbum();
                        // A folder entry becomes an album that reuses the entry's data, with its
                        // description used as the title.
                        a.m_data = image.m_data;
                        a.put("title", image.get("description"));
                        ssfolders += inspectAlbum(a, slevel + 1);
                    }
                    else
                        sphotos++;
                    // With limits of 5 peers and depth 2, at level 2 or deeper, once five folders
                    // have been seen and no photo has appeared here or beneath them, the remaining
                    // entries of this album are skipped.
                    if (sfolders >= mMaxEmptyPeers && sphotos == 0 && ssfolders == 0 && slevel >= mMaxEmptyDepth)
                    {
                        Bravazo.log("Empty peers for " + album.get("title"));
                        break;
                    }
                }
                int total = sphotos + ssfolders;
                // Only albums with direct photos are recorded. A folder holding photos only in
                // subfolders is not added, but its total still counts toward its parent.
                if (sphotos > 0)
                {
                    album.put("sphotos", sphotos);
                    album.put("sfolders", sfolders);
                    m_slideshowAlbums.add(album);
                }
                return total;
            }
        } 
        catch (Throwable e) 
        {
            // A failure counts this album as 0, while sibling albums keep being walked.
            Bravazo.log("Dev -", e);
            m_failed = true;
        }
        return 0;
    }

    public void onPostExecute(Object object)
    {
    }
}
