package com.bravazo.dropfolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.SendLogsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RefreshUtils;

/**
 * Album list screen. Menu keys, toolbar items and overflow sheet rows all funnel into
 * handleOptionSelected, so each action's entitlement check lives in one place.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
    private Bravazo m_bravazo = null;
    private MaterialDialog m_progressDialog = null;
    private EditText m_searchField = null;
    private View.OnClickListener mAccountsListener = null;

    /**
     * Toggles between the search bar and the sort bar. With noOpen true it can only close search,
     * never open it.
     */
    private void onSearch(boolean noOpen) {
        Analytics.logTrialAction(this, "search");
        final View searchLayout = findViewById(R.id.search_layout);
        final View sortLayout = findViewById(R.id.sort_layout);
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            // The filter is reset only when an adapter exists, so closing search shows the full
            // list again.
            if (getListAdapter() != null) {
                m_searchField.setText("");
                ((AlbumListAdapter) getListAdapter()).filter("");
            }
            hideKeyboard();
            sortLayout.setVisibility(View.VISIBLE);
            // Header sizes depend on which bar is visible, so they are recalculated after the next
            // layout pass instead of now. The listener removes itself so it runs once per toggle,
            // and isAlive is checked because adding to a dead observer throws
            // IllegalStateException.
            ViewTreeObserver vto = sortLayout.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        sortLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        recalculateHeaderSizes();
                    }

                });
            }
        } else if (!noOpen) {
            sortLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.searchField).requestFocus();
            showKeyboard(m_searchField);

            ViewTreeObserver vto = searchLayout.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        searchLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        recalculateHeaderSizes();
                    }

                });
            }
        }
    }

    /**
     * The menu key is handled here, before super, so the framework's default menu handling never
     * sees it. Key down goes to onKeyDown and key up goes to onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (down) {
                return onKeyDown(keyCode, event);
            } else {
                return onKeyUp(keyCode, event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each menu key press opens a new overflow sheet. Play and play/pause take the same
     * entitlement checks as the slideshow menu item.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                handleOptionSelected(R.id.overflow);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                handleOptionSelected(R.id.slideshow);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no account, every menu item starts account setup. Key presses call
        // handleOptionSelected directly, so this check applies only to menu items.
        if (m_bravazo == null || m_bravazo.getAccount() == null) {
            startNewAccount();
            return true;
        }

        return handleOptionSelected(item.getItemId());
    }

    /**
     * Returns true for every id handled below, even when the action is refused or skipped, and
     * false for any other id.
     */
    public boolean handleOptionSelected(int id) {
        Intent intent;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        switch (id) {
            case R.id.refresh:
                Analytics.logEvent("action_refresh");

                BaseAdapter baseAdapter = (BaseAdapter) getListView().getAdapter();
                // -1 marks "no adapter yet" so shouldForegroundRefresh can tell it apart from an
                // empty list.
                int count = -1;
                if (baseAdapter != null)
                    count = baseAdapter.getCount();
                if (RefreshUtils.shouldForegroundRefresh(this, LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this)), count)) {
                    refresh();
                }
                return true;

            case R.id.search:
                Analytics.logEvent("action_search");
                if (IAP.isEntitled(this))
                    onSearch();
                else
                    IAP.show(this);

                return true;

            case R.id.slideshow:
                Analytics.logEvent("action_slideshow");
                if (IAP.promptBusinessUpgrade(this))
                    IAP.show(this, true);
                else if (IAP.isEntitled(this)) {
                    if (IAP.isTrial(this) && IAP.canShowOnSlideshow(this)) {
                        IAP.showOnSlideshow(this);
                    } else {
                        startSlideshow();
                    }
                } else {
                    IAP.show(this);
                }
                return true;

            case R.id.hide:
                SharedPreferences.Editor prefs = settings.edit();
                // The default is true, so the first toggle sets hideAlbums to false and shows
                // hidden albums. The list is rebuilt right away to apply it.
                prefs.putBoolean("hideAlbums", !settings.getBoolean("hideAlbums", true));
                SDKHelper.commit(prefs);
                populateList(false, LocalTabHelper.activeTab(this));
                return true;

            case R.id.accounts:
                if (IAP.isEntitled(this)) {
                    startActivity(new Intent(this, AccountsActivity.class));
                } else {
                    IAP.show(this);
                }
                return true;

            case R.id.uploads:
                if (IAP.isEntitled(this)) {
                    intent = new Intent(this, UploaderActivity.class);
                    startActivity(intent);
                } else {
                    IAP.show(this);
                }
                return true;

            case R.id.newalbum:
                if (IAP.isEntitled(this)) {
                    intent = new Intent(this, CreateAlbumActivity.class);
                    intent.putExtra("account", m_bravazo.getAccount());
                    // Without a saved starting location, the new folder goes under "root" with the
                    // title "/".
                    intent.putExtra("basePath", SDKHelper.getSessionString(this, "startingLocation", "root"));
                    intent.putExtra("baseTitle", SDKHelper.getSessionString(this, "startingLocationLabel", "/"));
                    this.startActivityForResult(intent, 204);
                } else {
                    IAP.show(this);
                }
                return true;

            case R.id.overflow:
                Analytics.logEvent("action_overflow");

                final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);

                if (SDKHelper.isTV(this)) {
                    // TV padding is the saved calibration plus 2 on every side. For example,
                    // calibrate 10 gives 12 px. With no value saved it is 2 px.
                    int cal = settings.getInt("calibrate", 0) + 2;
                    bottomLayout.setPadding(cal, cal, cal, cal);
                    View nested = bottomLayout.findViewById(R.id.nested_layout);
                    if (nested != null)
                        nested.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
                }

                ((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText("dfolio");
                ((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setTextAppearance(R.style.TitleTextAppearance);
                ((ImageView) bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.icon);

                bottomLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleOptionSelected(R.id.sendLogs);
                        dialog.dismiss();
                    }
                });
                if (!Constants.DEBUG_EMAIL) {
                    bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
                }

                // If the screen has no sort button, nothing happens, but the sheet still closes.
                bottomLayout.findViewById(R.id.action_sort).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_sort");

                        View sort = findViewById(R.id.sort_button);
                        if (sort != null)
                            sort.callOnClick();
                        dialog.dismiss();
                    }
                });
                bottomLayout.findViewById(R.id.action_grid).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("layout_button");

                        View layout = findViewById(R.id.layout_button);
                        if (layout != null)
                            layout.callOnClick();
                        dialog.dismiss();
                    }
                });
                // The switch starts checked for grid layout. Toggling it clicks the row, so the
                // switch and the row share one path.
                boolean isList = LocalTabHelper.isList(getBaseContext());
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_grid)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        bottomLayout.findViewById(R.id.action_grid).callOnClick();
                    }
                }, !isList);

                bottomLayout.findViewById(R.id.action_new_folder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_new_folder");
                        handleOptionSelected(R.id.newalbum);
                        dialog.dismiss();
                    }
                });
                // Creating folders is offered only for the photos service and only when writes are
                // allowed. The uploads row below uses the same rule.
                if (SDKHelper.isTV(this) || settings.getBoolean("read_only", false) || settings.getBoolean("force_read_only", false) || !LocalTabHelper.isServicePhotos(this))
                    bottomLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_uploads).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_uploads");
                        Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
                        handleOptionSelected(R.id.uploads);
                        dialog.dismiss();
                    }
                });
                if (SDKHelper.isTV(this) || settings.getBoolean("read_only", false) || settings.getBoolean("force_read_only", false) || !LocalTabHelper.isServicePhotos(this))
                    bottomLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_showhidden");
                        handleOptionSelected(R.id.hide);
                        dialog.dismiss();
                    }
                });
                // The switch starts checked when hidden albums are shown. Like the grid switch, it
                // clicks its row.
                boolean hide = settings.getBoolean("hideAlbums", true);
                ((BottomSheetItem) bottomLayout.findViewById(R.id.action_showhidden)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        bottomLayout.findViewById(R.id.action_showhidden).callOnClick();
                    }
                }, !hide);

                bottomLayout.findViewById(R.id.action_forceoffline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_forceoffline");
                        Intent intent = new Intent();
                        intent.setClass(SelectAlbumActivity.this, SyncStatsActivity.class);
                        intent.putExtra("startSync", true);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                // Offline sync is offered only when synchronize is on, and it defaults to on.
                if (!settings.getBoolean("synchronize", true))
                    bottomLayout.findViewById(R.id.action_forceoffline).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_addbusiness).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_addbusiness");
                        IAP.show(SelectAlbumActivity.this, true);
                        dialog.dismiss();
                    }
                });
                // This row is always hidden, whatever its listener does.
                bottomLayout.findViewById(R.id.action_addbusiness).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_accounts).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_accounts");
                        // The sheet is closed before the accounts listener runs, so anything that
                        // listener opens is not under the sheet.
                        dialog.dismiss();
                        mAccountsListener.onClick(view);
                    }
                });
                if (LocalTabHelper.isLocalPhotos(this)) {
                    ((BottomSheetItem) bottomLayout.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.local_storage_location));
                    ((BottomSheetItem) bottomLayout.findViewById(R.id.action_accounts)).setImageResource(2131231007);
                } else if (LocalTabHelper.isNetworkPhotos(this)) {
                    ((BottomSheetItem) bottomLayout.findViewById(R.id.action_accounts)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_shares_location));
                    ((BottomSheetItem) bottomLayout.findViewById(R.id.action_accounts)).setImageResource(2131231078);
                }

                bottomLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_changelocation");
                        dialog.dismiss();

                        Intent intent = new Intent();
                        // Shares request code 202 with settings, so both results arrive under the
                        // same code.
                        intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
                        intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
                        startActivityForResult(intent, 202);
                    }
                });
                // Hidden when the setting is locked or when local photos are enabled.
                if (settings.getBoolean("hide_starting_setting", false) || settings.getBoolean("enable_local_photos", false)) {
                    bottomLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
                }

                bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleOptionSelected(R.id.settings);
                        dialog.dismiss();
                    }
                });

                // Unlike the refresh menu item, this row refreshes without asking
                // shouldForegroundRefresh.
                bottomLayout.findViewById(R.id.action_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_refresh");
                        dialog.dismiss();
                        refresh();
                    }
                });
                bottomLayout.findViewById(R.id.action_refresh).setVisibility(View.VISIBLE);

                dialog.setContentView(bottomLayout);
                // Opens fully expanded instead of at peek height, so every row is reachable.
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                // Focusing settings once the sheet is shown gives D-pad users a starting row.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        bottomLayout.findViewById(R.id.action_settings).requestFocus();
                    }
                });
                dialog.show();

                return true;

            case R.id.settings:
                Analytics.logEvent("action_settings");
                // Without m_bravazo nothing opens, yet true is still returned. With SCREENSPACE,
                // the slideshow settings screen replaces the regular one.
                if (m_bravazo != null) {
                    intent = new Intent(this, SettingsActivity.class);
                    if (Constants.SCREENSPACE) {
                        intent = new Intent(this, SettingsSlideshowActivity.class);
                    }
                    intent.putExtra("account", m_bravazo.getAccount());
                    startActivityForResult(intent, 202);
                }
                return true;

            case R.id.sendLogs:
                // The progress dialog is kept in a field and shown before the task starts, so it
                // exists by the time the task reports back.
                m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), "Sending Logs", true, false);
                new SendLogsAsyncTask(this).execute();
                return true;
        }
        return false;
    }

}
