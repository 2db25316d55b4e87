/*
 * Puts five small files under Robolectric's external storage, installs TestMediaStore so the media
 * store lists them, grants READ_MEDIA_IMAGES and clears the LoadLocalAlbums caches before each
 * test. Albums and their contents are then read through Bravazo with a local-type request and
 * keyed by title in a TreeMap, so the checks compare sorted name lists. The tests cover the flat
 * folder list, the tree view of a volume, a denied permission, and rename then delete through
 * PhotoUtils on the real files.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

/**
 * The device tab (J7): the folders and photos a test puts on external storage, where the
 * media store shows them, as the album screen lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotosTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	private final Account account = new Account("token", "refresh", Long.MAX_VALUE);
	private final File storage = Environment.getExternalStorageDirectory();

	@Before
	public void putPhotosOnTheDevice() throws Exception
	{
		// notes.txt is not media, so Download must not become an album; Camera holds a photo and a
		// video, and Day2 is nested in Trip.
		for (String name : new String[] {"DCIM/Camera/IMG_1.jpg", "DCIM/Camera/VID_1.mp4", "Pictures/Trip/beach.jpg",
				"Pictures/Trip/Day2/sea.png", "Download/notes.txt"})
		{
			File file = new File(storage, name);
			file.getParentFile().mkdirs();
			// Each file holds only three bytes; the listing comes from the media store, not from
			// decoding the images.
			Files.write(file.toPath(), new byte[] {1, 2, 3});
		}
		TestMediaStore.install();
		shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// Cached album lists are cleared, so each test sees only this setup.
		LoadLocalAlbums.clearCaches();
	}

	private TreeMap<String, SnapImage> byTitle(SnapImage[] images)
	{
		// TreeMap orders keys by string order, with capitals first, so "Day2" sorts before
		// "beach.jpg".
		TreeMap<String, SnapImage> titles = new TreeMap<>();
		for (SnapImage image : images)
			titles.put((String) image.get("title"), image);
		return titles;
	}

	private TreeMap<String, SnapImage> albums() throws Exception
	{
		return byTitle(Bravazo.getInstance(context, account).getAlbums(context, 0, true, PhotoUtils.TYPE_LOCAL));
	}

	private TreeMap<String, SnapImage> children(SnapImage album) throws Exception
	{
		List<SnapImage> list = Bravazo.getInstance(context, account).getImages(context, (SnapAlbum) album, 0, true, null);
		return byTitle(list.toArray(new SnapImage[0]));
	}

	@Test
	public void listsTheDevicesFoldersAndPhotos() throws Exception
	{
		TreeMap<String, SnapImage> albums = albums();
		// The flat list shows every folder that directly holds media, including the nested Day2,
		// and leaves out Download.
		assertEquals("[Camera, Day2, Trip]", albums.keySet().toString());

		TreeMap<String, SnapImage> camera = children(albums.get("Camera"));
		assertEquals("[IMG_1.jpg, VID_1.mp4]", camera.keySet().toString());
		assertEquals("photo", camera.get("IMG_1.jpg").get("type"));
		assertEquals("video", camera.get("VID_1.mp4").get("type"));
		assertEquals("[Day2, beach.jpg]", children(albums.get("Trip")).keySet().toString());
	}

	@Test
	public void aVolumeShownAsATreeListsItsTopFolders() throws Exception
	{
		LoadLocalAlbums.setActiveStorage(context, storage.getPath());
		// Tree mode is turned on per volume by two keys ending in the encoded storage path.
		// apply() updates the in-memory preferences at once, so the read that follows sees the
		// change.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_tree_override" + android.net.Uri.encode(storage.getPath()), true)
				.putBoolean("use_tree_" + android.net.Uri.encode(storage.getPath()), true).apply();
		TreeMap<String, SnapImage> albums = albums();
		// As a tree, only the top folders with media below them appear; Download does not.
		assertEquals("[DCIM, Pictures]", albums.keySet().toString());
		assertEquals("[Trip]", children(albums.get("Pictures")).keySet().toString());
	}

	@Test
	public void nothingIsListedWithoutThePermission() throws Exception
	{
		// Denying the permission overrides the grant made in @Before.
		shadowOf(context).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		assertTrue(albums().isEmpty());
	}

	@Test
	public void renameAndDeleteChangeTheDevicesFiles() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		SnapImage beach = children(albums().get("Trip")).get("beach.jpg");
		// The rename moves the file on disk.
		assertTrue(PhotoUtils.rename(activity, beach.m_data, "shore.jpg"));
		assertTrue(new File(storage, "Pictures/Trip/shore.jpg").exists());

		// The album is read again so the entry carries the new name's data.
		SnapImage shore = children(albums().get("Trip")).get("shore.jpg");
		assertTrue(PhotoUtils.delete(activity, shore.m_data));
		assertFalse(new File(storage, "Pictures/Trip/shore.jpg").exists());
	}
}
