/*
 * Contract for controlling the sync service's uploads, reading its state, and attaching upload,
 * download and per-upload listeners; only the download listener can be removed.
 */
package com.bravazo.dropfolio;

import com.bravazo.dropfolio.data.UploadData;

import java.util.List;

public interface SyncServiceBinder
{
	/**
	 * Binds the listener to a single UploadData entry.
	 */
	public void setListener(UploadData uploadData, UploadListener listener);

	public void cancel();
	public void cancel(UploadData data);
	public String getLastStatus();
	public boolean isRunning();
	public void clear();
	public List<UploadData> getUploadData();
	public void setUploadServiceListener(UploadServiceListener listener);
	public void setDownloadServiceListener(DownloadServiceListener listener);
	public void removeDownloadServiceListener();
}
