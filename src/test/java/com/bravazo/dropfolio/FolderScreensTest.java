package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.DropboxStandIn;

/**
 * The folder screens over the Dropbox source: the folder picker (J19, J20, J35, J38) browses into
 * folders and back up, returns the folder chosen and makes it the starting folder; the slideshow
 * folders screen (J13) chooses what the slideshow shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		File root = folder.newFolder("dropbox");
		new File(root, "Photos/Trips").mkdirs();
		new File(root, "Music").mkdirs();
		Files.write(new File(root, "Photos/Trips/beach.jpg").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(root, "Photos/cat.jpg").toPath(), new byte[] { 4, 5 });
		standIn = StandInAccount.start(root);
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	/** Runs the main looper until the list holds a row named name (the picker loads in the background). */
	static int waitForRow(ListView list, String name) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (list.getAdapter() != null)
			{
				for (int i = 0; i < list.getAdapter().getCount(); i++)
				{
					SnapImage item = (SnapImage) list.getAdapter().getItem(i);
					if (name.equals(item.get("title")) || name.equals(item.get("id")))
						return i;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no row " + name);
	}

	static void tap(ListView list, int position)
	{
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsingIntoFoldersAndBackUpReturnsTheFolderChosen() throws Exception
	{
		// As the move, upload and screensaver screens open it: the service's folders, from the top.
		Intent intent = new Intent(app, AlbumSelector.class);
		intent.putExtra("musicSourceType", LocalTabHelper.TYPE_SERVICE);
		intent.putExtra("path", "/");
		AlbumSelector picker = Robolectric.buildActivity(AlbumSelector.class, intent).setup().get();
		ListView list = picker.findViewById(android.R.id.list);

		tap(list, waitForRow(list, "Photos"));
		tap(list, waitForRow(list, "Trips"));
		// Inside Trips, the first row leads back up to Photos.
		tap(list, waitForRow(list, "folderup"));
		waitForRow(list, "Trips");

		picker.findViewById(R.id.select).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("/photos", shadowOf(picker).getResultIntent().getStringExtra("path"));
		assertEquals("Photos", shadowOf(picker).getResultIntent().getStringExtra("title"));
	}

	@Test
	public void theFolderChosenFromSettingsBecomesTheStartingFolder() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putInt(LocalTabHelper.selectAlbumVariable(app, LocalTabHelper.TYPE_SERVICE), 1).commit();
		// Settings, Display, "Starting folder".
		SettingsDisplayActivity display = Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get();
		SettingsScreensTest.click(display, "startingFolder");
		Intent intent = shadowOf(display).getNextStartedActivity();
		AlbumSelector picker = Robolectric.buildActivity(AlbumSelector.class, intent).setup().get();
		ListView list = picker.findViewById(android.R.id.list);

		tap(list, waitForRow(list, "Photos"));
		waitForRow(list, "cat.jpg");
		picker.findViewById(R.id.select).performClick();

		assertEquals("/photos", SDKHelper.getSessionString(app, "startingLocation", null));
		assertEquals("Photos", SDKHelper.getSessionString(app, "startingLocationLabel", null));
		// A new starting folder starts the slideshow's folder choice afresh.
		assertEquals(0, prefs.getInt(LocalTabHelper.selectAlbumVariable(app, LocalTabHelper.TYPE_SERVICE), -1));
	}

	@Test
	public void theFoldersCheckedAreTheOnesTheSlideshowShows() throws Exception
	{
		// The album screen's sheet, "Slideshow folders".
		SlideshowAlbumsActivity screen = Robolectric.buildActivity(SlideshowAlbumsActivity.class).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		tap(list, waitForRow(list, "Music"));
		List<SnapAlbum> shown = SelectAlbumActivity.buildSlideshowForTab(app, Bravazo.INSTANCE, LocalTabHelper.TYPE_SERVICE);
		assertEquals(1, shown.size());
		assertEquals("Music", shown.get(0).get("title"));

		// All folders again: both, and the top folder's own photos.
		screen.findViewById(R.id.allfolders).performClick();
		List<Object> titles = new ArrayList<Object>();
		for (SnapAlbum album : SelectAlbumActivity.buildSlideshowForTab(app, Bravazo.INSTANCE, LocalTabHelper.TYPE_SERVICE))
			titles.add(album.get("title"));
		assertTrue(titles.toString(), titles.contains("Music") && titles.contains("Photos"));
	}
}
