package com.bravazo.dropfolio;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

/**
 * Base of the screens that list groups of albums (contacts): a filter header over a list whose
 * entries open as albums. The subclass loads the entries (launchAsyncLoad) and opens one
 * (launchAlbum). The list is the ListView with the id android.R.id.list.
 */
public abstract class BaseGroupActivity extends SnapCompatLockActivity implements IProgress, IRefresh
{
	protected Bravazo			m_bravazo = null;
	private MaterialDialog		m_progressDialog = null;

	/**
	 * Loads the entries in the background and installs them with setListAdapter; refresh is true
	 * when cached entries must not be used.
	 */
	public abstract void launchAsyncLoad(boolean refresh);

	/**
	 * Opens the album behind an entry.
	 */
	public abstract void launchAlbum(SnapAlbum snapAlbum);

	/**
	 * Shown on the first visit; may do nothing.
	 */
	public abstract void displayIntroDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group);
		SDKHelper.homeUp(this);

		Account account = (Account) getIntent().getSerializableExtra(Constants.PROPERTY_ACCOUNT);
		if (account == null)
			account = Account.restore(this);
		m_bravazo = Bravazo.getInstance(this, account);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				BaseGroupActivity.this.onItemClick(parent, view, position, id);
			}
		});
		displayIntroDialog();
		launchAsyncLoad(false);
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

	/**
	 * The operations object of the account shown.
	 */
	public Bravazo getSmugMug()
	{
		return m_bravazo;
	}

	public ListView getListView()
	{
		return (ListView) findViewById(android.R.id.list);
	}

	public ListAdapter getListAdapter()
	{
		ListView list = getListView();
		return list == null ? null : list.getAdapter();
	}

	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}

	/**
	 * A tapped entry opens as an album.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		launchAlbum((SnapAlbum) parent.getItemAtPosition(position));
	}

	/**
	 * Reloads the entries, bypassing any cache.
	 */
	@Override
	public void refresh()
	{
		launchAsyncLoad(true);
	}

	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}
}
