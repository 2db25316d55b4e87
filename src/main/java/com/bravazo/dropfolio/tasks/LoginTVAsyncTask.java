/*
 * Requests a device login code for a TV in the background and passes the server's reply to
 * TVLoginActivity. doInBackground posts a form with the encoded login URL, "exchange=true" and a
 * store-prefixed package name to TVLoginActivity.DEVICE_URL, and returns the raw response text.
 * Any failure is kept as a UserException. onPostExecute then stops progress and shows a message
 * dialog whose OK or cancel finishes the activity, instead of showing the code.
 */
package com.bravazo.dropfolio.tasks;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.security.ProviderInstaller;
import com.bravazo.dropfolio.AltLoginActivity;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.TVLoginActivity;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.HashMap;

/**
 * Requests a device code used for logging in on a TV.
 */
public class LoginTVAsyncTask extends AsyncTask<Object, Void, String> {

    private TVLoginActivity m_activity = null;
    /**
     * Set only on failure; a non-null value selects the error path in onPostExecute.
     */
    private UserException m_exception = null;

    public LoginTVAsyncTask(TVLoginActivity activity) {
        super();
        m_activity = activity;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            if (!Constants.AMAZON) {
                try {
                    ProviderInstaller.installIfNeeded(m_activity.getApplicationContext());
                } catch (Throwable t) {
                    Bravazo.log("Unable to update certs", t);
                }
            }
            PreferenceManager.getDefaultSharedPreferences(m_activity);
            // "a." marks Amazon Store builds and "g." all others, e.g. "g." followed by the
            // package name.
            String pkg = (Constants.AMAZON_STORE ? "a." : "g.") + m_activity.getApplicationContext().getPackageName();
            // Only the URL value is encoded; pkg is appended as is.
            String post = "url=" + Uri.encode(AltLoginActivity.getUrl(m_activity, true)) + "&exchange=true&pkg=" + pkg;
            String json = HttpUtils.postForm(TVLoginActivity.DEVICE_URL, new HashMap<String, String>(), post);
            return json;
        } catch (UserException ule) {
            m_exception = ule;
            Bravazo.log("", ule);
        } catch (Throwable t) {
            // Any other failure is wrapped with code 600 and the error_json message, with the
            // original kept as the cause.
            m_exception = new UserException(600, R.string.error_json, t);
            Bravazo.log(null, t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String device) {
        m_activity.stopProgress();
        if (m_exception != null) {
            // The no-internet text stays when the device is offline; otherwise the message falls
            // back from exceptionMessage to the cause's message, then to the exception's own
            // message, then to a generic error.
            String message = m_activity.getResources().getString(R.string.error_no_internet);
            if (SDKHelper.isConnected(m_activity)) {
                message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
                if (message == null) {
                    if (m_exception.getCause() != null)
                        message = m_exception.getCause().getMessage();
                    else
                        message = m_exception.getMessage();
                }
                if (message == null)
                    message = m_activity.getResources().getString(R.string.error_unexpected);
            }
            // A failure while building or showing the dialog is ignored, and the activity is then
            // not finished here.
            try {
                MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
                        .title(R.string.connect)
                        .content(message)
                        .positiveText(R.string.dialog_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                m_activity.finish();
                            }
                        })
                        .canceledOnTouchOutside(false)
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                m_activity.finish();
                            }
                        })
                        .positiveFocus(true)
                        .build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            } catch (Throwable t) {
            }
            return;
        }
        // The server's JSON text is handed over unparsed.
        m_activity.displayDeviceCode(device);
    }

}
