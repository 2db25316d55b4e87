/*
 * Keeps decoded bitmaps in a byte-limited LRU memory cache keyed by string, usually a file path.
 * The limit is derived from the heap size and the device type each time the cache is rebuilt.
 * decodeFile reads through the cache, returning a stored bitmap or decoding and storing a new one.
 */
package com.bravazo.dropfolio.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.bravazo.dropfolio.Application;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.operations.Bravazo;

public class ImageCache
{
	public static final int MEMORY_CACHE_MAX_SIZE = 1024 * 1024 * 48; // 48MB
	public static final int TV_MEMORY_CACHE_MAX_SIZE = 1024 * 1024 * 32; // 32MB

	/**
	 * Replaced as a whole by clear, so rebuilding drops every entry.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache()
	{
		clear();
	}

	public void zero()
	{
		clear(true);
	}

	public void clear()
	{
		clear(false);
	}

	/**
	 * The limit is the heap size minus 128 MB, or an eighth of the heap when that is not positive,
	 * capped at 48 MB and at 32 MB on TV. Example: a 256 MB heap gives min(48, 128) = 48 MB, and a
	 * 128 MB heap gives 128/8 = 16 MB. With zero the limit becomes 1024 bytes.
	 */
	public void clear(boolean zero)
	{
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int sub = maxMemory - 1024 * 1024 * 128;

		if (sub <= 0)
			sub = maxMemory / 8;
		int cacheSize = Math.min(MEMORY_CACHE_MAX_SIZE, sub);
		if (Application.sInstance != null && Application.sInstance.getApplicationContext() != null)
		{
			if (SDKHelper.isTV(Application.sInstance.getApplicationContext()))
				cacheSize = Math.min(TV_MEMORY_CACHE_MAX_SIZE, cacheSize);
		}

		if (zero)
			cacheSize = 1024;

		Bravazo.log("Creating cache: " + cacheSize + " maxMemory: " + maxMemory);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				// Entries are counted in allocated bytes to match the byte limit; a 500x400
				// ARGB_8888 bitmap counts about 800,000 bytes.
				return value.getAllocationByteCount();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap)
			{
			}
		};
	}

	public void put(String key, Bitmap bitmap)
	{
		// A null bitmap removes the key. Bitmaps 600 pixels wide or more are not stored, so they
		// are decoded again on every request.
		if (bitmap == null)
		{
			mMemoryCache.remove(key);

		}
		else if (bitmap.getWidth() < 600)
		{
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap get(String key)
	{
		return mMemoryCache.get(key);
	}

	public void remove(String key)
	{
		mMemoryCache.remove(key);
	}

	/**
	 * True until this cache instance has evicted anything, that is, until it has once been full.
	 */
	public boolean hasRoomForPrefetch()
	{
		return mMemoryCache.evictionCount() == 0;
	}

	/**
	 * Derived from the current cache object, which clear replaces.
	 */
	public int getCacheId()
	{
		return mMemoryCache.hashCode();
	}

	public Bitmap decodeFile(String path)
	{
		return decodeFile(path, null);
	}

	public Bitmap decodeFile(String path, BitmapFactory.Options options)
	{
		Bitmap b = get(path);
		if (b != null)
			return b;
		if (options == null)
			options = new BitmapFactory.Options();
		// The first pass reads only the bounds into outWidth and outHeight. A caller's
		// inSampleSize, such as 4 to decode a quarter of each side, is kept, and values below 1
		// are raised to 1.
		options.inJustDecodeBounds = true;
		if (options.inSampleSize < 1)
			options.inSampleSize = 1;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		addInBitmapOptions(options);
		b = BitmapFactory.decodeFile(path, options);
		// The result is stored under path even when decoding fails; put then just removes the key.
		put(path, b);
		return b;
	}

	private void addInBitmapOptions(BitmapFactory.Options options)
	{
		// inBitmap reuse needs mutable bitmaps, so each decode here asks for one.
		options.inMutable = true;

		Bitmap inBitmap = getBitmapFromReusableSet(options);
		if (inBitmap != null)
		{
			options.inBitmap = inBitmap;
		}
	}

	private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions)
	{
		int width = targetOptions.outWidth / targetOptions.inSampleSize;
		int height = targetOptions.outHeight / targetOptions.inSampleSize;
		int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
		return byteCount <= candidate.getAllocationByteCount();
	}

	private static int getBytesPerPixel(Bitmap.Config config)
	{
		if (config == Bitmap.Config.ARGB_8888)
		{
			return 4;
		}
		else if (config == Bitmap.Config.RGB_565)
		{
			return 2;
		}
		else if (config == Bitmap.Config.ARGB_4444)
		{
			return 2;
		}
		else if (config == Bitmap.Config.ALPHA_8)
		{
			return 1;
		}
		return 1;
	}

	private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options)
	{
		return null;
	}
}
