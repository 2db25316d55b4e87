package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravazo.dropfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in accounts ("Default", then the "userAccounts" list) with the current one
 * checked; tapping one switches to it, and the add button signs in one more.
 */
public class AccountsActivity extends SnapCompatLockActivity
{
	/**
	 * True while an account is being added: the login screens then keep the accounts already
	 * signed in instead of replacing them.
	 */
	public static boolean ADDING = false;

	private final List<String> m_users = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);
		SDKHelper.homeUp(this);
		setTitle(R.string.accounts);

		findViewById(R.id.addaccount).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addAccount();
			}
		});

		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switchTo(m_users.get(position));
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_users.clear();
		// "Default" always comes first; the list separates accounts with "<&&>".
		m_users.add("Default");
		String userAccounts = prefs.getString("userAccounts", null);
		if (userAccounts != null)
		{
			for (String token : userAccounts.split("<&&>"))
				if (token.length() > 0)
					m_users.add(token);
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, m_users));
		String currentUser = prefs.getString("currentUser", null);
		int current = currentUser == null ? 0 : m_users.indexOf(currentUser);
		if (current >= 0)
			list.setItemChecked(current, true);
	}

	/**
	 * Makes user the current account (a null "currentUser" is the default one) and opens its
	 * albums afresh.
	 */
	private void switchTo(String user)
	{
		// The offline sync of the account left behind stops first.
		try
		{
			Intent service = new Intent(this, SyncService.class);
			service.putExtra("forceoff", true);
			startService(service);
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		if ("Default".equals(user))
			editor.remove("currentUser");
		else
			editor.putString("currentUser", user);
		SDKHelper.commit(editor);
		Bravazo.clearMemoryCaches();
		Intent intent = new Intent(this, SelectAlbumActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Signs in one more account; the login screens then open its albums.
	 */
	private void addAccount()
	{
		ADDING = true;
		AltLoginActivity.resetManager(this);
		Intent intent = new Intent(this, SDKHelper.isTV(this) ? TVLoginActivity.class : AltLoginActivity.class);
		intent.putExtra("add", true);
		startActivityForResult(intent, Constants.ACTIVITY_LOGIN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
