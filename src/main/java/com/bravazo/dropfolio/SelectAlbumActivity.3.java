package com.bravazo.dropfolio;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalAlbums;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.WizardActivity;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
	private LocalTabHelper mLocalTabHelper = null;

	private Account m_account = null;
	private SnapAlbum m_contactAlbum = null;
	private String m_startingFolder = null;
	private View.OnClickListener mAccountsListener = null;

	/**
	 * There are three exclusive paths. With no account, open the connect wizard. If the stored
	 * grant is invalid, ask the user to log in again. Otherwise load the albums.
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
			// This handler is set before WizardActivity starts, and the wizard calls back through
			// it. Going back from the wizard finishes this activity too.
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
					// Returning true tells the wizard this dialog will call doConnect itself, so
					// write access can be asked about first. Returning false leaves the wizard to
					// go on by itself.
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
								// Cancelling counts as "no": it forces read-only and still
								// connects, so only the positive button keeps write access.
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
			// The shared re-login text names Google, so it is reworded for Dropbox here.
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
			// The forceRefresh extra reloads the tab that is currently active rather than reusing
			// what is already loaded.
			if (intent != null && intent.getBooleanExtra("forceRefresh", false))
			{
				populateList(true, LocalTabHelper.activeTab(this));
			}
			else
			{
				populateList();
			}
			// The slideshow auto-starts only on a fresh launch, so a recreated activity, such as
			// after rotation, does not restart it. TV is the exception and always starts it. The
			// setting must be on and the user entitled.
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
	 * This adds or removes the tab bar to match "enable_local_photos". It does nothing when the
	 * current state already matches, so calling it again is harmless.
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
				// The spacer keeps 128dp free at the end of the toolbar for the buttons on the
				// right.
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
					// Local and network tabs keep their own starting folder and default to "root".
					// The service tab reads the session's "startingLocation".
					m_startingFolder = LocalTabHelper.getLocalStartingLocation(SelectAlbumActivity.this, LocalTabHelper.TYPE_LOCAL, "root");
					// Empty the list before loading, so albums from the previous tab are not shown
					// while the new tab loads.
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
					// The label tries currentUser, then currentUserName, then the registered
					// email, then baseUser. The default account text is used only when all are
					// missing.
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
				@Override
				public void refresh()
				{
					populateList(true, LocalTabHelper.activeTab(SelectAlbumActivity.this));
				}
			});
			mLocalTabHelper.applyFloatingContentPadding(getListView());
		}
		else if (!supportLocal && mLocalTabHelper != null)
		{
			// Turning the feature off also drops the stored tab choice, along with the tab bar.
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove("local_tab");
			ed.apply();

			((Toolbar) findViewById(R.id.actionbar)).removeView(findViewById(com.bravazo.sharedlibrary.R.id.account_toolbar));
			mLocalTabHelper.remove();
			mLocalTabHelper = null;
		}
	}

	/**
	 * Shows the upload button only for a real service folder. Tapping it remembers that folder as
	 * the upload target and opens the photo picker.
	 */
	public void addUploadButton()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final String id = SDKHelper.getSessionString(this, "startingLocation", "");
		final String title = SDKHelper.getSessionString(this, "startingLocationLabel", "/");

		final SnapAlbum album = new SnapAlbum();
		// Only service photos store the id URI-encoded. The visibility test below still checks the
		// raw id.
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
				// With no current user the suffix is empty, so the keys become plain
				// "UploadGallery" and "UploadGalleryTitle".
				String serviceType = prefs.getString("currentUser", null);
				if (serviceType == null)
					serviceType = "";
				ed.putString("UploadGallery" + serviceType, (String) album.get("id"));
				ed.putString("UploadGalleryTitle" + serviceType, (String) album.get("title"));
				ed.apply();
				Intent picker = new Intent(SelectAlbumActivity.this, UploaderActivity.class);
				picker.putExtra("pickPhotos", true);
				// 202 is the request code this picker's result comes back with.
				startActivityForResult(picker, 202);
			}
		});
		// The button stays hidden on the network and local tabs and at the top level ("", "/" or
		// "root"). It is also hidden on TV, for other albums and in read-only mode.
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

}
