/*
 * Decides which albums a GalleryActivity slideshow starts with. When launched as a non-legacy
 * daydream it builds the album list per source tab, or for all three sources combined, and leaves
 * it in mDreamStart so onPostExecute can run a StartSlideshowTask through execute(). Otherwise it
 * drives a StartSlideshowTask directly on this worker thread, either with the single album from
 * the intent's "multiSlideshowAlbum" extra or with the active tab's root albums filtered by the
 * saved selection. onPostExecute then reports errors, starts the daydream slideshow, or calls
 * onLoadSlideshowAlbums when mDreamStart is empty.
 */
package com.bravazo.dropfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuildSlideshowAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private GalleryActivity	m_activity 		= null;
	private Bravazo	m_bravazo		= null;
	/**
	 * Starts as an empty list and only the daydream branch replaces it, so on the other paths
	 * onPostExecute goes to onLoadSlideshowAlbums.
	 */
	private List<SnapAlbum>	mDreamStart			= null;
	private UserException	m_exception		= null;

	public BuildSlideshowAsyncTask(GalleryActivity activity)
	{
		super();
		m_activity = activity;
		m_bravazo = Bravazo.INSTANCE;
		mDreamStart = new ArrayList<SnapAlbum>();
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Object result = null;
		try
    	{
			if (!isCancelled())
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
				int tab = LocalTabHelper.activeTab(m_activity);

				if (m_activity.getIntent() != null && m_activity.getIntent().getBooleanExtra("daydream", false))
				{
					// A legacy daydream skips the per-tab build and falls through to the regular
					// path using the service tab.
					if (!SharedConstants.isLegacyDaydream(m_activity))
					{
						// With slideshowCombineSources the albums of all three source types are
						// concatenated in local, network, service order.
						if (preferences.getBoolean("slideshowCombineSources", false))
						{
							List<SnapAlbum> local = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_LOCAL);
							List<SnapAlbum> smb = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_NETWORK);
							List<SnapAlbum> service = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, LocalTabHelper.TYPE_SERVICE);
							List<SnapAlbum> list = new ArrayList<SnapAlbum>();
							list.addAll(local);
							list.addAll(smb);
							list.addAll(service);
							Bravazo.log("Morgan - starting slideshow with " + local.size() + " local, " + smb.size() + " network, " + service.size() + " service albums");
							mDreamStart = list;
						}
						else
							mDreamStart = SelectAlbumActivity.buildSlideshowForTab(m_activity, m_bravazo, tab);
						// Returning early leaves starting the slideshow to onPostExecute, which
						// executes a StartSlideshowTask on mDreamStart.
						return null;
					}
					else
						tab = LocalTabHelper.TYPE_SERVICE;
				}

				Intent intent = m_activity.getIntent();
				if (intent != null)
				{
					SnapAlbum album = (SnapAlbum)intent.getSerializableExtra("multiSlideshowAlbum");
					if (album != null)
					{
						List<SnapAlbum> start = new ArrayList<SnapAlbum>();
						start.add(album);
						// doInBackground and onPostExecute are called directly, so both run
						// synchronously on this worker thread instead of through execute(); the
						// single album is the whole start list.
						StartSlideshowTask task = new StartSlideshowTask(m_activity, m_bravazo, start, false, true);
						task.doInBackground();
						task.onPostExecute(null);
						return null;
					}
				}

				//Nothing passed in from the intent, so load with the default hierarchy
				SnapAlbum[] albums = m_bravazo.getRootAlbums(m_activity, 0, false, tab);
				List<SnapAlbum> realAlbums = new ArrayList<SnapAlbum>(albums.length);
        		HashMap<Integer,Integer> selectedAlbums = new HashMap<Integer,Integer>();
        		// A non-zero saved selection for the tab lets slideshowLoad fill selectedAlbums
        		// with album indices; an empty map keeps every root album. E.g. keys {0, 2} over
        		// [A, B, C] keep A and C.
        		if (preferences.getInt(LocalTabHelper.selectAlbumVariable(m_activity, tab), 0) != 0)
        		{
        			AlbumListAdapter.slideshowLoad(m_activity, selectedAlbums, albums, tab);
        		}
            	int index = 0;
            	for(SnapAlbum album : albums)
            	{
            		if (selectedAlbums.isEmpty() || selectedAlbums.containsKey(index))
            			realAlbums.add(album);
            		++index;
            	}
				StartSlideshowTask task = new StartSlideshowTask(m_activity, m_bravazo, realAlbums, false, true);
				task.doInBackground();
				task.onPostExecute(null);
			}
    	}
    	catch (UserException ex)
    	{
    		m_exception = ex;
    	}
		catch (Throwable e)
    	{
    		Bravazo.log("Exception during BuildSlideshowAsyncTask", e);
    		m_exception = new UserException(R.string.error_unexpected);
    		m_exception.initCause(e);
    	}
		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		m_activity.stopProgress();
		// A cancelled task only stops the progress indicator and shows nothing.
		if (!isCancelled())
		{
			if (m_exception != null)
			{
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null)
				{
					// A known message is wrapped in the shared unable_to_load_photos text;
					// otherwise only the exception's resource text is shown.
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, message));
				}
				else
					Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
			else if (!isCancelled())
			{
				if (mDreamStart != null && mDreamStart.size() > 0)
				{
					new StartSlideshowTask(m_activity, m_bravazo, mDreamStart).execute();
				}
				else
				{
					m_activity.onLoadSlideshowAlbums();
				}
			}
		}
	}
	
}
