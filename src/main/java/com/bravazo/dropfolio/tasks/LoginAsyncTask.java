/*
 * Completes a Dropbox login by fetching the account's display name in the background, then updates
 * the stored accounts and returns to SelectAlbumActivity with "forceRefresh". doInBackground reads
 * and clears the one-shot "addAccount" flag, removing "invalid_grant" in the same edit.
 * onPostExecute uses the flag to append the new name to the "<&&>"-separated "userAccounts" list,
 * or else replaces the current user's entry in that list. Before either branch, SyncService is
 * started with "forceoff".
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.google.android.gms.security.ProviderInstaller;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.SyncService;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.Random;

/**
 * Completes a login: fetches the account name and updates the stored
 * user accounts.
 */
public class LoginAsyncTask extends AsyncTask<Object, Void, Object> {

    private Activity m_activity = null;
    private boolean m_reportErrors = false;
    private Throwable m_exception = null;
    private boolean m_addAccount = false;
    /**
     * A placeholder name, replaced by the display name when the account lookup succeeds.
     */
    private String m_newUser = "";

    public LoginAsyncTask(Activity activity) {
        super();
        m_activity = activity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            // On non-Amazon builds the security provider is updated through Play services; a
            // failure is logged and the login continues.
            if (!Constants.AMAZON) {
                try {
                    ProviderInstaller.installIfNeeded(m_activity.getApplicationContext());
                } catch (Throwable t) {
                    Bravazo.log("Unable to update certs", t);
                }
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_activity);
            // Read and then removed, so only this login acts on the add-account request.
            m_addAccount = sp.getBoolean("addAccount", false);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("addAccount");
            editor.remove("invalid_grant");
            SDKHelper.commit(editor);
            // Fallback name from a random long, which may be negative, e.g. "New User -42".
            m_newUser = "New User " + new Random().nextLong();
            try {
                // On DbxException, or any other Throwable caught by the outer catch, the fallback
                // name is kept.
                m_newUser = Account.getDropBoxClient().users().getCurrentAccount().getName().getDisplayName();
            } catch (DbxException e) {
                Bravazo.log("", e);
            }
            return null;
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Object result) {
        // Progress is stopped first, so it ends on every path.
        if (m_activity instanceof IProgress) {
            IProgress progress = (IProgress) m_activity;
            progress.stopProgress();
        }

        // On error the account preferences are left unchanged and the user returns to
        // SelectAlbumActivity without a forced refresh.
        if (m_exception != null) {
            Bravazo.log("", m_exception);
            String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
            if (message != null) {
                SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, message));
            } else {
                Constants.showOKDialog(m_activity.getApplicationContext(), R.string.dialog_error, R.string.error_unexpected);
            }
            Intent i = new Intent(m_activity, SelectAlbumActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m_activity.startActivity(i);
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_activity);
        String currentUser = sp.getString("currentUser", null);
        // With neither an add request nor a current user, no account data is written.
        if (m_addAccount || currentUser != null) {
            try {
                Intent intent = new Intent();
                intent.setClass(m_activity, SyncService.class);
                intent.putExtra("forceoff", true);
                m_activity.startService(intent);
            } catch (Throwable t) {
            }
        }
        // Appends without checking for duplicates, e.g. "Alice" plus new user "Bob" gives
        // "Alice<&&>Bob".
        if (m_addAccount) {
            String accounts = sp.getString("userAccounts", null);
            if (accounts != null) {
                accounts = accounts + "<&&>" + m_newUser;
            } else
                accounts = m_newUser;

            SharedPreferences.Editor editor = sp.edit();
            Bravazo.log("userAccounts: " + accounts);
            editor.putString("userAccounts", accounts);
            editor.putString("currentUser", m_newUser);
            SDKHelper.commit(editor);
        } else if (currentUser != null) {
            String accounts = sp.getString("userAccounts", null);

            Bravazo.log("After login, edit accounts: " + accounts);

            // Each entry equal to currentUser is replaced in place and the others keep their
            // order, e.g. "Alice<&&>Bob" with current user "Bob" and new name "Robert" gives
            // "Alice<&&>Robert"; if no list is stored, nothing changes.
            if (accounts != null) {
                SharedPreferences.Editor editor = sp.edit();
                // Splits on the whole "<&&>" sequence, so names may contain '<', '&' or '>'.
                String[] st = accounts.split("<&&>");
                String newAccounts = "";
                for (String account : st) {
                    if (currentUser.equals(account)) {
                        if (newAccounts.equals(""))
                            newAccounts = m_newUser;
                        else
                            newAccounts = newAccounts + "<&&>" + m_newUser;
                    } else {
                        if (newAccounts.equals(""))
                            newAccounts = account;
                        else
                            newAccounts = newAccounts + "<&&>" + account;
                    }
                }
                Bravazo.log("userAccounts: " + newAccounts);
                editor.putString("userAccounts", newAccounts);
                editor.putString("currentUser", m_newUser);
                SDKHelper.commit(editor);
            }

        }

        // Runs after every successful path, whether or not any account data changed.
        Intent intent = new Intent(m_activity, SelectAlbumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("forceRefresh", true);
        m_activity.startActivity(intent);
    }

}
