/*
 * A PreferenceActivity that sends its window, menu and lifecycle calls to one AppCompatDelegate,
 * made on first use. onCreate readies the delegate before the framework's own onCreate runs. The
 * later lifecycle callbacks pass to the delegate after the framework has handled them. Every
 * content view goes through the delegate, so it lands under the AppCompat action bar.
 */
package com.bravazo.dropfolio;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity with an AppCompat toolbar: every call that touches the window or the action
 * bar goes through an AppCompatDelegate, so the settings screens look like the rest of the app.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{
	/**
	 * The one delegate for this screen, made lazily by getDelegate and used by every forwarded
	 * call.
	 */
	private AppCompatDelegate mDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// installViewFactory must come before super.onCreate, so that views inflated from then on
		// become AppCompat widgets.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar()
	{
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar)
	{
		getDelegate().setSupportActionBar(toolbar);
	}

	/**
	 * Shows the toolbar's up arrow; the screens answer it (android.R.id.home) by finishing.
	 */
	public void enableBackButton()
	{
		ActionBar bar = getSupportActionBar();
		// Null when the screen has no action bar; the up arrow is then simply not shown.
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// The layout goes into the delegate's content area rather than straight into the window,
		// so the action bar stays above it.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// Keeps the AppCompat action bar's title in step with setTitle.
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		// The delegate owns the action bar, so it rebuilds the menu.
		getDelegate().invalidateOptionsMenu();
	}

	private AppCompatDelegate getDelegate()
	{
		// Made without a callback (null).
		if (mDelegate == null)
			mDelegate = AppCompatDelegate.create(this, null);
		return mDelegate;
	}
}
