package com.bravazo.dropfolio;

import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;

/**
 * Offline sync status: what is synchronized, how much space it takes, and the actions to sync now
 * ("startSync") or to delete the downloads (DeleteDownloadsAsyncTask).
 */
public class SyncStatsActivity extends SnapCompatLockActivity implements IProgress
{
	private MaterialDialog m_progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the statistics layout, its actions, then populate().
	}

	/**
	 * Fills the screen with the current sync figures.
	 */
	public void populate()
	{
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}
}
