/*
 * Loads the album list off the UI thread through the activity's Bravazo object, then shows or
 * compares it on the UI thread. A foreground load (m_existing null) shows failures in dialogs and
 * records the root's Photos and Pictures folders. It then sets or updates the AlbumListAdapter and
 * may start a second instance of this task as a background refresh. It also starts album image
 * loading and, 250 ms later, SyncService. A background refresh (third constructor) compares album
 * ids with the list already shown and touches the adapter only when they differ. doInBackground
 * stores any failure in m_exception for onPostExecute to read.
 */
package com.bravazo.dropfolio.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.SyncService;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class GetAlbumsAsyncTask extends AsyncTask<Object, Void, SnapImage[]> {
	private SelectAlbumActivity m_activity = null;
	private boolean m_refresh = false;
	private boolean m_invalidate = false;
	private UserException	m_exception = null;
	private int mType = LocalTabHelper.TYPE_SERVICE;
	
	/**
	 * A non-null value selects background-refresh mode and holds the albums already on screen, so
	 * onPostExecute can skip the update when the ids match.
	 */
	SnapImage m_existing[] = null;
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, boolean invalidate, int type) {
		m_activity = activity;
		m_refresh = refresh;
		m_invalidate = invalidate;
		// The spinner turned on here is turned off by stopProgress in onPostExecute, whatever the
		// result.
		activity.setProgressBarIndeterminateVisibility(true);
		mType = type;
	}
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, boolean refresh, int type) {
		this(activity, refresh, false, type);
	}
	/**
	 * Background-refresh constructor: it forces a refresh, leaves m_invalidate false and does not
	 * turn on the spinner, but onPostExecute still calls stopProgress.
	 */
	public GetAlbumsAsyncTask(SelectAlbumActivity activity, SnapImage existing[], int type) {
		m_activity = activity;
		m_refresh = true;
		m_existing = existing;
		mType = type;
		Bravazo.log("Doing background album refresh...");
	}

	@Override
	protected SnapImage[] doInBackground(Object... params) {
		try {
			// License data is sent only while the "reported_support_code" preference is false or
			// absent.
			if (!PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("reported_support_code", false))
				IAPActivity.sendLicenseData(m_activity);
			Bravazo	bravazo = m_activity.getBravazo();
			// On failure nothing is returned from here; the cause goes to m_exception and the
			// method returns null.
			SnapImage	albums[] = bravazo.getAlbums(m_activity, 0, m_refresh, mType);
			return albums;
		} catch (UserException exception) {
			Bravazo.log("Exception while loading albums: ", exception);
			m_exception = exception;
		} catch(Throwable t) {
    		Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
    		// Any other throwable is wrapped in a generic UserException, and the original is kept
    		// as the cause so the error dialog can show its message.
    		m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(final SnapImage[] albums) {
		m_activity.stopProgress();
		if (albums != null && m_exception == null && m_existing != null) {
			try {
				Bravazo.log("Finishing background album refresh...");
				// The lists count as the same only when their lengths match and no position holds
				// two non-null ids that differ; a null id on either side counts as a match, so
				// existing [a, b] and new [a, null] cause no update.
				if (albums.length == m_existing.length) {
					boolean same = true;
					for (int i = 0; i < albums.length; i++) {
						String im1 = (String)albums[i].get("id");
						String im2 = (String)m_existing[i].get("id");
						if (im1 != null && im2 != null && !im1.equals(im2)) {
							same = false;
							break;
						}
					}
					if (same)
						return;
				}
				// The activity may have closed while the refresh ran, so the list is touched only
				// if it is still alive.
				if (!m_activity.isFinishing() && !m_activity.isDestroyed()) {
					Bravazo.log("Background album refresh found differences...");
					if (m_activity.getListAdapter() != null) {
						AlbumListAdapter	adapter = (AlbumListAdapter)m_activity.getListAdapter();
						if (adapter != null) {
							adapter.setAlbums(albums);
							adapter.notifyDataSetChanged();
						}

						// The empty-folder view is only hidden when albums exist; it is not shown
						// again for zero albums.
						if (albums.length > 0)
							m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
					}
				}
			} catch (Throwable th) {
				// Failures during a background refresh are only logged, with no dialog.
				Bravazo.log("", th);
			}
		}
		else {
			if (m_existing == null) {
				if (albums == null && m_exception != null) {
					m_activity.foundNothing = true;

					// The message is chosen in this order: PhotoUtils' text for the exception,
					// then an empty-account dialog for error_not_found, then the exception's own
					// text plus its cause's localized message, plain message or toString.
					String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
					if (message != null)
						SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, message));
					else if (m_exception.getResourceText() == R.string.error_not_found)
						Constants.showOKDialog(m_activity, R.string.dialog_error, com.bravazo.sharedlibrary.R.string.error_empty_account);
					else {
						String msg = null;
						if (m_exception.getCause() != null) {
							msg = m_exception.getCause().getLocalizedMessage();
							if (msg == null) {
								msg = m_exception.getCause().getMessage();
								if (msg == null)
									msg = m_exception.getCause().toString();
							}
						}
						Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), msg);
					}
				} else if (albums == null) {
					// A null result with no stored exception still gets the generic error dialog.
					Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
				} else {
					// The root's folders named Photos and Pictures are the onboarding's starting
					// folder choices; null when the root has none.
					if (mType == LocalTabHelper.TYPE_SERVICE && SDKHelper.getSessionString(m_activity, "startingLocation", "").equals("")) {
						m_activity.foundPhotos = null;
						m_activity.foundPictures = null;
						for (SnapImage album : albums) {
							String title = album != null && album.isAlbum() ? (String)album.get("title") : null;
							if ("Photos".equalsIgnoreCase(title))
								m_activity.foundPhotos = (String)album.get("path");
							else if ("Pictures".equalsIgnoreCase(title))
								m_activity.foundPictures = (String)album.get("path");
						}
					}
					// With m_invalidate set and an AlbumListAdapter present, the adapter is reused
					// and notified when setAlbums returns false or the type is local; in every
					// other case a new adapter replaces it.
					if (m_invalidate && m_activity.getListAdapter() != null) {
						if (m_activity.getListAdapter() instanceof AlbumListAdapter) {
							AlbumListAdapter	adapter = (AlbumListAdapter)m_activity.getListAdapter();
							if (adapter != null) {
								if (!adapter.setAlbums(albums) || mType == LocalTabHelper.TYPE_LOCAL)
									adapter.notifyDataSetChanged();
							}
						}
					} else
						m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_activity.getBravazo(), albums));
					// Service-type lists need a connection, and other types skip that check; the
					// refresh task receives the albums just shown as its existing list, so its
					// onPostExecute only compares.
					if (mType != LocalTabHelper.TYPE_SERVICE || SDKHelper.isConnected(m_activity))
						if (RefreshUtils.shouldBackgroundRefresh(m_activity, LocalTabHelper.refreshVariable(m_activity, mType), albums.length)) {
							RefreshUtils.doingBackgroundRefresh(m_activity, LocalTabHelper.refreshVariable(m_activity, mType));
							new GetAlbumsAsyncTask(m_activity, albums, mType).execute();
						}

					// Image loading gets the list after Bravazo.filterAlbums, not every entry.
					GetAlbumImagesAsyncTask albumImagesAsyncTask = new GetAlbumImagesAsyncTask(m_activity, m_activity.getBravazo(), Bravazo.filterAlbums(albums));
					albumImagesAsyncTask.execute();

					// SyncService starts 250 ms later on this thread's looper, and any failure to
					// start it is ignored.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								Intent intent = new Intent();
								intent.setClass(m_activity, SyncService.class);
								m_activity.startService(intent);
							} catch (Throwable t) {

							}
						}
					}, 250);
					m_activity.checkDialog();
					SDKHelper.invalidateOptionsMenu(m_activity);
				}
			}
			else if (m_exception != null) {
				// A background refresh that failed only logs, leaving the shown list as it was.
				Bravazo.log("", m_exception);
			}
		}
	}
}
