/*
 * Checks PhotoUtils' classification, URIs and file-name rules on real items from each source. The
 * local item comes from a file that the media store installed by TestMediaStore lists. The network
 * item comes from a temporary samba share, and the service item is built from JSON the way a cloud
 * listing would be. Each item's map is what the rules are run on.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.storage.Account;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * PhotoUtils' rules on the items the three sources make: which tab an item belongs to, its
 * URI, and the file names of its cached copies.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUtilsTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	private final Account account = new Account("token", "refresh", Long.MAX_VALUE);

	/**
	 * Keyed by title; an item whose title repeats replaces the earlier one.
	 */
	private Map<String, SnapImage> items(int type) throws Exception
	{
		Map<String, SnapImage> byName = new HashMap<>();
		for (SnapImage image : Bravazo.getInstance(context, account).getAlbums(context, 0, true, type))
			byName.put((String) image.get("title"), image);
		return byName;
	}

	@Test
	public void itemsOfEachSourceFollowItsRules() throws Exception
	{
		// The colon in the name is there to show that file names are conformed differently per
		// source.
		File photo = new File(Environment.getExternalStorageDirectory(), "Pictures/a:b.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] {1});
		TestMediaStore.install();
		shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// Clearing the local album caches makes this listing pick up the file and media store set
		// up just above.
		LoadLocalAlbums.clearCaches();
		SnapImage folder = items(PhotoUtils.TYPE_LOCAL).get("Pictures");
		// The first image of the Pictures folder, as the album screen opens it.
		HashMap<String, Object> local = Bravazo.getInstance(context, account).getImages(context, folder.toAlbum(), 0, true, null).get(0).m_data;
		assertEquals(PhotoUtils.TYPE_LOCAL, PhotoUtils.getType(local));
		assertTrue(PhotoUtils.isLocal(local) && PhotoUtils.isLocalType(local));
		assertFalse(PhotoUtils.isNetwork(local) || PhotoUtils.isService(local));
		assertEquals(PhotoUtils.IMAGE_URI + "/" + local.get("id"), PhotoUtils.uri(local));
		// For a local item the colon is replaced with an underscore.
		assertEquals("a_b.jpg", PhotoUtils.conformFilename("a:b.jpg", local, false));
		// Date and size arrive as Long values in the item map.
		assertTrue(local.get("date_long") instanceof Long && local.get("size") instanceof Long);

		Path share = Files.createTempDirectory("share");
		Files.write(share.resolve("clip.mp4"), new byte[] {1});
		try (SambaServer samba = new SambaServer(share, "pw"))
		{
			LoadSMBPhotos.makeActiveConnection(context, new SMBConnection(samba.host, SambaServer.SHARE, samba.user, samba.password, null));
			HashMap<String, Object> network = items(PhotoUtils.TYPE_NETWORK).get("clip.mp4").m_data;
			assertEquals(PhotoUtils.TYPE_NETWORK, PhotoUtils.getType(network));
			// A network item also counts as local, but not as of the local type.
			assertTrue(PhotoUtils.isLocal(network) && PhotoUtils.isNetwork(network) && PhotoUtils.isNetworkVideo(network));
			assertFalse(PhotoUtils.isLocalType(network) || PhotoUtils.isService(network));
			// The URI is built from the host with its port, the share name and the file name.
			assertEquals("smb://" + samba.host + "/photos/clip.mp4", PhotoUtils.uri(network));
		}

		JSONObject dropbox = new JSONObject().put("type", "photo").put("id", "/a:b.jpg").put("title", "a:b.jpg");
		HashMap<String, Object> service = SnapAlbumOperations.fromJSON(context, dropbox).m_data;
		assertTrue(PhotoUtils.isService(service));
		// isLocal is also called on the raw JSON here, not only on the built item.
		assertFalse(PhotoUtils.isLocal(dropbox) || PhotoUtils.isNetworkVideo(service));
		// Unlike the local item, a service item keeps the colon in its name.
		assertEquals("a:b.jpg", PhotoUtils.conformFilename("a:b.jpg", service, false));
	}
}
