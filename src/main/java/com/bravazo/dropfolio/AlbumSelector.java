package com.bravazo.dropfolio;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;

/**
 * Folder picker: browses the albums and folders (BrowseAlbumsAsyncTask) and returns the chosen
 * folder. The intent may carry "action" (ACTION_SET_STARTING_FOLDER), "path", "musicSourceType",
 * "label" and "button".
 */
public class AlbumSelector extends SnapCompatLockActivity implements IProgress
{
	/** Value of the "action" extra: the chosen folder becomes the starting folder. */
	public static final String ACTION_SET_STARTING_FOLDER = "setStartingFolder";

	/** Id of the folder shown, which the select button returns. */
	public String				m_newFolder = null;
	/** Title of the folder shown. */
	public String				m_newFolderLabel = null;
	/** Parent path of a local folder shown, else null. */
	public String				m_newFolderPath = null;
	private MaterialDialog		m_progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the folder list, navigation into and out of folders, the select button and
		// the result.
	}

	/**
	 * Shows a list of albums or of one folder's entries.
	 */
	public void setListAdapter(ListAdapter adapter)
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
