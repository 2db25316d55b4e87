/*
 * Shows one album's items, taken from the "album" intent extra, as a thumbnail grid or a
 * one-column list, and lets the user open, play, sort, filter, search and multi-select them. Each
 * load runs a GetImagesAsyncTask built with this activity, and populate turns a finished list into
 * the grid adapter, click handlers and empty-album dialogs; sort, filter, layout and refresh
 * actions each end by starting another such task. Sort choices live in SharedPreferences under
 * keys made from the active tab plus the album id, and fillSortHeader and applySortIndicator read
 * them back. A timer shows a progress dialog after 500 ms unless populate or stopProgress cancels
 * it first, both under mProgressLock. Toolbar items, hardware keys and the overflow bottom sheet
 * all go through handleOptionSelected, and a long press turns on multi-select, tracked in
 * m_selectMap by adapter position.
 */
package com.bravazo.dropfolio;

import static com.bravazo.sharedlibrary.LocalTabHelper.reverseSortThumbnailsVariable;
import static com.bravazo.sharedlibrary.LocalTabHelper.sortThumbnailsVariable;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.dropfolio.adapters.ListItemAdapter;
import com.bravazo.dropfolio.adapters.RatingListAdapter;
import com.bravazo.dropfolio.adapters.SharedImageAdapter;
import com.bravazo.dropfolio.adapters.ThumbnailListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.storage.RatingFile;
import com.bravazo.dropfolio.tasks.DeleteAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetImagesAsyncTask;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.dropfolio.tasks.PreloadVideoTask;
import com.bravazo.dropfolio.tasks.RenameAsyncTask;
import com.bravazo.dropfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.dropfolio.tasks.SendLogsAsyncTask;
import com.bravazo.dropfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.DialogUtils;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Screen for a single album, reused for nested folders and search results by starting new
 * instances of itself with request code 202. Every GetImagesAsyncTask is constructed with this
 * activity, populate is the entry that builds the adapter from a finished list, and stopProgress
 * and setProgress manage the one progress dialog that loads and menu actions share. Tag filtering,
 * media scanning and rating lookup are exposed through setTagFilter, scan and getRating.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Service object for the restored account, obtained in onCreate; its image cache and
     * image-list cache are cleared before refreshes and sort changes, and its account is forwarded
     * to every child activity.
     */
    private Bravazo m_bravazo = null;
    /**
     * Album being shown, cast from the "album" intent extra; its "id" keys the per-album sort
     * preferences, the ratings file name, and the hide and sync flags.
     */
    private SnapAlbum m_snapAlbum = null;
    /**
     * Assigned only in populate, so it stays null until the first load finishes; handlers that can
     * run earlier check it, and onOptionsItemSelected ignores menu taps while it is null.
     */
    private GridView m_gridView = null;
    /**
     * The one progress dialog this screen tracks; several actions replace it with a dialog of
     * their own, and stopProgress dismisses whatever it holds and clears it.
     */
    private MaterialDialog m_progressDialog = null;
    /**
     * Adapter position read by the single-item context actions and by the wallpaper and save
     * permission paths; it starts at -1.
     */
    private int m_position = -1;
    /**
     * Map from item id to rating, filled by readRatings; it stays null while no ratings file has
     * been read, and getRating treats a missing map or entry as 0.
     */
    private HashMap<String, Integer> m_ratings = null;
    /**
     * Minimum-rating filter, where 0 means none. It is set through the rating dialog, survives
     * configuration changes through LastConfiguration, and is passed to GalleryActivity as
     * "filter".
     */
    private int m_ratingFilter = 0;
    /**
     * Space-separated tags picked in the tag filter dialog; an empty string means no tag filter is
     * active.
     */
    private String m_tagFilter = "";
    /**
     * Compared with the size of m_ratings in onResume; a difference triggers a reload when an
     * adapter is already installed.
     */
    private int m_oldRatingsSize = 0;
    /**
     * Read from the "honorHidden" preference in onCreate, default true.
     */
    private boolean m_isHidden = true;
    /**
     * The current media scanner connection; scan keeps at most one by disconnecting any earlier
     * one, and it is also dropped in onPause, onDestroy and when a scan completes.
     */
    private MediaScannerConnection m_scanner = null;
    private boolean m_multipleSelect = false;
    /**
     * Selection by adapter position. The TreeMap keeps keys ascending, so getSelection returns
     * items in grid order; positions with no entry count as unselected, and the map is replaced
     * whenever multi-select is turned on or off.
     */
    private Map<Integer, Boolean> m_selectMap = new TreeMap<Integer, Boolean>();
    /**
     * Action mode returned by SDKHelper.startActionMode, held as Object; the upload button casts
     * it to the AppCompat ActionMode to finish it.
     */
    private Object m_actionMode = null;
    private EditText m_searchField = null;
    /**
     * Decides what the next Select All action does: true selects everything, false clears
     * everything. It flips on each use, and onPrepareOptionsMenu titles the menu item to match.
     */
    private boolean m_selectAll = true;
    /**
     * Guards mProgressTimer, which the timer's UI runnable, populate and stopProgress all read and
     * clear.
     */
    private Object mProgressLock = new Object();
    /**
     * Non-null while the delayed progress dialog is still pending; whichever side takes it first
     * under mProgressLock sets it to null, so each timer shows its dialog at most once.
     */
    private Timer mProgressTimer = null;
    /**
     * Time of the last onPause; 0 until the first pause, and onResume skips its pause-based reload
     * checks while it is 0.
     */
    private long mOnPauseTime = 0;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Sort type last rendered by fillSortHeader, used to pick the per-item string shown as the
     * index while fast scrolling.
     */
    int mCurrentSort = -1;
    private boolean m_exit = false;

    /**
     * Startup order matters: the window feature is requested before super.onCreate and
     * setContentView, the title is set, the layout inflated, and only then are header, grid and
     * search views wired. The first load starts at the very end so populate finds every view in
     * place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each task class is asked for its thread limit before anything else runs; any Throwable
        // from these calls is logged and startup continues.
        try {
            ThumbBaseAsyncTask.getMaxThreads();
            SMBThumbBaseAsyncTask.getMaxThreads();
            GetAlbumImageAsyncTask.getMaxThreads();
            GetAlbumImagesAsyncTask.getMaxThreads();
            GetImageAsyncTask.getMaxThreads();
            SMBGetImageAsyncTask.getMaxThreads();
        }
        catch (Throwable t) {
            Bravazo.log("", t);
        }

        Intent intent = getIntent();
        Account account = null;
        try {
            // If restoring fails, account stays null and is passed to Bravazo.getInstance as is.
            account = Account.restore(ThumbnailActivity.this);
        } catch (Throwable e) {
            Bravazo.log("Error opening account file '", e);
        }
        // Read without a null check, and the next lines dereference it, so every caller must
        // supply the "album" extra.
        m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");
        m_bravazo = Bravazo.getInstance(this, account);

        // On phones, plain albums drop the window title; contact, group and search albums keep it.
        // The request has to come before super.onCreate and setContentView, after which window
        // features can no longer be requested.
        if (!SDKHelper.isTablet() && !m_snapAlbum.isContact() && !m_snapAlbum.isGroup() && !m_snapAlbum.isSearch()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        SDKHelper.setPrivateWindow(this);

        // Sets the activity title from the album kind before the layout is inflated.
        updateActionBarTitle();
        setContentView(R.layout.thumbnails);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SDKHelper.homeUp(this);
        SDKHelper.enableOverflowMenu(this);
        // Needs the content view in place, since it looks up the sort and layout buttons and fills
        // the sort header.
        initHeader();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        // On phones only, the toolbar's start insets shrink to 4 and the title uses a smaller text
        // style.
        if (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this)){
            toolbar.setTitleMarginStart(0);
            toolbar.setContentInsetStartWithNavigation(4);
            toolbar.setContentInsetsAbsolute(4, 4);
            toolbar.setTitleTextAppearance(this, R.style.SmallTitleTextAppearance);
        }

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // Pull-to-refresh drops the cached thumbnails first, then refresh shows its dialog and
        // reloads the list.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                m_bravazo.getImageCache().clear();
                refresh();
            }
        });

        // The scroll listener installed here also drives thumbnail prefetch and the sort index
        // shown in the header while scrolling.
        final GridView grid = ((GridView) findViewById(R.id.grid));
        enableFastScroll(grid);
        // On TV, moving the D-pad selection shows the selected item's sort index when the remote
        // flag is on, and prefetches from the last visible position.
        if (SDKHelper.isTV(this)) {
            grid.setOnItemSelectedListener(new AbsListView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (RemoteConfig.bool("show_index_on_scroll"))
                        showFastScrollPosition();
                    prefetch(grid, grid.getLastVisiblePosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (RemoteConfig.bool("show_index_on_scroll"))
                        showFastScrollPosition();
                }
            });
        }

        // Ends multi-select first, then records this album's id and title as the upload target
        // under keys suffixed with the stored "currentUser" (no suffix when none is stored) and
        // opens UploaderActivity in photo-picking mode with request code 202.
        final ImageButton button = (ImageButton) findViewById(R.id.uploadbutton);
        button.setImageResource(R.drawable.ic_add_black_24dp);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isMultiselect()) {
                    ((ActionMode) m_actionMode).finish();
                    disableMultiselect();
                }
                Analytics.logTrialAction(ThumbnailActivity.this, "upload");
                final Intent intent = new Intent(ThumbnailActivity.this, UploaderActivity.class);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit();
                String user = prefs.getString("currentUser", null);
                if (user == null) {
                    user = "";
                }
                editor.putString("UploadGallery" + user, (String) m_snapAlbum.get("id"));
                editor.putString("UploadGalleryTitle" + user, (String) m_snapAlbum.get("title"));
                editor.apply();
                intent.putExtra("pickPhotos", true);
                startActivityForResult(intent, 202);
            }
        });


        // The upload button is hidden when any of these hold: network or local browsing is active,
        // the device is a TV, the album is another user's, it is the root photos album, or the
        // "readonly" preference is set. disableMultiselect applies the same test again.
        if ((PhotoUtils.isNetworkOrLocalActive(this)) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isRootPhotos() || prefs.getBoolean("readonly", false))
            button.setVisibility(View.GONE);

        // Delayed progress dialog: after 500 ms the timer posts to the UI thread, and the dialog
        // is shown only if mProgressTimer is still set. A load that reaches populate, or any
        // stopProgress call, within those 500 ms cancels it, so quick loads show no dialog at all.
        final String title = getResources().getString(R.string.app_name);
        final String message = getResources().getString(R.string.loading);
        if (mProgressTimer != null)
            mProgressTimer.cancel();
        mProgressTimer = new Timer("progresstimer");
        mProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThumbnailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mProgressLock) {
                            if (mProgressTimer != null) {
                                m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, title, message, true, false);
                                mProgressTimer = null;
                            }
                        }
                    }
                });
            }
        }, 500);


        m_isHidden = prefs.getBoolean("honorHidden", true);
        // Needs m_snapAlbum, since the ratings file name is built from its id.
        readRatings();

        // After a configuration change the filters come back from the retained LastConfiguration;
        // when no filter was active nothing of that type was retained and the defaults stay.
        LastConfiguration last = (LastConfiguration) getLastCustomNonConfigurationInstance();
        if (last != null) {
            m_ratingFilter = last.m_ratingFilter;
            m_tagFilter = last.m_tagFilter;
        }

        final Button searchButton = (Button) findViewById(R.id.searchButton);
        // Starts a search as a new ThumbnailActivity whose album id and path are "DBSEARCH" plus
        // the encoded "<query>+&+<decoded album id>". Example: query "cat" in album id "%2FPhotos"
        // gives "cat+&+/Photos", encoded to "DBSEARCHcat%2B%26%2B%2FPhotos".
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String search = Uri.decode((String) m_snapAlbum.get("id"));
                search = m_searchField.getText().toString() + "+&+" + Uri.decode((String) m_snapAlbum.get("id"));
                SnapAlbum album = new SnapAlbum();
                album.put("search", true);
                album.put("id", "DBSEARCH" + Uri.encode(search));
                album.put("path", "DBSEARCH" + Uri.encode(search));
                Intent it = new Intent();
                it.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
                it.putExtra("account", m_bravazo.getAccount());
                it.putExtra("album", album);
                startActivityForResult(it, 202);
            }
        });
        m_searchField = (EditText)findViewById(R.id.searchField);
        // Filters the loaded items live on every edit; only ListItemAdapter and SharedImageAdapter
        // adapters take a filter, and any other adapter is left as it is.
        m_searchField.addTextChangedListener(new TextWatcher() {
            //occurs when the text is changed
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            //occurs before the text is changed
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            //occurs after the text is changed
            public void afterTextChanged(Editable arg0) {
                GridView gridView = m_gridView;
                if (gridView != null) {
                    String filter = arg0.toString();
                    if (gridView.getAdapter() instanceof ListItemAdapter) {
                        ((ListItemAdapter)gridView.getAdapter()).filter(filter);
                    } else if (gridView.getAdapter() instanceof SharedImageAdapter) {
                        ((SharedImageAdapter) gridView.getAdapter()).filter(filter);
                    }
                }
            }
        });
        // With non-blank text and the search action, this launches the search screen, toggles the
        // search bar through onSearch and clears the local filter. Returning true consumes the
        // action; blank text or another action returns false and leaves the editor's default
        // handling.
        m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!m_searchField.getText().toString().trim().equals("")) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchButton.callOnClick();
                        onSearch();
                        GridView gridView = m_gridView;
                        if (gridView != null) {
                            m_searchField.setText("");
                            if (gridView.getAdapter() instanceof ListItemAdapter) {
                                ((ListItemAdapter)gridView.getAdapter()).filter("");
                            } else if (gridView.getAdapter() instanceof SharedImageAdapter) {
                                ((SharedImageAdapter) gridView.getAdapter()).filter("");
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        final ImageButton clearsearchButton = (ImageButton)findViewById(R.id.clearsearch);
        // Clearing empties the field and removes the adapter filter but leaves the search bar
        // open.
        clearsearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridView gridView = m_gridView;
                if (gridView != null) {
                    m_searchField.setText("");
                    if (gridView.getAdapter() instanceof ListItemAdapter) {
                        ((ListItemAdapter)gridView.getAdapter()).filter("");
                    } else if (gridView.getAdapter() instanceof SharedImageAdapter) {
                        ((SharedImageAdapter) gridView.getAdapter()).filter("");
                    }
                }
            }
        });
        // The keyboard is hidden whenever the clear button gains or loses focus, since hasFocus is
        // not checked.
        clearsearchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        final ImageButton ratingFilter = (ImageButton)findViewById(R.id.ratingFilter);
        ratingFilter.setVisibility(View.VISIBLE);
        // Opens the rating dialog by way of handleOptionSelected, which calls showRatingFilter.
        ratingFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleOptionSelected(R.id.filter);
            }
        });

        if (!SDKHelper.isTV(this)) {
            clearsearchButton.setBackgroundDrawable(null);
        }

        // The keyboard stays hidden at launch even though the layout holds a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // First load of the album; unlike refresh it shows no dialog at once and relies on the 500
        // ms timer.
        new GetImagesAsyncTask(this, false, false).execute();
    }

    /**
     * Stores a sort choice and reloads. With reverse false, picking the type already saved for
     * this album (2 if none) flips its direction, and picking another type saves that type in
     * normal order. Example: saved 4, not reversed; tapping name (4) gives reversed, tapping it
     * again gives normal, tapping size (3) gives 3 in normal order. With reverse true the album's
     * current choice becomes the default for the whole tab.
     */
    public void sortSelected(int type, boolean reverse) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        if (reverse) {
            // Read first, because the loop below removes every key starting with the tab's sort
            // key, and the album-specific sort key is that key plus the album id.
            boolean alreadyReverse = prefs.getBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);

            List<String> removes = new ArrayList<>();
            // Keys are collected first and removed afterwards through the editor; every album's
            // sort override in this tab is dropped, so those albums fall back to the tab-wide
            // values written next.
            for (String key: prefs.getAll().keySet()) {
                if (key.startsWith(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)))) {
                    removes.add(key);
                }
            }
            for (String key: removes) {
                editor.remove(key);
            }
            // Writes the chosen type and this album's direction as the tab-wide defaults that
            // fillSortHeader and applySortIndicator fall back to.
            editor.putInt(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), type);
            editor.putBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), alreadyReverse);
        } else {
            // The fallback 2 here looks only at the album key; it does not consult the tab-wide
            // default.
            boolean reverseSort = prefs.getInt(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), 2) == type;
            if (reverseSort) {
                reverseSort = !prefs.getBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
            }
            editor.putInt(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), type);
            editor.putBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), reverseSort);
        }
        editor.apply();

        // The header is redrawn before the reload so the new title and arrow show at once.
        fillSortHeader();

        m_bravazo.clearImageListCache();
        new GetImagesAsyncTask(this, false, true).execute();
    }

    // name (4) and type (5) sorts show the arrow the other way round
    public boolean reverseIndicator(int type) {
        boolean reverseIndicator = false;
        if (type == 4) {
            reverseIndicator = true;
        } else if (type == 5) {
            reverseIndicator = true;
        }
        return reverseIndicator;
    }

    /**
     * Marks one row of the sort sheet. The album's saved type is used (-1 means absent), else the
     * tab-wide type (default 2) and its direction. The matching row gets an arrow and every other
     * row gets resource 0, which clears its icon. Example: saved 3, not reversed: the size row
     * shows the down arrow; saved 4, reversed: the name row shows the down arrow because
     * reverseIndicator flips name and type.
     */
    public void applySortIndicator(BottomSheetItem item, int type) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int savedType = prefs.getInt(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1);
        boolean savedReverse = prefs.getBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);
        if (savedType == -1) {
            savedType = prefs.getInt(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), 2);
            savedReverse = prefs.getBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
        }
        if (savedType == type) {
            int icon;
            if (savedReverse) {
                if (reverseIndicator(type))
                    icon = R.drawable.ic_arrowdown;
                else
                    icon = R.drawable.ic_arrowup;
            } else {
                if (reverseIndicator(type))
                    icon = R.drawable.ic_arrowup;
                else
                    icon = R.drawable.ic_arrowdown;
            }
            item.setImageResource(icon);
        }
        else
            item.setImageResource(0);
    }

    /**
     * Renders the header for the current sort with the same album-then-tab lookup as
     * applySortIndicator. Types 1, 2, 3 and 5 have their own titles, while 4 and any other value
     * read as name. It also records the type in mCurrentSort for the fast-scroll index.
     */
    public void fillSortHeader() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int sort = prefs.getInt(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), -1);
        boolean sortReverse = prefs.getBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)) + m_snapAlbum.get("id"), false);

        if (sort == -1) {
            sort = prefs.getInt(sortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), 2);
            sortReverse = prefs.getBoolean(reverseSortThumbnailsVariable(this, LocalTabHelper.activeTab(this)), false);
        }


        ImageView direction = (ImageView) findViewById(R.id.sort_direction);
        TextView title = (TextView)findViewById(R.id.sort_title);
        title.setTypeface(null, Typeface.NORMAL);

        switch (sort) {
            case 1:
                title.setText(R.string.date_taken);
                break;
            case 2:
                title.setText(R.string.date_updated);
                break;
            case 3:
                title.setText(R.string.size);
                break;
            case 5:
                title.setText(R.string.type);
                break;
            default:
                title.setText(R.string.name);
                break;
        }
        mCurrentSort = sort;

        // Both branches below assign the icon: an unreversed date or size sort points down, an
        // unreversed name or type sort points up.
        int icon = R.drawable.ic_arrowup;
        if (sortReverse) {
            if (reverseIndicator(sort))
                icon = R.drawable.ic_arrowdown;
            else
                icon = R.drawable.ic_arrowup;
        } else {
            if (reverseIndicator(sort))
                icon = R.drawable.ic_arrowup;
            else
                icon = R.drawable.ic_arrowdown;
        }
        direction.setImageResource(icon);
    }

    /**
     * Wires the two header buttons and draws the header; the overflow sheet's layout row calls it
     * again so the layout icon follows the new mode.
     */
    public void initHeader() {
        View sort = findViewById(R.id.sort_button);
        sort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent("sort_button");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // The sort sheet is built anew on every tap, so each row's arrow reflects the
                // saved preferences at that moment.
                final BottomSheetDialog dialog = new BottomSheetDialog(ThumbnailActivity.this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);
                if (SDKHelper.isTV(ThumbnailActivity.this)) {
                    // On TV the sheet is padded by 2 plus the "calibrate" margin, and the inner
                    // layout gets 8 dp side padding.
                    int padding = 2 + prefs.getInt("calibrate", 0);
                    bottomLayout.setPadding(padding, padding, padding, padding);

                    View nested_layout = bottomLayout.findViewById(R.id.nested_layout);
                    if (nested_layout != null) {
                        nested_layout.setPadding(SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0, SDKHelper.scaleToDPI(ThumbnailActivity.this, 8), 0);
                    }
                }
                bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                ((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
                ((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);

                // Date taken (type 1) is not offered here; the sheet lists date modified (2), name
                // (4), size (3) and type (5).
                bottomLayout.findViewById(R.id.sort_datetaken).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(2, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified), 2);
                bottomLayout.findViewById(R.id.sort_filename).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(4, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filename), 4);
                bottomLayout.findViewById(R.id.sort_filesize).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(3, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filesize), 3);
                bottomLayout.findViewById(R.id.sort_filetype).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sortSelected(5, false);
                        dialog.dismiss();
                    }
                });
                applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filetype), 5);
                // The apply row submits the current type again with reverse true, turning this
                // album's sort into the tab-wide default.
                bottomLayout.findViewById(R.id.apply_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int type = prefs.getInt(sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)) + m_snapAlbum.get("id"), -1);
                        if (type == -1)
                            type = prefs.getInt(sortThumbnailsVariable(ThumbnailActivity.this, LocalTabHelper.activeTab(ThumbnailActivity.this)), 2);
                        sortSelected(type, true);
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(bottomLayout);
                // Opened fully expanded, with focus on the first row so D-pad users start inside
                // the sheet.
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        bottomLayout.findViewById(R.id.sort_datemodified).requestFocus();
                    }
                });
                dialog.show();
            }
        });
        final ImageButton grid = ((ImageButton)findViewById(R.id.layout_button));
        // Flips between list and grid and reloads; the icon shows the layout the next tap would
        // switch to, so after switching to list it shows the thumbnails icon.
        grid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.logEvent("layout_button");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean isList = LocalTabHelper.isList(getBaseContext());
                LocalTabHelper.setList(getBaseContext(), !isList);

                new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
                if (isList)
                    grid.setImageResource(R.drawable.ic_lists);
                else
                    grid.setImageResource(R.drawable.ic_thumbnails);
            }
        });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Same icon rule at setup: list mode shows the thumbnails icon, grid mode the list icon.
        if (LocalTabHelper.isList(getBaseContext()))
            grid.setImageResource(R.drawable.ic_thumbnails);
        else
            grid.setImageResource(R.drawable.ic_lists);
        fillSortHeader();
    }

    /**
     * Chooses a column width from the display width and device kind, applies it to the grid and
     * returns it for the thumbnail adapter. The values come from widthPixels, so they are pixel
     * counts. Example: phone portrait 1080 wide with calibrate 0 gives (1080 - 4) / 3 = 358, and
     * 1080 / 358 = 3 columns.
     */
    private int applyThumbnailSize() {
        // In multi-window mode a call to onAttachedToWindow is posted 100 ms later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAttachedToWindow();
                    }
                }, 100);
            }
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The "calibrate" margin is taken off both sides, matching the padding onResume puts
        // around the main layout.
        int width = metrics.widthPixels - 2 * prefs.getInt("calibrate", 0);
        int widthDP = width;
        int columnWidthDP = 0;
        if (SDKHelper.isTV(this)) {
            if (Constants.WINDOWS) {
                if (metrics.widthPixels > metrics.heightPixels) { //landscape
                    columnWidthDP = (widthDP - 3 * 4) / 7;
                } else { //portrait
                    columnWidthDP = (widthDP - 3 * 2) / 4;
                }
            }
            else
                columnWidthDP = (widthDP - 3 * 4) / 7;

        } else if (SDKHelper.isTablet(this)) {
            if (metrics.widthPixels > metrics.heightPixels) { //landscape
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                    columnWidthDP = (widthDP - 3 * 2) / 4;
                } else {
                    // Tablet landscape uses 7 columns only when more than 7 columns of 180 would
                    // fit, otherwise 6. Example: 2560 wide gives 2548 / 180 = 14, so 2548 / 7 =
                    // 364; 1280 wide gives 1268 / 180 = 7, not more than 7, so (1280 - 10) / 6 =
                    // 211.
                    if ((widthDP - 3 * 4) / 180 > 7) {
                        columnWidthDP = (widthDP - 3 * 4) / 7;
                    } else {
                        columnWidthDP = (widthDP - 2 * 5) / 6;
                    }
                }
            } else { //portrait
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                    columnWidthDP = (widthDP - 2 * 2) / 3;
                } else {
                    // Tablet portrait takes 5 columns when more than 5 columns of 180 fit, else 4.
                    // Example: 1200 wide gives 1192 / 180 = 6, so 1192 / 5 = 238.
                    if ((widthDP - 2 * 4) / 180 > 5) {
                        columnWidthDP = (widthDP - 2 * 4) / 5;
                    } else {
                        columnWidthDP = (widthDP - 2 * 3) / 4;
                    }
                }
            }
        } else {
            if (metrics.widthPixels > metrics.heightPixels) { //landscape
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                    columnWidthDP = (widthDP - 2 * 2) / 3;
                } else {
                    columnWidthDP = (widthDP - 2 * 4) / 5;
                }
            } else { //portrait
                columnWidthDP = (widthDP - 2 * 2) / 3;
            }
        }
        // The count divides the full width by the column width, so the spacing taken off above
        // leaves room for the 2-pixel gaps. Example: 2560 / 364 = 7, and 7 × 364 plus 6 gaps of 2
        // is exactly 2560.
        int cols = widthDP / columnWidthDP;

        m_gridView.setHorizontalSpacing(2);
        m_gridView.setVerticalSpacing(2);
        m_gridView.setColumnWidth(columnWidthDP);
        m_gridView.setNumColumns(cols);
        // NO_STRETCH keeps the computed width, which the adapter also receives for its cells.
        m_gridView.setStretchMode(GridView.NO_STRETCH);
        return columnWidthDP;
    }
    /**
     * Builds the grid from a loaded list: cancels the pending progress dialog, lays out list or
     * grid, installs the adapter and click handling, starts a background refresh when one is due,
     * restores the saved scroll position and shows any empty-album dialog. onConfigurationChanged
     * calls it again with the items already shown to redo the layout.
     */
    public void populate(List<SnapImage> images) {
        synchronized (mProgressLock) {
            // Cancelling under the lock means the timer's runnable, if already queued, finds
            // mProgressTimer null and shows nothing.
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    mProgressTimer = null;
                }
            } catch (Throwable err) {}
        }

        m_gridView = (GridView) findViewById(R.id.grid);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        boolean isList = LocalTabHelper.isList(getBaseContext());
        int columnWidthDP = 320;
        if (!isList) {
            columnWidthDP = applyThumbnailSize();
        } else {
            m_gridView.setVerticalSpacing(2);
            m_gridView.setNumColumns(1);
            m_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        }

        if (isList) {
            // The list adapter takes an array, so the list is copied into one.
            SnapImage list[] = new SnapImage[images.size()];
            images.toArray(list);
            setIsList(true);
            m_gridView.setAdapter(new ListItemAdapter(this, m_bravazo, m_snapAlbum, list));
        }
        else {
            m_gridView.setAdapter(new ThumbnailListAdapter(this, m_bravazo, m_snapAlbum, images, columnWidthDP));
        }
        if (images.size() == 0) {
            findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.emptyfolder).setVisibility(View.GONE);
        }
        // A background refresh runs when the album is local or the device is online, and
        // RefreshUtils reports one due for this album id and item count; it is marked as started
        // before the task runs with the current items.
        if ((PhotoUtils.isLocalType(m_snapAlbum.m_data) || SDKHelper.isConnected(this)) && RefreshUtils.shouldBackgroundRefresh(this, (String)m_snapAlbum.get("id"), images.size())) {
            RefreshUtils.doingBackgroundRefresh(ThumbnailActivity.this, (String) m_snapAlbum.get("id"));
            new GetImagesAsyncTask(this, images).execute();
        }
        // Registered on each call; a long press goes to onCreateContextMenu, which turns on
        // multi-select.
        registerForContextMenu(m_gridView);

        SDKHelper.invalidateOptionsMenu(this);

        m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // In multi-select a tap toggles that position and redraws only its cell. Otherwise
            // both thumbnail task pools are restarted before leaving: folders open in a new
            // ThumbnailActivity, videos may play at once, and other items open in GalleryActivity
            // at the tapped position.
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                {
                    if (isMultiselect()) {
                        setSelected(position, !isSelected(position));
                        updateView(position);
                        SDKHelper.invalidateActionMode(m_actionMode);

                        return;
                    }

                    ThumbBaseAsyncTask.restart();
                    SMBThumbBaseAsyncTask.restart();

                    SnapImage image = (SnapImage)(parent.getAdapter().getItem(position));
                    if ((image != null && "folder".equals(image.get("type")))) {
                        SnapAlbum sa = image.toAlbum();
                        {
                            Intent it = new Intent();
                            it.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
                            it.putExtra("album", sa);
                            it.putExtra("account", m_bravazo.getAccount());
                            Bundle bundle = ActivityOptions.makeClipRevealAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
                            startActivityFromChild(ThumbnailActivity.this, it, 202, bundle);
                        }
                    }
                    else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThumbnailActivity.this);
                        // With "videoAutoPlay" on, videos skip the gallery. Local ones play
                        // directly; remote ones play from the downloaded file when it exists (with
                        // ".mp4" added under the "idmd5" preference) and nothing is casting,
                        // otherwise PlayVideoTask fetches them behind a progress dialog.
                        if (prefs.getBoolean("videoAutoPlay", false)) {
                            GridView gridview = (GridView) findViewById(R.id.grid);
                            if (image != null && "video".equals((String) image.get("type"))) {
                                if (PhotoUtils.isLocal(image.m_data)) {
                                    playVideo(ThumbnailActivity.this, "local", getSmugAlbum(), image);
                                } else {
                                    String videoPath = getBravazo().getImageFileURL(ThumbnailActivity.this, (String) getSmugAlbum().get("id"), image, "image");
                                    if (prefs.getBoolean("idmd5", false))
                                        videoPath = videoPath + ".mp4";
                                    if (!(CastActivity.isCasting()) && (new File(videoPath)).exists()) {
                                        Bravazo.log("Alex - playing local video: " + videoPath);
                                        playVideo(ThumbnailActivity.this, videoPath, getSmugAlbum(), image);
                                    } else {
                                        setProgress(MyProgressDialog.show(ThumbnailActivity.this, "Playing", "Playing video...", true, false));
                                        PlayVideoTask playVideo = new PlayVideoTask(ThumbnailActivity.this, null, null, (String) image.get(("path")), getSmugAlbum(), image);
                                        playVideo.execute();
                                    }
                                }
                                return;
                            }
                        }
                        // Preloading needs the remote flag plus Wi-Fi, or any connection when
                        // cellular preloading is allowed; .mpg and .mpeg names, names
                        // VideoUtils.isVLC accepts, and an active cast are skipped. A null name
                        // passes the extension test, and any Throwable is swallowed so the tap
                        // still opens the gallery.
                        if (RemoteConfig.bool("video_preload_on_tap")) {
                            try {
                                if (((RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(ThumbnailActivity.this)) || SDKHelper.isWIFI(ThumbnailActivity.this)) && image != null && "video".equals((String) image.get("type"))) {
                                    String filename = (String) image.get("name");
                                    if ((filename == null || ((!filename.toLowerCase(Locale.getDefault()).endsWith(".mpg")) && (!filename.toLowerCase(Locale.getDefault()).endsWith(".mpeg")))) && (!VideoUtils.isVLC(ThumbnailActivity.this, filename)) && (!CastActivity.isCasting())) {
                                        PreloadVideoTask preload = new PreloadVideoTask(ThumbnailActivity.this, (String) image.get("path"), image);
                                        preload.execute();
                                    }
                                }
                            } catch (Throwable t) {
                            }
                        }
                        Intent it = new Intent();
                        it.setClass(ThumbnailActivity.this, GalleryActivity.class);

                        it.putExtra("account", getBravazo().getAccount());
                        it.putExtra("album", getSmugAlbum());
                        // The gallery receives the tapped position together with the rating, tag
                        // and search filters that produced this grid.
                        it.putExtra("selection", position);
                        it.putExtra("filter", getRatingFilter());
                        it.putExtra("tagFilter", getTagFilter());
                        if (parent.getAdapter() instanceof ListItemAdapter) {
                            it.putExtra("search", ((ListItemAdapter)m_gridView.getAdapter()).getFilter());
                        } else if (parent.getAdapter() instanceof SharedImageAdapter) {
                            it.putExtra("search", ((SharedImageAdapter)m_gridView.getAdapter()).getFilter());
                        }
                        Bundle bundle = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
                        startActivityFromChild(ThumbnailActivity.this, it, 202, bundle);
                    }
                }
            }
        });

        // onPause stores the first visible position in this intent; it is restored only when above
        // 0 and within the new item count.
        int pos = getIntent().getIntExtra("selection", 0);
        if (pos > 0 && pos < m_gridView.getCount()) {
            m_gridView.setSelection(pos);
        }

        checkDialog();
    }

    /**
     * Redraws the check mark for one position without rebinding the adapter. Only visible cells
     * exist as children, so the child index is the position minus the first visible position, and
     * an off-screen position gives null and is skipped. The ViewHolder is reached through the
     * cell's tag, an ImageView, and that view's own tag.
     */
    private void updateView(int position) {
        GridView view = (GridView)findViewById(R.id.grid);
        // Check if it's visible
        View row_view = view.getChildAt(position - view.getFirstVisiblePosition());
        if(row_view != null && row_view.getTag() != null) {
            if (isSelected(position)) {
                ((ViewHolder) ((ImageView) row_view.getTag()).getTag()).m_checkBox.setImageResource(R.drawable.ic_checkmark);
                ((ViewHolder) ((ImageView) row_view.getTag()).getTag()).m_checkBox.setVisibility(View.VISIBLE);
            }
            else {
                ((ViewHolder) ((ImageView) row_view.getTag()).getTag()).m_checkBox.setImageDrawable(null);
                ((ViewHolder) ((ImageView) row_view.getTag()).getTag()).m_checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the trial banner, then handles an empty grid by album kind: contacts, searches, the
     * "CONTACTS" album and the "FAVORITES" album each get a dialog whose OK closes the screen, and
     * the contact and favorites dialogs add Refresh. Other empty albums rely on the empty-folder
     * view set in populate. A non-empty grid goes to ReviewUtils instead, and any Throwable is
     * logged.
     */
    public void checkDialog() {
        try {
            checkTrial();
            if (m_gridView != null && m_gridView.getCount() == 0) {
                if (m_snapAlbum.isContact()) {
                    MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                        .title(R.string.app_name)
                        .content("This contact does not have any public photos.")
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ThumbnailActivity.this.finish();
                            }
                        })
                            .negativeText(R.string.menu_refresh)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    refresh();
                                }
                            })
                        .build();
                    errorDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    errorDialog.show();
                } else if (m_snapAlbum.isSearch()) {
                    MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                        .title(R.string.app_name)
                        .content(R.string.search_empty)
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ThumbnailActivity.this.finish();
                            }
                        })
                        .build();
                    errorDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    errorDialog.show();
                } else if ("CONTACTS".equals(m_snapAlbum.get("id"))) {
                    MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                        .title(R.string.app_name)
                        .content("There are no recent photos from contacts.")
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ThumbnailActivity.this.finish();
                            }
                        })
                        .build();
                    errorDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    errorDialog.show();
                } else if ("FAVORITES".equals(m_snapAlbum.get("id"))) {
                    MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                        .title(R.string.app_name)
                        .content("You have no favorites.")
                        .positiveText(R.string.dialog_ok)
                        .positiveFocus(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ThumbnailActivity.this.finish();
                            }
                        })
                            .negativeText(R.string.menu_refresh)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    refresh();
                                }
                            })
                        .build();
                    errorDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    errorDialog.show();
                }
            } else {
                ReviewUtils.listThumbnails(this, SDKHelper.isTV(this), Constants.AMAZON_STORE);
            }
        }
        catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Keeps the trial banner in step with the purchase state: trial, expired, or entitled, which
     * hides it. Listeners are attached only when the visibility actually changes, so repeated
     * calls from onResume and populate do not pile them up. Each layout listener removes itself
     * after one pass and then calls recalculateHeaderSizes.
     */
    public void checkTrial() {
        final View trialLayout = findViewById(R.id.trial_layout);
        if (IAP.isTrial(this)) {
            String message = null;
            if (SDKHelper.isTV(this)) {
                message = getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv);
            } else {
                message = getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
            }
            // Whole days are truncated, then one is added. Example: 36 hours left converts to 1
            // day and shows 2; 5 hours left shows 1.
            long trialdays = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1;
            ((TextView) findViewById(R.id.trial_text)).setText(String.format(message, trialdays));
            if (trialLayout.getVisibility() != View.VISIBLE) {
                trialLayout.setVisibility(View.VISIBLE);
                View gridView = getGridView();
                if (gridView != null) {
                    // Pressing up from the grid moves focus to the banner.
                    gridView.setNextFocusUpId(R.id.trial_layout);
                }
                trialLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAP.show(ThumbnailActivity.this);
                    }
                });
                ViewTreeObserver vto = trialLayout.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = trialLayout.getViewTreeObserver();
                            obs.removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        } else if (!IAP.isEntitled(this)) {
            ((TextView) findViewById(R.id.trial_text)).setText(SDKHelper.isTV(this) ? com.bravazo.sharedlibrary.R.string.trialexpired_tv : com.bravazo.sharedlibrary.R.string.trialexpired_phone);
            // A former subscriber sees the subscription-expired text instead of the trial-expired
            // one.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("has_been_subscriber", false)) {
                ((TextView) findViewById(R.id.trial_text)).setText(com.bravazo.sharedlibrary.R.string.subscriptionexpired);
            }
            if (trialLayout.getVisibility() != View.VISIBLE) {
                trialLayout.setVisibility(View.VISIBLE);
                View gridView = getGridView();
                if (gridView != null) {
                    gridView.setNextFocusUpId(R.id.trial_layout);
                }
                trialLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAP.show(ThumbnailActivity.this);
                    }
                });
                ViewTreeObserver vto = trialLayout.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = trialLayout.getViewTreeObserver();
                            obs.removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        } else {
            // Entitled users get the banner removed, with a header recalculation after the next
            // layout.
            if (trialLayout.getVisibility() != View.GONE) {
                trialLayout.setVisibility(View.GONE);
                ViewTreeObserver vto = trialLayout.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = trialLayout.getViewTreeObserver();
                            obs.removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        }

    }

    public GridView getGridView() {
        return m_gridView;
    }

    public Bravazo getBravazo() {
        return m_bravazo;
    }

    public SnapAlbum getSmugAlbum() {
        return m_snapAlbum;
    }

    /**
     * On TV with "scrollToTop" on, Back first jumps to the top once the selection is past the
     * first row (7 in a grid, 1 in a list) and more time than the remote "last_resume_on_back2"
     * value has passed since onResume. Otherwise an open search bar is closed, and only then are
     * tasks cancelled and the screen left. Example: a grid selection at 10 jumps to 0, one at 3
     * does not.
     */
    @Override
    public void onBackPressed() {
        GridView gridView = getGridView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean isList = LocalTabHelper.isList(getBaseContext());
        int col_threshold = isList ? 1 : 7;
        if (SDKHelper.isTV(this)  && prefs.getBoolean("scrollToTop", false) && (System.currentTimeMillis() - mLastResume) > RemoteConfig.number("last_resume_on_back2") && gridView != null && gridView.getSelectedItemPosition() >= col_threshold) {
            gridView.setSelection(0);
        } else {
            if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE) {
                // With back set, onSearch can only close the bar.
                onSearch(true);
            } else {
                // Loads are cancelled only when the screen is actually being left.
                cancelTasks();
                super.onBackPressed();
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
    /**
     * Toggles the search bar; the boolean overload exists for Back.
     */
    private void onSearch() {
        onSearch(false);
    }
    /**
     * Swaps the search bar and the sort header. Closing resets the rating filter, clears the text
     * and adapter filter, hides the keyboard and shows the sort header. Opening happens only when
     * back is false, so Back can close the bar but cannot open it. Each change waits one layout
     * pass before recalculateHeaderSizes.
     */
    private void onSearch(boolean back) {
        final View searchLayout = findViewById(R.id.search_layout);
        final View sortLayout = findViewById(R.id.sort_layout);
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            final GridView gridView = m_gridView;
            if (gridView != null) {
                resetRatingFilter();
                m_searchField.setText("");
                if (gridView.getAdapter() instanceof ListItemAdapter) {
                    ((ListItemAdapter)gridView.getAdapter()).filter("");
                } else if (gridView.getAdapter() instanceof SharedImageAdapter) {
                    ((SharedImageAdapter) gridView.getAdapter()).filter("");
                }
            }
            hideKeyboard();
            sortLayout.setVisibility(View.VISIBLE);
            ViewTreeObserver vto = sortLayout.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = sortLayout.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                        recalculateHeaderSizes();
                    }
                });
            }
        }
        else {
            if (!back) {
                sortLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.searchField).requestFocus();
                showKeyboard(m_searchField);
                ViewTreeObserver vto = searchLayout.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = searchLayout.getViewTreeObserver();
                            obs.removeOnGlobalLayoutListener(this);
                            recalculateHeaderSizes();
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels the pending delayed dialog under the lock, then dismisses the current one. The swipe
     * spinner is reset only when a dialog was held; a dismiss failure is logged and the field is
     * cleared either way.
     */
    public void stopProgress() {
        synchronized (mProgressLock) {
            try {
                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                    mProgressTimer = null;
                }
            } catch (Throwable err) {}
        }

        if (m_progressDialog != null) {
            try {
                mSwipeLayout.setRefreshing(false);
                m_progressDialog.dismiss();
            } catch (Exception e) {
                Bravazo.log("", e);
            }
            m_progressDialog = null;
        }
    }
    /**
     * Lets other code install a dialog that a later stopProgress will dismiss.
     */
    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    /**
     * Stops progress UI, stores the first visible position as the intent's "selection" for
     * populate to restore, drops the media scanner, restarts prefetching and records the pause
     * time that onResume compares with the last refresh.
     */
    @Override
    protected void onPause() {
        Bravazo.log("ThumbnailActivity onPause");
        stopProgress();
        GridView gridView = (GridView)findViewById(R.id.grid);
        if (gridView != null) {
            int pos = gridView.getFirstVisiblePosition();
            getIntent().putExtra("selection", pos);
        }
        if (m_scanner != null) {
            m_scanner.disconnect();
            m_scanner = null;
        }
        Prefetcher.restartThumbnails(this);
        mOnPauseTime = System.currentTimeMillis();
        super.onPause();
    }
    /**
     * Cancels the adapter's pending loads and restarts both static thumbnail task pools. Any
     * adapter other than ListItemAdapter is treated as a ThumbnailListAdapter.
     */
    public void cancelTasks() {
        GridView gridView = (GridView)findViewById(R.id.grid);
        if (gridView != null && gridView.getAdapter() != null) {
            if (gridView.getAdapter() instanceof ListItemAdapter) {
                ((ListItemAdapter)gridView.getAdapter()).cancel();
            } else {
                ((ThumbnailListAdapter) gridView.getAdapter()).cancel();
            }
        }
        ThumbBaseAsyncTask.restart();
        SMBThumbBaseAsyncTask.restart();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Rebuilds the adapter from the items already shown so column sizes follow the new width;
     * nothing is fetched again. The list adapter's array is wrapped with Arrays.asList.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridView gridView = m_gridView;
        if (gridView != null) {
            List<SnapImage> images = null;
            if (gridView.getAdapter() instanceof ThumbnailListAdapter) {
                images = ((ThumbnailListAdapter) gridView.getAdapter()).getImages();
            } else if (gridView.getAdapter() instanceof ListItemAdapter) {
                ListItemAdapter adapter = (ListItemAdapter) gridView.getAdapter();
                SnapImage[] theImages = adapter.getImages();
                images = Arrays.asList(theImages);
            }

            if (images != null) {
                populate(images);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Set in onResume; onBackPressed measures from it.
     */
    long mLastResume = 0;
    /**
     * Rereads ratings and clears video state left by the player, then decides whether to reload:
     * local albums reload after any pause, other albums only when a refresh happened since the
     * pause or the ratings count changed while an adapter exists. Swipe-to-refresh follows its
     * preference, and the main layout gets the "calibrate" padding, plus 8 dp on top on TV.
     */
    @Override
    protected void onResume() {
        Bravazo.log("ThumbnailActivity onResume");
        readRatings();
        PlayVideoTask.mActiveTask = null;
        VideoActivity.mShowingVideo = false;
        VideoActivity.sGalleryActivity = null;
        ExoUtils.clearPreloads();

        mLastResume = System.currentTimeMillis();
        checkTrial();
        // Only checked after a real pause; on the first resume mOnPauseTime is 0 and this stays
        // false.
        final boolean refreshedSince = m_snapAlbum != null && mOnPauseTime > 0 ? RefreshUtils.hasRefreshedSince(this, mOnPauseTime, (String)m_snapAlbum.get("id")) : false;
        if (m_snapAlbum != null && mOnPauseTime > 0 && PhotoUtils.isLocalType(m_snapAlbum.m_data)) {
            // Local albums pass true for both flags, the only load here with that pair.
            new GetImagesAsyncTask(ThumbnailActivity.this, true, true).execute();
        }
        else if (refreshedSince || (m_ratings != null && m_ratings.size() != m_oldRatingsSize && m_gridView != null && m_gridView.getAdapter() != null)) {
            new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));
        final View view = findViewById(R.id.mainLayout);
        if (view != null) {
            int padding = 0;

            padding = prefs.getInt("calibrate", 0);
            int top = 0;
            if (SDKHelper.isTV(this)) {
                top = SDKHelper.scaleToDPI(this, 8);
            }

            view.setPadding(padding, top + padding, padding, padding);
        }
        super.onResume();
    }

    /**
     * Cancels loads and releases the scanner before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        cancelTasks();
        if (m_scanner != null) {
            m_scanner.disconnect();
            m_scanner = null;
        }
        super.onDestroy();
    }

    /**
     * Holds the two filters across a configuration change.
     */
    public class LastConfiguration {
        public int m_ratingFilter = 0;
        public String m_tagFilter = "";
    }

    /**
     * Retains the filters only when one is active, for example a rating filter of 0 with tag
     * filter "sun"; otherwise the superclass decides what is kept.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (m_ratingFilter > 0 || m_tagFilter.length() > 0) {
            LastConfiguration last = new LastConfiguration();
            last.m_ratingFilter = m_ratingFilter;
            last.m_tagFilter = m_tagFilter;
            return last;
        }
        else {
            return super.onRetainCustomNonConfigurationInstance();
        }
    }

    /**
     * On phones and tablets a long press shows no menu here: it starts multi-select and the action
     * mode, and marks the pressed position when the menu info carries one. On TV, or when
     * multi-select is already on, only the superclass runs.
     */
    @Override

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!isMultiselect() && !SDKHelper.isTV(this)) {
            enableMultiselect();
            m_actionMode = SDKHelper.startActionMode(ThumbnailActivity.this);
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                final int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
                if (position >= 0) {
                    setSelected(position, true);
                    updateView(position);
                    SDKHelper.invalidateActionMode(m_actionMode);
                }
            }
        }
    }

    /**
     * Single-item actions act on m_position. Hide and unhide write the "a" + id flag with an
     * immediate commit and reload, and hide also sets "hideAlbums". The sendurl item is consumed
     * with no action, and unknown items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                List<SnapImage> selection = new ArrayList<SnapImage>();
                selection.add(image);
                ImageContextMenu.copy(this, m_bravazo, m_snapAlbum, selection);
            }
            return true;

            case R.id.details: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                showImageInfo(m_position);
            }
            return true;

            case R.id.hide: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) image.get("id");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("a" + id, true);
                editor.putBoolean("hideAlbums", true);
                SDKHelper.commit(editor);
                new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
            }
            return true;
            case R.id.delete: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                ImageContextMenu.delete(this, m_bravazo, false, (String) image.get("path"), "folder".equals(image.get("type")), image);
            }
            return true;
            case R.id.move: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                List<SnapImage> selection = new ArrayList<SnapImage>();
                selection.add(image);
                ImageContextMenu.move(this, m_bravazo, m_snapAlbum, selection);
            }
            return true;
            case R.id.save:
                onSave();
            return true;
            case R.id.send: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                // The send operation's dialog replaces m_progressDialog, so stopProgress can
                // dismiss it.
                m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
            }
            return true;
            case R.id.sendurl:
            return true;

            case R.id.unhide: {
                SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) image.get("id");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("a" + id, false);
                SDKHelper.commit(editor);
                new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
            }

            break;
            case R.id.wallpaper: {
                onSetWallpaper();
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Opens the gallery on the given position with "showInfo" set, carrying the same filters as a
     * normal tap.
     */
    private void showImageInfo(int position) {
        Intent it = new Intent(this, GalleryActivity.class);

        it.putExtra("account", getBravazo().getAccount());
        it.putExtra("album", getSmugAlbum());
        it.putExtra("selection",  position);
        it.putExtra("filter",  getRatingFilter());
        it.putExtra("tagFilter",  getTagFilter());
        it.putExtra("showInfo", true);
        ListAdapter adapter = m_gridView.getAdapter();
        if (adapter instanceof ListItemAdapter) {
            it.putExtra("search", ((ListItemAdapter)adapter).getFilter());
        } else if (adapter instanceof SharedImageAdapter) {
            it.putExtra("search", ((SharedImageAdapter)adapter).getFilter());
        }
        startActivityForResult(it, 202);
    }

    /**
     * Request codes map to the pending action: 1 saves an image, 2 sets wallpaper, 3 saves the
     * album. Work continues only when the first result is granted; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSavePermission();
            }
        }
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSetWallpaperPermission();
            }
        }
        if (requestCode == 3) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onSaveAlbumPermission();
            }
        }
    }

    /**
     * Checks the wallpaper permission and requests it with code 2 when missing.
     */
    public void onSetWallpaper() {
        if (android.content.pm.PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this , Manifest.permission.SET_WALLPAPER)) {
            onSetWallpaperPermission();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
        }
    }

    public void onSetWallpaperPermission() {
        SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
        // Wallpaper setting also stores its dialog in m_progressDialog.
        m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
    }
    /**
     * Below Android 10 (Q) saving needs WRITE_EXTERNAL_STORAGE and asks with code 1; from Q on it
     * goes straight to the save.
     */
    public void onSave()  {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        onSavePermission();
    }
    public void onSavePermission() {
        SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
        m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
    }

    /**
     * Inflates the cast menu when casting is wanted and falls back to the plain menu if that
     * throws. On TV, search, slideshow, refresh and settings become labelled toolbar buttons, each
     * title prefixed with a space.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        try {
            if (!shouldUseCastMenu())
                inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
            else {
                inflater.inflate(R.menu.thumbnailsmenu, menu);
                createCastButton(menu);
            }
        } catch (Throwable t) {
            Bravazo.log("error creating cast containing menu", t);
            inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
        }
        if (SDKHelper.isTV(this)) {
            MenuItem search = menu.findItem(R.id.search);
            search.setTitle(" " + search.getTitle());
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            MenuItem slideshow = menu.findItem(R.id.slideshow);
            slideshow.setTitle(" " + slideshow.getTitle());
            slideshow.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            MenuItem refresh = menu.findItem(R.id.refresh);
            refresh.setTitle(" " + refresh.getTitle());
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            MenuItem settings = menu.findItem(R.id.settings);
            settings.setTitle(" " + settings.getTitle());
            settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    /**
     * Item order in the inflated menu matters: items before selectAll stay hidden, selectAll and
     * everything after it are visible only in multi-select, and from moveMultiple on they are
     * enabled only with a non-empty selection. The cancel item's enabled state is left alone.
     * Outside multi-select the main actions are shown again, settings only on TV, and "showFilter"
     * off hides search.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int max = menu.size();
        // visibility and enabled state carry over to the items that follow
        boolean visible = false;
        boolean enabled = true;
        for (int i = 0; i < max; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.selectAll) {
                visible = isMultiselect();
                if (m_selectAll) {
                    item.setTitle(R.string.menu_selectall);
                } else {
                    item.setTitle(R.string.menu_deselectall);
                }
                enabled = true;
            }
            else if (item.getItemId() == R.id.moveMultiple) {
                visible = isMultiselect();
                enabled = getSelection().size() > 0;
            }
            item.setVisible(visible);
            if (item.getItemId() != R.id.cancel)
                item.setEnabled(enabled);
        }
        if (!isMultiselect()) {
            menu.findItem(R.id.overflow).setVisible(true);
            menu.findItem(R.id.search).setVisible(true);
            menu.findItem(R.id.slideshow).setVisible(true);
            menu.findItem(R.id.refresh).setVisible(true);
            menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (!prefs.getBoolean("showFilter", true))
            menu.findItem(R.id.search).setVisible(false);

        prepareCastButton(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The Menu key is routed straight to onKeyDown and onKeyUp, so it opens the overflow sheet
     * instead of the system menu.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (keyDown)
                return this.onKeyDown(keyCode, event);
            else
                return this.onKeyUp(keyCode, event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Menu opens the overflow sheet; Play and Play/Pause start a slideshow once the grid exists,
     * and are consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleOptionSelected(R.id.overflow);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (m_gridView != null)
                handleOptionSelected(R.id.slideshow);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Menu taps before the first populate are consumed and ignored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (m_gridView == null) {
            return true;
        }
        return handleOptionSelected(item.getItemId());
    }

    /**
     * One dispatcher for toolbar items, hardware keys, the header buttons and the bottom sheets.
     * Multi-item actions take the current selection and then leave multi-select. Unknown ids
     * return false.
     */
    public boolean handleOptionSelected(int itemId) {
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.cancel: {
                disableMultiselect();
                return true;
            }
            case R.id.copyMultiple: {
                copyMultiple();
                disableMultiselect();
                return true;
            }
            case R.id.deleteMultiple: {
                deleteMultiple();
                disableMultiselect();
                return true;
            }
            case R.id.filter: {
                showRatingFilter();
                return true;
            }

            // Hides the album itself: "a" + album id and "hideAlbums" are committed and
            // RESULT_LIGHT_REFRESH is set for the caller; when the caller is another
            // ThumbnailActivity, its onActivityResult reloads on that code.
            case R.id.hide: {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor editor = prefs2.edit();
                editor.putBoolean("a" + id, true);
                editor.putBoolean("hideAlbums", true);
                SDKHelper.commit(editor);
                setResult(Constants.RESULT_LIGHT_REFRESH);
                return true;
            }
            case R.id.moveMultiple: {
                moveMultiple();
                disableMultiselect();
                return true;
            }
            // Creates a sub-album under this one; request code 204 makes onActivityResult run a
            // full refresh.
            case R.id.newalbum: {
                Intent it = new Intent(ThumbnailActivity.this, CreateAlbumActivity.class);
                it.putExtra("account", m_bravazo.getAccount());
                it.putExtra("basePath", Uri.decode((String) m_snapAlbum.get("id")));
                it.putExtra("album", m_snapAlbum);
                startActivityForResult(it, 204);
                return true;
            }

            // Builds the overflow sheet on every open, so each row's visibility and switch state
            // reflect the preferences at that moment. Rows mostly delegate back to
            // handleOptionSelected or to header buttons and then dismiss the sheet.
            case R.id.overflow: {
                Analytics.logEvent("action_overflow");
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnails_bottomsheet, null);
                if (SDKHelper.isTV(this)) {
                    int padding = 2 + prefs.getInt("calibrate", 0);
                    bottomLayout.setPadding(padding, padding, padding, padding);

                    View nested_layout = bottomLayout.findViewById(R.id.nested_layout);
                    if (nested_layout != null) {
                        nested_layout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                    }
                }
                // With a title, the header shows it and loads the album image into the icon
                // asynchronously; without one the header is hidden.
                String title = (String) m_snapAlbum.get("title");
                if (title != null) {
                    bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
                    ((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(title);
                    ImageView iv = ((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon));
                    iv.setImageBitmap(null);
                    try {
                        GetAlbumImageAsyncTask task = new GetAlbumImageAsyncTask(this, m_bravazo, iv, m_snapAlbum);
                        task.execute();
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }

                } else
                    bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOptionSelected(R.id.sendLogs);
                        dialog.dismiss();
                    }
                });
                // Sending logs appears only when Constants.DEBUG_EMAIL is set.
                if (!Constants.DEBUG_EMAIL)
                    bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.action_multiselect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_multiselect");
                        handleOptionSelected(R.id.selectMultiple);
                        dialog.dismiss();
                    }
                });
                // Multi-select is not offered on TV or for other users', contact and search
                // albums.
                if (SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch())
                    bottomLayout.findViewById(R.id.action_multiselect).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_sort");
                        View sort = findViewById(R.id.sort_button);
                        if (sort != null)
                            sort.callOnClick();
                        dialog.dismiss();
                    }
                });
                bottomLayout.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                bottomLayout.findViewById(R.id.action_share_link).setVisibility(View.GONE);
                bottomLayout.findViewById(R.id.action_new_folder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_new_folder");
                        handleOptionSelected(R.id.newalbum);
                        dialog.dismiss();
                    }
                });
                // New folder is hidden for network or local browsing, "readonly", TV, other users'
                // albums and the root photos album.
                if ((PhotoUtils.isNetworkOrLocalActive(this)) || prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || "ROOTPHOTOS".equals((String) m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);
                // Export confirms first; onSaveAlbum then checks storage permission and saves into
                // a download folder named after the album.
                bottomLayout.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_export");
                        dialog.dismiss();
                        String albumName = (String) m_snapAlbum.get("title");
                        if (albumName == null)
                            albumName = "dFolio";
                        albumName = albumName.replace("/", " ");
                        File downloadFolder = new File(SDKHelper.getDownloadDirectory(ThumbnailActivity.this), albumName);
                        String message = getString(com.bravazo.sharedlibrary.R.string.download_folder_sure);
                        MaterialDialog dlg = new MaterialDialog.Builder(ThumbnailActivity.this)
                                .title(R.string.menu_savelocally)
                                .content(message)
                                .positiveText(R.string.dialog_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        onSaveAlbum();
                                    }
                                })
                                .negativeText(R.string.dialog_no)
                                .positiveFocus(true)
                                .build();
                        dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dlg.show();
                    }
                });
                // Export is hidden for network or local browsing, for other users' albums, and on
                // TV unless "enable_local_photos" is on.
                if ((PhotoUtils.isNetworkOrLocalActive(this)) || (!prefs.getBoolean("enable_local_photos", false) && SDKHelper.isTV(this)) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
                    bottomLayout.findViewById(R.id.action_export).setVisibility(View.GONE);
                // Upload reuses the header button's click, so the same multi-select ending and
                // target recording happen; the row is hidden whenever that button is missing or
                // not visible.
                final ImageButton menuButton = (ImageButton)findViewById(R.id.uploadbutton);
                bottomLayout.findViewById(R.id.action_upload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_upload");
                        Analytics.logTrialAction(ThumbnailActivity.this, "upload");
                        menuButton.callOnClick();
                        dialog.dismiss();
                    }
                });
                if (menuButton == null || menuButton.getVisibility() != View.VISIBLE)
                    bottomLayout.findViewById(R.id.action_upload).setVisibility(View.GONE);
                // Toggling the layout here also calls initHeader so the header icon matches the
                // new mode.
                bottomLayout.findViewById(R.id.action_grid).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("layout_button");
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        boolean isList = LocalTabHelper.isList(getBaseContext());
                        LocalTabHelper.setList(getBaseContext(), !isList);
                        new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
                        initHeader();
                        dialog.dismiss();
                    }
                });
                // The switch is on in grid mode; flipping it performs the row's click, so the
                // switch and the row act alike.
                boolean isList = LocalTabHelper.isList(getBaseContext());
                ((BottomSheetItem)bottomLayout.findViewById(R.id.action_grid)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_grid).callOnClick();
                    }
                }, !isList);
                // Hide/show reads the album's "a" + id flag and dispatches to unhide or hide; its
                // switch shows that flag.
                bottomLayout.findViewById(R.id.action_hideshow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_hideshow");
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String albumid = (String) m_snapAlbum.get("id");
                        boolean isHidden = prefs.getBoolean("a" + albumid, false);
                        if (isHidden)
                            handleOptionSelected(R.id.unhide);
                        else
                            handleOptionSelected(R.id.hide);
                        dialog.dismiss();
                    }
                });
                String albumid = (String) m_snapAlbum.get("id");
                boolean isHidden = prefs.getBoolean("a" + albumid, false);
                ((BottomSheetItem)bottomLayout.findViewById(R.id.action_hideshow)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        bottomLayout.findViewById(R.id.action_hideshow).callOnClick();
                    }
                }, isHidden);
                // Offline toggles the "sync" + album id flag, which counts as true when unset.
                bottomLayout.findViewById(R.id.action_offline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_offline");
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String albumid = (String) m_snapAlbum.get("id");
                        boolean synchronizeMe = prefs.getBoolean("sync" + albumid, true);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("sync" + albumid, !synchronizeMe);
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                {
                    boolean synchronizeMe = prefs.getBoolean("sync" + albumid, true);
                    ((BottomSheetItem)bottomLayout.findViewById(R.id.action_offline)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            bottomLayout.findViewById(R.id.action_offline).callOnClick();
                        }
                    }, synchronizeMe);
                }
                // Offline is hidden for network or local browsing, on TV, for hidden albums, and
                // when the global "synchronize" preference is off.
                if ((PhotoUtils.isNetworkOrLocalActive(this)) || SDKHelper.isTV(this) || isHidden || !prefs.getBoolean("synchronize", true))
                    bottomLayout.findViewById(R.id.action_offline).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_rename).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_rename");
                        dialog.dismiss();
                        showRenameDialog(m_snapAlbum);
                    }
                });
                if (canRenameAlbum()) {
                    bottomLayout.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.findViewById(R.id.action_rename).setVisibility(View.GONE);
                }
                // Deletes this album through ImageContextMenu, passing its id.
                bottomLayout.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_delete");
                        ImageContextMenu.delete(ThumbnailActivity.this, m_bravazo, true, (String) m_snapAlbum.get("id"), null);
                        dialog.dismiss();
                    }
                });
                // Delete is hidden under the same conditions as new folder.
                if (prefs.getBoolean("readonly", false) || (PhotoUtils.isNetworkOrLocalActive(this)) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || "ROOTPHOTOS".equals((String) m_snapAlbum.get("id")))
                    bottomLayout.findViewById(R.id.action_delete).setVisibility(View.GONE);
                if ((PhotoUtils.isNetworkOrLocalActive(this))) {
                    ((BottomSheetItem)bottomLayout.findViewById(R.id.action_delete)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.action_delete));
                }
                bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOptionSelected(R.id.settings);
                        dialog.dismiss();
                    }
                });


                bottomLayout.findViewById(R.id.action_reload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("action_reload");
                        refresh();
                        dialog.dismiss();
                    }
                });
                // Reload is always shown and gets focus when the sheet opens.
                bottomLayout.findViewById(R.id.action_reload).setVisibility(View.VISIBLE);

                dialog.setContentView(bottomLayout);
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        bottomLayout.findViewById(R.id.action_reload).requestFocus();
                    }
                });
                dialog.show();
                return true;
            }
            // The adapter's item count is what goes to shouldForegroundRefresh as "longestSide";
            // when it declines, the refresh-in-progress toast is shown instead.
            case R.id.refresh: {
                Analytics.logEvent("action_refresh");
                GridView gridView = (GridView)findViewById(R.id.grid);
                int longestSide = ((BaseAdapter)gridView.getAdapter()).getCount();
                if (RefreshUtils.shouldForegroundRefresh(this, (String)m_snapAlbum.get("id"), longestSide)) {
                    refresh();
                } else {
                    Toast.makeText(this, R.string.refresh_in_progress, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.search:
                Analytics.logEvent("action_search");
                onSearch();
                return true;
            // Flips m_selectAll and marks every position selected or cleared.
            case R.id.selectAll: {
                if (m_selectAll) {
                    m_selectAll = false;
                    selectAll(true);
                } else {
                    m_selectAll = true;
                    selectAll(false);
                }
                return true;
            }
            case R.id.selectMultiple: {
                enableMultiselect();
                m_actionMode = SDKHelper.startActionMode(ThumbnailActivity.this);
                return true;
            }
            case R.id.sendLogs: {
                m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, getString(R.string.app_name), "Sending Logs", true, false);
                new SendLogsAsyncTask(ThumbnailActivity.this).execute();
            }

            return true;

            // With Constants.SCREENSPACE the slideshow settings screen opens instead of the
            // general one.
            case R.id.settings: {
                Intent i = new Intent(this, SettingsActivity.class);
                if (Constants.SCREENSPACE)
                    i = new Intent(ThumbnailActivity.this, SettingsSlideshowActivity.class);
                i.putExtra("account", m_bravazo.getAccount());
                startActivityForResult(i, 202);
                return true;
            }
            case R.id.shareMultiple: {
                shareMultiple();
                disableMultiselect();
                return true;
            }

            // During a trial IAP may show its slideshow prompt instead. Otherwise an empty grid
            // shows a dialog, a grid holding any folder starts StartSlideshowTask over the whole
            // album, and a flat grid opens GalleryActivity in slideshow mode with the current
            // filters.
            case R.id.slideshow: {
                Analytics.logEvent("action_slideshow");
                if (IAP.isTrial(this) && IAP.canShowOnSlideshow(this)) {
                    IAP.showOnSlideshow(this);
                } else {
                    IAP.incrementSlideshow(this);
                    BaseAdapter gridAdapter = (BaseAdapter)((GridView)findViewById(R.id.grid)).getAdapter();

                    {
                        if (gridAdapter.getCount() == 0) {

                            MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                                .title(R.string.app_name)
                                .content(R.string.photosempty)
                                .positiveText(R.string.dialog_ok)
                                .positiveFocus(true)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        ThumbnailActivity.this.finish();
                                    }
                                })
                                    .negativeText(R.string.menu_refresh)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            refresh();
                                        }
                                    })
                                .build();
                            errorDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                            errorDialog.show();
                            return true;
                        }

                        // Scans items in order and stops at the first folder, since one folder is
                        // enough to hand the whole album to StartSlideshowTask.
                        for (int i = 0; i < gridAdapter.getCount(); i++) {
                            SnapImage image = (SnapImage) gridAdapter.getItem(i);
                            if ("folder".equals(image.get("type"))) {
                                m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, getString(R.string.app_name), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data), true, true);
                                List<SnapAlbum> albums = new ArrayList<>();
                                albums.add(getSmugAlbum());
                                StartSlideshowTask task = new StartSlideshowTask(this, getBravazo(), albums);
                                task.execute();

                                return true;
                            }
                        }
                    }

                    Intent it = new Intent();
                    it.setClass(ThumbnailActivity.this, GalleryActivity.class);

                    it.putExtra("account", getBravazo().getAccount());
                    it.putExtra("album", getSmugAlbum());
                    it.putExtra("slideshow", true);
                    it.putExtra("filter", getRatingFilter());
                    it.putExtra("tagFilter", getTagFilter());
                    ListAdapter adapter = m_gridView.getAdapter();
                    if (adapter instanceof ListItemAdapter) {
                        it.putExtra("search", ((ListItemAdapter) m_gridView.getAdapter()).getFilter());
                    } else if (adapter instanceof SharedImageAdapter) {
                        it.putExtra("search", ((SharedImageAdapter) m_gridView.getAdapter()).getFilter());
                    }

                    startActivityForResult(it, 202);
                }
            }
            return true;
            // Opens the custom sort dialog, which writes its own "<id>.sort" keys.
            case R.id.sort: {
                showSort();
            }

            return true;
            // Mirror of hide: clears the album's "a" + id flag and asks the caller to reload.
            case R.id.unhide:
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String id = (String) m_snapAlbum.get("id");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("a" + id, false);
                SDKHelper.commit(editor);
                setResult(Constants.RESULT_LIGHT_REFRESH);
                return true;

            default:
                return false;
        }
    }

    /**
     * Opens the shared rename dialog prefilled with the item's current name; a confirmed name goes
     * to renameImage.
     */
    private void showRenameDialog(final SnapImage image) {
        if (image == null)
            return;
            DialogUtils.renameDialog(ThumbnailActivity.this, renameTitle(image), new Function1<String, Unit>() {
                @Override
                public Unit invoke(String newName) {
                    renameImage(image, newName);
                    return null;
                }
            });
    }
    /**
     * Shows a rename progress dialog and starts RenameAsyncTask on the item.
     */
    private void renameImage(SnapImage image, String newName) {
        setProgress(MyProgressDialog.show(ThumbnailActivity.this, getResources().getString(R.string.app_name), getResources().getString(com.bravazo.sharedlibrary.R.string.rename), true, false));
        RenameAsyncTask task = new RenameAsyncTask(ThumbnailActivity.this, m_bravazo, image, newName);
        task.execute();
    }
    /**
     * Picks the first non-null of "name", "title" and "filename", or an empty string when all are
     * missing.
     */
    private String renameTitle(SnapImage image) {
        String name = (String) image.get("name");
        if (name == null)
            name = (String) image.get("title");
        if (name == null)
            name = (String) image.get("filename");
        if (name == null)
            return "";
        return name;
    }
    /**
     * Compares by identity: only when the renamed object is this screen's own album does the title
     * change and the caller get RESULT_LIGHT_REFRESH.
     */
    public void onRenameComplete(SnapImage image) {
        if (image == m_snapAlbum) {
            updateActionBarTitle();
            setResult(Constants.RESULT_LIGHT_REFRESH);
        }
    }
    /**
     * Contacts show their username when present, groups their name, searches the word "Search",
     * and other albums their title.
     */
    private void updateActionBarTitle() {
        if (m_snapAlbum == null)
            return;
        if (m_snapAlbum.isContact()) {
            String name = (String) m_snapAlbum.get("username");
            if (name != null)
                setTitle(name);
        } else {
            if (m_snapAlbum.isGroup())
                setTitle((String) m_snapAlbum.get("name"));
            else if (m_snapAlbum.isSearch())
                setTitle("Search");
            else
                setTitle((String) m_snapAlbum.get("title"));
        }
    }

    /**
     * Rename is refused when "readonly" is on, on TV, for other users', contact, search and root
     * photos albums, and when "editable" is exactly Boolean.FALSE; a missing "editable" does not
     * block. A local album further needs a parent path, and among other albums only service ones
     * can be renamed.
     */
    private boolean canRenameAlbum() {
        if (m_snapAlbum == null)
            return false;
        boolean canRename = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch())
            canRename = false;
        if ("ROOTPHOTOS".equals((String) m_snapAlbum.get("id")))
            canRename = false;
        if (Boolean.FALSE.equals(m_snapAlbum.get("editable")))
            canRename = false;
        if (canRename) {
            if (PhotoUtils.isLocalType(m_snapAlbum.m_data)) {
                canRename = m_snapAlbum.get(PhotoUtils.getPROP_PARENTPATH()) != null;
            } else if (!PhotoUtils.isService(m_snapAlbum.m_data)) {
                canRename = false;
            }
        }
        return canRename;
    }

    /**
     * Same permission rule as onSave, with request code 3.
     */
    public void onSaveAlbum() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        }
        onSaveAlbumPermission();
    }
    /**
     * Saves into the download directory under the album title with slashes turned into spaces, or
     * "dFolio" when there is no title; "Trips/Summer" becomes "Trips Summer". The dialog is handed
     * to the task, and cancelling it cancels the task with interruption.
     */
    public void onSaveAlbumPermission() {
        String albumName = (String) m_snapAlbum.get("title");
        if (albumName == null)
            albumName = "dFolio";
        albumName = albumName.replace("/", " ");
        File downloadFolder = new File(SDKHelper.getDownloadDirectory(this), albumName);
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.savingtext), true, true);
        final SaveAlbumAsyncTask task =  new SaveAlbumAsyncTask(this, getBravazo(), m_snapAlbum, downloadFolder, m_progressDialog);
        task.execute();
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

    /**
     * Spinner entry for the custom sort dialog; toString gives the label ArrayAdapter displays,
     * and mDefaultAscending sets the radio button when the entry is picked.
     */
    class SortValue {
        int mType;
        String mLabel;
        boolean mDefaultAscending;
        public SortValue(int type, String label, boolean defaultAscending) {
            mType = type;
            mLabel = label;
            mDefaultAscending = defaultAscending;
        }
        @Override
        public String toString() {
            return mLabel;
        }
    }
    /**
     * Custom sort keeps its own keys, "<id>.sort" and "<id>.sort.reverse", apart from the header's
     * tab-based keys. OK saves the spinner type and direction, Reset writes 0 and false, and both
     * clear the image-list cache and reload.
     */
    public void showSort() {
        if (m_snapAlbum == null) {
            return;
        }
        String id = (String) m_snapAlbum.get("id");
        final String albumid = id;
        MaterialDialog customSortDialog = new MaterialDialog.Builder(this)
            .title(R.string.customsort)
            .customView(R.layout.sort, true)
            .positiveText(R.string.dialog_ok)
            .positiveFocus(true)
            .neutralText(R.string.menu_reset)
            .negativeText(R.string.dialog_cancel)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    View view = dialog.getCustomView();
                    SortValue sort = (SortValue) ((Spinner) view.findViewById(R.id.sort_types)).getSelectedItem();
                    RadioButton ascending = (RadioButton) view.findViewById(R.id.ascending);

                    m_bravazo.clearImageListCache();
                    {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // OK stores the spinner's type even when it is 0, and the direction from
                        // the ascending button whether or not that button is visible.
                        editor.putInt(albumid + ".sort", sort.mType);
                        editor.putBoolean(albumid + ".sort.reverse", !ascending.isChecked());
                        editor.apply();

                        dialog.dismiss();
                        new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
                    }
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    {
                        m_bravazo.clearImageListCache();
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Reset stores type 0, the default sort, in ascending order.
                        editor.putInt(albumid + ".sort", 0);
                        editor.putBoolean(albumid + ".sort.reverse", false);
                        editor.apply();
                        dialog.dismiss();
                        new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
                    }
                }
            })
            .build();
        customSortDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
        final View view = customSortDialog.getCustomView();
        final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radio_layout);
        final Spinner sortSpinner = (Spinner)view.findViewById(R.id.sort_types);
        final List<SortValue> sorts = new ArrayList<SortValue>();
        sorts.add(new SortValue(0, getString(R.string.default_sort), true));
        sorts.add(new SortValue(2, getString(R.string.date_updated), false));
        sorts.add(new SortValue(4, getString(R.string.filename), true));
        sorts.add(new SortValue(3, getString(R.string.size), false));
        sorts.add(new SortValue(5, getString(R.string.type), true));
        ArrayAdapter adapter = new ArrayAdapter<SortValue>(this, R.layout.textview, sorts);
        sortSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final RadioButton ascending = (RadioButton)view.findViewById(R.id.ascending);
        final RadioButton descending = (RadioButton)view.findViewById(R.id.descending);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int sortType = prefs.getInt(id + ".sort", 0);
        boolean reverse = prefs.getBoolean(id + ".sort.reverse", false);
        // Finds the saved type's index; when none matches, the index ends equal to the list size
        // and the spinner keeps its first entry.
        int i = 0;
        SortValue currentSortOption = null;
        for (SortValue type: sorts) {
            if (type.mType == sortType) {
                currentSortOption = type;
                break;
            }
            i++;
        }
        if (i < sorts.size()) {
            sortSpinner.setSelection(i);
        }
        // The saved direction overrides the current entry's default, so the spinner's selection
        // callback checks the saved button rather than the default. Example: a saved size sort (3)
        // in ascending order makes size ascending by default for this dialog.
        if (reverse) {
            descending.setChecked(true);
            if (currentSortOption != null)
                currentSortOption.mDefaultAscending = false;
        } else {
            ascending.setChecked(true);
            if (currentSortOption != null)
                currentSortOption.mDefaultAscending = true;
        }
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, the default sort, hides the direction buttons; any other entry shows
                // them, checked from its mDefaultAscending.
                if (position == 0)
                    radioGroup.setVisibility(View.GONE);
                else {
                    radioGroup.setVisibility(View.VISIBLE);
                    if (sorts.get(position).mDefaultAscending)
                        ascending.setChecked(true);
                    else
                        descending.setChecked(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                radioGroup.setVisibility(View.GONE);
            }
        });
        customSortDialog.show();
    }

    /**
     * Plays a video for any CastActivity that also implements IProgress, whose progress is stopped
     * first. While casting, the cleaned URL goes to the receiver; otherwise the built-in player is
     * used unless VideoUtils.isVLC accepts the name, in which case the external player is
     * launched.
     */
    public static void playVideo(CastActivity activity, String videoPath, SnapAlbum album, SnapImage image) {
        ((IProgress) activity).stopProgress();
        if (CastActivity.isCasting()) {
            activity.castVideo(null, CastActivity.cleanURL(videoPath), album, image, 0);
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (!VideoUtils.isVLC(activity, (String) image.get("name"))) {
                // The player path depends on the source: network items pass the literal "network",
                // local items their PhotoUtils URI, a non-http file path a FileProvider content
                // URI, and an http URL goes unchanged.
                String path = videoPath;
                if (PhotoUtils.isNetwork(image.m_data)) {
                    path = "network";
                }
                else if (PhotoUtils.isLocal(image.m_data)) {
                    path = PhotoUtils.uri(image.m_data);
                }
                else if (!videoPath.startsWith("http")) {
                    Uri uri = SnapFileProvider.getUriForFile(activity, "com.bravazo.dropfolio.fileprovider", new File(videoPath));
                    path = uri.toString();
                }
                // Surface playback follows "videoSurfaceView", but is turned off on TVs without
                // video acceleration.
                boolean useSurface = prefs.getBoolean("videoSurfaceView", true);
                if (SDKHelper.isTV(activity) && !SDKHelper.accelerateVideos(activity))
                    useSurface = false;
                try {
                    VideoActivity.startActivity(activity, path, false, useSurface, false, image);
                } catch (Throwable t) {
                    Bravazo.log("", t);
                }
            } else {
                try {
                    // For the external player, local items are served through the built-in web
                    // server, started on demand, and non-http paths through the FileProvider.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (PhotoUtils.isLocal(image.m_data)) {
                        if (CastActivity.mSimpleWebServer == null)
                            CastActivity.startWebServer();
                        String videoURL = activity.getVideoURL(image, videoPath);
                        intent.setDataAndType(Uri.parse(videoURL), "video/*");
                    } else if (!videoPath.startsWith("http")) {
                        Uri uri = SnapFileProvider.getUriForFile(activity, "com.bravazo.dropfolio.fileprovider", new File(videoPath));
                        intent.setDataAndType(uri, "video/*");
                    } else if (videoPath.startsWith("file://")) {
                        Uri uri = SnapFileProvider.getUriForFile(activity, "com.bravazo.dropfolio.fileprovider", new File(videoPath.replace("file://", "")));
                        Bravazo.log("Alex - using content resolver... " + uri.toString());
                        intent.setDataAndType(uri, "video/*");
                    } else {
                        intent.setDataAndType(Uri.parse(videoPath), "video/*");
                    }
                    // The read grant lets the external player open the content URIs handed out by
                    // the FileProvider.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Bravazo.log("Alex - launching vlc on " + intent.getData());
                    // From API 33 the intent names only the player's package and lets it pick the
                    // activity; earlier versions name the activity directly.
                    if (Build.VERSION.SDK_INT >= 33)
                        intent.setPackage("org.videolan.vlc");
                    else
                        intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    activity.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    // When the player is missing, a dialog offers its store page (an alternate
                    // store link under the store constants) and "promptedVLC" is recorded.
                    String storeLink = "market://details?id=org.videolan.vlc";
                    if (Constants.AMAZON_STORE || Constants.AMAZON_DEVICE)
                        storeLink = "amzn://apps/android?p=org.videolan.vlc&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00U65KQMQ&linkCode=as2&tag=YOUR_AFFILIATE_TAG&linkId=YOUR_LINK_ID";
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("promptedVLC", true);
                    editor.apply();
                    final String theStoreLink = storeLink;
                    MaterialDialog dialog = new MaterialDialog.Builder(activity)
                        .title(R.string.app_name)
                        .content(R.string.vlc_required)
                        .positiveText(R.string.vlc_get)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(theStoreLink));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                } catch (Throwable t) {
                                    Bravazo.log("", t);
                                }
                            }
                        })
                        .negativeText(R.string.dialog_no)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                            }
                        })
                        .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Throttled prefetch: work starts only when the last visible position passes the previous
     * start by more than a third of the remote prefetch count, and moving back lowers the start.
     * Example with count 30: from 0, position 12 (more than 10) queues items 12 to 41, clamped to
     * the list, and the next run needs more than 22.
     */
    public void prefetch(AbsListView gridView, int lastVisible) {
        long prefetchCount = RemoteConfig.number("prefetch_thumbnails_count");
        if (lastVisible != mLastPrefetchStart && lastVisible > mLastPrefetchStart + prefetchCount / 3) {
            mLastPrefetchStart = lastVisible;

            // The start has already advanced even when the prefetch flag is off or the system is
            // API 25 or lower, where nothing is queued.
            if (RemoteConfig.bool("prefetch_thumbnails")) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    List<SnapImage> images = null;
                    if (gridView.getAdapter() instanceof ThumbnailListAdapter) {
                        images = ((ThumbnailListAdapter) gridView.getAdapter()).getImages();
                    } else if (gridView.getAdapter() instanceof ListItemAdapter) {
                        ListItemAdapter adapter = (ListItemAdapter) gridView.getAdapter();
                        SnapImage[] theImages = adapter.getImages();
                        images = Arrays.asList(theImages);
                    }
                    // Nothing is queued when lastVisible is at or past the end of the list.
                    if (images != null && lastVisible < images.size()) {
                        int pre_threshold = (int) (lastVisible + prefetchCount);
                        if (pre_threshold > images.size())
                            pre_threshold = images.size();
                        List<SnapImage> pre = new ArrayList<>();
                        for (int i = lastVisible; i < pre_threshold; i++)
                            pre.add(images.get(i));
                        Prefetcher.enqueueThumbnails(this, m_bravazo, m_snapAlbum, pre);
                    }
                }
            }
        }
        else {
            if (lastVisible < mLastPrefetchStart)
                mLastPrefetchStart = lastVisible;
        }
    }
    /**
     * Last position from which a prefetch was queued; prefetch compares new positions with it.
     */
    public int mLastPrefetchStart = 0;

    /**
     * Installs the scroll listener that shows the first visible item's sort value in the header
     * during long scrolls and prefetches below the visible range on every scroll event. Fast
     * scroll stays off on TV.
     */
    public void enableFastScroll(final AbsListView gridView) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final boolean fastScroll = !SDKHelper.isTV(this);
        gridView.setFastScrollEnabled(false);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean track = false;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (fastScroll) {
                    int indexThreshold = LocalTabHelper.isList(getBaseContext()) ? 20 : 30;
                    // Tracking starts only while moving, and only for lists longer than 20 items
                    // or grids longer than 30; idle or short lists restore the normal header.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || gridView.getCount() <= indexThreshold) {
                        track = false;
                        fillSortHeader();
                    }
                    else
                        track = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (fastScroll && track) {
                    // At the very top with swipe-to-refresh on, the fast scroller is turned off
                    // and the normal header restored.
                    if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true)) {
                        gridView.setFastScrollEnabled(false);
                        fillSortHeader();
                    } else {
                        gridView.setFastScrollEnabled(true);
                        // When the item at that position is not a SnapImage, the normal header is
                        // restored instead.
                        Object o = gridView.getItemAtPosition(firstVisibleItem);
                        if (o instanceof SnapImage) {
                            String title = ((SnapImage) o).getStringForSort(mCurrentSort);
                            if (title != null)
                                updateScrollIndexLayout(title);
                        } else {
                            fillSortHeader();
                        }
                    }
                }
                // The position just below the visible range is where prefetch starts.
                prefetch(view, firstVisibleItem + visibleItemCount);
            }
        });
    }

    /**
     * TV counterpart of the fast-scroll index, using the focused selection instead of the first
     * visible item; without a focused selection the normal header is restored.
     */
    public void showFastScrollPosition() {
        GridView gridView = getGridView();
        if (gridView != null) {
            int position = gridView.getSelectedItemPosition();
            if (position >= 0 && gridView.hasFocus()) {
                Object o = gridView.getItemAtPosition(position);
                if (o instanceof SnapImage) {
                    String title = ((SnapImage) o).getStringForSort(mCurrentSort);
                    if (title != null)
                        updateScrollIndexLayout(title);
                } else {
                    fillSortHeader();
                }
            } else {
                fillSortHeader();
            }
        }
    }

    public void fullVersionNag(String feature) {
    }

    /**
     * Returns 0 when there are no ratings or no entry for the id.
     */
    public int getRating(String itemId) {
        if (m_ratings != null) {
            Integer rating = m_ratings.get(itemId);
            if (rating != null) {
                return rating.intValue();
            }
        }
        return 0;
    }

    /**
     * Ratings live in "ALBUM_R_" + album id, opened through SDKHelper for service albums and from
     * app-private files otherwise. A missing file is ignored and leaves m_ratings as it was; other
     * errors are logged.
     */
    public void readRatings() {
        try {
            m_ratings = RatingFile.read(PhotoUtils.isService(m_snapAlbum.m_data)
                    ? SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id"))
                    : openFileInput("ALBUM_R_" + m_snapAlbum.get("id")));
        }
        catch (FileNotFoundException fnfe) {}
        catch (Throwable t) {
            Log.e(Constants.LOG_TAG, "Error opening rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", t);
        }
    }

    /**
     * Uses the managed dialog id R.id.filter, which onCreateDialog builds.
     */
    public void showRatingFilter() {
        showDialog(R.id.filter);
    }

    /**
     * Counts each tag across the adapter's items, splitting "tags" on spaces and commas, and
     * offers them sorted without regard to case as "tag (count)". Example: "beach, sun" and "sun"
     * give "beach (1)" and "sun (2)". With no tags at all, an OK dialog reports it and nothing
     * else happens.
     */
    public static void showTagFilter(final ITagFilterActivity context, SharedImageAdapter adapter) {
        int max = adapter.getCount();
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < max; i++) {
            // Items without a "tags" value are skipped.
            String keywords = (String) ((SnapImage) adapter.getItem(i)).get("tags");
            if (keywords != null) {
                StringTokenizer tokenizer = new StringTokenizer(keywords, " ,");
                while (tokenizer.hasMoreTokens()) {
                    String keyword = tokenizer.nextToken();
                    Integer count = map.get(keyword);
                    if (count == null) {
                        map.put(keyword, 1);
                    } else {
                        count = count + 1;
                        map.put(keyword, count);
                    }
                }
            }
        }

        if (map.size() == 0) {
            Constants.showOKDialog((Context)context, R.string.menu_tagfilter, R.string.error_notags);
            return;
        }
        List<String> tags = new ArrayList<String>();
        for (String token: map.keySet()) {
            tags.add(token + " (" + map.get(token) + ")");
        }

        Collections.sort(tags, new Comparator<String>() {
            public int compare(String left, String right) {
                return left.compareToIgnoreCase(right);
            }
        });

        // The array size is the distinct tag count, which equals the list size.
        max = map.size();
        final CharSequence[] tokens = new CharSequence[max];
        for (int i = 0; i < tags.size(); i++) {
            tokens[i] = tags.get(i);
        }
        // The dialog's multi-choice list updates this array as items are ticked, and the OK
        // handler reads it.
        boolean checks[] = new boolean[max];

        // Creating and Building the Dialog
        AlertDialog alert = new AlertDialog.Builder((Context)context)
                .setTitle(R.string.menu_tagfilter)
                .setMultiChoiceItems(tokens, checks, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        Log.i("ME", tokens[which] + " selected: " + isChecked);
                    }
                })
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                // Strips the " (count)" suffix and joins the ticked tags with
                                // spaces; ticking both tags above gives "beach sun".
                                String filter = "";
                                for (int i = 0; i < checks.length; i++) {
                                    if (checks[i]) {
                                        if (filter.length() > 0)
                                            filter = filter + " ";
                                        String token = tokens[i].toString();
                                        filter = filter + token.substring(0, token.indexOf(" ("));
                                    }
                                }
                                context.setTagFilter(filter);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;

                        }
                    }
                })
                .setNegativeButton(R.string.menu_clearfilter, new DialogInterface.OnClickListener() {
                    // Clear sets an empty tag filter, which also reloads.
                    public void onClick(DialogInterface dialog, int which) {
                        context.setTagFilter("");
                    }
                }).show();

        // Left and right on the D-pad swap focus between OK and Clear and consume the key-down
        // event.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)   {
                        AlertDialog myDialog = (AlertDialog)dialog;
                        if (myDialog.getButton(AlertDialog.BUTTON_POSITIVE).hasFocus()) {
                            myDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
                        } else {
                            myDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                        }
                        return true;
                    }
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)   {
                        AlertDialog myDialog = (AlertDialog)dialog;
                        if (myDialog.getButton(AlertDialog.BUTTON_NEGATIVE).hasFocus()) {
                            myDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                        } else {
                            myDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
                        }
                        return true;
                    }
                }

                return false;
            }});
    }

    /**
     * Stores the filter and reloads with it.
     */
    public void setTagFilter(String filter) {
        m_tagFilter = filter;
        new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
    }

    public String getTagFilter() {
        return m_tagFilter;
    }

    /**
     * Only the rating filter id is handled. Row 0 clears the filter and row n sets 5 - n, so rows
     * 1 to 4 give 4, 3, 2 and 1.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != R.id.filter)
            return null;

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
            .title(R.string.menu_filter)
            .customView(R.layout.ratingfilter, false)
            .build();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);

        ((ListView)dialog.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
        ((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
                if (position == 0)
                    filterRating(0);
                else
                    filterRating(5 - position);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Filled star while a rating filter is active, plain star otherwise.
     */
    public void updateRating() {
        if (m_ratingFilter == 0)
            ((ImageButton)findViewById(R.id.ratingFilter)).setImageResource(R.drawable.ic_star);
        else
            ((ImageButton)findViewById(R.id.ratingFilter)).setImageResource(R.drawable.ic_star_filled);
    }
    public void filterRating(int ratingFilter) {
        m_ratingFilter = ratingFilter;
        updateRating();
        new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
    }

    public int getRatingFilter() {
        return m_ratingFilter;
    }

    /**
     * Resets without reloading; the caller decides whether to load again.
     */
    public int resetRatingFilter() {
        m_ratingFilter = 0;
        updateRating();
        return 0;
    }

    /**
     * Selects the first item whose "id" equals path; errors are logged.
     */
    public void selectItem(String path) {
        try {
            GridView g = m_gridView;
            if (g == null)
                return;
            BaseAdapter gridAdapter = (BaseAdapter) g.getAdapter();
            if (gridAdapter == null)
                return;
            int max = gridAdapter.getCount();
            for (int i = 0; i < max; i++) {
                Object item = gridAdapter.getItem(i);
                if (item instanceof SnapImage) {
                    // path is compared with the item's "id", not its "path" field.
                    if (path.equals(((SnapImage) item).get("id"))) {
                        ((GridView) m_gridView).setSelection(i);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Handles results from child screens. Scrolling is rewired on every return, and on TV after
     * request 202 the item the gallery left on is selected when the remote flag allows; that
     * static is then cleared. Request 1011 starts a slideshow. Light and cascading refresh results
     * reload, and a cascading one is passed on to this screen's caller. Request 204 refreshes
     * fully, 781 continues or drops a pending rename or delete, and anything else redraws the
     * cells. super runs only for the reload and redraw branches.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        final GridView gv = getGridView();
        if (gv != null) {
            enableFastScroll(gv);
        }
        if (SDKHelper.isTV(this)) {
            if (requestCode == 202) {
                if (GalleryActivity.sRestoreOnBack != null && RemoteConfig.bool("select_on_back") ) {
                    selectItem(GalleryActivity.sRestoreOnBack);
                }
            }
        }
        GalleryActivity.sRestoreOnBack = null;

        if (requestCode == 1011) {
            handleOptionSelected(R.id.slideshow);
            return;
        }
        if (resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH) {
            if (resultCode == Constants.RESULT_CASCADING_REFRESH) {
                setResult(resultCode);
            }
            new GetImagesAsyncTask(this, false, true).execute();
        }
        else if (requestCode == 204) {
            refresh();
            return;
        }
        else if (requestCode == 781) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK a pending rename runs first, then a pending delete, else a plain
                // refresh; any other result clears both.
                if (RenameAsyncTask.hasPendingImage()) {
                    RenameAsyncTask.renamePendingImage(this, m_bravazo);
                } else if (DeleteAsyncTask.hasPendingImage()) {
                    DeleteAsyncTask.deletePendingImage(this, m_bravazo);
                } else {
                    refresh();
                }
            } else {
                RenameAsyncTask.clearPendingImage();
                DeleteAsyncTask.clearPendingImage();
            }
            return;
        }
        else {
            if (getGridView() != null) {
                getGridView().invalidateViews();
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the refreshing dialog at once instead of waiting for the timer, then starts a load.
     */
    public void refresh() {
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);
        new GetImagesAsyncTask(this, true, false).execute();
    }

    /**
     * Keeps one scanner at a time: an earlier connection is dropped, the file is queued once the
     * new connection is up, and the connection closes itself when the scan completes.
     */
    @Override
    public void scan(final String filename) {
        if (m_scanner != null) {
            m_scanner.disconnect();
        }
        m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (m_scanner != null) {
                    m_scanner.disconnect();
                    m_scanner = null;
                }
            }

            @Override
            public void onMediaScannerConnected() {
                if (m_scanner != null) {
                    try {
                        m_scanner.scanFile(filename, null);
                    }
                    catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                }
            }
        });
        m_scanner.connect();
    }
    public boolean isSelectAll() {
        return m_selectAll;
    }

    /**
     * Marks every adapter position from 0 to count - 1 and redraws through notifyDataSetChanged;
     * the action mode is invalidated so it reflects the new selection.
     */
    public void selectAll(boolean selected) {
        GridView v = (GridView)findViewById(R.id.grid);
        if (v != null) {
            BaseAdapter gridAdapter = (BaseAdapter)v.getAdapter();
            if (gridAdapter != null) {
                int max = gridAdapter.getCount();
                for (int i = 0; i < max; i++) {
                    m_selectMap.put(i, selected);
                }
                ((BaseAdapter)v.getAdapter()).notifyDataSetChanged();
                SDKHelper.invalidateActionMode(m_actionMode);
            }
        }
    }

    public boolean isMultiselect() {
        return m_multipleSelect;
    }
    /**
     * A position with no entry counts as unselected.
     */
    public boolean isSelected(int position) {
        Boolean selected = m_selectMap.get(position);
        if (selected == null)
            return false;
        else
            return selected.booleanValue();
    }
    public void setSelected(int position, boolean value) {
        m_selectMap.put(position, value);
    }

    /**
     * Calls recalculateHeaderSizes once, after the header's next layout pass.
     */
    public void delayHeaderUpdate() {
        final View parent = findViewById(R.id.header);
        {
            final ViewTreeObserver vto = parent.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = parent.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                        recalculateHeaderSizes();
                    }
                });
            }
        }
    }

    /**
     * Starts with an empty selection, redraws the cells, hides the upload button and header, and
     * turns off swipe-to-refresh so a pull cannot reload mid-selection.
     */
    public void enableMultiselect() {
        m_selectMap = new TreeMap<Integer, Boolean>();

        m_multipleSelect = true;

        GridView gridView = (GridView) findViewById(R.id.grid);
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();

        findViewById(R.id.uploadbutton).setVisibility(View.GONE);
        findViewById(R.id.header).setVisibility(View.GONE);
        mSwipeLayout.setEnabled(false);
        delayHeaderUpdate();
    }
    /**
     * Clears the selection and restores the header and swipe-to-refresh; the upload button is
     * shown and then hidden again under the same conditions as in onCreate. Finishing the action
     * mode is left to the caller.
     */
    public void disableMultiselect() {
        m_selectMap = new TreeMap<Integer, Boolean>();

        m_multipleSelect = false;

        GridView gridView = (GridView) findViewById(R.id.grid);
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();

        findViewById(R.id.uploadbutton).setVisibility(View.VISIBLE);
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        mSwipeLayout.setEnabled(true);
        delayHeaderUpdate();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if ((PhotoUtils.isNetworkOrLocalActive(this)) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isRootPhotos() || prefs.getBoolean("readonly", false))
            findViewById(R.id.uploadbutton).setVisibility(View.GONE);
    }
    /**
     * Walks the map in ascending position order and returns the adapter items marked true.
     */
    public List<SnapImage> getSelection() {
        GridView gridView = (GridView) findViewById(R.id.grid);
        BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
        List<SnapImage> selection = new ArrayList<SnapImage>();
        Set<Integer> keys = m_selectMap.keySet();
        for (Integer key : keys) {
            if (isSelected(key)) {
                SnapImage image = (SnapImage)adapter.getItem(key);
                selection.add(image);
            }
        }
        return selection;
    }

    public void moveMultiple() {
        List<SnapImage> selection = getSelection();
        ImageContextMenu.move(this, m_bravazo, m_snapAlbum, selection);
    }
    public void copyMultiple() {
        List<SnapImage> selection = getSelection();
        ImageContextMenu.copy(this, m_bravazo, m_snapAlbum, selection);
    }
    public void deleteMultiple() {
        List<SnapImage> selection = getSelection();
        ImageContextMenu.deleteMultiple(this, m_bravazo, selection);
    }
    public void shareMultiple() {
        List<SnapImage> selection = getSelection();
        m_progressDialog = ImageContextMenu.sendImages(this, m_bravazo, m_snapAlbum, selection);
    }
    /**
     * The save operation's dialog is kept in m_progressDialog so stopProgress can dismiss it.
     */
    public void downloadMultiple() {
        List<SnapImage> selection = getSelection();
        m_progressDialog = ImageContextMenu.saveImages(this, m_bravazo, m_snapAlbum, selection);
    }
    public boolean isList() {
        return m_isList;
    }

    public void setIsList(boolean isList) {
        m_isList = isList;
    }
    boolean m_isList = false;
    private static boolean calculateIsList(List<SnapImage> images) {
        return false;
    }
    /**
     * True as soon as one item has a "longitude" value; a null or empty list gives false.
     */
    public static boolean hasGeo(List<SnapImage> images) {
        if (images != null) {
            for (SnapImage image : images) {
                if (image.get("longitude") != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Shows the cast logo when casting starts.
     */
    @Override
    public void castStarted() {
        castLogo();
    }

    public void recalculateHeaderSizes() {

    }
}
