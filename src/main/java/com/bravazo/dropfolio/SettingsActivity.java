package com.bravazo.dropfolio;

import android.os.Bundle;

/**
 * The settings hub (extras "account" and, from the gallery, "gallery"): leads to the display,
 * download and sync, music, support, purchase and VLC settings screens.
 */
public class SettingsActivity extends AppCompatPreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the list of settings screens.
	}
}
