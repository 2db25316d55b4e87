/*
 * Asks DfolioShareMediaSource for a share grant for one image off the UI thread, then opens the
 * system chooser with a send intent built from that grant. Failures in the background step are
 * stored in m_exception and shown as an error instead. A successful share is reported to
 * ReviewUtils.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.ShareMediaProvider;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ReviewUtils;

public class GetImageSendAsyncTask extends CustomAsyncTask<Object, Void, ShareMediaProvider.Grant> {
	private Activity	m_activity = null;
	private Bravazo	m_bravazo = null;
	private SnapAlbum	m_album = null;
	private SnapImage	m_image;
	private UserException	m_exception = null;
	private String		m_type;
	
		
	public GetImageSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
	}

	@Override
	protected ShareMediaProvider.Grant doInBackground(Object... params) {
		try {
			// If the task is cancelled before it starts, no grant is made and the result is null.
			if (!isCancelled()) {
				ShareMediaProvider.Grant grant = DfolioShareMediaSource.grant(m_activity, m_image);
				return grant;
			}
		} catch (UserException exception) {
			// A UserException is kept as it is, so its own text is what the user sees.
			m_exception = exception;
		} catch (Throwable t) {
			Log.e(Constants.LOG_TAG, "Exception happened:", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(ShareMediaProvider.Grant grant) {
		// The activity must implement IProgress. Progress stops even when the task was cancelled
		// or failed. A failure shows its error, and a cancelled task ends quietly with no dialog.
		IProgress progress = (IProgress)m_activity;
		progress.stopProgress();
		if (!isCancelled() && m_exception != null) {
			Constants.showError(m_activity, m_exception.getResourceText(), Constants.DURATION_ERROR);
			return;
		}
		if (isCancelled() || grant == null)
			return;
		
		// The chooser is titled with the menu_send string.
		Intent chooserIntent = ShareMediaProvider.buildSendIntent(m_activity, grant);
		String sendText = m_activity.getResources().getString(R.string.menu_send);
		m_activity.startActivity(Intent.createChooser(chooserIntent, sendText));

		// The share is reported only after the chooser has been started.
		ReviewUtils.sharePhoto(m_activity, SDKHelper.isTV(m_activity));
	}
}
