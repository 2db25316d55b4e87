/*
 * Checks the values the app reads at startup with no remote fetch: the XML defaults that
 * RemoteConfig serves, and two Constants values. Firebase must already be set up by the
 * application's start for these reads to work.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bravazo.dropfolio.Constants;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest
{
	/** The app's start installs the XML defaults: the code reads them, and unknown keys read as nothing. */
	@Test
	public void startupReadsDefaultsFromXml()
	{
		// Runs the work the application's start posted to the main looper before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
		// Crashlytics is usable once Firebase is set up; setting a key here must not throw.
		FirebaseCrashlytics.getInstance().setCustomKey("tab", "local");

		assertEquals(14, RemoteConfig.number("trial_days"));
		assertEquals(30, RemoteConfig.number("prefetch_thumbnails_count"));
		assertTrue(RemoteConfig.bool("natural_sort"));
		assertFalse(RemoteConfig.bool("iap_free"));
		assertNull(RemoteConfig.startupMessage());
		// A key missing from the defaults reads as 0.
		assertEquals(0, RemoteConfig.number("no_such_key"));
		assertEquals(5000, Constants.MAX_ALBUM_SIZE);
		// 1400 × 0x100000 bytes is 1400 MiB.
		assertEquals(1400L * 0x100000L, Constants.TV_RESERVE_FREE_SPACE);
	}
}
