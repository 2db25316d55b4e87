/*
 * Signs in to StandInAccount's sample photos with introDialog off, then turns read-only mode on
 * from SettingsDisplayActivity. To do so it taps the readonly switch and confirms a password in
 * the MaterialDialog that opens. One test walks the main screen, the Beach album's thumbnails and
 * the gallery, checking that each overflow sheet hides its editing rows and the upload button is
 * gone. The other shows that cancelling or a wrong password keeps the mode on, while the right
 * password turns it off and brings the rows back. The boolean preference readonly holds the mode
 * and is asserted directly.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.DropboxStandIn;

/** J37: read-only mode set in Settings Display with a password, and what it hides. */
@RunWith(RobolectricTestRunner.class)
public class ReadOnlyTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric resets the application between tests, so these preferences start empty each
	 * time.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		// photos supplies the folder tree that the account serves, which must include a Beach
		// album.
		standIn = StandInAccount.start(StandInAccount.photos(folder.getRoot()));
		StandInAccount.signIn(app);
		// commit rather than apply, so the value is stored before any screen is built.
		prefs.edit().putBoolean("introDialog", false).commit();
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	/** Settings, Display, "Read-only": the switch tapped on the screen given; the password dialog it opens. */
	private static MaterialDialog tapReadOnly(SettingsDisplayActivity display)
	{
		// Clears the recorded dialogs, so getLatestDialog can only return the one this tap opens.
		ShadowDialog.reset();
		SettingsScreensTest.click(display, "readonly");
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	private static void answer(MaterialDialog dialog, String password, DialogAction button)
	{
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		// Idling afterwards runs whatever the click posts, such as the dismissal and the stored
		// preference change.
		dialog.getActionButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void turnOn(String password)
	{
		answer(tapReadOnly(Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get()), password, DialogAction.POSITIVE);
		// The password given here becomes the one needed to turn the mode off again.
		assertTrue(prefs.getBoolean("readonly", false));
	}

	/** Whether the row of the screen's overflow sheet is offered. */
	private static boolean offered(Activity screen, int row)
	{
		// Each call opens a fresh sheet and dismisses it before returning, so the next call finds
		// the new sheet as the latest dialog.
		shadowOf(screen).clickMenuItem(R.id.overflow);
		View sheet = ShadowDialog.getLatestDialog().findViewById(row);
		ShadowDialog.getLatestDialog().dismiss();
		// A hidden row stays in the sheet's layout, so its visibility is checked rather than its
		// presence.
		return sheet.getVisibility() == View.VISIBLE;
	}

	private SelectAlbumActivity mainScreen() throws Exception
	{
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		// setup returns before the albums arrive, so the screen is returned only once the list has
		// a row.
		StandInAccount.waitUntil(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
		return main;
	}

	@Test
	public void readOnlyHidesUploadNewFolderMoveCopyDeleteAndRename() throws Exception
	{
		turnOn("secret");

		SelectAlbumActivity main = mainScreen();
		assertFalse(offered(main, R.id.action_new_folder));
		assertFalse(offered(main, R.id.action_uploads));

		AbsListView list = main.getListView();
		int beach = 0;
		// Searches by title because Beach's position depends on the sample data and on sorting.
		while (!"Beach".equals(((SnapImage) list.getAdapter().getItem(beach)).get("title")))
			beach++;
		shadowOf(list).performItemClick(beach);
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		StandInAccount.waitUntil(() -> thumbs.getGridView().getAdapter() != null && thumbs.getGridView().getAdapter().getCount() > 0);
		// The upload button must be GONE, not merely INVISIBLE.
		assertEquals(View.GONE, thumbs.findViewById(R.id.uploadbutton).getVisibility());
		for (int row : new int[] { R.id.action_new_folder, R.id.action_delete, R.id.action_rename })
			assertFalse(thumbs.getResources().getResourceEntryName(row), offered(thumbs, row));

		shadowOf(thumbs.getGridView()).performItemClick(0);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(thumbs).getNextStartedActivity()).setup().get();
		// Waits for a selected photo so that the overflow rows belong to a shown image.
		StandInAccount.waitUntil(() -> gallery.getGallery() != null && gallery.getGallery().getSelectedItem() != null);
		for (int row : new int[] { R.id.action_copy, R.id.action_move, R.id.action_delete, R.id.action_rename })
			assertFalse(gallery.getResources().getResourceEntryName(row), offered(gallery, row));
	}

	@Test
	public void turningReadOnlyOffNeedsItsPassword() throws Exception
	{
		turnOn("secret");
		SettingsDisplayActivity display = Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get();
		// The same switch is checked after both dialogs, to show the on-screen state follows the
		// stored value.
		SwitchPreference readOnly = (SwitchPreference) display.findPreference("readonly");

		// Cancelled: still on.
		answer(tapReadOnly(display), "", DialogAction.NEGATIVE);
		assertTrue(prefs.getBoolean("readonly", false));
		assertTrue(readOnly.isChecked());

		// A wrong password leaves the dialog asking; the right one turns it off.
		MaterialDialog dialog = tapReadOnly(display);
		answer(dialog, "guess", DialogAction.POSITIVE);
		assertTrue(dialog.isShowing());
		answer(dialog, "secret", DialogAction.POSITIVE);
		assertFalse(dialog.isShowing());
		assertFalse(prefs.getBoolean("readonly", false));
		assertFalse(readOnly.isChecked());

		// A new main screen is built, so its sheet reflects the mode being off.
		SelectAlbumActivity main = mainScreen();
		assertTrue(offered(main, R.id.action_new_folder));
		assertTrue(offered(main, R.id.action_uploads));
	}
}
