package com.bravazo.sharedlibrary;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.bravazo.dropfolio.SettingsVLCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which videos play in the app and which go to VLC (J16), as set in the VLC settings screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {
	@Test
	public void vlcPlaysTheTypesTickedWhileAllowed() {
		SettingsVLCActivity activity = Robolectric.buildActivity(SettingsVLCActivity.class).setup().get();
		assertFalse(VideoUtils.isVLC(activity, "clip.AVI"));
		assertTrue("only VLC plays WMV", VideoUtils.isVLC(activity, "clip.wmv"));

		MusicSettingsControllerTest.tap(activity, "allowVLC");
		assertFalse("AVI not ticked yet", VideoUtils.isVLC(activity, "clip.AVI"));
		MusicSettingsControllerTest.tap(activity, "vlcAVI");
		assertTrue(VideoUtils.isVLC(activity, "clip.AVI"));
		assertFalse(VideoUtils.isVLC(activity, "clip.flv"));
		assertFalse(VideoUtils.isVLC(activity, "noextension"));

		MusicSettingsControllerTest.tap(activity, "allowVLC");
		assertFalse("VLC no longer allowed", VideoUtils.isVLC(activity, "clip.AVI"));
		// The older all-videos switch of the display settings.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("usevlc", true).commit();
		assertTrue(VideoUtils.isVLC(activity, "clip.flv"));
	}
}
