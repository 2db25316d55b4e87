/*
 * Takes a title from the user and creates an album under a base path read from the intent.
 * onCreate normalizes the path, the create button adds the typed title to it, and
 * CreateAlbumAsyncTask does the work with the parent album and a Bravazo instance built from the
 * intent's account. A progress dialog is shown while the task runs. Through IProgress the task can
 * replace or stop that dialog, and onPause always dismisses it.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.CreateAlbumAsyncTask;

public class CreateAlbumActivity extends SnapCompatLockActivity implements View.OnClickListener, IProgress
    {
    private Button         m_createButton = null;
    private EditText       m_title        = null;
    private MaterialDialog m_progressDialog = null;
    private Bravazo       m_bravazo      = null;
    private SnapAlbum      m_parentAlbum   = null;
    /**
     * Always ends in a slash after onCreate, so a title can be appended directly.
     */
    private String       m_basePath      = "/";

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.createalbum);
        SDKHelper.homeUp(this);
        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                finish();
                }
            });
        // Examples: null or "root" gives "/", "Trips" gives "Trips/", and "/Trips/" stays as it
        // is.
        m_basePath = getIntent().getStringExtra("basePath");
        if (m_basePath == null || m_basePath.equals("root"))
            m_basePath = "/";
        else if (!m_basePath.endsWith("/"))
            m_basePath += "/";

        final TextView path = (TextView) findViewById(R.id.path);
        path.setText(m_basePath);
        m_createButton = (Button) findViewById(R.id.create);
        m_createButton.setOnClickListener(this);
        m_title = (EditText) findViewById(R.id.title);
        // When SDKHelper.isNookHD() is true, the title field gets black text on a white
        // background.
        if (SDKHelper.isNookHD())
            {
            findViewById(R.id.title).setBackgroundColor(getResources().getColor(android.R.color.white));
            ((EditText) findViewById(R.id.title)).setTextColor(getResources().getColor(android.R.color.black));
            }

        Intent intent = getIntent();
        Account account = (Account) intent.getSerializableExtra(Constants.PROPERTY_ACCOUNT);
        m_parentAlbum = (SnapAlbum) intent.getSerializableExtra(Constants.PROPERTY_ALBUM);
        // The account and parent album are read once here and reused for every create request this
        // screen sends.
        m_bravazo = Bravazo.getInstance(this, account);
        }

    /**
     * A dismiss failure is logged, and the field is cleared either way, so a second call does
     * nothing.
     */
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

    /**
     * Lets the task hand over its own dialog; any dialog held before is replaced without being
     * dismissed.
     */
    public void setProgress(MaterialDialog progressDialog)
        {
        m_progressDialog = progressDialog;
        }

    @Override
    protected void onPause()
        {
        // Dismissing before super.onPause keeps the progress dialog from staying up after the
        // activity leaves the screen.
        stopProgress();
        super.onPause();
        }

    public void onClick(View view)
        {
        String title = m_title.getText().toString();
        // The blank check trims, but the title joined into the path is not trimmed: " Paris" under
        // "/Trips/" becomes "/Trips/ Paris".
        if (title == null || title.trim().equals(""))
            Constants.showError(this, R.string.error_notitle, Constants.DURATION_ERROR);
        else
            {
            final Resources resources = getResources();
            final String createTitle = resources.getString(R.string.creating);
            // The dialog is stored before the task starts so stopProgress, or onPause, can dismiss
            // it.
            m_progressDialog = MyProgressDialog.show(this, createTitle, createTitle, true, false);
            CreateAlbumAsyncTask task = new CreateAlbumAsyncTask(this, m_bravazo, m_parentAlbum, m_basePath + title);
            task.execute();
            }
        }

    public boolean onOptionsItemSelected(MenuItem item)
        {
        switch (item.getItemId())
            {
        // The home/up arrow just closes the screen without creating anything.
        case android.R.id.home:
            finish();
            return true;
            }
        return (super.onOptionsItemSelected(item));
        }

    }
