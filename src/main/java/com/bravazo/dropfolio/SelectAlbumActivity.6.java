package com.bravazo.dropfolio;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.dropfolio.tasks.PreloadVideoTask;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.Logger;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SMBFile;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.VideoUtils;
import com.bravazo.sharedlibrary.WizardActivity;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;

import java.io.File;

/**
 * Lists albums and folders for the active tab, and routes results from the screens it starts back
 * into refreshes, login and review prompts.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
    private Account m_account = null;
    private Bravazo m_bravazo = null;
    private MaterialDialog m_progressDialog = null;
    private boolean m_categories = false;
    private EditText m_searchField = null;
    private SwipeRefreshLayout mSwipeLayout;
    private LocalTabHelper mLocalTabHelper;
    private String m_startingFolder = null;
    
    long	mLastResume = 0;
    
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	// Keeps the typed search text across a configuration change. Without a search field, the
    	// superclass value is kept instead.
    	if (m_searchField != null)
    		return m_searchField.getText().toString();
		return super.onRetainCustomNonConfigurationInstance();
	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Only the first grant result is checked. With no tab helper, this case falls through so
		// the superclass still receives the result.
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
    	if (getApplication() instanceof Application)
    		((Application)getApplication()).refreshLocale();

     	mLastResume = System.currentTimeMillis();
    	
    	// With no swipe layout the screen has not been built yet, so only the superclass resume
    	// runs.
    	if (mSwipeLayout == null)
    	{
    		super.onResume();
    		return;
    	}
    	// Clears static video state so a finished or abandoned playback is not treated as active.
    	PlayVideoTask.mActiveTask = null;
    	VideoActivity.mShowingVideo = false;
    	VideoActivity.sGalleryActivity = null;
    	checkTrial();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));
		View v = findViewById(R.id.mainLayout);
		if (v != null)
		{
			int calibrate = prefs.getInt("calibrate", 0);
			int top = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			
			// Calibration pads all four sides and TV adds a scaled top margin. For example,
			// calibrate 10 on TV gives a top of 10 plus the scaled 8.
			v.setPadding(calibrate, calibrate + top, calibrate, calibrate);
		}
        super.onResume();
        
    	if (getListAdapter() instanceof AlbumListAdapter)
    	{
			SnapImage[] albums = ((AlbumListAdapter)getListAdapter()).getAlbums(); 
			// Nothing is refreshed until a first album list exists.
			if (albums != null)
	        {
	        	String variable = LocalTabHelper.refreshVariable(this, LocalTabHelper.activeTab(this));
	        	// Local photos are reloaded on every resume. Remote albums reload only when
	        	// connected and the refresh rule allows it for the current count.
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
    	supportLocalPhotos();
    }
    
    /**
     * Selects the first adapter item whose "id" matches. A null id throws inside the try and is
     * only logged, and no match leaves the selection as it was.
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

	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
    	// These three steps run for every returning request, before any branch below.
    	addUploadButton();
    	checkTrial();
    	if (mLocalTabHelper != null)
			mLocalTabHelper.enableNetworkTab();
    	// Returns before sRestoreOnBack is cleared and before the superclass sees the result.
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
    	// Cleared for every other request so a stale id is not restored after a later screen.
    	GalleryActivity.sRestoreOnBack = null;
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
        	// Returns before the superclass sees the result.
        	showStartWizard();
        	return;
        }
    	else if (requestCode == 201) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	try 
	            {
	        		// Only reached when login returned RESULT_OK. If the account cannot be
	        		// restored, the activity closes.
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
			// The flag is cleared before asking so the review prompt shows at most once.
			if (ReviewUtils.reviewImmediate(this))
        	{
        		ReviewUtils.setReviewImmediate(this, false);
        		if (ReviewUtils.hasGooglePlayPrompt(this, SDKHelper.isTV(this)))
        		{
        			ReviewUtils.askGooglePlay(this, false);
        		}
        	}
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	// Service tabs use the session value and other tabs the local setting.
	    	// m_startingFolder starts null, so the first return here always repopulates.
	    	String startingFolder = SDKHelper.getSessionString(this, "startingLocation", "");
	    	if (!LocalTabHelper.isServicePhotos(this))
        		startingFolder = LocalTabHelper.getLocalStartingLocation(this, "root");
	    	// A changed starting folder rebuilds the whole list and skips the result-code handling
	    	// below.
	    	if (!startingFolder.equals(m_startingFolder))
    		{
    			Bravazo.log("starting folder: " + startingFolder + " does not match " + m_startingFolder + ", refreshing");
    			m_startingFolder = startingFolder;
    			populateList(true, LocalTabHelper.activeTab(this));	
    			return;
    		}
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
        		// With no refresh code, reload the albums the adapter already shows.
        		new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
        	}
    	}
        else if (requestCode == 204) {
	    	if (resultCode == Constants.RESULT_CREATED) {
		    	refresh();	
			}
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void checkLogging(Context context)
	{
    	// FORCE_DEBUG turns every debug flag on regardless of the preference.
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
	    	
	    	// When debugging is already on and the preference agrees, nothing changes. Otherwise
	    	// all four flags follow the preference.
	    	if (!Constants.DEBUG || !debugValue)
	    	{
	    		if (!debugValue)
	    		{
	    			// Turning debug off discards the collected log text.
	    			Logger.logBuilder = new StringBuilder();
	    		}
	    		
	       		Constants.DEBUG_EMAIL = debugValue;
	    		Constants.DEBUG = debugValue;
	    		SharedConstants.DEBUG_EMAIL = debugValue;
	    		SharedConstants.DEBUG = debugValue;
	    	}
    	}
	}
	
    public void launchAlbum(View view, SnapImage album)
    {
    	// A business upgrade prompt takes priority over the entitlement check, and either one
    	// stops the launch.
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
    	// This item id opens the contact list. Request 202 routes its return through the refresh
    	// branch.
    	if ("CONTACTLIST".equals(album.get("id")))
    	{
			Intent intent = new Intent();
	        intent.setClass(this, ContactListActivity.class);
	        intent.putExtra("account", m_bravazo.getAccount());
	        startActivityForResult(intent, 202);
    	}
    	else
    	{
	    	if (album instanceof SnapAlbum || album.isAlbum()) {
	        	Intent intent = new Intent();
	            intent.setClass(this, ThumbnailActivity.class);
	        	intent.putExtra("account", m_bravazo.getAccount());
	         	intent.putExtra("album", album instanceof SnapAlbum ? album : album.toAlbum());
	            // Albums open as thumbnails, also with request 202.
	            startActivityFromChild(this, intent, 202, ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	    	}
	    	else
	    	{
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    		// A single item opens inside a root album. When a starting folder is set, that
	    		// folder is the root's id and path.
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
						// SMB details are loaded into the album map first, then the path property
						// is cleared.
						album2.put(SMBFile.PROP_PATH, null);
					}
				}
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
							// With idmd5 set, the cached file name carries an .mp4 suffix.
							if (prefs.getBoolean("idmd5", false))
							{
								local +=".mp4";
							}
							boolean casting = CastActivity.isCasting();
							// While casting, a cached local file is never played, so playback goes
							// through PlayVideoTask.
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

				if (RemoteConfig.bool("video_preload_on_tap"))
				{
					try
					{
						// Preloading runs on Wi-Fi, or on any connection when cellular preload is
						// allowed. MPG/MPEG, VLC-handled files and casting are skipped.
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
		    	// The gallery opens at the root album and is told which image to select.
		    	intent.putExtra("selection", 0);
		    	intent.putExtra("selectedImage", (String)album.get("id"));
	        	
	            startActivityFromChild(this, intent, 202, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	    	}
	    }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		try
		{
			// If the cast menu fails to build, the non-cast menu is used. Both menus must contain
			// every item looked up below.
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
			// On TV these items are always shown with their titles, each with a leading space.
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
		// Settings shows only on TV, and search hides when the filter preference is off.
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
	
	public void onBackPressed()
	{
		GridView grid = (GridView) getListView();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Threshold positions: 1 in list mode, 5 otherwise. For example, grid position 5 or later
		// scrolls back to 0 instead of leaving.
		int idx = LocalTabHelper.isList(getBaseContext()) ? 1 : 5;

		// The time since the last resume is in milliseconds and is compared with the remote-config
		// value.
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
		// Requires m_searchField to be set.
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
}
