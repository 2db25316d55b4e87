/*
 * Drives the app's file actions end to end under Robolectric and checks their effects on real
 * files. Each test opens screens through ActionsFixture, starts an action from a menu or
 * multi-select, then compares the files under root, which the Dropbox service serves, and under
 * the emulated DCIM folder. setUp must run before each test: it fills a fresh folder with photos,
 * starts the service over it, signs the app in and installs TestMediaStore, and tearDown stops the
 * service. The actions finish in the background, so tests poll with StandInAccount.waitUntil
 * before asserting. pickFolder and row drive the folder picker, and waitForError checks the dialog
 * shown when a request fails.
 */
package com.bravazo.dropfolio;

import static com.bravazo.dropfolio.ActionsFixture.bytes;
import static com.bravazo.dropfolio.ActionsFixture.confirm;
import static com.bravazo.dropfolio.ActionsFixture.dialog;
import static com.bravazo.dropfolio.ActionsFixture.files;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.TestMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import standin.DropboxStandIn;

/**
 * Save, share, move, copy, rename, delete and create folder (J23 to J28), each from the gallery's
 * or the thumbnails' menus and multi-select on the Dropbox stand-in's folders Beach (beach1.jpg,
 * beach2.jpg), Garden (garden1.jpg, garden2.jpg) and Snow (snow1.jpg).
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest
{
	/**
	 * JUnit makes a new temporary folder for each test and deletes it afterwards, so moves,
	 * renames and deletes in one test do not carry into the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The Robolectric application, whose content resolver and string resources the assertions
	 * compare against.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept only so tearDown can stop the service that setUp started.
	 */
	private DropboxStandIn standIn;
	/**
	 * Directory served as the Dropbox account, so the tests read Dropbox's state as plain files
	 * through dropbox(path).
	 */
	private File root;

	@Before
	public void setUp() throws Exception
	{
		// photos fills the new folder with the Beach, Garden and Snow albums and returns it as the
		// account root.
		root = StandInAccount.photos(folder.newFolder("dropbox"));
		standIn = StandInAccount.start(root);
		StandInAccount.signIn(app);
		TestMediaStore.install();
	}

	@After
	public void tearDown()
	{
		// Runs even when a test fails, because JUnit always calls @After methods.
		StandInAccount.stop(standIn);
	}

	private File dropbox(String path)
	{
		// For example, dropbox("Beach/beach1.jpg") is that photo's file under root.
		return new File(root, path);
	}

	private static File dcim(String path)
	{
		// The DCIM folder of the emulated external storage, where saves land. For example,
		// dcim("Garden/garden2.jpg") is the saved copy of that photo.
		return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM), path);
	}

	@Test
	public void savingAPhotoPutsItInTheAppsDcimFolderAndSaysSaved() throws Exception
	{
		// A single photo saved from the gallery goes to DCIM/dFolio, not to a folder named after
		// its album.
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Beach"), "beach1.jpg");
		ActionsFixture.overflow(gallery, R.id.action_export);
		// The save runs in the background, so waiting for the toast ensures the copy is complete
		// before the bytes are compared.
		StandInAccount.waitUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(bytes(dropbox("Beach/beach1.jpg")), bytes(dcim("dFolio/beach1.jpg")));
		// The media store dates it taken now (in milliseconds).
		Long taken = null;
		// Scans every insert the app made through the content resolver and keeps the DATE_TAKEN of
		// the beach1.jpg row. If several rows match, the last one wins.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements())
		{
			ContentValues row = insert.getContentValues();
			if ("beach1.jpg".equals(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME)))
				taken = row.getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN);
		}
		// Allows a minute of slack, so a row stamped 2000 ms before this check passes. If no row
		// matched, taken stays null and the check fails.
		assertTrue("taken " + taken, taken != null && Math.abs(System.currentTimeMillis() - taken) < 60000);
	}

	@Test
	public void savingSelectedPhotosOrAWholeAlbumPutsThemInTheAlbumsDcimFolder() throws Exception
	{
		ThumbnailActivity garden = ActionsFixture.thumbnails("Garden");
		// Multi-select with one photo saves only that photo, into a DCIM folder named after the
		// album.
		ActionsFixture.multiselect(garden, "garden2.jpg").getMenu().performIdentifierAction(R.id.exportMultiple, 0);
		// Equal lengths show the download has been fully written, so the byte comparison does not
		// read a partial file.
		StandInAccount.waitUntil(() -> dcim("Garden/garden2.jpg").length() == dropbox("Garden/garden2.jpg").length());
		assertEquals(Arrays.asList("garden2.jpg"), files(dcim("Garden")));
		assertArrayEquals(bytes(dropbox("Garden/garden2.jpg")), bytes(dcim("Garden/garden2.jpg")));

		ThumbnailActivity beach = ActionsFixture.thumbnails("Beach");
		// Saving a whole album from the overflow menu first asks for confirmation, and nothing is
		// saved until confirm().
		ActionsFixture.overflow(beach, R.id.action_export);
		assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.download_folder_sure), dialog().getContentView().getText().toString());
		confirm();
		// Waits for both the file count and the last file's full length, because a file can be
		// listed while it is still being written.
		StandInAccount.waitUntil(() -> files(dcim("Beach")).size() == 2 && dcim("Beach/beach2.jpg").length() == dropbox("Beach/beach2.jpg").length());
		assertEquals(Arrays.asList("beach1.jpg", "beach2.jpg"), files(dcim("Beach")));
		assertArrayEquals(bytes(dropbox("Beach/beach2.jpg")), bytes(dcim("Beach/beach2.jpg")));
	}

	@Test
	public void savingTheUntitledAlbumOfASearchPutsItsPhotosInTheDFolioFolder() throws Exception
	{
		ThumbnailActivity beach = ActionsFixture.thumbnails("Beach");
		// Searching "1" inside Beach opens a results screen with no album title, so its photos are
		// saved to DCIM/dFolio.
		shadowOf(beach).clickMenuItem(R.id.search);
		EditText field = beach.findViewById(R.id.searchField);
		field.setText("1");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Builds the results screen from the intent the search started.
		ThumbnailActivity found = Browse.thumbnails(shadowOf(beach).getNextStartedActivity());
		ActionsFixture.overflow(found, R.id.action_export);
		confirm();
		// Captured right after confirming, so the dialog closing marks the end of the save.
		MaterialDialog saving = dialog();
		StandInAccount.waitUntil(() -> !saving.isShowing());
		// Only beach1.jpg matched the search, so beach2.jpg must not be among the saved files.
		assertEquals(Arrays.asList("beach1.jpg"), files(dcim("dFolio")));
		assertArrayEquals(bytes(dropbox("Beach/beach1.jpg")), bytes(dcim("dFolio/beach1.jpg")));
	}

	@Test
	public void sharingHandsTheShareSheetStreamsOfThePhotosBytes() throws Exception
	{
		ThumbnailActivity thumbs = ActionsFixture.thumbnails("Beach");
		GalleryActivity gallery = ActionsFixture.gallery(thumbs, "beach2.jpg");
		// Clears activities started earlier, so the next started activity is the chooser from this
		// share.
		shadowOf(gallery).clearNextStartedActivities();
		ActionsFixture.overflow(gallery, R.id.action_share);
		// peek leaves the intent queued for the getNextStartedActivity call that follows.
		StandInAccount.waitUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		byte[] photo = bytes(dropbox("Beach/beach2.jpg"));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Reads the shared stream through the content resolver, as a receiving app would, and
		// compares it with the photo in Dropbox.
		assertArrayEquals(photo, ActionsFixture.read(app.getContentResolver().openInputStream(uri), photo.length));

		shadowOf(thumbs).clearNextStartedActivities();
		ActionsFixture.multiselect(thumbs, "beach1.jpg", "beach2.jpg").getMenu().performIdentifierAction(R.id.shareMultiple, 0);
		StandInAccount.waitUntil(() -> shadowOf(thumbs).peekNextStartedActivity() != null);
		send = shadowOf(thumbs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The first URI is matched to the first photo in the screen's own order, taken from
		// names(thumbs), rather than to a fixed name.
		photo = bytes(dropbox("Beach/" + ActionsFixture.names(thumbs).get(0)));
		assertArrayEquals(photo, ActionsFixture.read(app.getContentResolver().openInputStream(uris.get(0)), photo.length));
	}

	/** The move screen's folder, tapped, opens the folder picker; the folder named there is chosen. */
	private static void pickFolder(MoveActivity mover, String name) throws Exception
	{
		// The galleries spinner opens the picker on a touch rather than a click, so a raw
		// ACTION_DOWN at (1,1) is dispatched.
		Spinner spinner = mover.findViewById(R.id.galleries);
		long now = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// next returns the AlbumSelector activity that the touch started.
		AlbumSelector selector = ActionsFixture.next(mover, AlbumSelector.class);
		ListView list = selector.findViewById(android.R.id.list);
		// The picker loads its rows in the background and may open in another folder, where only
		// the up row leads toward name.
		StandInAccount.waitUntil(() -> row(list, name) >= 0 || row(list, "folderup") >= 0);
		// Goes up one level when name is not listed. One step is enough for the top-level folders
		// these tests pick.
		if (row(list, name) < 0)
			shadowOf(list).performItemClick(row(list, "folderup"));
		StandInAccount.waitUntil(() -> row(list, name) >= 0);
		shadowOf(list).performItemClick(row(list, name));
		// Select is pressed only after the label shows name and the selector's m_newFolder is set,
		// both of which follow the tap.
		StandInAccount.waitUntil(() -> name.equals(((TextView) selector.findViewById(R.id.folder)).getText().toString()) && selector.m_newFolder != null);
		selector.findViewById(R.id.select).performClick();
		// Hands the picker's result back to the move screen.
		ActionsFixture.returnResult(selector, mover);
	}

	/** The row of the picker's list whose title or id is name, or -1. */
	private static int row(ListView list, String name)
	{
		// Before the background load sets an adapter there are no rows, so the result is -1.
		if (list.getAdapter() == null)
			return -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			SnapImage item = (SnapImage) list.getAdapter().getItem(i);
			// Matching on title or id lets the same lookup find folders by title and the up row by
			// "folderup".
			if (name.equals(item.get("title")) || name.equals(item.get("id")))
				return i;
		}
		return -1;
	}

	@Test
	public void movingAPhotoToAFolderPickedInTheFolderPickerMovesItAndRefreshesTheAlbum() throws Exception
	{
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Beach"), "beach1.jpg");
		ActionsFixture.overflow(gallery, R.id.action_move);
		MoveActivity mover = ActionsFixture.next(gallery, MoveActivity.class);
		pickFolder(mover, "Garden");
		// The move starts only after a destination has been picked.
		mover.findViewById(R.id.move).performClick();
		StandInAccount.waitUntil(mover::isFinishing);
		// RESULT_OK, passed back to the gallery below, makes the gallery reload without the moved
		// photo.
		assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
		assertEquals(Arrays.asList("beach1.jpg", "garden1.jpg", "garden2.jpg"), files(dropbox("Garden")));
		assertEquals(Arrays.asList("beach2.jpg"), files(dropbox("Beach")));

		ActionsFixture.returnResult(mover, gallery);
		// Beach had two photos, so a count of 1 shows the gallery has dropped beach1.jpg and
		// selected the one left.
		StandInAccount.waitUntil(() -> gallery.getGallery().getAdapter().getCount() == 1);
		assertEquals("beach2.jpg", ((SnapImage) gallery.getGallery().getSelectedItem()).get("name"));
	}

	@Test
	public void copyingSelectedPhotosIntoAFolderMadeOnTheMoveScreenCopiesThem() throws Exception
	{
		ThumbnailActivity thumbs = ActionsFixture.thumbnails("Beach");
		ActionsFixture.multiselect(thumbs, "beach1.jpg", "beach2.jpg").getMenu().performIdentifierAction(R.id.copyMultiple, 0);
		MoveActivity mover = ActionsFixture.next(thumbs, MoveActivity.class);
		// When opened for a copy, the move screen's button shows copy_files.
		assertEquals(app.getString(R.string.copy_files), ((TextView) mover.findViewById(R.id.move)).getText().toString());

		// The create button opens CreateAlbumActivity, and the folder it returns with
		// RESULT_CREATED becomes the destination.
		mover.findViewById(R.id.create).performClick();
		CreateAlbumActivity create = ActionsFixture.next(mover, CreateAlbumActivity.class);
		((TextView) create.findViewById(R.id.title)).setText("Trips");
		create.findViewById(R.id.create).performClick();
		StandInAccount.waitUntil(create::isFinishing);
		assertEquals(Constants.RESULT_CREATED, shadowOf(create).getResultCode());
		ActionsFixture.returnResult(create, mover);

		mover.findViewById(R.id.move).performClick();
		StandInAccount.waitUntil(mover::isFinishing);
		assertEquals(Arrays.asList("beach1.jpg", "beach2.jpg"), files(dropbox("Trips")));
		// Copying leaves both originals in Beach.
		assertEquals(Arrays.asList("beach1.jpg", "beach2.jpg"), files(dropbox("Beach")));
		assertArrayEquals(bytes(dropbox("Beach/beach1.jpg")), bytes(dropbox("Trips/beach1.jpg")));
	}

	@Test
	public void renamingAPhotoKeepsItsExtensionAndRenamingAnAlbumRetitlesIt() throws Exception
	{
		ThumbnailActivity thumbs = ActionsFixture.thumbnails("Beach");
		GalleryActivity gallery = ActionsFixture.gallery(thumbs, "beach1.jpg");
		ActionsFixture.overflow(gallery, R.id.action_rename);
		// The dialog shows the name without its extension, and the extension is added back, so
		// "sunset" becomes sunset.jpg.
		assertEquals("beach1", dialog().getInputEditText().getText().toString());
		dialog().getInputEditText().setText("sunset");
		confirm();
		StandInAccount.waitUntil(() -> files(dropbox("Beach")).contains("sunset.jpg"));
		assertEquals(Arrays.asList("beach2.jpg", "sunset.jpg"), files(dropbox("Beach")));

		// Renaming the album renames its folder, so Beach is gone and both photos, including the
		// renamed one, are in Seaside.
		ActionsFixture.overflow(thumbs, R.id.action_rename);
		dialog().getInputEditText().setText("Seaside");
		confirm();
		StandInAccount.waitUntil(() -> "Seaside".equals(thumbs.getTitle().toString()));
		assertEquals(Arrays.asList("beach2.jpg", "sunset.jpg"), files(dropbox("Seaside")));
		assertFalse(dropbox("Beach").exists());
		// The thumbnails screen finishes with RESULT_LIGHT_REFRESH after its album is renamed.
		assertEquals(Constants.RESULT_LIGHT_REFRESH, shadowOf(thumbs).getResultCode());
	}

	@Test
	public void deletingAPhotoFromTheGalleryAfterTheConfirmDialogRemovesIt() throws Exception
	{
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Garden"), "garden1.jpg");
		ActionsFixture.overflow(gallery, R.id.action_delete);
		// The confirm dialog's title is the delete menu text, and nothing is removed until
		// confirm().
		assertEquals(app.getString(R.string.menu_delete), dialog().getTitleView().getText().toString());
		confirm();
		// Garden had two photos, so a count of 1 shows the gallery has dropped garden1.jpg.
		StandInAccount.waitUntil(() -> gallery.getGallery().getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("garden2.jpg"), files(dropbox("Garden")));
	}

	@Test
	public void deletingSelectedPhotosOrTheAlbumAfterTheConfirmDialogRemovesThem() throws Exception
	{
		ThumbnailActivity thumbs = ActionsFixture.thumbnails("Beach");
		ActionsFixture.multiselect(thumbs, "beach1.jpg", "beach2.jpg").getMenu().performIdentifierAction(R.id.deleteMultiple, 0);
		// The message carries the number of selected items, here 2.
		assertEquals("Are you sure you want to delete 2 item(s)?", dialog().getContentView().getText().toString());
		confirm();
		StandInAccount.waitUntil(() -> files(dropbox("Beach")).isEmpty());
		// Deleting every photo by selection keeps the empty folder. Only deleting the album itself
		// removes the folder, as Snow shows next.
		assertTrue(dropbox("Beach").isDirectory());

		ThumbnailActivity snow = ActionsFixture.thumbnails("Snow");
		ActionsFixture.overflow(snow, R.id.action_delete);
		confirm();
		StandInAccount.waitUntil(snow::isFinishing);
		assertFalse(dropbox("Snow").exists());
		// Deleting the album finishes the screen with RESULT_REFRESH.
		assertEquals(Constants.RESULT_REFRESH, shadowOf(snow).getResultCode());
	}

	@Test
	public void creatingAFolderFromTheMainScreenOrAnAlbumMakesItThere() throws Exception
	{
		SelectAlbumActivity main = ActionsFixture.main("Beach");
		// A folder made from the main screen lands at the top level. One made inside an album is
		// nested in it, as Garden/Roses shows below.
		ActionsFixture.overflow(main, R.id.action_new_folder);
		CreateAlbumActivity create = ActionsFixture.next(main, CreateAlbumActivity.class);
		((TextView) create.findViewById(R.id.title)).setText("Trips");
		create.findViewById(R.id.create).performClick();
		StandInAccount.waitUntil(create::isFinishing);
		assertTrue(dropbox("Trips").isDirectory());
		ActionsFixture.returnResult(create, main);
		// Once the result is returned, the main list reloads and includes Trips.
		StandInAccount.waitUntil(() -> ActionsFixture.position(main.getListView(), "Trips") >= 0);

		ThumbnailActivity thumbs = ActionsFixture.thumbnails("Garden");
		ActionsFixture.overflow(thumbs, R.id.action_new_folder);
		create = ActionsFixture.next(thumbs, CreateAlbumActivity.class);
		((TextView) create.findViewById(R.id.title)).setText("Roses");
		create.findViewById(R.id.create).performClick();
		StandInAccount.waitUntil(create::isFinishing);
		assertTrue(dropbox("Garden/Roses").isDirectory());
		ActionsFixture.returnResult(create, thumbs);
		StandInAccount.waitUntil(() -> ActionsFixture.names(thumbs).contains("Roses"));
	}

	@Test
	public void aNameClashShowsTheErrorAndChangesNothing() throws Exception
	{
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Beach"), "beach1.jpg");
		ActionsFixture.overflow(gallery, R.id.action_rename);
		// "beach2" plus the kept extension clashes with beach2.jpg, so the rename fails and the
		// error dialog appears.
		dialog().getInputEditText().setText("beach2");
		confirm();
		waitForError();
		assertEquals(Arrays.asList("beach1.jpg", "beach2.jpg"), files(dropbox("Beach")));

		// From the upload screen's new folder button: a blank name is refused, then one in use.
		Intent intent = new Intent(app, UploadDataActivity.class).putExtra("account", Account.restore(app))
			.putExtra("UploadData", new ArrayList<UploadData>(Arrays.asList(new UploadData())));
		// The upload screen is built directly with the account and one empty UploadData, which is
		// enough to reach its new folder button.
		UploadDataActivity upload = Robolectric.buildActivity(UploadDataActivity.class, intent).setup().get();
		upload.findViewById(R.id.create).performClick();
		CreateAlbumActivity create = ActionsFixture.next(upload, CreateAlbumActivity.class);
		// With the title left blank, the screen refuses at once with the error_notitle toast.
		create.findViewById(R.id.create).performClick();
		assertEquals(app.getString(R.string.error_notitle), ShadowToast.getTextOfLatestToast());
		((TextView) create.findViewById(R.id.title)).setText("Garden");
		// Garden already exists at the top level, so the create request fails and the screen stays
		// open.
		create.findViewById(R.id.create).performClick();
		waitForError();
		assertFalse(create.isFinishing());
		// The top level still holds only the three original folders.
		assertEquals(Arrays.asList("Beach", "Garden", "Snow"), files(root));
	}

	/** Waits for the error dialog the tasks show: the code's message, then Dropbox's reason. */
	private void waitForError() throws Exception
	{
		// Polls because the error dialog appears only after the background request has failed.
		StandInAccount.waitUntil(() -> app.getString(R.string.dialog_error).equals(dialog().getTitleView().getText().toString()) && dialog().isShowing());
		// Only the start of the message is fixed, the error_json text and a blank line. The
		// service's reason follows and varies.
		assertTrue(dialog().getContentView().getText().toString().startsWith(app.getString(R.string.error_json) + "\n\n"));
	}

	@Test
	public void aPhotoGoneFromDropboxIsNotSavedAndMovingOrDeletingItShowsTheError() throws Exception
	{
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Garden"), "garden1.jpg");
		// The file is removed after the gallery has loaded, so the screen still lists garden1.jpg.
		assertTrue(dropbox("Garden/garden1.jpg").delete());

		ActionsFixture.overflow(gallery, R.id.action_export);
		MaterialDialog saving = dialog();
		// The saving dialog closes without a Saved toast and without a file in DCIM/dFolio.
		StandInAccount.waitUntil(() -> !saving.isShowing());
		assertFalse(dcim("dFolio/garden1.jpg").exists());
		assertNotEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

		ActionsFixture.overflow(gallery, R.id.action_delete);
		confirm();
		waitForError();

		ActionsFixture.overflow(gallery, R.id.action_move);
		MoveActivity mover = ActionsFixture.next(gallery, MoveActivity.class);
		// Pressed without picking a folder. The move fails on the missing photo, so the error
		// shows and the screen stays open.
		mover.findViewById(R.id.move).performClick();
		waitForError();
		assertFalse(mover.isFinishing());
		// Garden is left as it was after the file was removed by hand.
		assertEquals(Arrays.asList("garden2.jpg"), files(dropbox("Garden")));
	}

	@Test
	public void withNoOtherFolderTheMoveScreenOffersOnlyClose() throws Exception
	{
		for (String gone : new String[] { "Garden", "Snow" })
		{
			// Files go first, because File.delete removes a directory only when it is empty.
			for (File photo : dropbox(gone).listFiles())
				photo.delete();
			dropbox(gone).delete();
		}
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Beach"), "beach1.jpg");
		ActionsFixture.overflow(gallery, R.id.action_copy);
		MoveActivity mover = ActionsFixture.next(gallery, MoveActivity.class);
		// With no other folder to offer, the label shows error_noalbums and the action button
		// becomes Close.
		assertEquals(app.getString(R.string.error_noalbums), ((TextView) mover.findViewById(R.id.locationLabel)).getText().toString());
		TextView close = mover.findViewById(R.id.move);
		assertEquals(app.getString(R.string.dialog_close), close.getText().toString());
		close.performClick();
		assertTrue(mover.isFinishing());
		// Closing sets RESULT_CANCELED and changes no files, so Beach alone remains.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mover).getResultCode());
		assertEquals(Arrays.asList("Beach"), files(root));
	}

	@Test
	public void readOnlyModeHidesNewFolderMoveCopyRenameAndDelete() throws Exception
	{
		// commit writes the preference synchronously, so screens built afterwards see readonly as
		// true.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("readonly", true).commit();
		// shown returns the given ids whose items are visible, so the empty list means new folder
		// is hidden on the main screen.
		assertEquals(Arrays.asList(), ActionsFixture.shown(ActionsFixture.main("Beach"), R.id.action_new_folder));

		ThumbnailActivity thumbs = ActionsFixture.thumbnails("Beach");
		assertEquals(Arrays.asList(R.id.action_export), ActionsFixture.shown(thumbs, R.id.action_new_folder, R.id.action_rename, R.id.action_delete, R.id.action_export));
		Menu menu = ActionsFixture.multiselect(thumbs, "beach1.jpg").getMenu();
		for (int hidden : new int[] { R.id.copyMultiple, R.id.moveMultiple, R.id.deleteMultiple })
			assertFalse(menu.findItem(hidden).isVisible());
		// Share and save stay visible in read-only mode.
		assertTrue(menu.findItem(R.id.shareMultiple).isVisible() && menu.findItem(R.id.exportMultiple).isVisible());
		// Cancelling ends multi-select so the gallery can then be opened from the same screen.
		menu.performIdentifierAction(R.id.cancel, 0);

		GalleryActivity gallery = ActionsFixture.gallery(thumbs, "beach1.jpg");
		assertEquals(Arrays.asList(R.id.action_share, R.id.action_export),
			ActionsFixture.shown(gallery, R.id.action_move, R.id.action_copy, R.id.action_rename, R.id.action_delete, R.id.action_share, R.id.action_export));
	}
}
