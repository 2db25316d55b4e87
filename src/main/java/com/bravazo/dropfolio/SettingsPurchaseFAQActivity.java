/*
 * Shows the purchase FAQ list. It refreshes purchase state when created, inflates the purchase
 * preferences, and hides two entries when remote config marks the pro purchase as lifetime. Clicks
 * are passed by key to FAQUtils, and keys it does not handle go to default preference handling.
 * Pausing records app lock activity, and resuming reapplies the calibrated padding.
 */
package com.bravazo.dropfolio;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.FAQUtils;

public class SettingsPurchaseFAQActivity extends AppCompatPreferenceActivity
{
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // An empty title leaves the toolbar without text on this screen.
        setTitle("");
		
    	// Purchase state is refreshed each time the screen is created, before the toolbar and
    	// preferences are set up.
    	IAP.refreshPurchases(this);
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        enableBackButton();
        
		addPreferencesFromResource(R.layout.settings_purchase);
        // When "iap_pro_is_lifetime" is true, the business and oneTime entries are removed from
        // purchaseCategory. Otherwise every entry from the resource stays.
        if (RemoteConfig.bool("iap_pro_is_lifetime"))
        {
			Preference purchaseCategory = findPreference("purchaseCategory");
			((PreferenceCategory)purchaseCategory).removePreference(findPreference("business"));
			((PreferenceCategory)purchaseCategory).removePreference(findPreference("oneTime"));
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
		// Set in onPostCreate, after setContentView and inflation, so the list view exists and
		// gets a one-pixel gray divider.
		this.getListView().setDivider(new ColorDrawable(Color.GRAY));
		this.getListView().setDividerHeight(1);
    }
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// A true result from FAQUtils consumes the click. Unhandled keys fall through to the
		// default preference behaviour.
		if (FAQUtils.handlePreference(this, preference.getKey()))
			return true;
	    return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The toolbar's back arrow closes this screen.
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item); 
	}
	
	@Override
	protected void onPause()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Records a last-active time only when the app lock is enabled, after null-checking the
		// manager and its lock.
		if (prefs.getBoolean("lock", false))
		{
			LockManager lockManager = LockManager.getInstance();
			if (lockManager != null && lockManager.getAppLock() != null)
				lockManager.getAppLock().setLastActiveMillis();
		}
	    super.onPause();
	}
	
	@Override
	protected void onResume()
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View v = findViewById(R.id.mainLayout);
		if (v != null)
		{
			int margin = SDKHelper.scaleToDPI(this, 4);
			int padding = prefs.getInt("calibrate", 0);
			int tv = SDKHelper.isTV(this) ? SDKHelper.scaleToDPI(this, 8) : 0;
			// Same padding as the other settings screens: the 4 dp margin is left off the top
			// edge, and on TV the top also gets the scaled 8 dp.
			v.setPadding(margin + padding, padding + tv, margin + padding, margin + padding);
		}
		super.onResume();
	}
}
