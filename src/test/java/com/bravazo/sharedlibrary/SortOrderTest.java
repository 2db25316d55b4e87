/*
 * Checks how Bravazo.sortImages orders a folder's items for the sort mode and reverse flag saved
 * for an album, and how SnapAlbum's natural order ranks album titles. Each photo test writes its
 * setting under the key LocalTabHelper builds for the service tab with "/Trips" appended, the
 * album's id. It then sorts the same list twice, once plain and once reversed. Items are plain
 * SnapImage maps filled by photo and folder.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortOrderTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Field initialisers run in order, so the singleton is rebuilt before the album is made.
	 */
	private final Bravazo bravazo = bravazo(context);
	private final SnapAlbum album = album("/Trips");

	/** The signed-in account's Bravazo, made anew for this test's application. */
	private static Bravazo bravazo(Context context)
	{
		// INSTANCE is cleared first, so the object returned is one built from this context and
		// this account.
		Bravazo.INSTANCE = null;
		return Bravazo.getInstance(context, new Account("token", "refresh", Long.MAX_VALUE));
	}

	/** Sort by name (4): folders first, numbers by value whatever their zeros and case; reverse turns it round. */
	@Test
	public void photosByNameSortNumbersByValue()
	{
		sortSetting(4, false);
		// Worked order: folders come first, and "day 9" precedes "Day 10" because 9 < 10 whatever
		// the case. Among photos, 1 < 2 = 2 < 10; "IMG2" precedes "img02b" because both have the
		// value 2 and only the second has a suffix.
		List<SnapImage> list = list(folder("Day 10"), photo("img10.jpg", 0), photo("IMG2.jpg", 0), folder("day 9"), photo("img1.jpg", 0), photo("img02b.jpg", 0));
		assertEquals(Arrays.asList("day 9", "Day 10", "img1.jpg", "IMG2.jpg", "img02b.jpg", "img10.jpg"), names(bravazo.sortImages(context, album, list)));

		// Reversing turns round the whole list, folders included, so the folders end up last.
		sortSetting(4, true);
		assertEquals(Arrays.asList("img10.jpg", "img02b.jpg", "IMG2.jpg", "img1.jpg", "Day 10", "day 9"), names(bravazo.sortImages(context, album, list)));
	}

	/** Sort by date taken (1): newest first; reverse gives oldest first. */
	@Test
	public void photosByDateTakenNewestFirst()
	{
		sortSetting(1, false);
		// Dates are in milliseconds: 3000 > 2000 > 1000 gives b, a, c for newest first.
		List<SnapImage> list = list(photo("a.jpg", 2_000L), photo("b.jpg", 3_000L), photo("c.jpg", 1_000L));
		assertEquals(Arrays.asList("b.jpg", "a.jpg", "c.jpg"), names(bravazo.sortImages(context, album, list)));

		sortSetting(1, true);
		assertEquals(Arrays.asList("c.jpg", "a.jpg", "b.jpg"), names(bravazo.sortImages(context, album, list)));
	}

	/** Albums (and contacts) by title: natural order, the root photos album always first. */
	@Test
	public void albumsByTitleInNaturalOrder()
	{
		List<SnapAlbum> albums = new ArrayList<SnapAlbum>(Arrays.asList(album("Trip 10"), album("trip 9"), album("Trip 9b"), album("Berlin"), album("Photos")));
		// With the root photos id, "Photos" goes first even though "Berlin" would precede it by
		// title.
		albums.get(4).put(SnapAlbum.PROP_ID, SnapAlbum.ROOTPHOTOS);
		Collections.sort(albums);
		List<String> titles = new ArrayList<String>();
		for (SnapAlbum a : albums)
			titles.add((String) a.get(SnapAlbum.PROP_TITLE));
		// Natural order ignores case and reads numbers by value: trip 9 < Trip 9b < Trip 10.
		assertEquals(Arrays.asList("Photos", "Berlin", "trip 9", "Trip 9b", "Trip 10"), titles);
	}

	/**
	 * Both keys end in "/Trips", the id given to the album field, so sortImages finds this setting
	 * for that album.
	 */
	private void sortSetting(int mode, boolean reverse)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(LocalTabHelper.sortThumbnailsVariable(context, LocalTabHelper.TYPE_SERVICE) + "/Trips", mode)
				.putBoolean(LocalTabHelper.reverseSortThumbnailsVariable(context, LocalTabHelper.TYPE_SERVICE) + "/Trips", reverse)
				.commit();
	}

	/**
	 * Static, so it keeps counting across tests; within one list, the values still rise in
	 * creation order.
	 */
	private static int sequence = 0;

	private static SnapImage photo(String name, long dateTaken)
	{
		SnapImage image = new SnapImage();
		image.put("id", "id:" + name);
		image.put("name", name);
		image.put("type", "image");
		image.put("sequence", ++sequence);
		image.put("date_taken_long", dateTaken);
		return image;
	}

	private static SnapImage folder(String name)
	{
		// A folder is a photo entry with the folder format and a title set to its name.
		SnapImage image = photo(name, 0);
		image.put(SnapImage.PROP_FORMAT, SnapImage.FORMAT_FOLDER);
		image.put(SnapAlbum.PROP_TITLE, name);
		return image;
	}

	private static SnapAlbum album(String title)
	{
		SnapAlbum album = new SnapAlbum();
		// The id is the same as the title, which is what ties "/Trips" to the keys written by
		// sortSetting.
		album.put(SnapAlbum.PROP_ID, title);
		album.put(SnapAlbum.PROP_TITLE, title);
		return album;
	}

	private static List<SnapImage> list(SnapImage... images)
	{
		return new ArrayList<SnapImage>(Arrays.asList(images));
	}

	private static List<String> names(List<SnapImage> images)
	{
		List<String> names = new ArrayList<String>();
		for (SnapImage image : images)
			names.add((String) image.get("name"));
		return names;
	}
}
