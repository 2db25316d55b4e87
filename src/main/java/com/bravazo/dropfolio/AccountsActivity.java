package com.bravazo.dropfolio;

import android.os.Bundle;

/**
 * Lists the signed-in accounts and lets the user add or remove one.
 */
public class AccountsActivity extends SnapCompatLockActivity
{
	/**
	 * True while an account is being added: the login screens then keep the accounts already
	 * signed in instead of replacing them.
	 */
	public static boolean ADDING = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the account list with add and remove.
	}
}
