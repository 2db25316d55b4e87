package com.bravazo.dropfolio;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageAsyncTask;
import com.bravazo.dropfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBGalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private LocalTabHelper mLocalTabHelper;

	private Account m_account = null;
	private Bravazo m_bravazo = null;
	private boolean m_categories = false;
	private EditText m_searchField = null;

    private SwipeRefreshLayout mSwipeLayout = null;
    
    private SnapAlbum m_contactAlbum = null;
    private String m_startingFolder = null;

    private View.OnClickListener mAccountsListener = null;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.initMixpanel(this);

		checkLogging(this);

		if (!SharedConstants.isTV(this)) {
			Intent intent = getIntent();
			// A launcher intent reaching an instance that is not the task root means the app's
			// task already exists. Finishing here brings that task forward instead of stacking a
			// second copy.
			if (!isTaskRoot() && Intent.ACTION_MAIN.equals(intent.getAction()) && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory("android.intent.category.LEANBACK_LAUNCHER"))) {
				finish();
				return;

			}
		}
		// The app_open event is sent only when SCREENSPACE is set.
		if (Constants.SCREENSPACE) {
			FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(this);
			firebase.logEvent("app_open", new Bundle());
		}
		SDKHelper.setPrivateWindow(this);

		final SharedPreferences savedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		m_contactAlbum = (SnapAlbum)getIntent().getSerializableExtra("contactAlbum");
		if (m_contactAlbum != null) {
			String username = (String)m_contactAlbum.get("username");
			if (username != null)
				setTitle("dFolio - " + username);
		}

		// If the main layout cannot be inflated, an empty layout is shown, and the activity
		// finishes when the dialog is dismissed. The return skips everything below, which needs
		// views from R.layout.main.
		try {
			setContentView(R.layout.main);
		}
		catch (Exception e) {
			Bravazo.log("", e);
			setContentView(R.layout.empty);

			MaterialDialog dlg = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.app_name).content("Unable to find necessary resources within the app package.\n\nIf this app was side loaded, the APK file likely lacks the correct packaged resources for this device.").positiveText(R.string.dialog_ok).dismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			}).autoDismiss(true).build();
			dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dlg.show();
			return;
		}

		// These calls are made only for their side effects. Any Throwable is logged and startup
		// continues.
		try {
			ThumbBaseAsyncTask.getMaxThreads();
			SMBThumbBaseAsyncTask.getMaxThreads();

			GetAlbumImageAsyncTask.getMaxThreads();
			GetAlbumImageAsyncTask.getMaxThreads();

			GetAlbumImagesAsyncTask.getMaxThreads();
			GetImageAsyncTask.getMaxThreads();
			SMBGetImageAsyncTask.getMaxThreads();

			GalleryBaseAsyncTask.getMaxThreads();
			SMBGalleryBaseAsyncTask.getMaxThreads();
		}
		catch (Throwable e) {
			Bravazo.log("", e);
		}
		Toolbar toolbar = (Toolbar)findViewById(R.id.actionbar);

		setSupportActionBar(toolbar);
		setTitle("dfolio");
		toolbar.setTitle("dfolio");
		toolbar.setTitleTextAppearance(this, R.style.TitleTextAppearance);
		// && binds tighter than ||: insets are removed when local photos are enabled, or on a
		// device that is neither TV nor tablet.
		if (savedPrefs.getBoolean("enable_local_photos", false) || !SDKHelper.isTV(this) && !(SDKHelper.isTablet(this))) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}


		toolbar.setNavigationIcon(R.drawable.ic_person_settings);
		toolbar.setNavigationOnClickListener(mAccountsListener = new View.OnClickListener() {
			public void onClick(View v) {
				Analytics.logEvent("action_accounts");
				AccountsActivity.ADDING = false;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);
				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
					// The default calibration of 0 still gives 2 pixels of padding on every side.
					int calibrate = prefs.getInt("calibrate", 0)+ 2;
					bottomLayout.setPadding(calibrate, calibrate, calibrate, calibrate);
					View nested = bottomLayout.findViewById(R.id.nested_layout);
					if (nested != null)
						nested.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
				}

				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.settings_account);
				ImageView headerIcon = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
				headerIcon.setImageResource(R.drawable.ic_person_settings);

				SMBConnection connection = null;
				// The header title and icon change only when local photos are enabled. Otherwise
				// the account-settings title set above stays.
				if (prefs.getBoolean("enable_local_photos", false)) {
					if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
						String currentUser = prefs.getString("currentUser", null);
						String baseUser = prefs.getString("baseUser", SelectAlbumActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
						if (currentUser == null)
							currentUser = baseUser;
						((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(currentUser);
						headerIcon.setImageResource(R.drawable.ic_person);
					}
					else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
						headerIcon.setImageResource(R.drawable.ic_smb);
						connection = PhotoUtils.activeNetwork(SelectAlbumActivity.this);
						if (connection == null)
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.network_share_not_connected);
						else
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(connection.getShare());
					}
					else {
						String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
						if (activeStorage == null) {
							if (SharedConstants.isTV(SelectAlbumActivity.this))
								((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
							else
								((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.local_photos);
						}
						else
							((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, activeStorage));
						headerIcon.setImageResource(R.drawable.ic_phone_storage);
					}
				}

				bottomLayout.findViewById(R.id.action_addaccount).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_add_account");
						if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
							dialog.dismiss();
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
								Constants.showOKDialog(SelectAlbumActivity.this, R.string.Sorry, R.string.network_not_connected_add_network);
							else
								Constants.showOKDialog(SelectAlbumActivity.this, R.string.Sorry, R.string.network_not_connected);
							return;
						}
						if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
							SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
							dialog.dismiss();
							return;
						}

						String currentUser = prefs.getString("currentUser", null);
						boolean enableAutoUploads = prefs.getBoolean("autoupload", false);
						// With no current user the default account is active. If auto uploads are
						// on, a notice comes first and the new account starts only after OK. The
						// sheet is dismissed in both cases.
						if (currentUser == null && enableAutoUploads) {
							MaterialDialog dlg = new MaterialDialog.Builder(SelectAlbumActivity.this)
									.content(R.string.default_auto_uploads)
									.positiveText(R.string.dialog_ok)
									.positiveFocus(true)
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(MaterialDialog dialog, DialogAction which) {
											AccountsActivity.ADDING = true;
											startNewAccount(true);
										}
									})
									.build();
							dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							dlg.show();
						}
						else {
							AccountsActivity.ADDING = true;
							startNewAccount(true);
						}
						dialog.dismiss();
					}
				});

				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this))
					bottomLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_addaccount)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_add));
				}

				///////////////////////////////////
				// Edit network shares
				///////////////////////////////////
				final SMBConnection activeNetworkShare = connection;
				// Editing applies only to network shares. For other sources the click just closes
				// the sheet.
				bottomLayout.findViewById(R.id.action_editaccount).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!SDKHelper.isConnected(SelectAlbumActivity.this)) {
							dialog.dismiss();
							if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
								Constants.showOKDialog(SelectAlbumActivity.this, R.string.Sorry, R.string.network_not_connected_add_network);
							else
								Constants.showOKDialog(SelectAlbumActivity.this, R.string.Sorry, R.string.network_not_connected);
							return;
						}
						if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
							SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, activeNetworkShare);
							dialog.dismiss();
							return;
						}
						dialog.dismiss();
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_editaccount)).setVisibility(View.VISIBLE);
				else
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_editaccount)).setVisibility(View.GONE);

				final String activeStorage = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					// The tree toggle is hidden when no storage is active or when all storage is
					// combined.
					if (activeStorage != null && !LoadLocalAlbums.isAllLocalStorage(activeStorage)) {
						// showTree is read when the sheet is built. A click stores an override
						// flag plus the inverse value under keys that include the URI-encoded
						// storage id, so each volume keeps its own setting.
						final boolean showTree = LoadLocalAlbums.useTree(SelectAlbumActivity.this, activeStorage);
						bottomLayout.findViewById(R.id.action_showtree).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Analytics.logEvent("action_showtree");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("use_tree_override" + Uri.encode(activeStorage), true);
								editor.putBoolean("use_tree_" + Uri.encode(activeStorage), !showTree);
								editor.apply();
								populateList(true, LocalTabHelper.TYPE_LOCAL);
								dialog.dismiss();
							}
						});
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_showtree)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								bottomLayout.findViewById(R.id.action_showtree).callOnClick();;
							}
						},
						showTree
						);
						bottomLayout.findViewById(R.id.action_showtree).setVisibility(View.VISIBLE);
					}
					else
						bottomLayout.findViewById(R.id.action_showtree).setVisibility(View.GONE);

					LinearLayout accounts = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					List<String> storage = LoadLocalAlbums.sStorageVolumes;
					// Volumes are listed only when there is a choice. With one or none, the
					// section is hidden and the separator shown instead.
					if (storage.size() > 1) {
						// The combined "all storage" entry, when enabled, is added before the
						// individual volumes.
						if (prefs.getBoolean(LoadLocalAlbums.PREF_SHOW_ALL_LOCAL_STORAGE, false)) {
							final BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE));
							if (LoadLocalAlbums.isAllLocalStorage(activeStorage))
								item.setImageResource(R.drawable.ic_check);
							else
								item.setImageResource(0);
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String appname = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
									String loading = SelectAlbumActivity.this.getResources().getString(R.string.loading);
									// The progress dialog is handed to setProgress before the
									// storage is switched and the list reloads.
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, appname, loading, true, false));
									LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE);
									TextView tv = (TextView)SelectAlbumActivity.this.findViewById(R.id.connectionLabel);
									tv.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, LoadLocalAlbums.ALL_LOCAL_STORAGE));
									tv.requestLayout();
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList(true, LocalTabHelper.TYPE_LOCAL);

								}
							});
							accounts.addView(item);
						}
						for (final String volume : storage) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, volume));
							if (volume.equals(activeStorage))
								item.setImageResource(R.drawable.ic_check);
							else
								item.setImageResource(0);
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String appname = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
									String loading = SelectAlbumActivity.this.getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, appname, loading, true, false));
									LoadLocalAlbums.setActiveStorage(SelectAlbumActivity.this, volume);
									TextView tv = (TextView)SelectAlbumActivity.this.findViewById(R.id.connectionLabel);
									tv.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, volume));
									tv.requestLayout();
									// Changing storage resets the starting folder to that
									// storage's saved location, defaulting to "root".
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList(true, LocalTabHelper.TYPE_LOCAL);

								}
							});
							accounts.addView(item);
						}
					}
					else {
						// Hiding the section and showing the separator is what the logout handler
						// checks to decide whether this is the only account.
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					LinearLayout accounts = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					List<SMBConnection> storage = LoadSMBPhotos.loadSMBConnections(SelectAlbumActivity.this);
					if (storage.size() > 1) {
						for (final SMBConnection volume : storage) {
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(volume.toDisplayName());
							if (volume.equals(activeNetworkShare))
								item.setImageResource(R.drawable.ic_check);
							else
								item.setImageResource(0);
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String appname = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
									String loading = SelectAlbumActivity.this.getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, appname, loading, true, false));
									LoadSMBPhotos.makeActiveConnection(SelectAlbumActivity.this, volume);
									TextView tv = (TextView)SelectAlbumActivity.this.findViewById(R.id.connectionLabel);
									tv.setText(volume.getShare());
									tv.requestLayout();
									// Switching shares also resets the starting folder, defaulting
									// to "root".
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList();

								}
							});
							accounts.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else if (LocalTabHelper.isServicePhotos(SelectAlbumActivity.this)) {
					List<String> users = new ArrayList<String>();
					// "Default" is always first, so the list has more than one entry only when at
					// least one extra account is stored.
					users.add("Default");
					String userAccounts = prefs.getString("userAccounts", null);
					if (userAccounts != null) {
						// StringTokenizer treats '<', '&' and '>' each as a separate delimiter and
						// skips empty tokens. For example "a<&&>b" adds "a" and "b" after
						// "Default".
						StringTokenizer st = new StringTokenizer(userAccounts, "<&&>");
						while (st.hasMoreElements()) {
							String key = st.nextToken();
							users.add(key);
						}
					}
					final String currentUser = prefs.getString("currentUser", null);
					LinearLayout accounts = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					if (users.size() > 1) {
						for (final String user : users) {
							String test;
							if (user == null)
								test = "Default";
							else
								test = user;


							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(test);
							// The default entry is checked when no currentUser is saved.
							if (user.equals(currentUser) || currentUser == null && user.equals("Default"))
								item.setImageResource(R.drawable.ic_check);
							else
								item.setImageResource(0);
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String appname = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
									String loading = SelectAlbumActivity.this.getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, appname, loading, true, false));

									// The switch is posted so it runs after the current click
									// finishes, behind the progress dialog that was just shown.
									Handler handler = new Handler();
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Auto-sync is forced off before the user changes. A
											// failure to start the service is ignored so the
											// switch still happens.
											try {
												Intent service = new Intent();
												service.setClass(SelectAlbumActivity.this, SyncService.class);
												service.putExtra("forceoff", true);
												startService(service);

											}
											catch (Throwable e) {
											}
											prefs.getString("currentUser", null);
											SharedPreferences.Editor editor = prefs.edit();
											// "Default" is never stored; the key is removed
											// instead, matching the rule elsewhere that a null
											// currentUser means the default account.
											if (!user.equals("Default"))
												editor.putString("currentUser", user);
											else
												editor.remove("currentUser");
											// The new user is committed before caches are cleared
											// and the activity is relaunched with CLEAR_TOP, so
											// the fresh instance reads the new account.
											SDKHelper.commit(editor);
											Bravazo.clearMemoryCaches();
											Intent intent = new Intent(SelectAlbumActivity.this, SelectAlbumActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									});
								}
							});
							accounts.addView(item);
						}
					}
					else {
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
						bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
					}
				}
				else {
					bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
				}

				final SMBConnection finalConnection = connection;
				bottomLayout.findViewById(R.id.action_logout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_logout");
						String message = SelectAlbumActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.are_you_sure_logout);
						// The logout item is hidden when finalConnection is null, so this branch
						// only runs with an active connection.
						if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this))
							message = SelectAlbumActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.disconnect_are_you_sure, finalConnection.toString());
						else if (prefs.getBoolean("enable_local_photos", false)) {
							// if this is the only account, warn that local or network photos stay available
							if (bottomLayout.findViewById(R.id.action_noaccounts_seperator).getVisibility() == View.VISIBLE) {
								if (LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this) || LoadSMBPhotos.activeConnection(SelectAlbumActivity.this) != null) {
									message = SelectAlbumActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.online_logout_warning);
								}
							}
						}
						MaterialDialog dlg = new MaterialDialog.Builder(SelectAlbumActivity.this)
								.content(message)
								.positiveText(R.string.dialog_yes)
								.positiveFocus(true)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
											// The grid is emptied before disconnecting so entries
											// from the old share are not left on screen.
											if (getListAdapter() instanceof AlbumListAdapter) {
												((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[]{});
												((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
											}
											LoadSMBPhotos.disconnectActiveConnection(SelectAlbumActivity.this);
											SMBConnection newConnection = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
											m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
											// With no share left, the user is prompted to add one
											// straight away.
											if (newConnection == null) {
												((TextView)SelectAlbumActivity.this.findViewById(R.id.connectionLabel)).setText(R.string.network_share_not_connected);
												((TextView)SelectAlbumActivity.this.findViewById(R.id.connectionLabel)).requestLayout();
												populateList();
												SMBConnection.addNetwork(SelectAlbumActivity.this, mLocalTabHelper, null);
											}
											else {
												((TextView)SelectAlbumActivity.this.findViewById(R.id.connectionLabel)).setText(newConnection.getShare());
												((TextView)SelectAlbumActivity.this.findViewById(R.id.connectionLabel)).requestLayout();
												populateList(true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
											}
										}
										else {
											String message = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
											String loading = SelectAlbumActivity.this.getResources().getString(R.string.deleting);
											MaterialDialog m_deletingDialog = MyProgressDialog.show(SelectAlbumActivity.this, message, loading, true, false);
											setProgress(m_deletingDialog);

											// A null currentUser here stands for the default
											// account.
											String currentUser = prefs.getString("currentUser", null);
											DeleteAccountAsyncTask task = new DeleteAccountAsyncTask(SelectAlbumActivity.this, currentUser);
											task.execute();
										}
									}
								})
								.negativeText(R.string.dialog_no)
								.build();

						dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dlg.show();
						// The sheet closes once the confirmation dialog is up. The confirmation
						// lives on as its own dialog.
						dialog.dismiss();
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (finalConnection == null)
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
					else
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setText(SelectAlbumActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_disconnect, finalConnection.getShare()));
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_changelocation");
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
						intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
						// Request code 202 is shared with the search launch below.
						startActivityForResult(intent, 202);
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (finalConnection == null)
						bottomLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					if (!LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this))
						bottomLayout.findViewById(R.id.action_changelocation).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_selectfolders).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(SelectAlbumActivity.this, SlideshowAlbumsActivity.class);
						startActivity(intent);
					}
				});
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (finalConnection == null)
						bottomLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					if (!LoadLocalPhotos.hasLocalPhotosPermission(SelectAlbumActivity.this))
						bottomLayout.findViewById(R.id.action_selectfolders).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});

				dialog.setContentView(bottomLayout);
				BottomSheetBehavior behavior = dialog.getBehavior();
				// The sheet opens fully expanded. On show, focus goes to the add-account row so a
				// D-pad has a starting point.
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						bottomLayout.findViewById(R.id.action_addaccount).requestFocus();
					}
				});
				dialog.show();
				ReviewUtils.accountSheet(SelectAlbumActivity.this, SDKHelper.isTV(SelectAlbumActivity.this), Constants.AMAZON_STORE);
			}
		});

        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {refresh();}
        });

		addUploadButton();
		initHeader();
		configView();

		supportLocalPhotos();

		// The keyboard is kept hidden on entry even though the layout holds a search field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// lastUsed and hideAlbums are rewritten on every create.
		SharedPreferences.Editor prefs = savedPrefs.edit();
		prefs.putLong("lastUsed", System.currentTimeMillis());
		prefs.putBoolean("hideAlbums", true);
		SDKHelper.commit(prefs);
		// The session starting location applies to service photos only. Local and network sources
		// use their own saved location, defaulting to "root".
		m_startingFolder = SDKHelper.getSessionString(this, "startingLocation", "");

		if (!LocalTabHelper.isServicePhotos(this))
			m_startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");

		m_account = Account.restore(this);
		m_categories = savedPrefs.getBoolean("categories", false);

		AbsListView grid = getListView();
		grid.setOnItemClickListener(this);
		enableFastScroll(grid);
		// Fast-scroll position hints on selection and focus are shown only on TV, and only when
		// the remote flag is set.
		if (SDKHelper.isTV(this) && RemoteConfig.bool("show_index_on_scroll")) {
			grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SelectAlbumActivity.this.showFastScrollPosition();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					SelectAlbumActivity.this.showFastScrollPosition();
				}
			});
		}
		registerForContextMenu(getListView());

		final Button searchButton = ((Button)findViewById(R.id.searchButton));
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// m_searchField is read when the button is clicked, by which point it has been
				// assigned below.
				String id = m_searchField.getText().toString();

				SnapAlbum album = new SnapAlbum();
				album.put("search", true);
				// The query is URI-encoded and prefixed with DBSEARCH to form both id and path of
				// a synthetic search album. For example "a b" becomes "DBSEARCHa%20b".
				album.put("id", "DBSEARCH" + Uri.encode(id));
				album.put("path", "DBSEARCH" + Uri.encode(id));
				Intent intent = new Intent();
				intent.setClass(SelectAlbumActivity.this, ThumbnailActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("album", album);
				startActivityForResult(intent, 202);

				onSearch();
			}
		});
		m_searchField = (EditText)findViewById(R.id.searchField);
		m_searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();

				// The adapter is assumed to be an AlbumListAdapter whenever one is set.
				if (getListView() != null && getListAdapter() != null)
					((AlbumListAdapter)getListAdapter()).filter(text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A blank or whitespace-only query, or any other action, returns false and leaves
				// the event to default handling. After a search the field and the filter are
				// reset.
				if (!m_searchField.getText().toString().trim().equals("") && actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButton.performClick();
					if (getListAdapter() != null) {
						m_searchField.setText("");
						((AlbumListAdapter)getListAdapter()).filter("");
					}
					return true;
				}
				return false;
			}
		});

		ImageButton clearSearch = ((ImageButton)findViewById(R.id.clearsearch));
		clearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getListAdapter() != null) {
					m_searchField.setText("");
					((AlbumListAdapter)getListAdapter()).filter("");
				}
			}
		});

		clearSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus moving to the clear button dismisses the keyboard if one is showing.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		if (!SDKHelper.isTV(this))
			clearSearch.setBackgroundDrawable(null);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// postCreate runs exactly once on every path: after the startup message is dismissed,
		// after the sideload warning is dismissed, or directly. A startup message takes
		// precedence, so the sideload warning waits for a launch without one.
		if (RemoteConfig.startupMessage() != null) {
			MaterialDialog dlg = new MaterialDialog.Builder(this)
					.title(R.string.app_name)
					.content(RemoteConfig.startupMessage())
					.positiveText(R.string.dialog_ok)
					.dismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dlg) {
							postCreate(savedInstanceState);
						}
					})
					.autoDismiss(true)
					.build();
			dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dlg.show();
		}
		else if (!SharedConstants.DEBUG_BUILD && SharedConstants.SIDELOAD && !savedPrefs.getBoolean("sideload_warning", false)) {
			// The flag is saved before the dialog is shown, so the warning appears at most once
			// even if the dialog never reaches its dismiss listener.
			SharedPreferences.Editor prefsEdit = savedPrefs.edit();
			prefsEdit.putBoolean("sideload_warning", true);
			prefsEdit.apply();
			MaterialDialog dlg = new MaterialDialog.Builder(this)
					.title(com.bravazo.sharedlibrary.R.string.warning)
					.content(com.bravazo.sharedlibrary.R.string.sideload_warning)
					.positiveText(R.string.dialog_ok)
					.dismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dlg) {
							postCreate(savedInstanceState);
						}
					})
					.positiveFocus(true)
					.autoDismiss(true)
					.build();
			dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dlg.show();
		}
		else
			postCreate(savedInstanceState);
	}

}
