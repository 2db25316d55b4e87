/*
 * Loads contacts off the UI thread through the activity's getSmugMug object and shows them through
 * a ContactListAdapter. doInBackground stores any failure in m_exception, and onPostExecute turns
 * it into an error dialog.
 */
package com.bravazo.dropfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.ContactListActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.adapters.ContactListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;

public class GetContactsAsyncTask extends AsyncTask<Object, Void, SnapAlbum[]> {
	private ContactListActivity m_activity = null;
	private UserException	m_exception = null;
	private boolean		m_refresh = false;
	
	public GetContactsAsyncTask(ContactListActivity activity, boolean refresh) {
		m_activity = activity;
		m_refresh = refresh;
		// The spinner turned on here is stopped in onPostExecute for every outcome.
		activity.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected SnapAlbum[] doInBackground(Object... params) {
		try {
			System.out.println("before load contacts...");
			// m_refresh is passed through unchanged, and a failure leaves the result null.
			SnapAlbum	contacts[] = m_activity.getSmugMug().getContacts(m_activity, m_refresh);
			return contacts;
		} catch (UserException exception) {
			Bravazo.log("Exception while loading contacts: ", exception);
			m_exception = exception;
		} catch(Throwable t) {
    		Bravazo.log("Exception happend during getContactsAsyncTask", t);
    		// Unexpected throwables become a generic UserException with the original kept as its
    		// cause.
    		m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(SnapAlbum[] contacts) {
		m_activity.stopProgress();
		// Checked in order: a stored error shows its own text, a null result without an error
		// shows the generic text, and a list replaces any adapter and then refreshes the dialog
		// state and the options menu.
		if (contacts == null && m_exception != null) {
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		} else if (contacts == null) {
			Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
		} else {
			m_activity.setListAdapter(new ContactListAdapter(m_activity, m_activity.getSmugMug(), contacts));
			m_activity.checkDialog();
			SDKHelper.invalidateOptionsMenu(m_activity);
		}
	}
}
