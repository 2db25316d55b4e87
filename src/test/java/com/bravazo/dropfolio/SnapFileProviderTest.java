/*
 * Checks that SnapFileProvider gives content URIs under the app's file provider authority for two
 * videos, one at the cache path Bravazo gives and one at the offline path SDKHelper gives, and
 * that reading each URI through the content resolver returns exactly the bytes written there.
 * assertServed writes the file, gets its URI and reads it back in 4 KB chunks.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Cached and offline videos handed to a video player as content URIs (J16).
 */
@RunWith(RobolectricTestRunner.class)
public class SnapFileProviderTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private void assertServed(File file, byte[] bytes) throws Exception
	{
		// The parent folders may not exist yet in a fresh data directory, so they are made first.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(bytes);
		}
		Uri uri = SnapFileProvider.getUriForFile(app, "com.bravazo.dropfolio.fileprovider", file);
		// The URI must be a content URI under the same authority it was asked for.
		assertEquals("content", uri.getScheme());
		assertEquals("com.bravazo.dropfolio.fileprovider", uri.getAuthority());
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		try (InputStream in = app.getContentResolver().openInputStream(uri))
		{
			byte[] buffer = new byte[4096];
			int n;
			// Reads until read returns -1; each chunk is written with its own length n, as the
			// last chunk is usually shorter than 4096.
			while ((n = in.read(buffer)) != -1)
				read.write(buffer, 0, n);
		}
		assertArrayEquals(bytes, read.toByteArray());
	}

	@Test
	public void cachedAndOfflineVideosGetContentUris() throws Exception
	{
		// The storage roots are kept in statics; each test has its own folders.
		SDKHelper.sDefaultDataDirectory = null;
		// Cleared so both are worked out again under this test's app, not taken from an earlier
		// test.
		SDKHelper.sDataDirectoryLocation = null;
		SnapImage video = new SnapImage();
		video.put("id", "id:clip.mp4");
		video.put("name", "clip.mp4");
		video.put("type", "video");
		// Where GalleryListAdapter and ThumbnailActivity look for a downloaded video.
		Bravazo bravazo = Bravazo.getInstance(app, new Account("token", "refresh", Long.MAX_VALUE));
		// The path the cached video is looked up at, for this video in album "id:album" with kind
		// "image".
		File cached = new File(bravazo.getImageFileURL(app, "id:album", video, "image"));
		assertServed(cached, new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		assertServed(SDKHelper.getOfflinePhotoFile(app, ".album/.clip/clip.mp4"), new byte[] { 1, 2, 3 });
	}
}
