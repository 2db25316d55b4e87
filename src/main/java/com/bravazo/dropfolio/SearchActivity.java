/*
 * Lets the user type a search query and opens the results in ThumbnailActivity as a synthetic
 * album. The Account from the launching intent goes to Bravazo.getInstance and is passed on to the
 * results screen. The search scope is read from the shared "searchScope" preference at creation
 * and written back on each search tap. As an IProgress, the activity holds a progress dialog that
 * callers hand it through setProgress; stopProgress dismisses it, and onPause calls stopProgress.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

public class SearchActivity extends SnapCompatLockActivity implements IProgress
{
	/**
	 * Obtained once in onCreate; its account is forwarded in the results intent.
	 */
	private Bravazo		m_bravazo = null;
	private	MaterialDialog	m_progressDialog = null;
	/**
	 * Scope code set by the radio listeners: 0 for radio_all, 1 for radio_me, 2 for
	 * radio_contacts.
	 */
	private	int				m_scope = 0;
	
	@Override
	public void onStart() 
	{
        super.onStart();
	}

	@Override
	public void onStop() 
	{
        super.onStop();
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		setContentView(R.layout.search);
		
        m_bravazo = Bravazo.getInstance(this, (Account)getIntent().getSerializableExtra("account"));		
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		RadioButton radioAll = (RadioButton)findViewById(R.id.radio_all);
		// While the three buttons stay GONE they cannot be clicked, so m_scope keeps the value
		// loaded from preferences below.
		radioAll.setVisibility(View.GONE);
		radioAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_scope = 0;
			}
		});

		RadioButton radioMe = (RadioButton)findViewById(R.id.radio_me);
		radioMe.setVisibility(View.GONE);
		radioMe.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_scope = 1;
			}
		});

		RadioButton radioContacts = (RadioButton)findViewById(R.id.radio_contacts);
		radioContacts.setVisibility(View.GONE);
		radioContacts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_scope = 2;
			}
		});

		// A stored value outside 0..2 checks no button but is still sent as the album's "scope".
		m_scope = prefs.getInt("searchScope", 0);
		if (m_scope == 0)
			radioAll.setChecked(true);
        else if (m_scope == 1)
			radioMe.setChecked(true);
		else if (m_scope == 2)
			radioContacts.setChecked(true);
			
		Button searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The scope is saved on every tap, even when the query turns out to be blank.
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("searchScope", m_scope);
				SDKHelper.commit(editor);
				EditText text = (EditText)findViewById(R.id.search);
				// A blank or whitespace-only query does nothing more. The album still receives the
				// untrimmed text.
				if (!text.getText().toString().trim().equals(""))
				{
					SnapAlbum sa = new SnapAlbum();
					sa.put("tags", text.getText().toString());
					sa.put("search", true);
					sa.put("scope", m_scope);
					// For the query "cats", both id and path become "DBSEARCHcats".
					sa.put("id", "DBSEARCH"+text.getText().toString());
					sa.put("path", "DBSEARCH"+text.getText().toString());
					Intent intent = new Intent();
					intent.setClass(SearchActivity.this, ThumbnailActivity.class);
					intent.putExtra("account", m_bravazo.getAccount());
					intent.putExtra("album", sa);
					startActivityForResult(intent, 202);
				}
			}
		});
	}

	@Override
	public void stopProgress()
	{
		// The null check and the reset below let this be called repeatedly; a failing dismiss is
		// only logged.
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progress)
	{
		m_progressDialog = progress;
	}

	@Override
	protected void onPause()
	{
		// Dismisses any progress dialog before the activity leaves the foreground.
		stopProgress();
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
