/*
 * Lists entries loaded by GetContactsAsyncTask and filters them live from a search field.
 * launchAsyncLoad starts the load; the list adapter is then treated as a ContactListAdapter, and
 * typing or clearing the field calls its filter. Picking an album opens SelectAlbumActivity for
 * it, and the options menu offers refresh and settings. The friendFilter preference decides
 * whether the header is shown.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.bravazo.dropfolio.adapters.ContactListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.tasks.GetContactsAsyncTask;

public class ContactListActivity extends BaseGroupActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
    {
    private int             m_position = 0;
    private EditText        m_searchField = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // setContentView is never called here, so the views looked up below must already be in the
        // layout when super.onCreate returns.
        super.onCreate(savedInstanceState);

        m_searchField = (EditText) findViewById(R.id.searchField);
        m_searchField.setHint("Filter contacts...");
        m_searchField.addTextChangedListener(new TextWatcher()
            {
            @Override
            public void afterTextChanged(Editable s)
                {
                // The whole field text is passed on every edit; until the list has loaded the
                // adapter is null and the edit is ignored.
                String search = s.toString();
                if (getListAdapter() != null)
                    {
                    ((ContactListAdapter)getListAdapter()).filter(search);
                    }
                }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });
        ImageButton cancel = (ImageButton) findViewById(R.id.clearsearch);
        cancel.setOnClickListener(new View.OnClickListener()
            {
            public void onClick(View v)
                {
                // With no adapter yet the button does nothing and any typed text stays. Clearing
                // the text also fires afterTextChanged above, which filters with the empty string
                // as well.
                if (getListAdapter() != null)
                    {
                    m_searchField.setText("");
                    ((ContactListAdapter)getListAdapter()).filter("");
                    }
                }
            });

        // Off TV the button's background drawable is removed; on TV it is kept.
        if (!SDKHelper.isTV(this))
            cancel.setBackgroundDrawable(null);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to true, so the header stays visible unless the preference was set to false.
        boolean filter = settings.getBoolean("friendFilter", true);
        if (!filter)
            {
            View header = this.findViewById(R.id.header);
            header.setVisibility(View.GONE);
            }

        // Keeps the soft keyboard closed when the screen opens, even though the search field could
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

    @Override
    public void launchAsyncLoad(boolean refresh)
        {
        // A fresh task is built on each call because an AsyncTask instance can be executed only
        // once; the refresh flag is passed through to it.
        GetContactsAsyncTask task = new GetContactsAsyncTask(this, refresh);
        task.execute();
        }

    @Override
    public void launchAlbum(final SnapAlbum snapAlbum)
        {
        // Any non-null value under "only" makes this do nothing, whatever that value is.
        if (snapAlbum.get("only") != null)
            return;
        final Intent intent = new Intent();
        intent.setClass(this, SelectAlbumActivity.class);
        intent.putExtra("contactAlbum", snapAlbum);
        // Started with the ACTIVITY_SETTINGS request code, the same code the settings menu item
        // uses, so both results come back under it.
        startActivityForResult(intent, Constants.ACTIVITY_SETTINGS);
        }

    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.contactlistmenu, menu);
        return (true);
        }

    public boolean onPrepareOptionsMenu(Menu menu)
        {
        return (super.onPrepareOptionsMenu(menu));
        }

    public boolean onOptionsItemSelected(MenuItem item)
        {
        Intent intent = null;

        switch (item.getItemId())
            {
        case R.id.refresh:
            // refresh() is inherited; returning true keeps the item from reaching the superclass
            // handler.
            refresh();
            return (true);
        case R.id.settings:
            intent = new Intent(this, SettingsActivity.class);
            // m_bravazo is inherited; its account is passed on so the settings screen gets the
            // same account this list was loaded for.
            intent.putExtra(Constants.PROPERTY_ACCOUNT, m_bravazo.getAccount());
            startActivityForResult(intent, Constants.ACTIVITY_SETTINGS);
            return (true);
            }
        return (super.onOptionsItemSelected(item));
        }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
        super.onCreateContextMenu(menu, v, menuInfo);
        }

    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        return (super.onContextItemSelected(item));
        }

    public void checkDialog()
        {
        }

    @Override
    public void displayIntroDialog()
        {
        }
    }
