package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.SDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class PhotoCacheTest
{
	private static final long MB = 1024L * 1024L;

	/** A new install keeps photos in the cache; over the size set in the settings, the oldest go first. */
	@Test
	public void cacheOverItsLimitLosesTheOldestPhotos() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(SDKHelper.usesPhotoCacheStorage(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("photo_cache_size", "512").commit();

		File oldest = photo(context, ".album1/a.jpg", 200, 1_000_000L);
		File middle = photo(context, ".album2/b.jpg", 200, 2_000_000L);
		File newest = photo(context, ".album1/c.jpg", 200, 3_000_000L);

		assertEquals(200 * MB, SDKHelper.ensurePhotoCacheSize(context));
		assertFalse(oldest.exists());
		assertTrue(middle.exists() && newest.exists());
		// Within the limit nothing more goes.
		assertEquals(0, SDKHelper.ensurePhotoCacheSize(context));
		// Room kept free for a coming download counts against the limit.
		assertEquals(200 * MB, SDKHelper.ensurePhotoCacheSize(context, 200 * MB));
		assertFalse(middle.exists());
		assertTrue(newest.exists());
	}

	/** A sparse file of the given size (nothing is written) in the photo cache. */
	private static File photo(Context context, String name, long megabytes, long modified) throws Exception
	{
		File file = SDKHelper.getPhotoFile(context, name);
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			raf.setLength(megabytes * MB);
		}
		file.setLastModified(modified);
		return file;
	}
}
