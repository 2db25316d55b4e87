/*
 * Checks that DfolioShareMediaSource.grant turns a local photo into a content URI served by
 * ShareMediaProvider. The provider then reports its type, name and size and streams its bytes.
 * localPhoto writes the bytes to the cache folder and describes them as a local SnapImage, and
 * read drains the provider's stream with a deadline. The send intents built from grants carry the
 * URIs and the read-permission flag. A URI under the provider's authority that no grant made
 * throws FileNotFoundException when it is opened.
 */
package com.bravazo.dropfolio.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.bravazo.dropfolio.ShareMediaProvider;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.sharedlibrary.PhotoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Sharing photos with other apps (J24): DfolioShareMediaSource's grants through ShareMediaProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class DfolioShareMediaSourceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** A photo on this device, its bytes in a file. */
	private SnapImage localPhoto(String name, byte[] bytes) throws Exception
	{
		File file = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(bytes);
		}
		SnapImage image = new SnapImage();
		image.put("id", "7");
		image.put("name", name);
		image.put("type", "photo");
		// Marking the image local, with a file URI, makes the grant read the bytes from that file.
		image.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
		image.put("uri", Uri.fromFile(file).toString());
		// The size is stored as a long so it matches the byte count the query's SIZE column is
		// checked against.
		image.put("size", (long) bytes.length);
		return image;
	}

	/**
	 * Reads expected bytes. Robolectric's pipe is a file, so its reader may meet the end before the
	 * provider's thread has written everything: it reads on until all came or 5 s passed.
	 */
	private static byte[] read(InputStream in, int expected) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long end = System.currentTimeMillis() + 5000;
		// A read of 0 or -1 does not end the loop; it waits 10 ms and tries again until the
		// expected count arrives or the deadline passes. For 200000 bytes and full 8192-byte
		// reads, that is 25 reads.
		while (out.size() < expected && System.currentTimeMillis() < end)
		{
			int read = in.read(buffer);
			if (read > 0)
				out.write(buffer, 0, read);
			else
				Thread.sleep(10);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void aGrantStreamsThePhotoWithItsTypeNameAndSize() throws Exception
	{
		// 200000 bytes need many 8192-byte buffers, so the stream must arrive in chunks. Seed 1
		// makes the bytes the same on every run.
		byte[] bytes = new byte[200000];
		new Random(1).nextBytes(bytes);
		ShareMediaProvider.Grant grant = DfolioShareMediaSource.grant(app, localPhoto("IMG_1.JPG", bytes));

		ContentResolver resolver = app.getContentResolver();
		assertEquals("content", grant.uri.getScheme());
		assertEquals(ShareMediaProvider.AUTHORITY, grant.uri.getAuthority());
		assertEquals("image/jpeg", resolver.getType(grant.uri));
		try (Cursor cursor = resolver.query(grant.uri, null, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
			assertEquals("IMG_1.JPG", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertArrayEquals(bytes, read(resolver.openInputStream(grant.uri), bytes.length));
	}

	@Test
	public void sendIntentsCarryTheUrisWithReadPermission() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareMediaProvider.Grant photo = DfolioShareMediaSource.grant(app, localPhoto("a.jpg", new byte[] { 1 }));
		ShareMediaProvider.Grant png = DfolioShareMediaSource.grant(app, localPhoto("b.png", new byte[] { 2 }));

		Intent one = ShareMediaProvider.buildSendIntent(activity, photo);
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals("image/jpeg", one.getType());
		assertEquals(photo.uri, one.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(photo.uri, one.getClipData().getItemAt(0).getUri());

		Intent two = ShareMediaProvider.buildSendMultipleIntent(activity, new ArrayList<ShareMediaProvider.Grant>(Arrays.asList(photo, png)));
		assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
		assertEquals("image/*", two.getType());
		assertEquals(Arrays.asList(photo.uri, png.uri), two.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals(2, two.getClipData().getItemCount());
		assertTrue((two.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void anUngrantedUriOpensNothing() throws Exception
	{
		// The path has the shape of a granted item, but no grant produced it.
		Uri forged = Uri.parse("content://" + ShareMediaProvider.AUTHORITY + "/00000000-0000-0000-0000-000000000000/x.jpg");
		try
		{
			app.getContentResolver().openInputStream(forged);
			fail("opened an ungranted item");
		}
		catch (FileNotFoundException expected)
		{
		}
	}
}
