/*
 * Gets a temporary Dropbox link for a music track in the background and hands it to the gallery to
 * play. The gallery's music load generation is captured at construction, and onPostExecute plays
 * only when a link was obtained and the gallery still accepts that track's source and generation,
 * so a superseded request is dropped. Any failure is logged and returns null, and then nothing
 * plays.
 */
package com.bravazo.dropfolio.tasks;

import android.net.Uri;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.MusicTrack;

public class PlayMusicAsyncTask extends CustomAsyncTask<Object, Void, String>
{
    private MusicTrack mTrack = null;
	private GalleryActivity m_activity = null;
	private long mGeneration;
	
	public PlayMusicAsyncTask(GalleryActivity activity, MusicTrack track)
	{
		m_activity = activity;
		mTrack = track;
		mGeneration = m_activity.getMusicLoadGeneration();
	}
	
	protected String doInBackground(Object... params)
	{
        try
        {
        	if (!isCancelled())
        	{
				try
				{
					Bravazo.log("Dev - get music link: " + mTrack.getId());
					// The track id is URI-decoded before it is used as the Dropbox path.
					return Account.getDropBoxClient().files().getTemporaryLink(Uri.decode(mTrack.getId())).getLink();
				}
				catch (Throwable t)
				{
					Bravazo.log("Dev -", t);
				}
        	}
        }
        catch (Throwable t)
        {
        }
        return null;
	}
	
	protected void onPostExecute(String mediaUrl)
	{
		if (!isCancelled())
		{
			if (!isCancelled() && mediaUrl != null && m_activity.acceptsMusicRequest(mTrack.getSource(), mGeneration))
			{
			    m_activity.playMusic(mTrack, mediaUrl);
			}
		}
	}
}
