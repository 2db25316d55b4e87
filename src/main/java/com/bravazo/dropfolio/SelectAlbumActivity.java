package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.LocalTabHelper;
import java.util.Timer;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener {
	private Account m_account = null;
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private int m_position = 0;
	private boolean m_categories = false;
	private boolean m_albumLaunch = false;
	private SnapImage[] m_albums = null;
	private EditText m_searchField = null;
	private SnapAlbum m_contactAlbum = null;
	private String m_startingFolder = null;
	private LocalTabHelper mLocalTabHelper;
	private SwipeRefreshLayout mSwipeLayout;
	int m_columnWidth = -1;
	public boolean foundNothing = false;
	public String foundPhotos = null;
	public String foundPictures = null;
	private Object mProgressLock = new Object();
	Timer mProgressTimer = new Timer();
	long mLastResume = 0L;

	public static void assignTheme(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		String theme = prefs.getString("theme", "0");
		// Users past the intro dialog who have not migrated yet get the dark theme
		if (!prefs.getBoolean("introDialog", true) && !prefs.getBoolean("migrated2021", false))
			theme = "20";

		// "0" follows the system setting, "10" forces light, and any other value, including the
		// forced "20", forces night mode.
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

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void sortSelected(BottomSheetDialog dialog, BottomSheetItem item, int which) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Picking a different sort always starts it ascending; only re-picking the active sort
		// flips the direction.
		boolean newReverse = false;
		// selecting the active sort again toggles its direction
		if (prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), 2) == which) {
			newReverse = !prefs.getBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), false);
		}

		SharedPreferences.Editor edit = prefs.edit();
		// Sort and direction are stored per active tab, so each tab keeps its own order.
		edit.putInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), which);
		edit.putBoolean(LocalTabHelper.reverseSortAlbumsVariable(this, LocalTabHelper.activeTab(this)), newReverse);
		// apply() updates the in-memory preferences at once, so fillSortHeader below already reads
		// the new sort and direction.
		edit.apply();
		
		fillSortHeader();
		new GetAlbumsAsyncTask(this, false, LocalTabHelper.activeTab(this)).execute();
	}

	/**
	 * Only the option matching the stored sort gets an arrow. The arrow points down when the
	 * reverse flag differs from reverseIndicator(which): not reversed with reverseIndicator false
	 * gives down, and reversed with it false gives up.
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
			// Resource 0 clears any arrow left on a non-active option.
			item.setImageResource(0);
		}
	}
	
	public void fillSortHeader() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sort = prefs.getInt(LocalTabHelper.sortAlbumsVariable(this, LocalTabHelper.activeTab(this)), 2);
		ImageView sortDirView = findViewById(R.id.sort_direction);
		TextView sortTitleView = findViewById(R.id.sort_title);
		sortTitleView.setTypeface(null, Typeface.NORMAL);

		// Only 0 and 2 set a title; any other stored value leaves the previous title text in
		// place.
		switch (sort) {
		case 0:
			sortTitleView.setText(R.string.name);
			break;
		case 2:
			sortTitleView.setText(R.string.date_updated);
			break;
		}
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
	
	int mCurrentSort = -1;

	private OnClickListener mAccountsListener = null;
	
	public void initHeader() {
		findViewById(R.id.sort_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("sort_button");
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						
				        final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				        View bottomLayout = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);

						if (SDKHelper.isTV(SelectAlbumActivity.this)) {
							// Padding is in pixels: a calibrate value of 10 gives 12 on every
							// side.
							int margin = prefs.getInt("calibrate", 0) + 2;
							bottomLayout.setPadding(margin, margin, margin, margin);
							View nestedLayout = bottomLayout.findViewById(R.id.nested_layout);
							if (nestedLayout != null)
								nestedLayout.setPadding(SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0, SDKHelper.scaleToDPI(SelectAlbumActivity.this, 8), 0);
						}
						
						bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
						((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
						((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);

				        BottomSheetItem option = bottomLayout.findViewById(R.id.sort_name);
						option.setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										sortSelected(dialog, (BottomSheetItem)v, 0);
										dialog.dismiss();
									}
								});
						// The indicator uses the stored preference, so the sheet shows the sort
						// that was active before this click.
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
				        // The sheet opens fully expanded rather than at its peek height.
				        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

						// Focus goes to the first option once the sheet is shown, so key
						// navigation starts inside the sheet.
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
		layoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("layout_button");
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    	// The old mode is read before it is flipped; the icon chosen below follows that
		    	// old value.
		    	boolean list = LocalTabHelper.isList(getBaseContext());
		    	LocalTabHelper.setList(getBaseContext(), !list);

				configView();
				// The button always shows the layout a click switches to: list mode shows the
				// thumbnails icon, grid mode the lists icon.
				if (list) {
					layoutButton.setImageResource(R.drawable.ic_lists);
				}
				else {
					layoutButton.setImageResource(R.drawable.ic_thumbnails);
				}
			}
		});
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Same mapping as the click handler, so the icon is right on first display.
		if (LocalTabHelper.isList(getBaseContext())){
			layoutButton.setImageResource(R.drawable.ic_thumbnails);
		} else {
			layoutButton.setImageResource(R.drawable.ic_lists);
		}
		// Sort title and arrow are filled from preferences each time the header is set up.
		fillSortHeader();
	}

}
