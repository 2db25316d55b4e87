/*
 * Removes either every account or one stored user, then restarts SelectAlbumActivity as a fresh
 * task. doInBackground first sends SyncService a "forceoff" extra. With a null user it clears the
 * auto-upload setting, logs out through IAP, blanks the session strings and expiry, restores
 * Account and deletes the ALBUMS file; with a user it deletes that user's files directory and
 * removes the user from the "<&&>"-separated userAccounts preference. Errors in each stage are
 * only logged, so the restart in onPostExecute happens either way.
 */
package com.bravazo.dropfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.SyncService;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.IAP;

import java.io.File;

public class DeleteAccountAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private SelectAlbumActivity			m_activity 	= null;
	private boolean						mForceRefresh	= false;
	private String						m_user			= null;

	public DeleteAccountAsyncTask(SelectAlbumActivity activity, String user)
	{
		super();
		m_activity = activity;
		m_user = user;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		Object result = null;
		try
    	{
			// Stopping sync has its own try block, so a failure there does not skip the account
			// cleanup below.
			Intent i = new Intent();
	        i.setClass(m_activity, SyncService.class);
	        i.putExtra("forceoff",true);
	        m_activity.startService(i);
    	}
		catch (Throwable e)
    	{
    		Bravazo.log("", e);
    	}
		try
    	{
		    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
			String path = SDKHelper.getDataDirectoryProperty(m_activity);
			if (m_user == null)
			{
    			//
    			// All accounts deleted - reset
    			//
    			SharedPreferences.Editor prefedit = preferences.edit();
				prefedit.remove("autoupload");
				prefedit.apply();
				Bravazo.log("Morgan - calling base account logout...");
    			IAP.logout(m_activity);
    			SDKHelper.setSessionString(m_activity, "startingLocation", null);
    			SDKHelper.setSessionString(m_activity, "startingLocationLabel", null);
				SDKHelper.setSessionString(m_activity, "accessToken", null);
				SDKHelper.setSessionString(m_activity, "refreshToken", null);
				SDKHelper.setSessionLong(m_activity, "expiresAt", 0);
				Account.restore(m_activity);
				SDKHelper.deleteFile(m_activity, "ALBUMS");
			}
			else
			{
				// The user's folder is <data dir><LOG_TAG>/files/USER_<encoded user>/;
				// URI-encoding keeps characters such as / or @ inside one path segment.
				delete(new File(path + Constants.LOG_TAG + "/files/USER_" + Uri.encode(m_user) + "/"));
				String userAccounts = preferences.getString("userAccounts", null);
				if (userAccounts != null)
				{
					SharedPreferences.Editor editor = preferences.edit();
					// Rebuilds the list without empty entries or entries equal to m_user, e.g.
					// "a<&&>b<&&>c" minus b gives "a<&&>c"; currentUser is removed as well.
					String[] stok = userAccounts.split("<&&>");
					String newAccounts = "";
					for (String user : stok)
					{
						if (!user.equals("") && !m_user.equals(user))
						{
							if (newAccounts.equals(""))
								newAccounts = user;
							else
								newAccounts = newAccounts + "<&&>" + user;
						}
					}
					editor.remove("currentUser");
					editor.putString("userAccounts", newAccounts);
					SDKHelper.commit(editor);
					mForceRefresh = true;
					// After the preference commit, account state is reloaded and in-memory caches
					// are cleared.
					Account.restore(m_activity);
					Bravazo.clearMemoryCaches();
				}
			}
    	}
		catch (Throwable e)
    	{
    		Bravazo.log("", e);
    	}
		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		m_activity.stopProgress();
		Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
		// NEW_TASK with CLEAR_TASK discards the existing back stack, so the selector starts fresh
		// after the account change.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		m_activity.startActivity(intent);
	}
	
	/**
	 * Deletes a directory's contents recursively and then the directory itself; a plain file has
	 * no listing and is deleted directly. Cancellation stops the walk and leaves the remaining
	 * files in place.
	 */
	private void delete(File f)
	{
		if (f == null)
			return;
		File[] files = f.listFiles();
		if (files != null)
		{
			for (File c : files)
			{
				if (isCancelled())
		    		return;
				if (c.isDirectory())
				{
					delete(c);
				}
				else
				{
					Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + c.getAbsolutePath());
					c.delete();
				}
			}
		}
		f.delete();
	}
}
