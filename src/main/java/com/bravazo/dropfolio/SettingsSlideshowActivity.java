package com.bravazo.dropfolio;

import android.os.Bundle;

/**
 * The slideshow settings screen (used in place of SettingsActivity by SCREENSPACE builds).
 */
public class SettingsSlideshowActivity extends AppCompatPreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the slideshow preferences.
	}
}
