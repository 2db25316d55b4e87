/*
 * Opens activities directly, each with a hand-built intent carrying the extras it reads, and
 * checks what they show or launch. The screens are contacts and comments, statistics, photo info,
 * search, download settings and the TV starting-location picker. setUp starts a DropboxStandIn,
 * signs in and restores the Account that most tests pass as the "account" extra; tearDown stops
 * the DropboxStandIn. text reads a TextView by id, and pressCenter presses and releases the D-pad
 * centre on whatever view has focus.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.bravazo.dropfolio.adapters.ContactListAdapter;
import com.bravazo.dropfolio.data.SmugStatistics;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapEXIF;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import standin.DropboxStandIn;

/**
 * The screens nothing in the program opens (J42, J43, J44 and the unreferenced ones): each opened
 * with the extras its code reads, showing what it makes of them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private Account account;

	@Before
	public void setUp() throws Exception
	{
		standIn = StandInAccount.start(StandInAccount.photos(folder.newFolder("box")));
		StandInAccount.signIn(app);
		// Restored after signIn, because the account it reads is the one signIn stored.
		account = Account.restore(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	private static String text(Activity activity, int id)
	{
		// Throws ClassCastException if the view with this id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The D-pad's center key on the focused view. */
	private static void pressCenter(Activity activity)
	{
		// Both down and up are sent, because an Android view performs its click for the centre key
		// when the key is released.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
	}

	@Test
	public void contactsAndCommentsShowTheEmptyAnswersOfTheAccount() throws Exception
	{
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, new Intent(app, ContactListActivity.class).putExtra("account", account)).setup().get();
		ListView list = contacts.findViewById(android.R.id.list);
		// The adapter is set only after the contacts load, so the test waits for it before
		// counting zero rows.
		StandInAccount.waitUntil(() -> list.getAdapter() != null);
		assertTrue(list.getAdapter() instanceof ContactListAdapter);
		assertEquals(0, list.getCount());

		// A photo's comments, as the image menu would ask for them.
		SnapAlbum album = new SnapAlbum();
		album.put("id", "/beach");
		SnapImage image = new SnapImage();
		// The id is the path /beach/beach1.jpg with its slashes URL-encoded as %2F.
		image.put("id", "%2Fbeach%2Fbeach1.jpg");
		image.put("title", "beach1.jpg");
		// CommentsActivity is launched from the contacts screen once the request finishes, so the
		// test polls that screen's record.
		ImageContextMenu.showImageComments(contacts, Bravazo.getInstance(app, account), album, image);
		StandInAccount.waitUntil(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
		// The title comes from the image's title, and with no comments the list's empty view is
		// shown.
		assertEquals("beach1.jpg", comments.getTitle().toString());
		assertEquals(0, ((ListView) comments.findViewById(android.R.id.list)).getCount());
		assertEquals(View.VISIBLE, comments.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void statsShowTheCountsGiven()
	{
		SmugStatistics stats = new SmugStatistics();
		// Only three counts are set; the large count is left alone and is shown as -1.
		stats.m_bytes = 2048;
		stats.m_hits = 17;
		stats.m_original = 3;
		StatsActivity screen = Robolectric.buildActivity(StatsActivity.class, new Intent(app, StatsActivity.class).putExtra("stats", stats)).setup().get();
		// The date field shows the current month formatted as MM-yyyy, so the expected value is
		// built the same way at run time.
		assertEquals(new SimpleDateFormat("MM-yyyy").format(new Date()), text(screen, R.id.date));
		assertEquals("2048", text(screen, R.id.bytes));
		assertEquals("17", text(screen, R.id.hits));
		assertEquals("3", text(screen, R.id.original));
		assertEquals("-1", text(screen, R.id.large));
	}

	@Test
	public void infoShowsTheFileAndExifDetails() throws Exception
	{
		File photo = folder.newFile("beach1.jpg");
		// A 64 by 48 blue bitmap saved as a JPEG at quality 90 gives ExifInterface a real image
		// file to write tags into.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
		exif.setAttribute(ExifInterface.TAG_MODEL, "EOS R5");
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
		exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
		// Only make, model, aperture and exposure are written; ISO and date stay unset, and their
		// rows are hidden below.
		exif.saveAttributes();

		SnapImage image = new SnapImage();
		image.put("name", "beach1.jpg");
		// 1,572,864 bytes is 1.5 × 1,048,576, so the size is expected to show as "1.5 MB".
		image.put("size", 1572864L);
		image.put("width", 640);
		image.put("height", 480);
		// SnapEXIF is built from the file after saveAttributes, so it carries the four tags just
		// written.
		Intent intent = new Intent(app, InfoActivity.class).putExtra("account", account).putExtra("image", image)
				.putExtra("EXIF", new SnapEXIF(photo.getAbsolutePath())).putExtra("filename", photo.getAbsolutePath());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		// The file named is the (blurred) picture at the top.
		assertNotNull(((ImageView) info.findViewById(R.id.image)).getDrawable());
		assertEquals("beach1.jpg", text(info, R.id.title));
		assertEquals("1.5 MB", text(info, R.id.size));
		assertEquals("640 x 480", text(info, R.id.dimensions));
		assertEquals("Canon EOS R5", text(info, R.id.camera));
		assertEquals("f/2.8", text(info, R.id.aperture));
		// The exposure is expected as the stored value with "s" appended, followed by the same
		// value in parentheses.
		assertEquals("0.004s (0.004)", text(info, R.id.exposureTime));
		assertEquals(View.GONE, info.findViewById(R.id.isoRow).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.dateModifiedRow).getVisibility());
	}

	@Test
	public void searchAndDownloadSettingsWorkOnTheAccountGiven()
	{
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("account", account)).setup().get();
		((EditText) search.findViewById(R.id.search)).setText("beach");
		// Searching launches ThumbnailActivity for a result, with an album whose id is DBSEARCH
		// followed by the query and whose tags are the query.
		search.findViewById(R.id.searchButton).performClick();
		ShadowActivity.IntentForResult results = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(ThumbnailActivity.class.getName(), results.intent.getComponent().getClassName());
		SnapAlbum query = (SnapAlbum) results.intent.getSerializableExtra("album");
		assertEquals("DBSEARCHbeach", query.get("id"));
		assertEquals("beach", query.get("tags"));

		DownloadSettingsActivity download = Robolectric.buildActivity(DownloadSettingsActivity.class, new Intent(app, DownloadSettingsActivity.class).putExtra("account", account)).setup().get();
		ListView albums = download.findViewById(android.R.id.list);
		List<Object> titles = new ArrayList<Object>();
		// The titles are collected and compared as a set, since the test does not fix the order of
		// the folders.
		for (int i = 0; i < albums.getCount(); i++)
			titles.add(((SnapAlbum) albums.getItemAtPosition(i)).get("title"));
		assertEquals(new HashSet<Object>(Arrays.asList("Beach", "Garden", "Snow")), new HashSet<Object>(titles));
		// Every folder starts selected; a tap deselects it and is stored.
		int garden = titles.indexOf("Garden");
		shadowOf(albums).performItemClick(garden);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The key ends with currentUser, or with "" if that is unset; after one tap the stored
		// string must equal Garden's id exactly.
		assertEquals(((SnapAlbum) albums.getItemAtPosition(garden)).get("id"), prefs.getString("syncAlbums" + prefs.getString("currentUser", ""), ""));
	}

	@Test
	@Config(qualifiers = "television")
	public void startingLocationPicksAFolderWithTheDpad()
	{
		// The stored starting location is the path the folder picker is expected to open at.
		SDKHelper.setSessionString(app, "startingLocation", "/beach");
		StartingLocationActivity screen = Robolectric.buildActivity(StartingLocationActivity.class, new Intent(app, StartingLocationActivity.class)).setup().get();
		TVSpinner galleries = screen.findViewById(R.id.galleries);
		// Focus has to be on the spinner so that the centre key opens AlbumSelector.
		galleries.requestFocus();
		pressCenter(screen);
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AlbumSelector.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals("/beach", picker.intent.getStringExtra("path"));

		// Returning a path selects an album whose title is that path, here /garden.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path", "/garden"));
		assertEquals("/garden", ((SnapAlbum) galleries.getSelectedItem()).get("title"));
		screen.findViewById(R.id.save).requestFocus();
		pressCenter(screen);
		// Saving stores the picked path as the session's starting location and closes the screen.
		assertEquals("/garden", SDKHelper.getSessionString(app, "startingLocation"));
		assertTrue(screen.isFinishing());
	}
}
