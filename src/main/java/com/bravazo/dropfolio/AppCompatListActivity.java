package com.bravazo.dropfolio;

import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity that shows a list, as ListActivity does: the layout set by the subclass
 * holds a ListView with the id android.R.id.list.
 */
public abstract class AppCompatListActivity extends AppCompatActivity
{
	private ListView mListView;

	protected ListView getListView()
	{
		if (mListView == null)
			mListView = (ListView) findViewById(android.R.id.list);
		return mListView;
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		// A new layout brings a new list.
		mListView = null;
	}
}
