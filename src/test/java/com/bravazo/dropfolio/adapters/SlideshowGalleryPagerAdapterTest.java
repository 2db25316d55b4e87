/*
 * Checks the pages SlideshowGalleryPagerAdapter builds for three albums holding 2, 0 and 3 photos.
 * The adapter makes one placeholder image per photo, and pages() reads each placeholder's album
 * and index back while checking its id and page number. With random order on, the pages are
 * shuffled, and the order list handed to the constructor lets a new adapter repeat an earlier
 * shuffle. With random order off, the albums' photos follow one another, and setImage puts a
 * loaded image in a placeholder's place.
 */
package com.bravazo.dropfolio.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The pages of a multi-album slideshow (J13).
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowGalleryPagerAdapterTest
{
	private static SnapAlbum album(String id, int photos)
	{
		SnapAlbum album = new SnapAlbum();
		album.put("id", id);
		album.put("sphotos", photos);
		return album;
	}

	/**
	 * The first test sets c to 4 photos; JUnit 4 builds a new test instance for each test method,
	 * so every test starts from 2, 0 and 3 again.
	 */
	private final SnapAlbum a = album("a", 2), empty = album("e", 0), c = album("c", 3);
	private final SnapAlbum[] albums = { a, empty, c };

	private GalleryActivity gallery(boolean random)
	{
		// The activity is built but not set up; it only serves as the context and preference
		// holder for the adapter.
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("slideshowRandom", random).commit();
		return activity;
	}

	/** "album id/aindex" of each page, checking each placeholder's page. */
	private static List<String> pages(SlideshowGalleryPagerAdapter adapter)
	{
		List<String> pages = new ArrayList<String>();
		List<SnapImage> images = adapter.getListAdapter().getImages();
		for (int page = 0; page < adapter.getCount(); ++page)
		{
			SnapImage image = images.get(page);
			assertEquals("0", image.get("id"));
			// A placeholder's tindex is its page, so page 3 holds tindex 3 whatever album it came
			// from.
			assertEquals(page, image.get("tindex"));
			pages.add(adapter.getAlbumForPosition(page).get("id") + "/" + image.get("aindex"));
		}
		return pages;
	}

	@Test
	public void randomPagesCoverEveryPhotoOnceAndARestartKeepsTheirOrder()
	{
		GalleryActivity activity = gallery(true);
		SlideshowGalleryPagerAdapter adapter = new SlideshowGalleryPagerAdapter(activity, albums, null);
		List<String> pages = pages(adapter);
		assertEquals(5, pages.size());
		assertEquals(new HashSet<String>(Arrays.asList("a/0", "a/1", "c/0", "c/1", "c/2")), new HashSet<String>(pages));
		// Five pages run from 0 to 4, so position 5 lies past the end and maps to no album.
		assertNull(adapter.getAlbumForPosition(5));

		// Passing the first adapter's order makes the new one repeat it rather than shuffle again.
		SlideshowGalleryPagerAdapter restarted = new SlideshowGalleryPagerAdapter(activity, albums, adapter.mRandomPositions);
		assertEquals(pages, pages(restarted));

		// An order saved for other albums (a refresh found another photo) gives way to a new one.
		c.put("sphotos", 4);
		SlideshowGalleryPagerAdapter refreshed = new SlideshowGalleryPagerAdapter(activity, albums, adapter.mRandomPositions);
		// With c at 4 photos there are 2 + 0 + 4 = 6 pages, and six distinct entries show that
		// every photo is covered by the new order.
		assertEquals(6, new HashSet<String>(pages(refreshed)).size());
	}

	@Test
	public void withoutRandomTheAlbumsFollowEachOtherAndLoadedImagesReplacePlaceholders()
	{
		// An empty order list with random order off gives the albums in sequence, and the empty
		// album adds no page.
		SlideshowGalleryPagerAdapter adapter = new SlideshowGalleryPagerAdapter(gallery(false), albums, new ArrayList<Integer>());
		assertEquals(Arrays.asList("a/0", "a/1", "c/0", "c/1", "c/2"), pages(adapter));

		SnapImage photo = new SnapImage();
		photo.put("id", "id:photo");
		adapter.setImage(3, photo);
		assertSame(photo, adapter.getListAdapter().getImages().get(3));
		assertSame(c, adapter.getAlbumForPosition(3));
	}
}
