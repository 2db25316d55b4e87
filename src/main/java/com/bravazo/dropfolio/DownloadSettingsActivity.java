/*
 * Shows the account's root albums as a selectable list for download sync; AlbumListAdapter handles
 * select-all, deselect-all and per-row toggling. The account comes from the "account" intent
 * extra. If loading the albums throws a UserException, the error is shown and the screen closes
 * before any button gets a listener. A per-user "syncToggle" preference decides whether the album
 * list is set up at all; the button that flips it is hidden. Every action checks that the list
 * holds an AlbumListAdapter before casting, because no adapter is set while the toggle is off.
 */
package com.bravazo.dropfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;

public class DownloadSettingsActivity extends AppCompatListActivity implements AdapterView.OnItemClickListener
{
    private Bravazo m_bravazo = null;
    /**
     * Loaded once in onCreate and reused whenever toggle rebuilds the adapter.
     */
    private SnapAlbum[] m_albums = null;
    /**
     * Mirrors the per-user "syncToggle" preference.
     */
    private boolean m_galleries = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadsettings);
        SDKHelper.homeUp(this);

        Account account = (Account) getIntent().getSerializableExtra("account");
        m_bravazo = Bravazo.getInstance(this, account);

        try
        {
            m_albums = m_bravazo.getRootAlbums(this, 0, false, LocalTabHelper.TYPE_SERVICE);
        }
        catch (UserException e)
        {
            Constants.showError(this, e.getResourceText(), Constants.DURATION_ERROR);
            finish();
            return;

        }

        ((Button)findViewById(R.id.selectall)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectAll(true);
            }
        });

        ((Button)findViewById(R.id.deselectall)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectAll(false);
            }
        });

        Button b = findViewById(R.id.toggle);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggle();
            }
        });

        b.setVisibility(View.GONE);

        //read syncToggle
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String user = prefs.getString("currentUser", null);
        if (user == null)
            user = "";
        // The preference defaults to true, so users without it see the album list; the key takes
        // an empty suffix when no user is current.
        m_galleries = prefs.getBoolean("syncToggle" + user, true);
        getListView().setOnItemClickListener(this);
        if (m_galleries)
        {
            b.setText("Show Collections");
            getListView().setAdapter(new AlbumListAdapter(this, m_bravazo, m_albums, true, false));
            ((AlbumListAdapter)getListView().getAdapter()).loadDeselections();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // A tap flips the tapped row's selection and redraws the list.
        if (getListView().getAdapter() instanceof AlbumListAdapter)
        {
            ((AlbumListAdapter)getListView().getAdapter()).toggleSelection(i);
            ((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
        }
    }
    /**
     * true selects every album and false deselects every album; both redraw, and neither does
     * anything without an album adapter.
     */
    private void selectAll(boolean select)
    {
        if (select)
        {
            if (getListView().getAdapter() instanceof AlbumListAdapter)
            {
                ((AlbumListAdapter)getListView().getAdapter()).selectAll(true);
                ((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
            }

        }
        else
        {
            if (getListView().getAdapter() instanceof AlbumListAdapter)
            {
                ((AlbumListAdapter)getListView().getAdapter()).deselectAll();
                ((AlbumListAdapter)getListView().getAdapter()).notifyDataSetChanged();
            }
        }
    }
    /**
     * Flips the flag and rebuilds the album adapter only when switching on; switching off keeps
     * whatever adapter is current. The new value is then saved under the per-user key through
     * SDKHelper.commit.
     */
    private void toggle()
    {
        m_galleries = !m_galleries;

        Button b = findViewById(R.id.toggle);

        if (m_galleries)
        {
            b.setText("Show Collections");
            getListView().setAdapter(new AlbumListAdapter(this, m_bravazo, m_albums, true, false));
            ((AlbumListAdapter)getListView().getAdapter()).loadDeselections();
        }

        ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();

        //store it
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String user = prefs.getString("currentUser", null);
        if (user == null)
            user = "";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("syncToggle" + user, m_galleries);
        SDKHelper.commit(editor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return (true);
        }
        return super.onOptionsItemSelected(item);
    }

}
