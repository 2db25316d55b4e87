/*
 * Checks that DefaultSettings.restore clears the values the settings screens write and leaves the
 * account, trial start, lock and read-only entries alone, by seeding one key of each kind in the
 * default SharedPreferences and reading every key back after one call.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravazo.sharedlibrary.settings.DefaultSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsTest
{
	/** The settings of the settings screens go back to their defaults; sign-in, trial, read-only and lock stay. */
	@Test
	public void restoreResetsSettingsButKeepsAccountTrialReadOnlyAndLock()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// commit() writes synchronously, so restore sees all eight keys; two of them
		// (slideshowInterval, photo_cache_size) are settings to reset and the other six must
		// survive unchanged.
		prefs.edit().putString("slideshowInterval", "10").putBoolean("readonly", true).putString("readonlyPassword", "pw").putBoolean("pin", true).putString("photo_cache_size", "512")
				.putString("currentUser", "user@localhost").putLong("app_first_login", 1234L).putBoolean("lock", true).commit();

		// The checks below read the same default preferences the test seeded, so a key that
		// restore dropped shows up as absent.
		assertTrue(DefaultSettings.restore(activity));
		assertFalse(prefs.contains("slideshowInterval"));
		assertFalse(prefs.contains("photo_cache_size"));
		assertEquals("user@localhost", prefs.getString("currentUser", null));
		assertEquals(1234L, prefs.getLong("app_first_login", 0));
		assertTrue(prefs.getBoolean("lock", false));
		assertTrue(prefs.getBoolean("readonly", false));
		assertEquals("pw", prefs.getString("readonlyPassword", null));
		assertTrue(prefs.getBoolean("pin", false));
	}
}
