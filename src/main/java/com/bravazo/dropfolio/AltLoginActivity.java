/*
 * Runs the two legs of a Dropbox OAuth2 PKCE login. When started without intent data, it builds an
 * authorize URL, hands it to a browser and finishes. When started with a "dropfolio:" redirect
 * URI, it shows a progress dialog and runs LoginTask off the main thread. LoginTask exchanges the
 * code for tokens, saves the account, updates the "userAccounts" and "currentUser" preferences,
 * and opens SelectAlbumActivity. The PKCE verifier lives in a static manager and is also persisted
 * under "verifier", so the token exchange uses the same verifier whose challenge went into the
 * URL, even if the process dies between the two legs.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxPKCEManager;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.security.ProviderInstaller;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;

import java.util.Random;

@SuppressWarnings("deprecation")
public class AltLoginActivity extends AppCompatActivity implements IProgress {
	private static final String TAG = AuthActivity.class.getName();

    // State Information.
    private static final String SIS_KEY_AUTH_STATE_NONCE = "SIS_KEY_AUTH_STATE_NONCE";
    /**
     * Written to the saved-instance bundle in onSaveInstanceState and read back in onCreate, so it
     * survives activity recreation.
     */
    private String mAuthStateNonce = null;
    // true once the browser launch has been posted to the handler
    private boolean mActivityDispatchHandlerPosted = false;
    /**
     * m_add is set when the intent has the "add" extra or AccountsActivity.ADDING is already true.
     */
    boolean m_edit;
    boolean m_add;
    /**
     * Keeps one activity instance from starting a second LoginTask.
     */
    boolean mSaving = false;
    /**
     * Shared by getUrl, which sends the code challenge, and LoginTask, which sends the verifier.
     * Both must come from the same instance or the token exchange cannot match.
     */
    private static DbxPKCEManager dropboxManager = null;
	/**
	 * Lazily builds the manager. If a verifier is stored, the manager is rebuilt from it, so a
	 * process restarted after the browser opened still matches the challenge already sent.
	 * Otherwise a fresh verifier is created and committed right away, before any URL carrying its
	 * challenge is built.
	 */
	public static DbxPKCEManager getManager(Context ctx) {
		if (dropboxManager == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String verifier = prefs.getString("verifier", null);
			if (verifier != null) {
				dropboxManager = new DbxPKCEManager(verifier);
			} else {
				dropboxManager = new DbxPKCEManager();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("verifier", dropboxManager.getCodeVerifier());
				SDKHelper.commit(editor);
			}

		}
		return dropboxManager;
	}

	/**
	 * Drops both the static manager and the stored verifier, so the next getManager call generates
	 * a new pair. A code from a URL built before the reset would then be exchanged with a
	 * different verifier.
	 */
	public static void resetManager(Context ctx) {
		dropboxManager = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("verifier");
		SDKHelper.commit(editor);
	}

	private MaterialDialog m_progressDialog = null;
	/**
	 * Dismissing can throw if the window is already gone; the error is only logged. The field is
	 * cleared either way, so the calls from both onPause and onDestroy are harmless.
	 */
	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				Bravazo.log("e", e);
			}
			m_progressDialog = null;
		}
		
	}

	@Override
	public void setProgress(MaterialDialog progressDialog) {
		m_progressDialog = progressDialog;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The nonce is restored before super.onCreate runs.
        if (savedInstanceState == null) {
            mAuthStateNonce = null;
        } else {
            mAuthStateNonce = savedInstanceState.getString(SIS_KEY_AUTH_STATE_NONCE);
        }
		
        super.onCreate(savedInstanceState);

        setContentView(R.layout.altlogin);
        SystemUtils.enableEdgeToEdge(this);

		Intent intent = this.getIntent();
		// ADDING is static and shared with AccountsActivity. Setting it here keeps add mode alive
		// for LoginTask, which checks ADDING rather than m_add; onPostExecute clears it.
		if (intent.getBooleanExtra("add", false) || AccountsActivity.ADDING) {
			m_add = true;
			AccountsActivity.ADDING = true;
		}

		boolean external = false;
		// The browser check runs only when both AMAZON_STORE and WINDOWS are set; otherwise login
		// always goes through the URL flow below.
		if (Constants.AMAZON_STORE && Constants.WINDOWS) {
			external = !isPackageInstalled("com.amazon.cloud9");
		}
		if (external) {
			MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.browser_required_title)
					.content(R.string.browser_required_desc)
					.positiveText(R.string.get_silk)
					.positiveFocus(true)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.amazon.cloud9&ie=UTF8&camp=1789&creative=9325&creativeASIN=B01M35MQV4&linkCode=as2&tag=example-20&linkId=YOUR_LINK_ID"));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						}
					})
					.cancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		} else {
	        // No data means the first leg, so the browser is launched. Data means the redirect has
	        // come back carrying the authorization code.
	        if (intent.getData() == null) {
				// Stops a second launch from being posted by the same instance.
				if (!mActivityDispatchHandlerPosted) {
					final boolean externalOnAmazon = external;
					// Posting to the main looper defers the browser launch until onCreate has
					// returned.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								final String url = getUrl(AltLoginActivity.this, false);
								if (externalOnAmazon) {
                                    SharedConstants.openUrlWithPreferredBrowser(AltLoginActivity.this, url);
									finish();
								} else if (SDKHelper.isTV(AltLoginActivity.this)) {
									SharedConstants.openUrlWithPreferredBrowser(AltLoginActivity.this, url);
									finish();
								} else {
                                    SharedConstants.openUrlWithPreferredBrowser(AltLoginActivity.this, url);
									finish();
								}
							} catch (ActivityNotFoundException e) {
								Bravazo.log("", e);
								finish();
							}
						}
					});
					mActivityDispatchHandlerPosted = true;
				} else {
					Bravazo.log("onResume called again before Handler run");
				}
				
				return;
	        } else {
	        	String dataString = intent.getDataString();
				// Only data starting with "dropfolio:" is treated as a callback. Any other data
				// leaves the activity showing its layout.
				if ((dataString != null) && dataString.startsWith("dropfolio:")) {
					m_progressDialog = MyProgressDialog.show(this, "", "Logging in...", true, false);
					if (!mSaving) {
						mSaving = true;
						new LoginTask(this, dataString, false).execute();
					}
				}
			}
		}
	}

	/**
	 * Builds the authorize URL. Scopes are read-only unless the device is not a TV and
	 * "force_read_only" is off. For example, a phone with the pref unset gets the write scopes.
	 * The remote flag "dropbox_force_reauth" takes precedence and adds force_reauthentication and
	 * disable_signup. Otherwise AMAZON builds add only disable_signup.
	 */
	public static String getUrl(Context context, boolean tv) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean forceReadOnly = prefs.getBoolean("force_read_only", false);
		// The redirect is Uri-encoded because it is a query value; the token request in LoginTask
		// passes the raw string, which must match the decoded form.
		final String redirect = Uri.encode(tv ? "https://www.app-vendor.example/oauth-callback" : "dropfolio://auth");

		final String SCOPE = Uri.encode("account_info.read files.metadata.read files.metadata.write files.content.read files.content.write");
		String SCOPES = "&scope=" + SCOPE;

		final String SCOPE_RO = Uri.encode("account_info.read files.metadata.read files.content.read");
		String SCOPES_RO = "&scope=" + SCOPE_RO;

		String scopes = SCOPES_RO;

		if (!SDKHelper.isTV(context) && !forceReadOnly)
			scopes = SCOPES;

		String url;
		boolean forceReauth = RemoteConfig.bool("dropbox_force_reauth");
		if (forceReauth) {
			// token_access_type=offline asks for a refresh token, which LoginTask stores together
			// with the access token and its expiry. S256 tells the server the challenge is the
			// SHA-256 of the stored verifier.
			url = Constants.dropboxUrl("https://www.dropbox.com/oauth2/authorize") + "?client_id=" + Constants.CLIENT_ID +
					"&response_type=code" +
					"&token_access_type=offline" +
					"&disable_signup=true" +
					"&force_reauthentication=true" +
					"&code_challenge=" + getManager(context).getCodeChallenge() +
					"&code_challenge_method=S256" +
					"&redirect_uri=" + redirect +
					scopes;
		} else if (Constants.AMAZON) {
			url = Constants.dropboxUrl("https://www.dropbox.com/oauth2/authorize") + "?client_id=" + Constants.CLIENT_ID +
					"&response_type=code" +
					"&token_access_type=offline" +
					"&disable_signup=true" +
					"&code_challenge=" + getManager(context).getCodeChallenge() +
					"&code_challenge_method=S256" +
					"&redirect_uri=" + redirect +
					scopes;
		} else {
			url = Constants.dropboxUrl("https://www.dropbox.com/oauth2/authorize") + "?client_id=" + Constants.CLIENT_ID +
					"&response_type=code" +
					"&token_access_type=offline" +
					"&code_challenge=" + getManager(context).getCodeChallenge() +
					"&code_challenge_method=S256" +
					"&redirect_uri=" + redirect +
					scopes;
		}
		return url;
	}
	
	/**
	 * Package absence is detected by catching NameNotFoundException.
	 */
	public boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The dialog is dismissed when the activity leaves the foreground; LoginTask keeps running and
	 * still navigates on completion.
	 */
	@Override
	protected void onPause() {
        stopProgress();
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        stopProgress();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SIS_KEY_AUTH_STATE_NONCE, mAuthStateNonce);
	}

    /**
     * Holds the activity for the whole task. Every exception in doInBackground is caught and null
     * is returned, so onPostExecute always navigates, whether or not login succeeded.
     */
    public static class LoginTask extends AsyncTask<Object, Void, Object> {
        private String url;
		/**
		 * Set only when the stored account list is rewritten, then forwarded to
		 * SelectAlbumActivity as the "forceRefresh" extra.
		 */
		private boolean mForceRefresh = false;
		
		private Activity mActivity;
		private boolean mTV;
		public LoginTask(Activity activity, String u, boolean tv) {
            url = u;
			mTV = tv;
			mActivity = activity;
        }

        @Override
        protected Object doInBackground(Object... params) {
			try {
				// Updates the Play services security provider before network use. This step is
				// skipped on AMAZON builds, and failure is only logged.
				if (!Constants.AMAZON) { 
					try {
						ProviderInstaller.installIfNeeded(mActivity.getApplicationContext());
					} catch (Throwable t) {
						Bravazo.log("Unable to update certs", t);
					}
				}
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
					
	            String user = prefs.getString("currentUser", null);
	            SharedPreferences.Editor editor = prefs.edit();
                editor.remove("addAccount");
                editor.putBoolean((user == null ? "" : user) + "oauth2", true);
                SDKHelper.commit(editor);
                user = prefs.getString("currentUser", null);
                // Sync is told to stop via "forceoff" before tokens change, but only when a user
                // exists or an add is in progress.
                if (user != null || AccountsActivity.ADDING) {
                    // to stop sync
                    try {
                        Intent syncIntent = new Intent().setClass(mActivity,
                                SyncService.class);
                        syncIntent.putExtra("forceoff", true);
                        mActivity.startService(syncIntent);
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                }
				Bravazo.log("login callback received");
                Uri uri = Uri.parse(url);
                String tester = uri.getQueryParameter("tester");
                Account account = null;
                // On debuggable builds only, a "tester" query parameter skips the token exchange.
                // It builds a "temp" account with tester in the slot the real path uses for the
                // refresh token, and resets Bravazo.INSTANCE.
                if (tester != null && (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    account = new Account("temp", tester, 0L);
                    Bravazo.INSTANCE = null;
                    Bravazo.INSTANCE = Bravazo.getInstance(mActivity, account);
                    Account.singleton = account;
                } else {
					// The code is not null-checked. Any exception from the exchange jumps to the
					// outer catch, so no account is saved, but onPostExecute still runs.
					String code = uri.getQueryParameter("code");
					Bravazo.log("code received: " + (code != null));
                    // The redirect must equal the one in the authorize URL, so mTV selects the
                    // same string getUrl(tv) encoded.
                    DbxAuthFinish response = getManager(mActivity).makeTokenRequest(Constants.dropboxConfig("dFolio/3"), code, Constants.CLIENT_ID,
							mTV ? "https://www.app-vendor.example/oauth-callback" : "dropfolio://auth",
							DbxHost.DEFAULT);
                    account = new Account(response.getAccessToken(), response.getRefreshToken(), response.getExpiresAt());
                }
                long userId = new Random().nextLong();
                editor = prefs.edit();
                // A successful exchange clears any stored "invalid_grant" marker.
                editor.remove("invalid_grant");
                SDKHelper.commit(editor);
                String email = null;
                try {
                    email = Account.getDropBoxClient().users().getCurrentAccount().getEmail();
                    // When the account has no email, its display name is used as the identifier
                    // instead.
                    if (email == null)
                        email = Account.getDropBoxClient().users().getCurrentAccount().getName().getDisplayName();
                    // On non-Amazon-store builds not yet registered, IAP registration runs at
                    // once. Otherwise the user is saved and registration runs only if still
                    // needed.
                    if ((email != null) && !Constants.AMAZON_STORE && !IAP.isRegistered(mActivity)) {
                        IAP.registerGooglePlay(mActivity.getApplicationContext(), email);
                    } else if ((email != null)) {
                        IAP.saveGooglePlayUser(mActivity, email);
                        if (IAP.needsGooglePlayRegistration(mActivity))
                            IAP.registerGooglePlay(mActivity.getApplicationContext(), email);
                    }
					
					// "userAccounts" is one string joined by "<&&>". When adding, the email is
					// appended and made current, for example "a@x" becomes "a@x<&&>b@x".
					if (AccountsActivity.ADDING) {
						mForceRefresh = true;
						String accounts = prefs.getString("userAccounts", null);
						if (accounts != null) {
							accounts += "<&&>" + email;
						} else {
							accounts = email;
						}
						editor = prefs.edit();
						Bravazo.log("userAccounts: " + accounts);
						editor.putString("userAccounts", accounts);
						editor.putString("currentUser", email);
						SDKHelper.commit(editor);
					} else if (user != null) {
						mForceRefresh = true;
						String accounts = prefs.getString("userAccounts", null);
						Bravazo.log("After login, edit accounts: " + accounts);
						if (accounts != null) {
							String replacement = "";
							editor = prefs.edit();
							for (String next : accounts.split("<&&>")) {
								if (next.length() == 0)
									continue;
								if (user.equals(next)) {
									// An empty replacement marks the first element, so no leading
									// separator is added.
									if (replacement.equals("")) {
										replacement = email;
									} else  {
										replacement += "<&&>" + email;
									}
								} else {
									if (replacement.equals("")) {
										replacement = next;
									} else  {
										replacement += "<&&>" + next;
									}
								}

							}
							Bravazo.log("userAccounts: " + replacement);
							editor.putString("userAccounts", replacement);
							editor.putString("currentUser", email);
							SDKHelper.commit(editor);
						}
					}
				} catch (DbxException e) {
					Bravazo.log("", e);
				}
                // The account is saved before Account.restore runs and after the list preferences
                // were committed.
                account.save(mActivity);
                Account.restore(mActivity);
				SDKHelper.setSessionBoolean(mActivity, "2021login", true);
            } catch (Throwable e) {
                Bravazo.log("", e);
            }
            return null;
        }

		@Override
		protected void onPostExecute(Object response) {
			// Cleared on every completion, success or failure, so a later login is not treated as
			// an add.
			AccountsActivity.ADDING = false;
			Intent intent = new Intent(mActivity, SelectAlbumActivity.class);
			// CLEAR_TOP removes activities above an existing SelectAlbumActivity in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (mForceRefresh) {
				intent.putExtra("forceRefresh", true);
			}
			mActivity.startActivity(intent);
			mActivity.finish();
		}
	}


}
