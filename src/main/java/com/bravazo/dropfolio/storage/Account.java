/*
 * Holds the signed-in Dropbox session for the process. restore reads the access token, refresh
 * token and expiry from session storage and builds an Account. The Account constructor installs
 * the static credential and the DbxClientV2 that getDropBoxClient hands to callers such as the
 * upload code. When the SDK refreshes an expired token, the Credential subclass writes the new
 * tokens back through save on singleton.
 */
package com.bravazo.dropfolio.storage;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxOAuthError;
import com.dropbox.core.oauth.DbxOAuthException;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.bravazo.dropfolio.Application;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.operations.Bravazo;

import java.io.Serializable;
import java.util.Collection;

public class Account implements Comparable, Serializable
{
	private static final long serialVersionUID = -1505440254069994038L;
	/**
	 * Set only by restore; the refresh path saves through it, so restore must have run before any
	 * token refresh.
	 */
	static public Account singleton = null;
	/**
	 * Token refresh is serialized on cLock and saved at once, so rotated tokens survive a restart.
	 * It throws when Bravazo.INSTANCE is null.
	 */
	public class Credential extends DbxCredential
	{
		public Credential(String accessToken, Long expiresAt, String refreshToken, String appKey)
		{
			super(accessToken, expiresAt, refreshToken, appKey);
		}
		
		@Override
		public DbxRefreshResult refresh(DbxRequestConfig requestConfig, DbxHost host, Collection<String> scopes) throws DbxException
		{
			DbxRefreshResult ret = null;
			synchronized(cLock)
			{
				if (Bravazo.INSTANCE != null)
				{
					try
					{
						// When DROPBOX_HOST is set, the refresh uses the config built by Constants
						// with the same client identifier instead of the one the SDK passed in.
						ret = super.refresh(Constants.DROPBOX_HOST == null ? requestConfig : Constants.dropboxConfig(requestConfig.getClientIdentifier()), host, scopes);
					}
					catch (DbxOAuthException e)
					{
						// A revoked grant: the main screen asks to log in again (LoginTask clears this).
						if (DbxOAuthError.INVALID_GRANT.equals(e.getDbxOAuthError().getError()))
							SDKHelper.commit(PreferenceManager.getDefaultSharedPreferences(Bravazo.INSTANCE.m_context).edit().putBoolean("invalid_grant", true));
						throw e;
					}
					// save reads the static credential that the constructor installed, so the
					// refreshed tokens are the ones written.
					singleton.save(Bravazo.INSTANCE.m_context);
				}
				else
				{
					throw new IllegalStateException("No context for refreshing token");
				}
			}
			return ret;
		}
	}
	/**
	 * Each new Account replaces the static credential and client, so the most recently built
	 * Account decides which session every caller of getDropBoxClient uses.
	 */
	public Account(String accessToken, String refreshToken, long expiresAt)
	{
		mCredential = new Credential(accessToken, expiresAt, refreshToken, Constants.CLIENT_ID);
		DbxRequestConfig config = Constants.dropboxConfig("dFolio/3");
		mDropbox = new DbxClientV2(config, mCredential);
	}
	/**
	 * Shared by all refreshes, so concurrent requests that find an expired token refresh and save
	 * one at a time.
	 */
	public static Object cLock = new Object();
	public static Credential mCredential = null;
	private static DbxClientV2 mDropbox = null;
	/**
	 * Returns null until an Account has been constructed.
	 */
	public static DbxClientV2 getDropBoxClient()
	{
		return mDropbox;
	}
	
	public static synchronized Account restore(Context context)
	{
		String secret = SDKHelper.getSessionString(context, "accessToken");
		String refreshToken = SDKHelper.getSessionString(context, "refreshToken");
		long expiresAt = SDKHelper.getSessionLong(context, "expiresAt");

		// A missing access token clears singleton; the refresh token and expiry are used as
		// stored, without checks.
		if (secret == null)
		{
			singleton = null;
			return null;
		}

		singleton = new Account(secret, refreshToken, expiresAt);		
		return singleton;
	}

	public synchronized void save(Context context)
	{
		SDKHelper.setSessionString(context, "accessToken", mCredential.getAccessToken());
		SDKHelper.setSessionString(context, "refreshToken", mCredential.getRefreshToken());
		SDKHelper.setSessionLong(context, "expiresAt", mCredential.getExpiresAt());
	}

	@Override
	public String toString()
	{
		// The credential is restored first if it is missing, which needs Application.sInstance.
		if (mCredential == null)
		{
			restore(Application.sInstance.getBaseContext());
		}
		return "::M::" + mCredential.getAccessToken() + "::ST::" + mCredential.getRefreshToken();
	}

	/**
	 * Because the credential is static, every Account gives the same string, so any two Accounts
	 * compare as 0.
	 */
	@Override
	public int compareTo(Object another)
	{
		return toString().compareTo(another.toString());
	}

}
