/*
 * Loads the entries for an album picker. With no album or a root album it fetches, filters and
 * sorts the top-level albums; otherwise it fetches the album's children, keeping only folders in
 * music mode, and sorts them. doInBackground fills m_albumResult or m_imageResult, or m_exception
 * on failure, and onPostExecute on the AlbumSelector checks them in that order to show an error
 * dialog, an AlbumListAdapter or a ListItemAdapter, also setting the selector's new-folder target
 * fields. getParentPath is a standalone helper for slash-separated paths, also used by
 * CreateAlbumAsyncTask.
 */
package com.bravazo.dropfolio.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.AlbumSelector;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.adapters.ListItemAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseAlbumsAsyncTask extends AsyncTask<Object, Void, Object>
{
	private AlbumSelector	m_activity 		= null;
	private SnapAlbum		m_album			= null;
	private UserException	m_exception		= null;
	private SnapAlbum[]		m_albumResult		= null;
	private List<SnapImage>	m_imageResult		= null;
	private final int		mSourceType;
	private final boolean	mMusicSelector;

	public BrowseAlbumsAsyncTask(AlbumSelector activity, SnapAlbum album, int sourceType, boolean musicSelector)
	{
		super();
		m_activity = activity;
		m_album = album;
		mSourceType = sourceType;
		mMusicSelector = musicSelector;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Object result = null;
		try
    	{
    		// Root case: a null album, the id "root", or any id containing "_root" all list the
    		// top-level albums.
    		if (m_album == null || "root".equals(m_album.get("id")) || (m_album.get("id") != null && m_album.get("id").toString().contains("_root")))
    		{
    			PreferenceManager.getDefaultSharedPreferences(m_activity);
    			boolean startingLocation = !SDKHelper.getSessionString(m_activity, "startingLocation", "").equals("");
    			// For the service source the listing is configured when a non-empty session
    			// starting location exists; for other sources, when the stored local starting
    			// location (default "root") does not contain "_root".
    			boolean config = (LocalTabHelper.TYPE_SERVICE == mSourceType) ? startingLocation : !LocalTabHelper.getLocalStartingLocation(m_activity, mSourceType, "root").contains("_root");
    			
    			SnapImage[] albums = Bravazo.INSTANCE.getAlbums(m_activity, 0, config, true, true, mSourceType);
    			// The fetched albums are filtered, sorted with applySort, and the sorted result is
    			// filtered again.
    			m_albumResult = Bravazo.filterAlbums(albums);
    			m_albumResult = Bravazo.filterAlbums(Bravazo.INSTANCE.applySort(m_albumResult, 0, false, mSourceType));
    		}
    		else
    		{
    			m_imageResult = Bravazo.INSTANCE.getImages(m_activity, m_album, 0, false, null);
    			
    			// In music mode only children whose type is "folder" are kept.
    			if (mMusicSelector)
    			{
    				// Audio Selector
    				List<SnapImage> folders = new ArrayList<SnapImage>();
    				for (SnapImage image : m_imageResult)
    				{
    					if ("folder".equals(image.get("type")))
    					{
    						folders.add(image);
    					}
    				}
    				m_imageResult = folders;
    			}
    			
    			// A remote config flag chooses natural ordering; otherwise entries are sorted by
    			// their "name" property with StringComparator.
    			if (RemoteConfig.bool("new_sort"))
    				Bravazo.naturalSort(m_imageResult);
    			else
    				Collections.sort(m_imageResult, new Bravazo.StringComparator("name", false, true));
    		}
    	}
    	catch (UserException ex)
    	{
    		Bravazo.log("Exception while loading albums: ", ex);
    		m_exception = ex;
    	}
		catch (Throwable e)
    	{
    		Bravazo.log("Exception during getAlbumsAsyncTask", e);
    		m_exception = new UserException(R.string.error_unexpected);
    		m_exception.initCause(e);
    	}
		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		m_activity.stopProgress();
		if (m_exception != null)
		{
			// A non-null message from PhotoUtils is shown as is; otherwise the dialog shows the
			// resource text plus the cause's localized message, plain message or toString,
			// whichever is first non-null.
			String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
			if (message != null)
			{
				SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
			}
			else
			{
				String exceptionMessage = null;
				if (m_exception.getCause() != null)
				{
					exceptionMessage = m_exception.getCause().getLocalizedMessage();
					if (exceptionMessage == null)
					{
						exceptionMessage = m_exception.getCause().getMessage();
						if (exceptionMessage == null)
						{
							exceptionMessage = m_exception.getCause().toString();
						}
					}
				}
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), exceptionMessage);
			}
		}
		else if (m_albumResult != null)
		{
			PreferenceManager.getDefaultSharedPreferences(m_activity);
			// A top-level listing resets the selector's target to the root, with no folder path.
			m_activity.m_newFolder = "root";
			m_activity.m_newFolderLabel = "Root";
			m_activity.m_newFolderPath = null;
			m_activity.setListAdapter(new AlbumListAdapter(m_activity, Bravazo.INSTANCE, m_albumResult));
		}
		else if (m_imageResult != null)
		{
			SnapImage[] imageArray = new SnapImage[m_imageResult.size()];
			m_imageResult.toArray(imageArray);
			m_activity.setListAdapter(new ListItemAdapter(m_activity, Bravazo.INSTANCE, m_album, imageArray, true, false));
			// The target defaults to the album id; a network album with a path uses "smb." plus
			// the URI-encoded path instead, e.g. /share/pics gives smb.%2Fshare%2Fpics, and a
			// local album also records its parent path.
			m_activity.m_newFolder = (String)m_album.get("id");
			if (PhotoUtils.isNetwork(m_album.m_data))
			{
				if (m_album.get(SMBFile.PROP_PATH) != null)
					m_activity.m_newFolder = "smb." + Uri.encode((String)m_album.get(SMBFile.PROP_PATH));
			}
			else if (PhotoUtils.isLocalType(m_album.m_data))
			{
				m_activity.m_newFolderPath = (String)m_album.get(PhotoUtils.getPROP_PARENTPATH());
			}
			m_activity.m_newFolderLabel = (String)m_album.get("title");
		}
	}
    
    /**
     * Returns the directory above a slash-separated path, ignoring one trailing slash. Null, empty
     * and "/" give "/", as does any entry directly under the root; "/a/b/" and "/a/b" both give
     * "/a".
     */
    public static String getParentPath(String path)
    {
		if (path == null || path.equals(""))
			path = "/";
		
		if (path.equals("/"))
			return path;
		
    	if (path.endsWith("/"))
    	{
    		// The trailing slash is dropped before searching, so "/a/b/" finds the slash before
    		// "b" rather than its final slash.
    		int index = path.substring(0, path.length()-1).lastIndexOf('/');
    		if (index == 0)
    			return "/";
    		return path.substring(0, index);
    	}
    	else
    	{
    		int index = path.lastIndexOf('/');
    		if (index == 0)
    			return "/";
    		return path.substring(0, index);
    	}
    }
}
