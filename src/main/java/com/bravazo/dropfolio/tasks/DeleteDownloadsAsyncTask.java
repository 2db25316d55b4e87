/*
 * Wipes the offline download directory on a background thread, recreates it empty, then recounts
 * what it holds. Those counts are written as sync statistics into the default shared preferences,
 * under keys suffixed with the current user name, or with nothing when no user is stored. After a
 * complete wipe the counts are zero, but a cancelled wipe can leave files that are then counted.
 * onPostExecute stops the progress indicator and calls populate on the owning SyncStatsActivity.
 */
package com.bravazo.dropfolio.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SyncStatsActivity;

import java.io.File;

public class DeleteDownloadsAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
    private SyncStatsActivity m_activity = null;

    public DeleteDownloadsAsyncTask(SyncStatsActivity activity)
    {
        m_activity = activity;
    }

    protected Object doInBackground(Object... params)
    {
        try
        {
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
    		String ex = SDKHelper.getDataDirectoryProperty(m_activity);
            // The directory path is the data-directory property joined directly to the storage
            // location, with no separator added here.
            File offlineDir = new File(ex + SDKHelper.getStorageLocation(m_activity));
            delete(offlineDir);
            // delete removes the directory itself as well, so it is recreated before counting.
            offlineDir.mkdir();
            String[] albums = offlineDir.list();
            int sizeOfAlbums = 0;
            // Only top-level entries count as albums, and a null listing leaves the count at zero.
            if (albums != null && albums.length != 0)
                sizeOfAlbums = albums.length;
            Counter counter = new Counter();
            count(offlineDir, counter);
            
    		String username = preferences.getString("currentUser", null);
    		if (username == null)
    			username = "";
    		
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putInt("SyncAlbums" + username, sizeOfAlbums);
    		editor.putInt("SyncThumbnails" + username, counter.thumbnails);
    		editor.putInt("SyncPrints" + username, counter.photos);
    		editor.putLong("SyncThumbSize" + username, counter.thumbnailSizes);
    		editor.putLong("SyncPrintSize" + username, counter.photoSizes);
    		SDKHelper.commit(editor);
        }
        catch (Throwable e)
        {
            // Failures are only printed, and onPostExecute still runs.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object empty)
    {
        m_activity.stopProgress();
        m_activity.populate();
    }

    /**
     * Recursively delete directory and files
     *
     * @param dir the directory to delete
     */
    private void delete(File dir)
    {
        if(dir != null)
        {
            File[] files = dir.listFiles();
            if(files != null)
            {
                for(File f : files)
                {
                    // Returning on cancel leaves the rest of this directory and its parent
                    // directories in place.
                    if (isCancelled())
                        return;
                    if(f.isDirectory())
                        delete(f);
                    else
                    {
                        Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + f.getAbsolutePath());

                        f.delete();
                    }
                }
            }
            // Removed last, since File.delete fails on a directory that still has entries.
            dir.delete();
        }
    }
    
    private void count(File dir, Counter counter)
    {
        if (dir != null)
        {
            File[] files = dir.listFiles();
            if (files != null)
            {
                for (File f : files)
                {
                	if (isCancelled())
                        return;
                    if(f.isDirectory())
                    	count(f, counter);
                    else
                    {
                    	// A name counts as a thumbnail only when "-Ti" appears after its first
                    	// character: "a-Ti.jpg" (index 1) is a thumbnail, while "-Ti.jpg" (index
                    	// 0) and "a.jpg" (-1) count as photos.
                    	if (f.getName().indexOf("-Ti") > 0)
                    	{
	                    	++counter.thumbnails;
	                    	counter.thumbnailSizes += f.length();
                    	}
                    	else
                    	{
	                    	++counter.photos;
	                    	counter.photoSizes += f.length();
                    	}
                    }
                }
            }
        }
    }

    /**
     * Running totals filled in by count; the sizes are sums of File.length byte counts, kept as
     * long.
     */
    class Counter
    {
    	int thumbnails = 0;
    	int photos = 0;
    	long thumbnailSizes = 0;
    	long photoSizes = 0;
    }
}
