/*
 * Drives the music settings screen the way a user does and checks what it stores and shows. Taps
 * reach preference rows through the list adapter, and the resulting picker or dialog is answered
 * through Robolectric's activity shadow or main looper. The one test runs in a fixed order: choose
 * a folder for the default source, switch the source to this device, then choose a folder again.
 * Each step relies on the preferences left by the step before it.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravazo.dropfolio.AlbumSelector;
import com.bravazo.dropfolio.SettingsMusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The music settings screen (J14): the music folder of each source. */
@RunWith(RobolectricTestRunner.class)
public class MusicSettingsControllerTest {

	/** Taps the row of key in a settings screen as the user does. */
	static void tap(PreferenceActivity activity, String key) {
		// Only rows that are Preferences are matched by key. The first matching row is clicked
		// with its own position and id, which is how a real click reaches the preference's
		// handler.
		ListView list = activity.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				list.performItemClick(null, i, rows.getItemId(i));
				return;
			}
		}
		// Reaching the end of the adapter means the screen has no such row, so the test fails here
		// instead of carrying on.
		throw new AssertionError("no row " + key);
	}

	@Test
	public void theFolderOfEachSourceIsPickedAndShown() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Stored as text by an older version: moved to a boolean before the rows read it.
		prefs.edit().putString("music", "true").commit();
		// setup() takes the activity through its start, so the stored value must already be in
		// place before this line for the conversion to be checked.
		SettingsMusicActivity activity = Robolectric.buildActivity(SettingsMusicActivity.class).setup().get();
		assertTrue(prefs.getBoolean("music", false));
		ShadowActivity screen = shadowOf(activity);

		// The first folder tap goes to the source that is active before any switch, and its
		// location is read back under "dropbox".
		tap(activity, "musicFolder");
		ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
		assertEquals(AlbumSelector.class.getName(), picker.intent.getComponent().getClassName());
		// The result below is routed by this request code.
		assertEquals(206, picker.requestCode);
		screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path", "/Music/Jazz"));
		// The chosen path is stored URL-encoded as the location id, while the summary on the next
		// line shows it unencoded.
		assertEquals("%2FMusic%2FJazz", MusicUtils.getMusicLocation(activity, "dropbox").getId());
		assertEquals("/Music/Jazz", activity.findPreference("musicFolder").getSummary().toString());

		// The source list: "This device" (the dialog is laid out, then closes, on the next frames).
		tap(activity, "musicSource");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 of the source list is the "This device" entry.
		sources.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("local", MusicUtils.getSource(activity));
		// The local source has no folder yet, so the row falls back to its generic description.
		assertEquals(activity.getString(R.string.settings_musicpathdesc), activity.findPreference("musicFolder").getSummary().toString());

		tap(activity, "musicFolder");
		picker = screen.getNextStartedActivityForResult();
		// For the local source the folder tap opens the system tree picker instead of the album
		// selector.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2FPiano");
		screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), MusicUtils.getMusicLocation(activity, "local").getId());
		// The summary shows only the last segment of the tree path.
		assertEquals("Piano", activity.findPreference("musicFolder").getSummary().toString());
		// The selection key joins the source and its location id with '|'.
		assertEquals("local|" + tree, MusicUtils.getSelectionKey(activity));
	}
}
