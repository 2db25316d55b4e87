/*
 * Opens the display settings and follows the slideBackground row's intent to
 * SlideBackgroundSettingsActivity. It picks the second choice there and checks that "blur" is
 * stored and, once the settings screen has paused and resumed, shown as the row's summary.
 */
package com.bravazo.sharedlibrary.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bravazo.dropfolio.SettingsDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The photo background row of the display settings and its choice screen (J38).
 */
@RunWith(RobolectricTestRunner.class)
public class ChoiceSettingsActivityTest
{
	@Test
	@SuppressWarnings("deprecation")
	public void aBackgroundPickedOnItsScreenIsStoredAndShownInTheSettings()
	{
		// The controller is kept so the settings screen can be paused and resumed later.
		ActivityController<SettingsDisplayActivity> controller = Robolectric.buildActivity(SettingsDisplayActivity.class).setup();
		SettingsDisplayActivity settings = controller.get();
		Preference row = settings.findPreference("slideBackground");
		assertEquals("The background shown around photos that do not fill the screen", row.getSummary().toString());

		Intent opened = row.getIntent();
		assertEquals(SlideBackgroundSettingsActivity.class.getName(), opened.getComponent().getClassName());
		SlideBackgroundSettingsActivity screen = Robolectric.buildActivity(SlideBackgroundSettingsActivity.class, opened).setup().get();
		// The list is found by position: the second child of the content view's first child.
		ListView list = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// With nothing stored yet, the first choice is the checked one.
		assertEquals(0, list.getCheckedItemPosition());
		shadowOf(list).performItemClick(1);
		assertTrue(screen.isFinishing());
		assertEquals("blur", PreferenceManager.getDefaultSharedPreferences(settings).getString("slideBackground", null));

		// Pausing and resuming stands for returning from the choice screen before the summary is
		// read again.
		controller.pause().resume();
		assertEquals("The photo, blurred", row.getSummary().toString());
	}
}
