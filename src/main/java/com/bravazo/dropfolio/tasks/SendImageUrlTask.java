/*
 * Shortens a URL in the background and, on the UI thread, offers the short link through the system
 * share chooser. Any failure while shortening is stored and reported in an error dialog, with the
 * cause's text as extra detail.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapImageOperations;
import com.bravazo.dropfolio.operations.Bravazo;

public class SendImageUrlTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private String m_url = null;
    private View m_view = null;

    private UserException m_exception = null;
    public SendImageUrlTask(Activity activity, String url) {
        m_activity = activity;
        m_url = url;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            if (isCancelled())
                return null;
            // The shortened value is the task's result; a null return means nothing is shared.
            return SnapImageOperations.shorten(m_url);
        } catch (Throwable e) {
            Bravazo.log("Exception happend during PlayVideoTask", e);
            // Every throwable is wrapped as error_unexpected with the original kept as its cause,
            // which supplies the dialog's extra text.
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        ((IProgress)m_activity).stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                String extras = null;
                // The extra text falls back from the cause's localized message to its message and
                // then to its toString().
                if (m_exception.getCause() != null) {
                    extras = m_exception.getCause().getLocalizedMessage();
                    if (extras == null) {
                        extras = m_exception.getCause().getMessage();
                        if (extras == null) {
                            extras = m_exception.getCause().toString();
                        }
                    }
                }
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), extras);
            }
            else if (!isCancelled()) {
                // Only a non-null result opens the chooser, sending its text as plain text under
                // the Send menu title.
                if (result != null) {
                    String sendTitle = m_activity.getResources().getString(R.string.menu_send);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, result.toString());
                    m_activity.startActivity(Intent.createChooser(sendIntent, sendTitle));
                }
            }
        }
    }
}
