/*
 * Shows the top-level albums and folders for the active source tab (a signed-in service account,
 * device storage or a network share) and launches the login, onboarding, settings, thumbnail,
 * gallery and slideshow screens. onCreate builds the toolbar, sort header and grid, then runs
 * postCreate, possibly only after a startup dialog is dismissed. postCreate opens the connect
 * wizard, asks for a re-login, or loads albums through populateList. populateList starts
 * GetAlbumsAsyncTask together with a delayed progress dialog, and stopProgress cancels that timer
 * under mProgressLock and dismisses the dialog. Sort order, sort direction, list-or-grid layout
 * and the active tab are kept in default SharedPreferences, keyed per tab through LocalTabHelper,
 * so the header, the bottom sheets and the loaders all read the same state.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumImagesAsyncTask;
import com.bravazo.dropfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageAsyncTask;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.dropfolio.tasks.PrefetchSlideshowTask;
import com.bravazo.dropfolio.tasks.PreloadVideoTask;
import com.bravazo.dropfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.SendLogsAsyncTask;
import com.bravazo.dropfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.WhatsNew;
import com.bravazo.sharedlibrary.WizardActivity;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBGalleryBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Album list screen. Menu keys, toolbar items and overflow sheet rows all funnel into
 * handleOptionSelected, so each action's entitlement check lives in one place.
 * <p>
 * Lists albums and folders for the active tab, and routes results from the screens it starts back
 * into refreshes, login and review prompts.
 * <p>
 * Grid of albums whose column count and width are recomputed from the screen on every
 * configuration change.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	/**
	 * Restored by Account.restore in onCreate and again after a successful login or a new-account
	 * result. While it is null, populateList logs and returns without loading, and postCreate
	 * opens the connect wizard instead of the album list.
	 */
	private Account m_account = null;
	/**
	 * Created by populateList and after login from the current account. It stays null until the
	 * first populateList that has an account, which is why onOptionsItemSelected sends the user to
	 * login when it or its account is missing.
	 */
	private Bravazo m_bravazo = null;
	/**
	 * Single slot for the visible progress dialog. It is filled by setProgress, by the delayed
	 * timer in populateList, by startSlideshow and by the send-logs action, and stopProgress
	 * dismisses it and clears it back to null.
	 */
	private MaterialDialog m_progressDialog = null;
	/**
	 * Adapter position read by the context-menu handlers to pick the album to delete, hide or
	 * unhide.
	 */
	private int m_position = 0;
	/**
	 * Read from the "categories" preference in onCreate and printed in the progress log lines.
	 */
	private boolean m_categories = false;
	/**
	 * True once populateList has loaded albums from the launching intent's "album" extra rather
	 * than from a task, and getAlbums returns m_albums only while this is true.
	 */
	private boolean m_albumLaunch = false;
	/**
	 * Albums passed in through the intent, after applySort with the active tab's stored order and
	 * direction. startSlideshow also falls back to this array when the list has no
	 * AlbumListAdapter.
	 */
	private SnapImage[] m_albums = null;
	/**
	 * Assigned in onCreate just after the search button's listener is created. The listener reads
	 * the field only at click time, so the later assignment is in place before any click can
	 * happen.
	 */
	private EditText m_searchField = null;
	/**
	 * Optional "contactAlbum" extra. When it carries a username, onCreate puts that name into the
	 * title.
	 */
	private SnapAlbum m_contactAlbum = null;
	/**
	 * Starting location the list was last loaded for. onActivityResult compares it with the
	 * currently stored location after a 202 result and reloads ignoring the cache when the two
	 * differ.
	 */
	private String m_startingFolder = null;
	/**
	 * Non-null only while the "enable_local_photos" preference is on. supportLocalPhotos creates
	 * it when the setting turns on and removes it when the setting turns off.
	 */
	private LocalTabHelper mLocalTabHelper;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Column width in pixels from the last grid-mode configView, or -1 if only list mode has been
	 * laid out so far.
	 */
	int m_columnWidth = -1;
	/**
	 * Read by the onboarding handler's limitIsLoaded, which reports -1 (nothing found) while this
	 * is true, even if an adapter exists.
	 */
	public boolean foundNothing = false;
	/**
	 * Starting-location id that the onboarding handler's pickPhotos stores as the session starting
	 * location.
	 */
	public String foundPhotos = null;
	/**
	 * Starting-location id that the onboarding handler's pickPictures stores as the session
	 * starting location.
	 */
	public String foundPictures = null;
	/**
	 * Orders the timer runnable's check of mProgressTimer against stopProgress clearing it. Once
	 * loading has stopped and the timer is null, the delayed runnable does not open a progress
	 * dialog.
	 */
	private Object mProgressLock = new Object();
	/**
	 * Timer that shows the loading dialog after a delay. stopProgress cancels it and sets it to
	 * null, and populateList replaces it with a new Timer for each task-based load.
	 */
	Timer mProgressTimer = new Timer();
	/**
	 * Wall-clock milliseconds of the last onResume. onBackPressed's TV scroll-to-top only acts
	 * once more than the remote "last_resume_on_back2" interval has passed since that moment.
	 */
	long mLastResume = 0L;

	/**
	 * Maps the "theme" preference onto the AppCompat night mode: "0" follows the system, "10"
	 * forces light, and any other value forces dark. For example, a stored "10" for a user who is
	 * past the intro but has no "migrated2021" flag becomes "20" and so gives MODE_NIGHT_YES.
	 */
	public static void assignTheme(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		String theme = prefs.getString("theme", "0");
		// Users past the intro dialog who have not migrated yet get the dark theme
		if (!prefs.getBoolean("introDialog", true) && !prefs.getBoolean("migrated2021", false))
			theme = "20";

		if (theme.equals("0")) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}
		else if (theme.equals("10")) {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
		else {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}
	}

	/**
	 * Only defers to the superclass. configView posts a call to it 100 ms later while in
	 * multi-window mode.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Stores the chosen sort code for the active tab (0 is name, 2 is date updated) and decides
	 * its direction. Choosing the sort that is already active flips the stored reverse flag, and
	 * choosing a different sort resets reverse to false. For example, stored 2 with reverse false
	 * becomes 2 with reverse true when date is picked again, and 0 with reverse false when name is
	 * picked. The header is then redrawn and albums are reloaded for the tab without ignoring the
	 * cache.
	 */
	public void sortSelected(BottomSheetDialog dialog, BottomSheetItem item, int which) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean newReverse = false;
		// selecting the active sort again toggles its direction
		if (prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), 2) == which) {
			newReverse = !prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
		}

		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), which);
		edit.putBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), newReverse);
		edit.apply();
		
		fillSortHeader();
		new GetAlbumsAsyncTask(this, false, LocalTabHelper.activeTab(this)).execute();
	}

	/**
	 * Puts a direction arrow only on the sheet row whose code matches the stored sort, and clears
	 * the icon on every other row. Because reverseIndicator is true only for code 0, name shows
	 * the up arrow when not reversed and the down arrow when reversed. Date (code 2) shows down
	 * when not reversed and up when reversed.
	 */
	public void applySortIndicator(BottomSheetItem item, int which) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), 2) == which) {
			boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
			int drawable = R.drawable.ic_arrowup;
			if (reverse) {
				drawable = reverseIndicator(which) ? R.drawable.ic_arrowdown : drawable;
				item.setImageResource(drawable);
			}
			else {
				drawable = !reverseIndicator(which) ? R.drawable.ic_arrowdown : drawable;
				item.setImageResource(drawable);
			}
		}
		else {
			item.setImageResource(0);
		}
	}
	
	/**
	 * Redraws the sort header from the active tab's stored sort and reverse flag, using the same
	 * arrow rule as applySortIndicator. Codes other than 0 and 2 leave the title text as it was.
	 * The scroll and focus handlers call it to put the header back whenever no index label
	 * applies.
	 */
	public void fillSortHeader() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sort = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), 2);
		ImageView sortDirView = findViewById(R.id.sort_direction);
		TextView sortTitleView = findViewById(R.id.sort_title);
		sortTitleView.setTypeface(null, Typeface.NORMAL);

		switch (sort) {
		case 0:
			sortTitleView.setText(R.string.name);
			break;
		case 2:
			sortTitleView.setText(R.string.date_updated);
			break;
		}
		// Keeps the code that the fast-scroll and TV focus handlers pass to getStringForSort, so
		// index labels match the order shown.
		mCurrentSort = sort;

		boolean reverse = prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
		int drawable = R.drawable.ic_arrowup;
		if (reverse) {
			drawable = reverseIndicator(sort) ? R.drawable.ic_arrowdown : drawable;
			sortDirView.setImageResource(drawable);
		}
		else {
			drawable = !reverseIndicator(sort) ? R.drawable.ic_arrowdown : drawable;
			sortDirView.setImageResource(drawable);
		}
	}
	
	/**
	 * Stays -1 until fillSortHeader first runs from initHeader.
	 */
	int mCurrentSort = -1;

	/**
	 * Click handler that builds and shows the account sheet. onCreate installs it as the toolbar
	 * navigation action, and the toolbar account picker and the overflow "accounts" row reuse it,
	 * so all three open the same sheet.
	 */
	private OnClickListener mAccountsListener = null;
	
	/**
	 * Wires the sort and layout buttons in the header and draws the header's initial state. The
	 * layout button always shows the icon of the mode a press would switch to, so list mode shows
	 * the thumbnails icon.
	 */
	public void initHeader() {
		findViewById(R.id.sort_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("sort_button");
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						
				        final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				        View bottomLayout = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);

						// On TV the sheet is inset by the user's "calibrate" margin plus 2 px. For
						// example, a calibrate value of 10 pads all four sides by 12 px.
						if (SDKHelper.isTV(SelectAlbumActivity.this)) {
							int margin = prefs.getInt("calibrate", 0) + 2;
							bottomLayout.setPadding(margin, margin, margin, margin);
							View nestedLayout = bottomLayout.findViewById(R.id.nested_layout);
							if (nestedLayout != null)
								nestedLayout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
						}
						
						bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
						((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
						((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);

				        // Each sort row hands its fixed code to sortSelected and then closes the
				        // sheet: 0 for name, 2 for date modified.
				        BottomSheetItem option = bottomLayout.findViewById(R.id.sort_name);
						option.setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										sortSelected(dialog, (BottomSheetItem)v, 0);
										dialog.dismiss();
									}
								});
						applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_name), 0);
						// sorting by date created is not offered
						bottomLayout.findViewById(R.id.sort_datecreated).setVisibility(View.GONE);
						option = (BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified);
						option.setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										sortSelected(dialog, (BottomSheetItem)v, 2);
										dialog.dismiss();
									}
								});
						applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified), 2);
						
				        dialog.setContentView(bottomLayout);
				        // Opens the sheet fully expanded so every row is visible without dragging.
				        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

						// Focus goes to the name row once the sheet is shown, so D-pad users start
						// on a row.
						dialog.setOnShowListener(
								new DialogInterface.OnShowListener() {
									@Override
									public void onShow(DialogInterface dialogInterface) {
										View name = bottomLayout.findViewById(R.id.sort_name);
										name.requestFocus();
									}
								});
						dialog.show();
					}});
		
		final ImageButton layoutButton = findViewById(R.id.layout_button);
		// Flips the stored list flag, lets configView re-lay the grid for the new mode, then shows
		// the icon of the mode the next press would select. A press in list mode moves to grid
		// mode and shows the lists icon.
		layoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("layout_button");
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    	boolean list = LocalTabHelper.isList(getBaseContext());
		    	LocalTabHelper.setList(getBaseContext(), !list);

				configView();
				if (list) {
					layoutButton.setImageResource(R.drawable.ic_lists);
				}
				else {
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				}
			}
		});
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (LocalTabHelper.isList(getBaseContext())){
			layoutButton.setImageResource(R.drawable.ic_thumbnails);
		} else {
			layoutButton.setImageResource(R.drawable.ic_lists);
		}
		fillSortHeader();
	}

	/**
	 * Builds the screen and ends by running postCreate, either at once or when a startup message
	 * or one-time sideload warning is dismissed. Returns early, without wiring any views, when a
	 * redundant launcher start finishes the activity or when the main layout cannot be inflated.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.initMixpanel(this);

		// Runs first so the debug and logging flags match the stored setting before anything else
		// logs.
		checkLogging(this);

		// On phones and tablets, a launcher intent that reaches an instance that is not the task
		// root just finishes, so the user returns to the existing task instead of a second copy of
		// this screen on top of it.
		if (!SharedConstants.isTV(this)) {
			Intent intent = getIntent();
			if (!isTaskRoot() && Intent.ACTION_MAIN.equals(intent.getAction()) && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory("android.intent.category.LEANBACK_LAUNCHER"))) {
				finish();
				return;

			}
		}
		// Builds with SCREENSPACE set report an app_open event to Firebase Analytics on every
		// create.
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

		// When the main layout cannot be inflated, an empty layout is shown with a dialog that
		// finishes the activity on dismissal. The return skips all later findViewById calls, which
		// would otherwise target views that do not exist.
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

		// Each task class is asked for its thread limit before any loading begins. Anything thrown
		// here is logged and ignored, so startup continues.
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
		// Java precedence reads this as local photos enabled OR (not TV AND not tablet). On those
		// devices the title start margin and content insets are removed.
		if (savedPrefs.getBoolean("enable_local_photos", false) || !SDKHelper.isTV(this) && !(SDKHelper.isTablet(this))) {
			toolbar.setTitleMarginStart(0);
			toolbar.setContentInsetStartWithNavigation(0);
			toolbar.setContentInsetsAbsolute(0, 0);
		}


		toolbar.setNavigationIcon(R.drawable.ic_person_settings);
		// The account sheet is rebuilt on every click, so its header, rows and visibility always
		// reflect the tab and connection state at that moment.
		toolbar.setNavigationOnClickListener(mAccountsListener = new View.OnClickListener() {
			public void onClick(View v) {
				Analytics.logEvent("action_accounts");
				// Reset so that ADDING is true only when a row below deliberately starts an
				// add-account login.
				AccountsActivity.ADDING = false;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);
				if (SDKHelper.isTV(SelectAlbumActivity.this)) {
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

				// Stays null except on the network tab with an active share. Edit, logout and
				// change-location all read it later through final copies.
				SMBConnection connection = null;
				// The header title depends on the tab: the current service user (falling back to
				// "baseUser" or the default account label), the network share name or a
				// not-connected note, or the active storage volume label (the device label when
				// none is chosen).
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

				// Add-account shows an offline notice when there is no connection. On the network
				// tab it opens the add-network flow. Otherwise it starts login in add mode, first
				// showing an explanation when the default account (currentUser null) has
				// auto-upload turned on.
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

				// Device storage has nothing to add, so the row is hidden there. On the network
				// tab it is relabelled to add a share.
				if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this))
					bottomLayout.findViewById(R.id.action_addaccount).setVisibility(View.GONE);
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_addaccount)).setText(getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_add));
				}

				///////////////////////////////////
				// Edit network shares
				///////////////////////////////////
				final SMBConnection activeNetworkShare = connection;
				// Edit is shown only on the network tab, where it reopens the add-network flow
				// with the active share so that share can be changed. On other tabs a click only
				// dismisses the sheet.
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
					// The tree toggle is offered only for one specific storage volume, not for the
					// all-storage view. A click sets the override flag and stores the inverse of
					// the current tree mode under keys built from the Uri-encoded volume (for
					// example "/storage/x" becomes "use_tree_%2Fstorage%2Fx"), then reloads local
					// albums ignoring the cache.
					if (activeStorage != null && !LoadLocalAlbums.isAllLocalStorage(activeStorage)) {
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
					// Storage volumes are listed only when there are at least two, with an "all
					// storage" row first when the show-all preference is on. Picking a row sets
					// the active storage, updates the connection label, resets the starting folder
					// for that storage and reloads ignoring the cache.
					if (storage.size() > 1) {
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
									// populateList begins with stopProgress, which dismisses this
									// dialog. Its zero-delay timer then shows a fresh loading
									// dialog for the forced reload.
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
									m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
									populateList(true, LocalTabHelper.TYPE_LOCAL);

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
				else if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					LinearLayout accounts = (LinearLayout)bottomLayout.findViewById(R.id.accounts);
					// Shares are listed only when there are at least two. Picking one makes it the
					// active connection and calls the no-argument populateList, which also runs
					// displayIntroDialog and loads with the cache.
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
					// "Default" always heads the list, so the user rows appear only when at least
					// one extra account name is stored.
					List<String> users = new ArrayList<String>();
					users.add("Default");
					String userAccounts = prefs.getString("userAccounts", null);
					if (userAccounts != null) {
						// Split on the whole "<&&>" separator, skipping empty parts. For example
						// "a<&&>b" adds "a" and "b" after "Default".
						for (String key : userAccounts.split("<&&>"))
							if (key.length() > 0)
								users.add(key);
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
							// The check mark goes on the row equal to currentUser, or on "Default"
							// when no current user is stored.
							if (user.equals(currentUser) || currentUser == null && user.equals("Default"))
								item.setImageResource(R.drawable.ic_check);
							else
								item.setImageResource(0);
							// Switching user dismisses the sheet and shows progress, then posts
							// the rest so the dialog can appear first. The posted work stops the
							// sync service with "forceoff", stores the chosen user (or removes the
							// key for Default), clears memory caches and starts this activity with
							// FLAG_ACTIVITY_CLEAR_TOP, which for a standard launch mode finishes
							// the running instance and creates a new one for that account.
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									String appname = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
									String loading = SelectAlbumActivity.this.getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, appname, loading, true, false));

									Handler handler = new Handler();
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Any failure to stop the sync service is swallowed,
											// so the user switch still goes ahead.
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
											if (!user.equals("Default"))
												editor.putString("currentUser", user);
											else
												editor.remove("currentUser");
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
					// Tabs other than local, network and service show no account list, only the
					// separator.
					bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
					bottomLayout.findViewById(R.id.action_noaccounts_seperator).setVisibility(View.VISIBLE);
				}

				final SMBConnection finalConnection = connection;
				// Logout asks for confirmation first. On the network tab, a yes clears the list,
				// disconnects the active share and moves to the next stored connection. If none is
				// left, the label shows not connected and the add-network flow opens. On any other
				// tab, a yes shows a deleting dialog and runs DeleteAccountAsyncTask for the
				// current user.
				bottomLayout.findViewById(R.id.action_logout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_logout");
						String message = SelectAlbumActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.are_you_sure_logout);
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
											if (getListAdapter() instanceof AlbumListAdapter) {
												((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[]{});
												((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
											}
											LoadSMBPhotos.disconnectActiveConnection(SelectAlbumActivity.this);
											SMBConnection newConnection = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
											m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, "root");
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
						dialog.dismiss();
					}
				});
				// Without an active share there is nothing to disconnect, so the row is hidden.
				// With one, its text names the share. Device storage never shows a logout row.
				if (LocalTabHelper.isNetworkPhotos(SelectAlbumActivity.this)) {
					if (finalConnection == null)
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
					else
						((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setText(SelectAlbumActivity.this.getResources().getString(com.bravazo.sharedlibrary.R.string.network_share_disconnect, finalConnection.getShare()));
				}
				else if (LocalTabHelper.isLocalPhotos(SelectAlbumActivity.this)) {
					((BottomSheetItem)bottomLayout.findViewById(R.id.action_logout)).setVisibility(View.GONE);
				}

				// Opens the folder picker for a new starting folder with request 202.
				// onActivityResult then reloads if the stored starting location changed.
				bottomLayout.findViewById(R.id.action_changelocation).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("action_changelocation");
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
						intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
						startActivityForResult(intent, 202);
					}
				});
				// Change-location and select-folders are hidden when there is nothing to browse:
				// no active share on the network tab, or no local photo permission on the local
				// tab.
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

				// Expands the sheet fully and puts initial focus on the add-account row for D-pad
				// navigation.
				dialog.setContentView(bottomLayout);
				BottomSheetBehavior behavior = dialog.getBehavior();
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

        // Pull-to-refresh calls refresh, which reloads the active tab ignoring the cache.
        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {refresh();}
        });

		// Order matters: the upload button and header are wired before configView sizes the grid,
		// and supportLocalPhotos runs after configView. configView applies the tab helper's
		// content padding only when the helper already exists, so on first creation
		// supportLocalPhotos applies that padding itself.
		addUploadButton();
		initHeader();
		configView();

		supportLocalPhotos();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// "hideAlbums" is set back to true on every create, so hidden albums shown through the
		// overflow toggle are hidden again at the next launch.
		SharedPreferences.Editor prefs = savedPrefs.edit();
		prefs.putLong("lastUsed", System.currentTimeMillis());
		prefs.putBoolean("hideAlbums", true);
		SDKHelper.commit(prefs);
		// The service tab starts from the session's starting location. The local and network tabs
		// use their own stored starting location, defaulting to "root".
		m_startingFolder = SDKHelper.getSessionString(this, "startingLocation", "");

		if (!LocalTabHelper.isServicePhotos(this))
			m_startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");

		m_account = Account.restore(this);
		m_categories = savedPrefs.getBoolean("categories", false);

		// The grid receives item clicks and the fast-scroll listener. On TV, when the remote flag
		// is on, selection and focus changes also show the index label for the selected item.
		AbsListView grid = getListView();
		grid.setOnItemClickListener(this);
		enableFastScroll(grid);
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
		// A search opens the thumbnail screen on a pseudo-album whose id and path are "DBSEARCH"
		// plus the Uri-encoded query. For example, "beach trip" becomes "DBSEARCHbeach%20trip".
		// onSearch then toggles the search bar, closing it because it is open.
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String id = m_searchField.getText().toString();

				SnapAlbum album = new SnapAlbum();
				album.put("search", true);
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
		// Each edit filters the current adapter in place, so the grid narrows while typing without
		// a reload.
		m_searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();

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
		// Only a non-blank query submitted with the search action runs the search. Afterwards the
		// field and filter are cleared so the grid is unfiltered on return, and true consumes the
		// event.
		m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

		// When focus lands on the clear button the soft keyboard is hidden, so D-pad users
		// reaching it do not keep the keyboard over the grid.
		clearSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		if (!SDKHelper.isTV(this))
			clearSearch.setBackgroundDrawable(null);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A remote startup message takes priority over the sideload warning. In either case
		// postCreate runs only after the dialog is dismissed. The sideload flag is saved before
		// the dialog shows, so the warning appears once even if the dialog is never dismissed.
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

	/**
	 * Picks one of three paths: with no account, install the wizard callbacks and start the
	 * connect wizard; if the stored grant is marked invalid, ask for a re-login (cancelling
	 * finishes the activity); otherwise load albums. In that last case, a "forceRefresh" extra
	 * bypasses the cache.
	 */
	public void postCreate(Bundle inSavedInstanceState)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Intent intent = getIntent();

		if (m_account == null)
		{
			if (prefs.getBoolean("introDialog", true))
			{
				Analytics.logEvent("login_prompt");
			}
			// The wizard reads its callbacks from this static handler. Backing out of it closes
			// this screen too, and the COMPUTER method starts the TV-style login even on a phone.
			WizardActivity.sHandler = new WizardActivity.Handler()
			{
				@Override
				public void onBack()
				{
					SelectAlbumActivity.this.finish();
				}
				@Override
				public void connect(WizardActivity.METHOD inMethod)
				{
					Analytics.logEvent("login_start");
					if (inMethod == WizardActivity.METHOD.COMPUTER)
					{
						Analytics.logEvent("login_start_computer");
						startNewAccount(false, true);
					}
					else
					{
						startNewAccount();
					}
				}
				@Override
				public int connectBackground()
				{
					if (SharedConstants.isJapanese())
						return R.drawable.imagejp;
					else
						return R.drawable.image;
				}
				@Override
				public String connectDescription()
				{
					if (SharedConstants.isTV(SelectAlbumActivity.this))
						return getResources().getString(com.bravazo.sharedlibrary.R.string.dropbox_welcome_tv_desc);
					else
						return getResources().getString(com.bravazo.sharedlibrary.R.string.dropbox_welcome_phone_desc);
				}
				@Override
				public boolean showTip(final WizardActivity wizard)
				{
					// On non-TV devices with the remote "ask_read_only" flag, shows a write-access
					// question and returns true. Yes connects unchanged. No, or cancelling, stores
					// "force_read_only" and "readonly" before connecting. It returns false when no
					// question is shown.
					if (!SDKHelper.isTV(SelectAlbumActivity.this) && RemoteConfig.bool("ask_read_only"))
					{
						MaterialDialog dialog = new MaterialDialog.Builder(wizard).title(R.string.connect).content(com.bravazo.sharedlibrary.R.string.welcome_readonly_prompt).positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								Analytics.logEvent("connect_write");
								wizard.doConnect();
							}
						}).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface inDialogInterface)
							{
								Analytics.logEvent("connect_read_cancel");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("force_read_only", true);
								editor.putBoolean("readonly", true);
								editor.apply();
								wizard.doConnect();
							}
						}).negativeText(R.string.dialog_no).onNegative(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								Analytics.logEvent("connect_read");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("force_read_only", true);
								editor.putBoolean("readonly", true);
								editor.apply();
								wizard.doConnect();
							}
						}).positiveFocus(true).build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
						return true;
					}
					else
					{
						return false;
					}
				}
			};

			Intent connectIntent = new Intent(SelectAlbumActivity.this, WizardActivity.class);
			connectIntent.putExtra(WizardActivity.CONNECT, true);
			startActivity(connectIntent);
		}
		else if (prefs.getBoolean("invalid_grant", false))
		{
			String message = getResources().getString(R.string.relogin).replace("Google", "Dropbox");
			MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.connect).content(message).positiveText(R.string.login).onPositive(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
				{
					Analytics.logEvent("login_invalidgrant");
					startNewAccount();
				}
			}).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface inDialogInterface)
				{
					SelectAlbumActivity.this.finish();
				}
			}).positiveFocus(true).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
		else
		{
			if (intent != null && intent.getBooleanExtra("forceRefresh", false))
			{
				populateList(true, LocalTabHelper.activeTab(this));
			}
			else
			{
				populateList();
			}
			// The slideshow auto-starts one second after loading only when "slideshowStart" is on
			// and the user is entitled, and then only on TV or on a fresh create, not on a restore
			// from saved state.
			if ((SDKHelper.isTV(this) || inSavedInstanceState == null) && prefs.getBoolean("slideshowStart", false) && IAP.isEntitled(this))
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						startSlideshow();
					}
				}, 1000);
			}
		}
	}

	/**
	 * Brings the tab UI in line with "enable_local_photos" and is safe to call repeatedly, which
	 * onResume does. Enabling it with no helper inflates the account picker into the top header or
	 * the toolbar, clears the title and navigation icon, and creates a LocalTabHelper whose
	 * callbacks load each tab. Disabling it with a helper forgets the saved tab, removes the
	 * picker view and tears the helper down.
	 */
	public void supportLocalPhotos()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean supportLocal = prefs.getBoolean("enable_local_photos", false);
		if (supportLocal && mLocalTabHelper == null)
		{
			setTitle("");
			View toolbarAccount = getLayoutInflater().inflate(R.layout.toolbar_account_picker, null);
			if (LocalTabHelper.isTopTabLayout(this))
			{
				FrameLayout accountHeader = findViewById(R.id.header_account);
				accountHeader.setVisibility(View.VISIBLE);
				accountHeader.addView(toolbarAccount);

				FrameLayout spacer = new FrameLayout(this);
				spacer.setId(R.id.accounts_layout_spacer);
				FrameLayout.LayoutParams  spacerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
				spacerParams.setMarginEnd(SDKHelper.scaleToDPI(this, 128));
				spacer.setLayoutParams(spacerParams);
				((Toolbar)findViewById(R.id.actionbar)).addView(spacer);
				ImageButton layoutButton = findViewById(R.id.layout_button);
				LinearLayout sortButton = findViewById(R.id.sort_button);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sortButton.getLayoutParams();
				params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutButton.getLayoutParams();
				// keep the sort button clear of the layout button
				params.setMarginEnd(layoutButton.getWidth() + layoutParams.getMarginEnd() + SDKHelper.scaleToDPI(this, 40));
			}
			else
			{
				((Toolbar) findViewById(R.id.actionbar)).addView(toolbarAccount);
			}
			((Toolbar) findViewById(R.id.actionbar)).setTitle("");
			((Toolbar) findViewById(R.id.actionbar)).setNavigationIcon(null);
			toolbarAccount.setOnClickListener(mAccountsListener);

			final ImageView icon = toolbarAccount.findViewById(R.id.account_icon);
			final TextView tv = toolbarAccount.findViewById(R.id.account_name);
			// Each tab callback updates the picker label and icon, lays the grid out again, resets
			// the starting folder for that tab, empties the current adapter so the previous tab's
			// albums disappear at once, loads with the cache, scrolls to the top and redraws the
			// sort header.
			mLocalTabHelper = new LocalTabHelper(this, new LocalTabHelper.Callback()
			{
				@Override
				public void showDLNA() {
				}

				@Override
				public void showLocal()
				{
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "local");
					if (SharedConstants.isTV(SelectAlbumActivity.this))
						tv.setText(com.bravazo.sharedlibrary.R.string.tab_this_device_long);
					else
						tv.setText(R.string.tab_this_device);

					String storageVolume = LoadLocalAlbums.activeStorage(SelectAlbumActivity.this);
					if (storageVolume != null)
						tv.setText(LoadLocalAlbums.labelForStorageVolume(SelectAlbumActivity.this, storageVolume));
					icon.setImageResource(R.drawable.ic_phone_android_white_24dp);
					tv.requestLayout();
					configView();
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_LOCAL, "root");
					if (getListAdapter() instanceof AlbumListAdapter)
					{
						((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
						((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, LocalTabHelper.TYPE_LOCAL);
					AbsListView lv = getListView();
					if (lv != null)
						lv.scrollTo(0, 0);
					fillSortHeader();
				}
				@Override
				public void showNetwork()
				{
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "network");
					tv.setText(R.string.tab_network);
					SMBConnection conn = LoadSMBPhotos.activeConnection(SelectAlbumActivity.this);
					if (conn != null)
						tv.setText(conn.getShare());
					icon.setImageResource(R.drawable.ic_wifi_white_24dp);
					tv.requestLayout();
					configView();
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_NETWORK, "root");
					if (getListAdapter() instanceof AlbumListAdapter)
					{
						((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
						((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, LocalTabHelper.TYPE_NETWORK);
					AbsListView lv = getListView();
					if (lv != null)
						lv.scrollTo(0, 0);
					fillSortHeader();
				}
				@Override
				public void showService()
				{
					FirebaseCrashlytics.getInstance().setCustomKey("tab", "service");
					// Service label fallbacks in order: current user, then "currentUserName", then
					// the registered purchase email, then "baseUser", then the default account
					// label.
					String value = prefs.getString("currentUser", null);
					if (value == null)
					{
						value = prefs.getString("currentUserName", null);
					}
					if (value == null)
					{
						value = prefs.getString(IAP.IAP_REGISTERED_EMAIL, null);
					}
					if (value == null)
					{
						value = prefs.getString("baseUser", getResources().getString(com.bravazo.sharedlibrary.R.string.account_default));
					}
					tv.setText(value);
					icon.setImageResource(R.drawable.ic_person);
					tv.requestLayout();
					configView();
					m_startingFolder = SDKHelper.getSessionString(SelectAlbumActivity.this, "startingLocation", "");
					if (getListAdapter() instanceof AlbumListAdapter)
					{
						((AlbumListAdapter)getListAdapter()).setAlbums(new SnapImage[0]);
						((AlbumListAdapter)getListAdapter()).notifyDataSetChanged();
					}
					populateList(false, LocalTabHelper.TYPE_SERVICE);
					AbsListView lv = getListView();
					if (lv != null)
						lv.scrollTo(0, 0);
					fillSortHeader();
				}
				// The helper's refresh callback forces a reload of the active tab, ignoring the
				// cache.
				@Override
				public void refresh()
				{
					populateList(true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
				}
			});
			// configView applies this padding on later layouts. This call covers the helper's
			// first creation.
			mLocalTabHelper.applyFloatingContentPadding(getListView());
		}
		else if (!supportLocal && mLocalTabHelper != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove("local_tab");
			ed.apply();

			((Toolbar) findViewById(R.id.actionbar)).removeView(findViewById(com.bravazo.sharedlibrary.R.id.account_toolbar));
			mLocalTabHelper.remove();
			mLocalTabHelper = null;
		}
	}

	/**
	 * Targets the session's starting folder, with the id Uri-encoded on the service tab. A click
	 * stores that folder as the upload target under keys suffixed with the current user (empty for
	 * Default), so "work" writes "UploadGallerywork", and opens the uploader with request 202.
	 * Because the album is captured when this method runs, onActivityResult calls it again to pick
	 * up a changed starting folder.
	 */
	public void addUploadButton()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final String id = SDKHelper.getSessionString(this, "startingLocation", "");
		final String title = SDKHelper.getSessionString(this, "startingLocationLabel", "/");

		final SnapAlbum album = new SnapAlbum();
		if (LocalTabHelper.isServicePhotos(this))
			album.put("id", Uri.encode(id));
		else
			album.put("id", id);
		album.put("title", title);

		ImageButton uploadbutton = (ImageButton) findViewById(R.id.uploadbutton);
		uploadbutton.setImageResource(R.drawable.ic_add_black_24dp);
		uploadbutton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent("action_upload");
				Analytics.logTrialAction(SelectAlbumActivity.this, "upload");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor ed = prefs.edit();
				String serviceType = prefs.getString("currentUser", null);
				if (serviceType == null)
					serviceType = "";
				ed.putString("UploadGallery" + serviceType, (String) album.get("id"));
				ed.putString("UploadGalleryTitle" + serviceType, (String) album.get("title"));
				ed.apply();
				Intent picker = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
				picker.putExtra("pickPhotos", true);
				startActivityForResult(picker, 202);
			}
		});
		// The button is shown only on the service tab, on a non-TV device, in a non-read-only
		// session, and for a real starting folder: not "", "/" or "root", and not an "other"
		// album.
		if (!PhotoUtils.isNetworkOrLocalActive(this) && !id.equals("") && !id.equals("/") && !id.equals("root") && !SDKHelper.isTV(this) && !SnapAlbumOperations.isOtherAlbum(album) && !prefs.getBoolean("readonly", false))
		{
			uploadbutton.setVisibility(View.VISIBLE);
		}
		else
		{
			uploadbutton.setVisibility(View.GONE);
		}
	}

	public SnapAlbum getContactAlbum()
	{
		return m_contactAlbum;
	}

	/**
	 * In list mode the grid becomes one stretched column. In grid mode the usable width is the
	 * screen width minus the calibrate margin on each side. Each formula subtracts 2 px for every
	 * gap between columns before dividing, matching the 2 px horizontal spacing. For example, a
	 * 1080 px portrait phone gives (1080 - 2) / 2 = 539 px and 1080 / 539 = 2 columns. NO_STRETCH
	 * keeps that exact width.
	 */
	public void configView() {
		SDKHelper.enableOverflowMenu(this);

		WindowManager wm = (WindowManager) SelectAlbumActivity.this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		GridView lv = (GridView) findViewById(R.id.grid);
		lv.setVisibility(View.VISIBLE);
		if (LocalTabHelper.isList(getBaseContext())) {
			lv.setNumColumns(1);
			lv.setVerticalSpacing(2);
			lv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		} else {
			int width = metrics.widthPixels - (2 * settings.getInt("calibrate", 0));
			int columnWidth;
			int cols;
			if (SDKHelper.isTV(this)) {
				if (Constants.WINDOWS) {
					if (metrics.widthPixels > metrics.heightPixels) {
						columnWidth = (width - 10) / 6;
					} else {
						columnWidth = (width - 6) / 4;
					}
				} else {
					columnWidth = (width - 8) / 5;
				}
			} else if (SDKHelper.isTablet(this)) {
				if (metrics.widthPixels > metrics.heightPixels) {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
						columnWidth = (width - 4) / 3;
					} else if ((width - 12) / 320 > 7) {
						columnWidth = (width - 10) / 6;
					} else {
						columnWidth = (width - 8) / 5;
					}
				} else {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
						columnWidth = (width - 2) / 2;
					} else if ((width - 6) / 320 > 4) {
						columnWidth = (width - 6) / 4;
					} else {
						columnWidth = (width - 4) / 3;
					}
				}
			} else {
				if (metrics.widthPixels > metrics.heightPixels) {
					if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
						columnWidth = (width - 2) / 2;
					} else {
						columnWidth = (width - 6) / 4;
					}
				} else {
					columnWidth = (width - 2) / 2;
				}

			}
			// Integer division of the full width by the column width gives back the intended
			// count, because each column was sized with its gaps already removed.
			cols = width / columnWidth;
			lv.setHorizontalSpacing(2);
			lv.setVerticalSpacing(2);
			lv.setColumnWidth(columnWidth);
			m_columnWidth = columnWidth;
			lv.setNumColumns(cols);
			lv.setStretchMode(GridView.NO_STRETCH);
		}
		if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onAttachedToWindow();
				}
			}, 100);
		}

		if (mLocalTabHelper != null) {
			mLocalTabHelper.applyFloatingContentPadding(lv);
		}
	}

	/**
	 * Returns the single R.id.grid view, which serves both layouts; configView switches between
	 * them by column count.
	 */
	public AbsListView getListView() {
		WindowManager wm = (WindowManager) SelectAlbumActivity.this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		AbsListView lv = (AbsListView) findViewById(R.id.grid);
		return lv;
	}

	/**
	 * -1 until configView has sized the grid in grid mode at least once.
	 */
	public int getColumnWidth() {
		return m_columnWidth;
	}

	/**
	 * Runs only for configuration changes the activity handles itself. Recomputing the columns
	 * here adapts the grid to the new width without recreating the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configView();
	}

	/**
	 * Null until a loader or populateList has installed an adapter.
	 */
	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}

	/**
	 * On TV the grid takes focus as soon as it has content, so D-pad navigation starts on the
	 * albums.
	 */
	public void setListAdapter(ListAdapter listAdapter) {
		getListView().setAdapter(listAdapter);
		if (SDKHelper.isTV(this)) {
			getListView().requestFocus();
		}
	}

	public void startNewAccount() {
		startNewAccount(false);
	}

	public void startNewAccount(boolean add) {
		startNewAccount(add, false);
	}

	/**
	 * Resets the alternate login manager before every attempt. The "add" extra marks the login as
	 * adding an account. TV devices, or callers asking for it, get the TV login screen, and the
	 * result returns under ACTIVITY_LOGIN.
	 */
	public void startNewAccount(boolean add, boolean useTVLogin) {
		AltLoginActivity.resetManager(this);
		Intent intent = new Intent();
		if (add)
			intent.putExtra("add", true);
		if (useTVLogin || SDKHelper.isTV(this))
			intent.setClass(this, TVLoginActivity.class);
		else
			intent.setClass(this, AltLoginActivity.class);
		startActivityForResult(intent, Constants.ACTIVITY_LOGIN);
	}

	/**
	 * Runs on every no-argument populateList. On the first run it writes the full set of defaults
	 * and starts onboarding. On later runs it applies each one-time settings migration guarded by
	 * its own flag and may show what's new. Either way it ends by incrementing "usecount", except
	 * for the first-run TV branch that returns early.
	 */
	public void displayIntroDialog() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean("allowHidden", true);
		ed.apply();

		// first launch: write the default settings
		if (settings.getBoolean("introDialog", true)) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("introDialog", false);
			editor.putBoolean("swipe", true);
			editor.putBoolean("honorHidden", false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("honorHiddenPhotos", false);
			editor.putBoolean("2.2", false);
			editor.putBoolean("wifi", true);
			editor.putBoolean("showThumbnailHint", true);
			editor.putBoolean("showImageHint", true);
			editor.putBoolean("showOverlayHint", true);
			editor.putBoolean("nookStart", true);
			editor.putBoolean("nookStart2", true);
			editor.putBoolean("allFolders", true);
			editor.putBoolean("allowScrollMultiple", false);
			editor.putBoolean("newMounts", true);
			editor.putBoolean("newTransitions", true);
			editor.putBoolean("instantuploadWIFI", true);
			editor.putBoolean("pauseVideos", false);
			editor.putBoolean("muteVideos", false);
			editor.putBoolean("2up", true);
			editor.putInt("overlay", 0);
			editor.putString("slideshowInterval", "10");
			editor.putBoolean("slideshowVideos", true);
			editor.putBoolean("synchronize", false);
			editor.putBoolean("targetSDK23", true);
			editor.putBoolean("allowHidden", true);
			if (!RemoteConfig.bool("iap_free")) {
				editor.putBoolean("showedKenBurns", true);
			}
			editor.putBoolean("initAutoUpload", true);
			editor.putBoolean("idmd5", true);
			editor.putBoolean("2021login", true);
			editor.putBoolean("sharelinks", true);
			// The what's-new marker starts at 901 or higher, so a fresh install does not show
			// notes from older releases.
			editor.putInt("whatsnew", Math.max(901, Constants.WHATS_NEW_VERSION));
			editor.putBoolean("migrated2021", true);
			editor.putBoolean("migrated2021July", true);

			editor.putString("theme_photos", "20");
			editor.putString("theme", "0");
			if (SDKHelper.isTV(this)) {
				editor.putString("theme", "20");
				editor.putBoolean("synchronize", false);
			}

			editor.putString("swipeAnimation", SDKHelper.isTV(this) ? "normalfade" : "normal");
			editor.putString("slideshowAnimation", "normalfade");
			editor.putBoolean("slideshowOverscan", false);
			editor.putBoolean("slideshowClock", false);

			Locale locale = java.util.Locale.getDefault();
			// Only a US locale sets units here: imperial when SDKHelper reports English, metric
			// otherwise. Other countries leave "units" unset.
			if (locale != null && locale.getCountry() != null && java.util.Locale.getDefault().getCountry().equals("US")) {
				editor.putString("units", SDKHelper.isEnglish() ? "imperial" : "metric");
			}
			// API 25 and newer default both slide backgrounds to blur, and older versions to
			// black.
			if (android.os.Build.VERSION.SDK_INT >= 25) {
				editor.putString("slideBackground", "blur");
				editor.putString("slideshowBackground", "blur");
			} else {
				editor.putString("slideBackground", "black");
				editor.putString("slideshowBackground", "black");
			}
			editor.putBoolean("new_overscan_settings", true);
			editor.putBoolean("new_animation_settings", true);
			editor.putBoolean("newAutoUpdate", true);
			editor.putBoolean("migratedStartingLocation", true);

			editor.putBoolean("videoSurfaceView", !SDKHelper.isTV(this));
			editor.putBoolean("clearedVideoCache", true);
			editor.putBoolean("slideshowAutoRefresh", true);
			editor.putString("cropToFill", "never");
			editor.putBoolean("resetTVReview", true);
			editor.putBoolean("record_trial_actions", true);
			editor.putBoolean("hide_search_filter", true);
			editor.putBoolean("slideshowDate", false);
			editor.putBoolean("weatherCurrent", false);
			editor.putBoolean("exo_cache", true);
			editor.putBoolean("videoUsePhotoBackground", true);
			editor.putBoolean("showFilter", false);
			editor.putBoolean("hide_starting_setting", true);
			editor.putBoolean("can_show_yearly", true);
			editor.putBoolean("duck_music", true);
			editor.putString("overlayMargin", "16");
			editor.putBoolean("exif_timestamps", true);
			editor.putBoolean("enable_local_photos", true);
			editor.putBoolean("legacyDaydream", false);
			editor.putBoolean(LoadLocalAlbums.PREF_SHOW_ALL_LOCAL_STORAGE, true);
			editor.putLong("app_first_login", System.currentTimeMillis());

			if (RemoteConfig.bool("iap_free")) {
				editor.putLong("trialdays", RemoteConfig.number("trial_days"));
			}

			// Network albums default to sort code 0 and network thumbnails to code 4. Service tabs
			// get the same codes only when DEFAULT_SORT_BY_NAME is set.
			editor.putBoolean("init_network_sort", true);
			editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
			editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 4);

			if (SharedConstants.DEFAULT_SORT_BY_NAME) {
				editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_SERVICE), 0);
				editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_SERVICE), 4);
			}

			Analytics.logEvent("first_init");
			SDKHelper.commit(editor);

			SnapWeatherOperations.loadDefaultLocation(this);

			// TV devices that are not Chromebooks calibrate the screen first. Returning here skips
			// the usecount increment, and a CALIBRATE_RESULT from that screen makes
			// onActivityResult open the start wizard.
			if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this)) {
				CalibrateActivity.startActivity(this);
				return;
			} else
				showStartWizard();
		} else {
			// later launches: migrate settings written by older versions
			if (!settings.getBoolean("init_network_sort", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.TYPE_NETWORK), 0);
				editor.putInt(LocalTabHelper.sortThumbnailsVariable(this, LocalTabHelper.TYPE_NETWORK), 4);
				editor.apply();
			}
			if (!settings.getBoolean("exo_cache", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("exo_cache", true);
				editor.apply();
			}
			// Runs once to clear "lastReviewTime" and then sets its flag.
			if (!settings.getBoolean("resetTVReview", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("resetTVReview", true);
				editor.remove("lastReviewTime");
				editor.apply();
			}
			// Moves a starting location stored in plain preferences into the session strings once.
			// An empty stored value moves nothing but still sets the flag.
			if (!settings.getBoolean("migratedStartingLocation", false)) {
				if (!settings.getString("startingLocation", "").equals("")) {
					SDKHelper.setSessionString(this,"startingLocation", settings.getString("startingLocation", ""));
					SDKHelper.setSessionString(this,"startingLocationLabel", settings.getString("startingLocationLabel", ""));
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("migratedStartingLocation", true);
				editor.apply();
			}
			// A legacy "overscan" flag becomes cropToFill "size", and the old key is removed so
			// this runs only once.
			if (settings.getBoolean("overscan", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("cropToFill", "size");
				editor.remove("overscan");
				editor.apply();
			}
			if (settings.getBoolean("videoRotation", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("videoSurfaceView", false);
				editor.apply();
			}
			// Marks the overscan settings as migrated only when both background settings match and
			// the overscan flags agree. Otherwise the flag stays unset and the check repeats on
			// the next run.
			if (!settings.getBoolean("new_overscan_settings", false)) {
				if (settings.getString("slideshowBackground", "black").equals(settings.getString("slideBackground", "black")) &&
						settings.getBoolean("slideshowOverscan", false) == settings.getBoolean("overscan", false)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("new_overscan_settings", true);
					editor.apply();
				}
			}
			if (!settings.getBoolean("new_animation_settings", false)) {
				if (settings.getString("swipeAnimation", "normal").equals("normal") ||
						settings.getString("swipeAnimation", "normal").equals("normalfade")) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("new_animation_settings", true);
					editor.apply();
				}
			}
			if (!settings.getBoolean("newAutoUpdate", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("slideshowAutoRefresh", true);
				editor.putBoolean("newAutoUpdate", true);
				editor.apply();
			}
			// Forces the dark theme and converts per-album keys "<album>.sort" into
			// "sortThumbnails<album>". For codes 1, 2, 4 and 5 the reverse flag is inverted, and a
			// code of 0 is not copied. For example, "abc.sort" = 2 with "abc.sort.reverse" = false
			// becomes sortThumbnailsabc = 2 and reverseSortThumbnailsabc = true. The old keys are
			// removed.
			if (!settings.getBoolean("migrated2021", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("migrated2021", true);
				editor.putString("theme_photos", "20");
				editor.putString("theme", "20");
				try {
					Map<String, ?> prefs = settings.getAll();
					Set<String> keys = prefs.keySet();
					for (String key : keys) {
						if (key.endsWith(".sort")) {
							String albumKey = key.substring(0, key.lastIndexOf(".sort"));
							int value = (Integer) prefs.get(key);
							// A missing ".sort.reverse" key makes this unboxing throw, which ends
							// the loop through the catch. Edits queued before that point are still
							// applied when the editor is committed at the end.
							boolean reverse = (Boolean) prefs.get(albumKey + ".sort.reverse");
							if (value > 0) {
								editor.putInt("sortThumbnails" + albumKey, value);
								if (value == 1 || value == 2) {
									editor.putBoolean("reverseSortThumbnails" + albumKey, !reverse);
								} else if (value == 4 || value == 5) {
									editor.putBoolean("reverseSortThumbnails" + albumKey, !reverse);
								}
							}
							Bravazo.log("Sam - migrating sort in " + key + " for " + albumKey);
							editor.remove(key);
							editor.remove(albumKey + ".sort.reverse");
						}
					}
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				// Each id in the comma-separated "syncAlbums" list gets its own "sync<id>" flag
				// set to false, and the list key is then removed. For example, "a,b" writes
				// "synca" and "syncb".
				try {
					String albumTokens = settings.getString("syncAlbums", "");
					if (albumTokens.length() > 0) {
						StringTokenizer tokenizer = new StringTokenizer(albumTokens, ",");
						while (tokenizer.hasMoreTokens()) {
							String token = tokenizer.nextToken();
							editor.putBoolean("sync" + token, false);
							Bravazo.log("Sam - migrating sync to false for " + token);
						}
					}
					editor.remove("syncAlbums");
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
				editor.apply();
			}
			// Sets units from the language, drops album-title captions when "slideshowAlbumTitle"
			// was on, and loads a default weather location if none is stored.
			if (!settings.getBoolean("migrated2021July", false)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("units", SDKHelper.isEnglish() ? "imperial" : "metric");
				editor.putBoolean("migrated2021July", true);
				if (settings.getBoolean("slideshowAlbumTitle", false)) {
					editor.putBoolean("slideshowCaptions", false);
				}
				editor.apply();
				String weatherLocation = settings.getString("weatherLocation", null);
				if (weatherLocation == null) {
					SnapWeatherOperations.loadDefaultLocation(this);
				}
			}
			WhatsNew.show(this, 901, Constants.WHATS_NEW_VERSION);
		}


		int usecount = settings.getInt("usecount", 0) + 1;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("usecount", usecount);
		SDKHelper.commit(editor);
	}

	/**
	 * Installs the onboarding callbacks and opens the wizard. A user who is not entitled is marked
	 * with "expired_trial_login". Both trial users and such users get the paywall wizard, whose
	 * result returns as PAYWALL_FINISH. Everyone else gets the plain wizard with no result.
	 */
	public void showStartWizard() {
		Analytics.logEvent("onboard_start");
		WizardActivity.sHandler = new WizardActivity.Handler() {
			@Override
			public int trialBackground() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				if (preferences.getBoolean("expired_trial_login", false))
					return 2131230916;
				else if (RemoteConfig.bool("personal_trial")) {
					if (SDKHelper.isTV(SelectAlbumActivity.this))
						return com.bravazo.sharedlibrary.R.drawable.me6;
					return com.bravazo.sharedlibrary.R.drawable.me4;
				} else
					return 2131230916;
			}

			@Override
			public String trialDescription() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				long firstSeen = preferences.getLong("first_seen_time", 0);

				if (preferences.getBoolean("expired_trial_login", false) && firstSeen > 0)
					return getResources().getString(com.bravazo.sharedlibrary.R.string.free_trial_expired, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(firstSeen)));
				else {
					// Remaining whole days plus one, capped at the configured trial length. For
					// example, 3.5 days remaining gives toDays 3 plus 1 = 4, and with a 7-day
					// trial the result is 4.
					long trialDays = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(SelectAlbumActivity.this)) + 1);
					String trialDesc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial, trialDays);
					if (RemoteConfig.bool("personal_trial"))
						trialDesc = getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_to_trial2, trialDays);
					return trialDesc;
				}
			}

			@Override
			public int limitBackground() {
				return 2131230917;
			}

			@Override
			public int limitIsLoaded() {
				if (foundNothing)
					return -1;
				ListAdapter adapter = getListAdapter();
				if (adapter != null)
					return adapter.getCount() > 0 ? 1 : -1;

				return 0;
			}

			@Override
			public void limitChoices(View setGridView) {
			}

			// Clearing the session starting location means the whole account becomes the browsing
			// root on the following refresh.
			@Override
			public void pickEverything() {
				Analytics.logEvent("onboard_pick_everything");

				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", null);
				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", null);
				refresh();
			}

			@Override
			public void pickPhotos() {
				Analytics.logEvent("onboard_pick_photos");

				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPhotos);
				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_photos));
				refresh();
			}

			@Override
			public void pickPictures() {
				Analytics.logEvent("onboard_pick_pictures");

				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocation", foundPictures);
				SDKHelper.setSessionString(SelectAlbumActivity.this, "startingLocationLabel", getResources().getString(com.bravazo.sharedlibrary.R.string.welcome_starting_folder_pictures));
				refresh();
			}

			// The folder picker is started from the wizard with request 33, so its result goes to
			// the wizard rather than to this activity.
			@Override
			public void pickFolder(WizardActivity activity) {
				Analytics.logEvent("onboard_pick_folder");

				Intent selectFolder = new Intent();
				selectFolder.setClass(activity, AlbumSelector.class);
				selectFolder.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
				activity.startActivityForResult(selectFolder, 33);
			}

			@Override
			public void pickCompleted() {
				Analytics.logEvent("onboard_pick_folder_complete");
				refresh();
				addUploadButton();
			}

			// Prefetches slideshow data for the listed albums once, until "prefetchcomplete" is
			// set, on the task class's shared executor.
			@Override
			public void pickNext() {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SelectAlbumActivity.this);

				if (!sharedPrefs.getBoolean("prefetchcomplete", false)) {
					ListAdapter adapter = getListAdapter();
					if (adapter instanceof AlbumListAdapter) {
						SnapImage[] albums = ((AlbumListAdapter) adapter).getAlbums();
						PrefetchSlideshowTask pfTask = new PrefetchSlideshowTask(SelectAlbumActivity.this, getBravazo(), Bravazo.filterAlbums(albums));

						pfTask.executeOnExecutor(PrefetchSlideshowTask.sExecutor);
					}
				}
			}

			@Override
			public void showPage(String page) {
				checkTrial();
			}
		};

		int offScreen = 0;
		if (!IAP.isEntitled(this)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("expired_trial_login", true);
			editor.apply();
			offScreen = 1;
		}
		if (IAP.isTrial(this) || offScreen != 0) {
			Analytics.logEvent("iap_start_trial");
			Analytics.logEvent("iap_onboard_start");
			Intent wizard = new Intent(this, WizardActivity.class);
			wizard.putExtra(WizardActivity.JOBS, true);
			wizard.putExtra("paywall", true);
			this.startActivityForResult(wizard, WizardActivity.PAYWALL_FINISH);
		} else {
			Intent wizard = new Intent(this, WizardActivity.class);
			wizard.putExtra(WizardActivity.JOBS, true);
			this.startActivity(wizard);
		}
	}

	/**
	 * Runs displayIntroDialog, with its defaults, migrations and use count, before loading the
	 * active tab from the cache.
	 */
	public void populateList() {
		displayIntroDialog();
		populateList(false, LocalTabHelper.activeTab(this));
	}

	/**
	 * stopProgress runs first so an earlier timer or dialog cannot outlive this load. Albums
	 * passed in the launching intent are sorted and shown at once with no task. Otherwise a timer
	 * shows the loading dialog after one second, or at once when ignoreCache is set, and
	 * GetAlbumsAsyncTask loads the tab.
	 */
	@SuppressWarnings("unchecked")
	public void populateList(boolean ignoreCache, int tab) {
		stopProgress();
		if (m_account == null) {
			Bravazo.log("ERROR: m_accounts is null");
			return;
		}
		m_bravazo = Bravazo.getInstance(this, m_account);

		Object[] objA = (Object[]) getIntent().getSerializableExtra("album");
		if (objA != null) {
			m_albumLaunch = true;
			m_albums = new SnapImage[objA.length];
			for (int ii = 0; ii < objA.length; ++ii)
				m_albums[ii] = (SnapImage) objA[ii];
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			int order = preferences.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), 2);
			boolean reverse = preferences.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
			m_albums = m_bravazo.applySort(m_albums, order, reverse, tab);
			Bravazo.log("SelectAlbumActivity::Before loading preset albums " + m_progressDialog);
			setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
			SDKHelper.invalidateOptionsMenu(this);

		} else {
			if (mProgressTimer != null)
				mProgressTimer.cancel();
			mProgressTimer = new java.util.Timer();
			mProgressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					SelectAlbumActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//stopProgress clears the timer under the same lock
							synchronized (mProgressLock) {
								// stopProgress sets the timer to null, so a load that stops
								// progress before the delay expires never shows this dialog.
								if (mProgressTimer != null) {
									String app = SelectAlbumActivity.this.getResources().getString(R.string.app_name);
									String loading = SelectAlbumActivity.this.getResources().getString(R.string.loading);
									m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, app, loading, true, false);
								}
							}
						}
					});
				}
			}, ignoreCache ? 0 : 1000);	//Show the progress dialog after a delay unless loading is forced
			new GetAlbumsAsyncTask(this, ignoreCache, tab).execute();
		}
	}

	/**
	 * Returns the intent-supplied albums only for an album launch, and null otherwise.
	 */
	public SnapImage[] getAlbums() {
		if (m_albumLaunch)
			return m_albums;
		return null;
	}

	/**
	 * Cancels any pending progress timer under the lock, stops the pull-to-refresh spinner and
	 * dismisses the current dialog. An exception from dismissal is printed and the slot is still
	 * cleared.
	 */
	@Override
	public void stopProgress() {
        Bravazo.log("SelectAlbumActivity::stopProgress " + m_categories + " " + m_progressDialog);
		synchronized(mProgressLock) {
			try {
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			}
			catch(Throwable x) {
				
			}
		}
		if (mSwipeLayout != null)
			mSwipeLayout.setRefreshing(false);
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	/**
	 * Replaces the dialog slot without dismissing the previous dialog. stopProgress later
	 * dismisses whichever dialog is stored here.
	 */
	@Override
	public void setProgress(MaterialDialog progressDialog) {
        Bravazo.log("SelectAlbumActivity::set progressDialog " + m_categories + " " + m_progressDialog);
		m_progressDialog = progressDialog;
	}

	/**
	 * Refreshes the trial banner and, on the local tab, the storage label, then shows an
	 * empty-state message when the grid has no items. On an empty service tab with a non-empty
	 * starting location, the location is reset to "" and the list refreshed. The next empty check
	 * finds "" and does not refresh again.
	 */
	public void checkDialog() {
		checkTrial();

		if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
			String local = LoadLocalAlbums.activeStorage(this);
			if (local != null) {
				TextView textView = (TextView)findViewById(R.id.folder);
				textView.setText(LoadLocalAlbums.labelForStorageVolume(this, local));
				textView.requestLayout();
			}
		}


		findViewById(R.id.emptyfolder).setVisibility(View.GONE);

		if (getListView().getCount() == 0) {
			if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_LOCAL) {
				String emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_local);

				((TextView) findViewById(R.id.emptyfolder)).setText(emptyMsg);
				findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
			} else if (LocalTabHelper.activeTab(this) == LocalTabHelper.TYPE_NETWORK) {
				String emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_network);

				if (LoadSMBPhotos.activeConnection(this) != null) {
					emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.empty_folder);
				}

				((TextView) findViewById(R.id.emptyfolder)).setText(emptyMsg);
				findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
			} else {
				String emptyMsg = getResources().getString(com.bravazo.sharedlibrary.R.string.error_empty_account);

				((TextView) findViewById(R.id.emptyfolder)).setText(emptyMsg);
				findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
				if (!SDKHelper.getSessionString(this, "startingLocation", "").equals("")) {
					SDKHelper.setSessionString(this, "startingLocation", "");
					SDKHelper.setSessionString(this, "startingLocationLabel", "");
					m_startingFolder = "";
					refresh();
				}
			}
		}
	}

	/**
	 * Shows the trial banner with the remaining days during a trial, an expired message (or a
	 * subscription-expired one for former subscribers) when not entitled, and hides it otherwise.
	 * Each visibility change asks for recalculateHeaderSizes after the next layout pass. Because
	 * these branches act only when visibility actually changes, click and layout listeners are
	 * added once per show.
	 */
	public void checkTrial() {
		if (m_account == null)
			return;

		final View trial = findViewById(R.id.trial_layout);
		if (IAP.isTrial(this)) {
			String notice;
			if (SDKHelper.isTV(this))
				notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_tv);
			else
				notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trialdays_phone);
			long trialDays = Math.min(RemoteConfig.number("trial_days"), TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1);

			TextView trialText = ((TextView) findViewById(R.id.trial_text));
			trialText.setText(String.format(notice, trialDays));
			if (trial.getVisibility() != View.VISIBLE) {
				trial.setVisibility(View.VISIBLE);
				View listView = getListView();
				if (listView != null)
					listView.setNextFocusUpId(R.id.trial_layout);
				trial.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IAP.show(SelectAlbumActivity.this);
					}
				});
				ViewTreeObserver vto = trial.getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		} else if (!IAP.isEntitled(this)) {
			int message;
			if (SDKHelper.isTV(this))
				message = com.bravazo.sharedlibrary.R.string.trialexpired_tv;
			else
				message = com.bravazo.sharedlibrary.R.string.trialexpired_phone;

			((TextView) findViewById(R.id.trial_text)).setText(message);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (preferences.getBoolean("has_been_subscriber", false))
				((TextView) findViewById(R.id.trial_text)).setText(com.bravazo.sharedlibrary.R.string.subscriptionexpired);
			if (trial.getVisibility() != View.VISIBLE) {
				trial.setVisibility(View.VISIBLE);
				View listView = getListView();
				if (listView != null)
					listView.setNextFocusUpId(R.id.trial_layout);
				trial.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IAP.show(SelectAlbumActivity.this);
					}
				});
				ViewTreeObserver vto = trial.getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							recalculateHeaderSizes();
						}
					});
				}
			}
		} else if (trial.getVisibility() != View.GONE) {
			trial.setVisibility(View.GONE);
			ViewTreeObserver vto = trial.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						trial.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
		// Reminds at most once per distinct day count. For example, with a 7-day trial and 2.2
		// days left, days = 3. The default last value 7 differs from 3 and 3 < 7, so 3 is stored
		// and the reminder may open. Later checks that still give 3 do nothing. The day is
		// recorded even when the purchase screen cannot be shown or the device is offline.
		if (RemoteConfig.bool("iap_reminder")) {
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				if (IAP.isFree() && IAP.isTrial(this) && preferences.getLong("app_first_login", 0) > 0) {
					long remaining = IAP.trialRemaining(this);
					long days = TimeUnit.MILLISECONDS.toDays(remaining) + 1;
					if (remaining == 0L)
						days = 0L;
					long trialDays = preferences.getLong("trialdays", RemoteConfig.number("trial_days"));
					if (preferences.getLong("last_trial_reminder", trialDays) != days && days < trialDays) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("last_trial_reminder", days);
						editor.apply();
						Analytics.logEvent("iap_trial_reminder");
						if (IAP.canShow() && SDKHelper.isConnected(this)) {
							String notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap, days);
							if (days == 1)
								notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_one);
							else if (days == 0)
								notice = getResources().getString(com.bravazo.sharedlibrary.R.string.trial_reminder_iap_zero);

							Intent iap = new Intent(this, IAPActivity.class);
							iap.putExtra("reminder", notice);
							startActivity(iap);
						}
					}
				}
			}
			catch(Throwable x) {
				Bravazo.log("", x);
			}
		}
	}

    /**
     * Keeps the search text across a configuration change by returning it as the retained object.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	if (m_searchField != null)
    		return m_searchField.getText().toString();
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request 2 is handled here only when the tab helper exists. A granted first permission
		// switches to the local tab. Without the helper the case falls through to the superclass.
		case 2:
			if (mLocalTabHelper != null)
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Analytics.logEvent("local_permission");
					mLocalTabHelper.selectTab(LocalTabHelper.TYPE_LOCAL);
				}
				break;
			}
			// fall through
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Stopping progress on pause keeps the delayed timer from showing a dialog while the activity
	 * is in the background.
	 */
	@Override
    protected void onPause()
    {
        Bravazo.log("SelectAlbumActivity::onPause " + m_categories + " " + m_progressDialog);
        stopProgress();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
    	// Reapplies the app locale before anything draws on resume.
    	if (getApplication() instanceof Application)
    		((Application)getApplication()).refreshLocale();

     	mLastResume = System.currentTimeMillis();
    	
    	// A null swipe layout means onCreate returned early, for a redundant launcher start or a
    	// resource failure, so only the superclass runs.
    	if (mSwipeLayout == null)
    	{
    		super.onResume();
    		return;
    	}
    	// Clears the static video and gallery references left by the video and gallery screens.
    	PlayVideoTask.mActiveTask = null;
    	VideoActivity.mShowingVideo = false;
    	VideoActivity.sGalleryActivity = null;
    	checkTrial();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));
		View v = findViewById(R.id.mainLayout);
		if (v != null)
		{
			// Pads the main layout by the calibrate margin, with an extra 8 dp at the top on TV.
			int calibrate = prefs.getInt("calibrate", 0);
			int top = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			
			v.setPadding(calibrate, calibrate + top, calibrate, calibrate);
		}
        super.onResume();
        
    	// With albums already listed, the local tab always starts a background reload. Other tabs
    	// reload only when connected and RefreshUtils judges that the list, given its current
    	// size, is due for a refresh.
    	if (getListAdapter() instanceof AlbumListAdapter)
    	{
			SnapImage[] albums = ((AlbumListAdapter)getListAdapter()).getAlbums(); 
			if (albums != null)
	        {
	        	String variable = LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this));
	        	if (LocalTabHelper.isLocalPhotos(this))
				{
					RefreshUtils.doingBackgroundRefresh(this, variable);
					new GetAlbumsAsyncTask(this, true, true, LocalTabHelper.activeTab(this)).execute();
				}
				else if (SDKHelper.isConnected(this) && RefreshUtils.shouldBackgroundRefresh(this, variable, albums.length))
				{
					RefreshUtils.doingBackgroundRefresh(this, variable);
	        		new GetAlbumsAsyncTask(this, albums, LocalTabHelper.activeTab(this)).execute();
	        	}
	        }
    	}
    	invalidateOptionsMenu();
    	// Rechecked on every resume, so turning local photos on or off in settings takes effect on
    	// return.
    	supportLocalPhotos();
    }

    /**
     * Scans the adapter for the first SnapImage whose "id" equals the given id and selects it. No
     * match leaves the selection unchanged, and errors are logged and ignored.
     */
    public void selectItem(String id)
    {
    	try
    	{
	        if (getListView() != null)
	        {
	        	@SuppressWarnings("rawtypes")
				BaseAdapter adapter = (BaseAdapter) getListView().getAdapter();
	        	if (adapter != null)
	        	{
		        	int length = adapter.getCount();
		        	for (int i=0 ;i<length; i++)
		        	{
		        		Object obj = adapter.getItem(i);
		        		if (obj instanceof SnapImage)
		        		{
		        			SnapImage image = (SnapImage)obj;
		        			if (id.equals(image.get("id")))
		        			{
		        				getListView().setSelection(i);
		        				return;
		        			}
		        		}
		        	}
	        	}
	        }
    	}
    	catch (Throwable e) {
    		Bravazo.log("", e);
    	}
    }

	/**
	 * Every result first refreshes the upload button and the trial banner and re-enables the
	 * network tab. Request 1011 then just starts the slideshow. On TV a 202 result can reselect
	 * the item the gallery was showing, and that restore id is cleared for every result. The
	 * superclass receives the result last.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
    	addUploadButton();
    	checkTrial();
    	if (mLocalTabHelper != null)
			mLocalTabHelper.enableNetworkTab();
    	if (requestCode == 1011)
    	{
        	startSlideshow();
        	return;
    	}
    	else if (SDKHelper.isTV(this) && requestCode == 202)
    	{
        	if (GalleryActivity.sRestoreOnBack != null)
        	{
        		if (RemoteConfig.bool("select_on_back"))
        			selectItem(GalleryActivity.sRestoreOnBack);
        	}
    	}
    	GalleryActivity.sRestoreOnBack = null;
    	// After the onboarding paywall succeeds, the purchase screen opens and an immediate review
    	// request may be queued for the next 202 result.
    	if (requestCode == WizardActivity.PAYWALL_FINISH && resultCode == RESULT_OK)
        {
    		Analytics.logEvent("iap_onboard_paywall");
    		IAP.show(this, false, true);
    		if (RemoteConfig.bool("review_trial_immediate") && ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
        	{
        		ReviewUtils.setReviewImmediate(this, true);
        	}
        }
    	else if (requestCode == WizardActivity.START_REQUEST && resultCode == RESULT_OK)
        {
        	if (RemoteConfig.bool("review_trial_immediate") && ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
        	{
        		ReviewUtils.setReviewImmediate(this, true);
        	}
        }
    	else if (requestCode == CalibrateActivity.CALIBRATE_REQUEST && resultCode == CalibrateActivity.CALIBRATE_RESULT)
        {
        	showStartWizard();
        	return;
        }
    	else if (requestCode == Constants.ACTIVITY_LOGIN) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	try 
	            {
	        		m_account = Account.restore(this);
	        		m_bravazo = Bravazo.getInstance(this, m_account);
	        		Analytics.logEvent("login_complete");
	        		refresh();
	            }
	            catch (Throwable e) {
	            	Bravazo.log("Error opening account:", e);
	            	finish();
	            }
	        }
	        else if (m_account == null)
	        {
				MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.app_name)
				.content(R.string.must_allow)
				.positiveText(R.string.dialog_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
			    	{
						startNewAccount();
			    	}
			    })
			    .cancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.positiveFocus(true)
				.canceledOnTouchOutside(false)
				.build();
			
				Window window = dialog.getWindow(); 
			    window.setBackgroundDrawableResource(R.drawable.dialog_corners);

				dialog.show();
	        }
	    }
        else if (requestCode == 202) {
			checkLogging(this);
			configView();
			AbsListView view = getListView();
			if (view != null)
				enableFastScroll(view);
			if (ReviewUtils.reviewImmediate(this))
        	{
        		ReviewUtils.setReviewImmediate(this, false);
        		if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
        		{
        			ReviewUtils.askGooglePlay(this, false);
        		}
        	}
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "");
	    	if (!LocalTabHelper.isServicePhotos(this))
        		startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
	    	if (!startingFolder.equals(m_startingFolder))
    		{
    			Bravazo.log("starting folder: " + startingFolder + " does not match " + m_startingFolder + ", refreshing");
    			m_startingFolder = startingFolder;
    			populateList(true, LocalTabHelper.activeTab(this));	
    			return;
    		}
	        // Refresh results reload ignoring the cache, and a new account restores it and runs
	        // the full populateList. Any other result, with an adapter present, starts a
	        // background album reload.
	        if (resultCode == Constants.RESULT_REFRESH || resultCode == Constants.RESULT_LIGHT_REFRESH || resultCode == Constants.RESULT_CASCADING_REFRESH) {
	        	refresh();
	        }
	        else if (resultCode == Constants.RESULT_NEWACCOUNT) {
		        try 
		        {
		    		this.m_account = Account.restore(this);
		        }
		        catch (Throwable e) {
		        	Bravazo.log("Error opening account file '", e);
		        }

	        	populateList();	
	    	}
	        else if (getListView() != null && getListView().getAdapter() != null)
        	{
        		new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
        	}
    	}
        else if (requestCode == Constants.ACTIVITY_CREATE) {
	    	if (resultCode == Constants.RESULT_CREATED) {
		    	refresh();	
			}
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * FORCE_DEBUG switches all four debug flags on. Otherwise the flags follow the "enableDebug"
	 * preference, except that nothing changes when DEBUG is already on and the preference is also
	 * on. A preference of false also starts a fresh log buffer.
	 */
	public static void checkLogging(Context context)
	{
    	if (Constants.FORCE_DEBUG)
    	{
       		Constants.DEBUG = true;
       		Constants.DEBUG_EMAIL = true;
       		SharedConstants.DEBUG = true;
       		SharedConstants.DEBUG_EMAIL = true;
    	}
    	else
    	{
	      	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	     		
	    	boolean debugValue = prefs.getBoolean("enableDebug", false);
	    	
	    	if (!Constants.DEBUG || !debugValue)
	    	{
	    		if (!debugValue)
	    		{
	    			Logger.logBuilder = new StringBuilder();
	    		}
	    		
	       		Constants.DEBUG_EMAIL = debugValue;
	    		Constants.DEBUG = debugValue;
	    		SharedConstants.DEBUG_EMAIL = debugValue;
	    		SharedConstants.DEBUG = debugValue;
	    	}
    	}
	}

    /**
     * Checks the business upgrade prompt and entitlement first, so an unentitled tap only opens
     * the purchase screen. Thumbnail loading is restarted before navigating. The contact list,
     * albums and single items each open a different screen, all with request 202 so
     * onActivityResult handles the return.
     */
    public void launchAlbum(View view, SnapImage album)
    {
    	if (IAP.promptBusinessUpgrade(this) && RemoteConfig.bool("iap_show_business"))
	   	{
	   		IAP.show(this, true);
	   		return;
	   	}
    	if (!IAP.isEntitled(this))
    	{
    		IAP.show(this);
    		return;
    	}
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
    	if ("CONTACTLIST".equals(album.get("id")))
    	{
			Intent intent = new Intent();
	        intent.setClass(this, ContactListActivity.class);
	        intent.putExtra("account", m_bravazo.getAccount());
	        startActivityForResult(intent, 202);
    	}
    	else
    	{
	    	// Albums open the thumbnail screen with a clip-reveal animation from the tapped cell,
	    	// converting plain images marked as albums with toAlbum.
	    	if (album instanceof SnapAlbum || album.isAlbum()) {
	        	Intent intent = new Intent();
	            intent.setClass(this, ThumbnailActivity.class);
	        	intent.putExtra("account", m_bravazo.getAccount());
	         	intent.putExtra("album", album instanceof SnapAlbum ? album : album.toAlbum());
	            startActivityFromChild(this, intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	    	}
	    	else
	    	{
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    		// A single photo or video opens the gallery on the starting folder's album with
	    		// the tapped item selected. Local and network tabs tag that album with their tab
	    		// type, and network albums also receive the share's connection fields.
	    		SnapAlbum album2 = SnapAlbumOperations.getRootPhotos(this);
	    		if (m_startingFolder != null)
	    		{
	    			if (LocalTabHelper.isServicePhotos(this))
	    				album2.put("id", Uri.encode(m_startingFolder));
	    			else
	    				album2.put("id", m_startingFolder);
	    			album2.put("path", m_startingFolder);
	    		}
	    		if (!LocalTabHelper.isServicePhotos(this))
				{
					album2.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
					if (LocalTabHelper.isNetworkPhotos(this))
					{
						LoadSMBPhotos.loadIntoAlbumMap(this, album2.m_data);
						album2.put(SMBFile.PROP_PATH, null);
					}
				}
	    		// With video autoplay on, a local video plays at once. A remote video plays from
	    		// its cached file, named with ".mp4" when "idmd5" is set, if that file exists and
	    		// nothing is casting. Otherwise PlayVideoTask streams it behind a progress dialog.
	    		if (prefs.getBoolean("videoAutoPlay", false))
	    		{
		        	GridView view2 = (GridView)findViewById(R.id.grid);
					if (album != null && "video".equals(album.get("type")))
					{
						
						if (PhotoUtils.isLocal(album.m_data))
						{
							ThumbnailActivity.playVideo(this, "local", album2, album);
							return;
						}
						else
						{
							String local = getBravazo().getImageFileURL(this, (String)album2.get("id"), album, "image");
							if (prefs.getBoolean("idmd5", false))
							{
								local +=".mp4";
							}
							boolean casting = CastActivity.isCasting();
							if (!casting && new File(local).exists())
							{
								Bravazo.log("Dana - playing local video: " + local);
								ThumbnailActivity.playVideo(this, local, album2, album);
								return;
							}
							setProgress(MyProgressDialog.show(this, "Playing", getResources().getString(com.bravazo.sharedlibrary.R.string.playing_video), true, false));
							new PlayVideoTask(this, null, null, (String)album.get("path"), album2, album).execute();
							return;
						}
					}
	    		}

				// The optional preload runs on Wi-Fi, or on any connection when cellular preload
				// is allowed. MPEG files, VLC-played files and casting sessions are skipped, and
				// any error is ignored.
				if (RemoteConfig.bool("video_preload_on_tap"))
				{
					try
					{
						if ((RemoteConfig.bool("video_preload_cellular") && SDKHelper.isConnected(this)) || SDKHelper.isWIFI(this))
						{
							if (album != null && "video".equals(album.get("type")))
							{
								String path = (String)album.get("name");
								if ((path == null || (!path.toLowerCase().endsWith(".mpg") && !path.toLowerCase().endsWith(".mpeg"))) &&	!VideoUtils.isVLC(this, path) && !CastActivity.isCasting())
									new PreloadVideoTask(this, (String)album.get("path"), album).execute();
							}
						}
					}
					catch (Throwable e)
					{
						// preloading is optional
					}
				}
		    	Intent intent = new Intent();
		        intent.setClass(this, GalleryActivity.class);
		       	intent.putExtra("account", getBravazo().getAccount());
		    	intent.putExtra("album", album2);
		    	intent.putExtra("selection", 0);
		    	intent.putExtra("selectedImage", (String)album.get("id"));
	        	
	            startActivityFromChild(this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	    	}
	    }
    }

	/**
	 * Falls back to the non-cast menu when the cast menu is not wanted or fails to build. On TV
	 * the main actions always appear on the bar with their text, after a leading space in each
	 * title.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		try
		{
			if (!shouldUseCastMenu())
				inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
			else
			{
				inflater.inflate(R.menu.selectaccountmenu, menu);
				createCastButton(menu);
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("error creating cast containing menu", e);
			inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
		}
		if (SDKHelper.isTV(this))
		{
			MenuItem i = menu.findItem(R.id.search);
			i.setTitle(" " + i.getTitle());
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			i = menu.findItem(R.id.slideshow);
			i.setTitle(" " + i.getTitle());
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			i = menu.findItem(R.id.refresh);
			i.setTitle(" " + i.getTitle());
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			i = menu.findItem(R.id.settings);
			i.setTitle(" " + i.getTitle());
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	/**
	 * Hides the items reached through the overflow sheet instead. Settings appears on the bar only
	 * on TV, and search is hidden only when "showFilter" is stored as false.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		prepareCastButton(menu);
		menu.findItem(R.id.sendLogs).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);
		menu.findItem(R.id.uploads).setVisible(false);
		menu.findItem(R.id.hide).setVisible(false);
		menu.findItem(R.id.newalbum).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);
		menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this));
 
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showFilter", true))
		{
  		  	MenuItem itemSearch = menu.findItem(R.id.search);
  		  	itemSearch.setVisible(false);
		}
  		
        return super.onPrepareOptionsMenu(menu);
    }

	public Bravazo getBravazo() {
		return m_bravazo;
	}

	/**
	 * On TV with "scrollToTop" on, Back first jumps to the top once the cursor is past the first
	 * row (index 1 in list mode, 5 in grid mode) and the remote delay since resume has passed.
	 * Otherwise an open search bar is closed. Only then does Back leave the screen.
	 */
	public void onBackPressed()
	{
		GridView grid = (GridView) getListView();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		int idx = LocalTabHelper.isList(getBaseContext()) ? 1 : 5;

		if (SDKHelper.isTV(this) && prefs.getBoolean("scrollToTop", false) && (System.currentTimeMillis() - mLastResume) > RemoteConfig.number("last_resume_on_back2") && grid != null && grid.getSelectedItemPosition() >= idx)
		{
			grid.setSelection(0);
			return;
		}
		else if (findViewById(R.id.search_layout).getVisibility() == View.VISIBLE)
		{
			onSearch(true);
	        return;
		}
		
		super.onBackPressed();
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(
			  Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_searchField.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

	}

	private void showKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(
			  Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	private void onSearch()
	{
		onSearch(false);
	}

    /**
     * Toggles between the search bar and the sort header. Closing clears the filter and hides the
     * keyboard. With noOpen set, an already closed bar stays closed. Either change requests header
     * sizes after the next layout pass.
     */
    private void onSearch(boolean noOpen) {
        Analytics.logTrialAction(this, "search");
        final View searchLayout = findViewById(R.id.search_layout);
        final View sortLayout = findViewById(R.id.sort_layout);
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            if (getListAdapter() != null) {
                m_searchField.setText("");
                ((AlbumListAdapter) getListAdapter()).filter("");
            }
            hideKeyboard();
            sortLayout.setVisibility(View.VISIBLE);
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
     * MENU key events are sent straight to onKeyDown or onKeyUp, so the overflow handler below
     * receives them.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU opens the overflow sheet, and the play or play-pause media keys follow the
        // slideshow menu path with its entitlement checks.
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
        // Without an account every menu action starts the login flow instead.
        if (m_bravazo == null || m_bravazo.getAccount() == null) {
            startNewAccount();
            return true;
        }

        return handleOptionSelected(item.getItemId());
    }

    /**
     * Single entry point for menu items, keys and sheet rows. It returns true for every id it
     * knows, even when entitlement sends the user to the purchase screen, and false for any other
     * id.
     */
    public boolean handleOptionSelected(int id) {
        Intent intent;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        switch (id) {
            case R.id.refresh:
                Analytics.logEvent("action_refresh");

                // A missing adapter passes a count of -1, and RefreshUtils decides whether a
                // foreground refresh is due.
                BaseAdapter baseAdapter = (BaseAdapter) getListView().getAdapter();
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

            // The business upgrade prompt comes first, then entitlement. Trial users may see the
            // purchase screen in place of the slideshow when IAP allows it on slideshow start.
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

            // Toggles showing hidden albums and reloads from the cache. onCreate sets the flag
            // back to hidden at each launch.
            case R.id.hide:
                SharedPreferences.Editor prefs = settings.edit();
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
                    intent.putExtra("basePath", SDKHelper.getSessionString(this, "startingLocation", "root"));
                    intent.putExtra("baseTitle", SDKHelper.getSessionString(this, "startingLocationLabel", "/"));
                    this.startActivityForResult(intent, Constants.ACTIVITY_CREATE);
                } else {
                    IAP.show(this);
                }
                return true;

            // Builds the overflow sheet each time. Most rows forward to handleOptionSelected or to
            // the header buttons, and each switch forwards to its row's click so both behave the
            // same.
            case R.id.overflow:
                Analytics.logEvent("action_overflow");

                final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
                final View bottomLayout = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);

                if (SDKHelper.isTV(this)) {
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
                // The send-logs row is shown only when debug email logging is on.
                if (!Constants.DEBUG_EMAIL) {
                    bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
                }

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
                // New-folder and uploads are shown only on the service tab of a non-TV device
                // whose session is not read-only.
                if (SDKHelper.isTV(this) || settings.getBoolean("readonly", false) || settings.getBoolean("force_read_only", false) || !LocalTabHelper.isServicePhotos(this))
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
                if (SDKHelper.isTV(this) || settings.getBoolean("readonly", false) || settings.getBoolean("force_read_only", false) || !LocalTabHelper.isServicePhotos(this))
                    bottomLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_showhidden");
                        handleOptionSelected(R.id.hide);
                        dialog.dismiss();
                    }
                });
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
                // Offline sync is offered unless "synchronize" is stored as false.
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
                bottomLayout.findViewById(R.id.action_addbusiness).setVisibility(View.GONE);

                bottomLayout.findViewById(R.id.action_accounts).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("action_accounts");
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
                        intent.setClass(SelectAlbumActivity.this, AlbumSelector.class);
                        intent.putExtra("action", AlbumSelector.ACTION_SET_STARTING_FOLDER);
                        startActivityForResult(intent, 202);
                    }
                });
                // Change-location is hidden when the starting setting is hidden or local photos
                // are enabled, since the account sheet offers it on those tabs.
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
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        bottomLayout.findViewById(R.id.action_settings).requestFocus();
                    }
                });
                dialog.show();

                return true;

            // Without a service object nothing opens, yet true is still returned.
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

            // The dialog is stored straight into the progress slot so stopProgress can dismiss it.
            case R.id.sendLogs:
                m_progressDialog = MyProgressDialog.show(this, getString(R.string.app_name), "Sending Logs", true, false);
                new SendLogsAsyncTask(this).execute();
                return true;
        }
        return false;
    }

	/**
	 * Builds the slideshow albums for one tab and returns an empty list when the tab's source is
	 * unavailable. With a folder selection saved for the tab, slideshowLoad fills a map whose keys
	 * are the positions to include. An empty map includes every album. Positions count all items,
	 * so for [albumA, photo, albumB] with key 2 only albumB is added.
	 */
	public static List<SnapAlbum> buildSlideshowForTab(Context context, Bravazo bravazo, int tab) throws UserException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>();

		// Check if the source is actually available
		if (tab == LocalTabHelper.TYPE_NETWORK && LoadSMBPhotos.activeConnection(context) == null)
			return albumsToShow;
		if (tab == LocalTabHelper.TYPE_LOCAL && !LoadLocalPhotos.hasLocalPhotosPermission(context))
			return albumsToShow;

		if (tab == LocalTabHelper.TYPE_NETWORK || tab == LocalTabHelper.TYPE_LOCAL)
		{
			SnapImage[] albums = bravazo.getRootAlbums(context, 0, false, tab);
			HashMap<Integer, Integer> invisible = new HashMap<Integer, Integer>();
			if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) != 0)
			{
				AlbumListAdapter.slideshowLoad(context, invisible, albums, tab);
			}
			int position = 0;
			for (SnapImage image : albums)
			{
				if (image instanceof SnapAlbum || image.isAlbum())
				{
					if (invisible.isEmpty() || invisible.containsKey(position))
					{
						if (image instanceof SnapAlbum)
							albumsToShow.add((SnapAlbum) image);
						else
							albumsToShow.add(image.toAlbum());
					}
				}
				position++;
			}

			// With no saved selection on the local or network tab, a folder album for the tab's
			// starting location is appended, so photos at that level are included.
			if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0)
			{
				String startingLocationId = LocalTabHelper.getLocalStartingLocation(context, tab, "root");
				SnapAlbum virtualAlbum = new SnapAlbum();
				virtualAlbum.put("id", startingLocationId);
				virtualAlbum.put("type", "folder");
				virtualAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), tab);
				if (tab == LocalTabHelper.TYPE_NETWORK)
				{
					LoadSMBPhotos.loadIntoAlbumMap(context, virtualAlbum.m_data);
				}
				else
				{
					virtualAlbum.put("path", "/");
				}
				albumsToShow.add(virtualAlbum);
			}
		}
		else
		{
			// On the service tab with no saved selection, every starting album except "other"
			// albums is used, plus a folder album with an empty id when the starting location is
			// the root ("", "root" or any id containing "_root").
			SnapAlbum[] albums = bravazo.getStartingAlbums(context, false, tab);
			if (albums != null)
			{
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0)
				{
					for (SnapAlbum album : albums)
					{
						if (!SnapAlbumOperations.isOtherAlbum(album))
							albumsToShow.add(album);
					}
					String startingLocationId = SDKHelper.getSessionString(context, "startingLocation", "");
					if (startingLocationId.equals("") || startingLocationId.equals("root") || startingLocationId.contains("_root"))
					{
						SnapAlbum virtualAlbum = new SnapAlbum();
						virtualAlbum.put("id", "");
						virtualAlbum.put("type", "folder");
						virtualAlbum.put("title", startingLocationId);
						albumsToShow.add(virtualAlbum);
					}
				}
				else
				{
					HashMap<Integer, Integer> invisible = new HashMap<Integer, Integer>();
					AlbumListAdapter.slideshowLoad(context, invisible, albums, tab);
					int position = 0;
					for (SnapImage image : albums)
					{
						if (image instanceof SnapAlbum || image.isAlbum())
						{
							if (invisible.isEmpty() || invisible.containsKey(position))
							{
								if (image instanceof SnapAlbum)
									albumsToShow.add((SnapAlbum) image);
								else
									albumsToShow.add(image.toAlbum());
							}
						}
						position++;
					}
				}
			}
		}
		return albumsToShow;
	}

	/**
	 * Counts the slideshow start, replaces any progress with a cancelable loading dialog and
	 * collects albums for StartSlideshowTask. With combined sources it appends local, then
	 * network, then service albums. Otherwise only the active tab is used. Any error is logged and
	 * the progress dialog dismissed.
	 */
	private void startSlideshow()
	{
		try
		{
			IAP.incrementSlideshow(this);
			stopProgress();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data),
					true, true);
			// Check if combine all sources is enabled
			if (prefs.getBoolean("slideshowCombineSources", false))
			{
				// Build slideshow from all three sources
				List<SnapAlbum> localAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_LOCAL);
				List<SnapAlbum> networkAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_NETWORK);
				List<SnapAlbum> serviceAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_SERVICE);
				// Combine all into one list for slideshow
				List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>();
				albumsToShow.addAll(localAlbums);
				albumsToShow.addAll(networkAlbums);
				albumsToShow.addAll(serviceAlbums);

				Bravazo.log("Robin - starting slideshow with " + localAlbums.size() + " local, " + networkAlbums.size() + " network, "
						+ serviceAlbums.size() + " service albums");
				new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
			}
			else
			{
				// Otherwise, slideshow only from the current tab
				int tab = LocalTabHelper.activeTab(this);
				// On the local or network tab, build from that tab
				if (tab == LocalTabHelper.TYPE_LOCAL || tab == LocalTabHelper.TYPE_NETWORK)
				{
					List<SnapAlbum> albumsToShow = buildSlideshowForTab(getBaseContext(), m_bravazo, tab);
					new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
				}
				else
				{
					// Service tab
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(this, tab), 0) == 0)
					{
						SnapAlbum[] albums = m_bravazo.getStartingAlbums(this, false, tab);
						if (albums != null)
						{
							List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>(albums.length);
							for (SnapAlbum album : albums)
							{
								albumsToShow.add(album);
							}
							String startingLocationId = SDKHelper.getSessionString(this, "startingLocation", "");
							SDKHelper.getSessionString(this, "startingLocationLabel", "");
							if (!LocalTabHelper.isServicePhotos(this))
							{
								startingLocationId = LocalTabHelper.getLocalStartingLocation(this, "root");
								LocalTabHelper.getLocalStartingLocationTitle(this, "");
							}
							if (startingLocationId.equals("") || startingLocationId.equals("root") || startingLocationId.contains("_root"))
							{
								SnapAlbum virtualAlbum = new SnapAlbum();
								virtualAlbum.put("id", "");
								virtualAlbum.put("type", "folder");
								virtualAlbum.put("title", startingLocationId);

								if (!LocalTabHelper.isServicePhotos(this))
								{
									virtualAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
									if (LocalTabHelper.isNetworkPhotos(this))
									{
										LoadSMBPhotos.loadIntoAlbumMap(this, virtualAlbum.m_data);
									}
								}

								albumsToShow.add(virtualAlbum);
							}
							new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
						}
						else
						{
							stopProgress();
						}
					}
					else
					{
						// With a saved selection, albums come from the current adapter, then the
						// intent's albums, then a fresh root query, and are filtered by position
						// as in buildSlideshowForTab.
						ListAdapter adapter = getListAdapter();
						SnapImage[] albums;
						if (adapter instanceof AlbumListAdapter)
							albums = ((AlbumListAdapter) adapter).getAlbums();
						else
							albums = m_albums != null ? m_albums : m_bravazo.getRootAlbums(this, 0, false, tab);
						HashMap<Integer, Integer> invisible = new HashMap<Integer, Integer>();
						AlbumListAdapter.slideshowLoad(this, invisible, albums, tab);
						List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>();
						int position = 0;
						for (SnapImage image : albums)
						{
							if (image instanceof SnapAlbum || image.isAlbum())
							{
								if (invisible.isEmpty() || invisible.containsKey(position))
								{
									if (image instanceof SnapAlbum)
										albumsToShow.add((SnapAlbum) image);
									else
										albumsToShow.add(image.toAlbum());
								}
							}
							position++;
						}
						new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
					}
				}
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			stopProgress();
		}
	}

	/**
	 * Each context action acts on the adapter item at m_position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.delete:
			final SnapImage deleteImage = (SnapImage) getListAdapter().getItem(m_position);
			ImageContextMenu.delete(this, m_bravazo, true, (String) deleteImage.get("path"), null);
			return true;
		case R.id.hide:
			SnapImage hideImage = (SnapImage) getListAdapter().getItem(m_position);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String id = (String) hideImage.get("id");
			SharedPreferences.Editor editor = prefs.edit();
			// Hiding stores "a" plus the album id, so "xyz" becomes "axyz". Hide and unhide then
			// start a background reload when an adapter is present.
			editor.putBoolean("a" + id, true);
			SDKHelper.commit(editor);
			if (getListView() != null && getListView().getAdapter() != null)
				new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
			return true;

		case R.id.unhide:
			SnapImage unhideImage = (SnapImage) getListAdapter().getItem(m_position);
			SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String id1 = (String) unhideImage.get("id");
			SharedPreferences.Editor editor1 = prefs1.edit();
			editor1.putBoolean("a" + id1, false);
			SDKHelper.commit(editor1);
			if (getListView() != null && getListView().getAdapter() != null)
				new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
			return true;
		// Send-URL is consumed without any action.
		case R.id.sendurl:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Runs the service object's cleanup before opening the tapped item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		m_bravazo.cleanup();
		launchAlbum(view, (SnapImage) ((BaseAdapter) getListView().getAdapter()).getItem(position));
	}

	/**
	 * Cancels the adapter's own work, when it is an AlbumListAdapter, and restarts both thumbnail
	 * task pools.
	 */
	public void cancelTasks()
	{
		ListAdapter adapter = getListAdapter();
		if (adapter instanceof AlbumListAdapter)
		{
			((AlbumListAdapter) adapter).cancel();
		}
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	/**
	 * Forced reload of the active tab, bypassing the cache.
	 */
	@Override
	public void refresh()
	{
		populateList(true, LocalTabHelper.activeTab(this));
	}

	@Override
	public void castStarted()
	{
		castLogo();
	}

	/**
	 * The scroll listener collapses the tab helper whenever scrolling starts. Fast scroll is used
	 * only off TV, and only while scrolling a list longer than 30 items in grid mode or 20 in list
	 * mode. At the first item with swipe-to-refresh on, fast scroll is turned off and the header
	 * restored. Elsewhere the header shows the first visible item's sort label.
	 */
	public void enableFastScroll(final AbsListView gallery)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final boolean fastScroll = !SDKHelper.isTV(this);
		gallery.setFastScrollEnabled(false);
		gallery.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			boolean track = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int newState)
			{
				// Collapse the tab helper once scrolling starts
				if (mLocalTabHelper != null && newState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					mLocalTabHelper.collapseForScroll();
				}
				if (!fastScroll)
					return;
				int grid_threshold = 30;
				if (LocalTabHelper.isList(getBaseContext()))
					grid_threshold = 20;
				if (newState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && gallery.getCount() > grid_threshold)
					track = true;
				else
				{
					track = false;
					fillSortHeader();
				}
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
			{
				if (!fastScroll)
					return;
				if (track)
				{
					if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true))
					{
						gallery.setFastScrollEnabled(false);
						fillSortHeader();
					}
					else
					{
						gallery.setFastScrollEnabled(true);
						final Object sr = gallery.getItemAtPosition(firstVisibleItem);
						if (sr instanceof SnapImage)
						{
							final String name = ((SnapImage) sr).getStringForSort(mCurrentSort);
							if (name != null)
							{
								updateScrollIndexLayout(name);
							}
						}
						else
							fillSortHeader();
					}
				}
			}
		});
	}

	/**
	 * Shows the sort label of the selected grid item while the grid has focus, and restores the
	 * normal header when nothing is selected or focus is elsewhere.
	 */
	public void showFastScrollPosition()
	{
		final GridView gv = (GridView) getListView();
		if (gv != null)
		{
			final int position = gv.getSelectedItemPosition();
			if (position < 0 || !gv.hasFocus())
			{
				fillSortHeader();
			}
			else
			{
				Object dateObject = gv.getItemAtPosition(position);
				if (dateObject instanceof SnapImage)
				{
					String label = ((SnapImage) dateObject).getStringForSort(mCurrentSort);
					if (label != null)
					{
						updateScrollIndexLayout(label);
					}
				}
				else
					fillSortHeader();
			}
		}
	}

	/**
	 * Empty here. The search, sort and trial layout listeners call it after each layout pass.
	 */
	public void recalculateHeaderSizes()
	{
	};

	/**
	 * Callers pass a sort code, not an item index. It returns true only for code 0 (name), which
	 * flips the arrow rule used by the header and sort sheet.
	 */
	public boolean reverseIndicator(int firstVisibleItem)
	{
		return firstVisibleItem == 0;
	}

}
