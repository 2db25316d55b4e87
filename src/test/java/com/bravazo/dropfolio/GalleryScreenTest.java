package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bravazo.dropfolio.data.SnapImage;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import standin.DropboxStandIn;

/**
 * J10, J30 from the main screen: a photo tapped in an album opens the gallery there, with its
 * count, swiping between photos; a photo chosen as the folder's thumbnail becomes the album's
 * cover; the count leaves sub-folders out. Zoom and swiping down to leave are GalleryViewTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryScreenTest
{
	/**
	 * A fresh folder for each test holds the photo tree, so changes a test makes to it, such as
	 * the sub-folder added below, stay in that test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		Browse.mountStorage();
		File root = StandInAccount.photos(folder.getRoot());
		// beach1.jpg is the older: the album lists beach2.jpg, beach1.jpg.
		new File(root, "Beach/beach1.jpg").setLastModified(System.currentTimeMillis() - 86400000L);
		standIn = StandInAccount.start(root);
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	static GalleryActivity gallery(Intent intent) throws InterruptedException
	{
		// setup() takes the gallery through create, start and resume. Its pages and title come
		// later, from work the looper runs, so the wait below only returns once the adapter has
		// items and the title is set.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		Browse.waitUntil(() -> gallery.getGallery().getCount() > 0 && title(gallery).length() > 0);
		return gallery;
	}

	static String title(GalleryActivity gallery)
	{
		CharSequence title = gallery.getSupportActionBar().getTitle();
		// A title not yet set reads as "", so the wait in gallery() can test its length without a
		// null check.
		return title == null ? "" : title.toString();
	}

	static String photo(GalleryActivity gallery)
	{
		// The selected item is a SnapImage whose "title" entry is the file name, such as
		// "beach1.jpg".
		return (String) ((SnapImage) gallery.getGallery().getSelectedItem()).get("title");
	}

	@Test
	public void aPhotoTappedOpensTheGalleryThereAndSwipesToTheOthers() throws Exception
	{
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		GalleryActivity gallery = gallery(Browse.tap(beach, beach.getGridView(), "beach1.jpg"));
		// beach1.jpg is the older of two and listed second, so the title counts it as "2 of 2".
		assertEquals("2 of 2", title(gallery));
		assertEquals("beach1.jpg", photo(gallery));
		// Checks the decoded picture itself, not just the item's name: beach1.jpg's circle is on
		// the left.
		assertTrue(ovalLeft(shown(gallery)));

		// A swipe towards the previous photo lands on beach2.jpg, first in the album's order, and
		// the title follows it.
		swipe(gallery.getGallery(), true);
		assertEquals("1 of 2", title(gallery));
		assertEquals("beach2.jpg", photo(gallery));
		assertFalse(ovalLeft(shown(gallery)));
		swipe(gallery.getGallery(), false);
		assertEquals("2 of 2", title(gallery));
		assertEquals("beach1.jpg", photo(gallery));
	}

	@Test
	public void thePhotoChosenAsFolderThumbnailBecomesTheAlbumsCover() throws Exception
	{
		SelectAlbumActivity main = Browse.launch(app);
		int position = Browse.position(main.getListView(), "Beach");
		// The album's newest photo, beach2.jpg, is its cover at first.
		Browse.waitUntil(() -> cover(main, position) != null);
		// The old cover is already a bitmap here, so the wait at the end must check for the circle
		// on the left, not merely for a bitmap.
		assertFalse(ovalLeft(cover(main, position)));
		ThumbnailActivity beach = Browse.openAlbum(main, "Beach");
		Intent opened = Browse.tap(beach, beach.getGridView(), "beach1.jpg");
		GalleryActivity gallery = gallery(opened);
		// The overflow item opens a bottom sheet, and ShadowDialog.getLatestDialog returns it as
		// the last dialog shown.
		shadowOf(gallery).clickMenuItem(R.id.overflow);
		BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.acion_folder_thumbnail).performClick();
		// The chosen cover is written to a ".thumbnail" file in the album's offline folder, whose
		// name is "." plus the album id's file name. The wait ends once that file has content.
		File cover = SDKHelper.getOfflinePhotoFile(app, "." + SDKHelper.getIDFilename(app, (String) beach.getSmugAlbum().get("id")) + "/.thumbnail");
		Browse.waitUntil(() -> cover.length() > 0);

		// Back to the album, and back to the albums: both reload.
		gallery.finish();
		// Finishing an activity does not return its result to its caller under Robolectric. Each
		// result is therefore handed back by hand, first the gallery's to the album, then the
		// album's to the album list.
		shadowOf(beach).receiveResult(opened, shadowOf(gallery).getResultCode(), null);
		beach.finish();
		shadowOf(main).receiveResult(beach.getIntent(), shadowOf(beach).getResultCode(), null);
		Browse.waitUntil(() -> cover(main, position) != null && ovalLeft(cover(main, position)));
		assertTrue(ovalLeft(cover(main, position)));
	}

	@Test
	public void theCountLeavesOutTheAlbumsSubFolders() throws Exception
	{
		// An empty sub-folder in Beach: the grid lists it as an item, but the gallery's count must
		// not include it.
		new File(folder.getRoot(), "Beach/Sunset").mkdirs();
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		beach.findViewById(R.id.sort_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sort_filename).performClick();
		// The tap must wait for the re-sorted grid, or it could be made on the old order.
		Browse.waitUntil(() -> "Sunset".equals(Browse.titles(beach.getGridView()).get(0)));
		GalleryActivity gallery = gallery(Browse.tap(beach, beach.getGridView(), "beach2.jpg"));
		// In filename order beach2.jpg comes after beach1.jpg. The grid holds three items, but the
		// title counts two.
		assertEquals("2 of 2", title(gallery));
		assertEquals("beach2.jpg", photo(gallery));
	}

	/** The picture on the page shown, once it is there. */
	static Bitmap shown(GalleryActivity gallery) throws InterruptedException
	{
		// The page's ImageView is kept as the tag of the pager's selected view.
		ImageView page = (ImageView) gallery.getGallery().getSelectedView().getTag();
		// The bitmap is set after the page appears, so the wait ends only once a BitmapDrawable
		// holding a bitmap is in place.
		Browse.waitUntil(() -> page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap() != null);
		return ((BitmapDrawable) page.getDrawable()).getBitmap();
	}

	static Bitmap cover(SelectAlbumActivity main, int position)
	{
		// ListView keeps child views only for visible rows, so the adapter position is shifted by
		// the first visible one. For example, position 3 with row 1 at the top is child 2.
		View cell = main.getListView().getChildAt(position - main.getListView().getFirstVisiblePosition());
		// Returns null while the row is off screen or its image is not yet a bitmap, so callers
		// can poll it.
		if (cell == null || !(((ImageView) cell.findViewById(R.id.albumimage)).getDrawable() instanceof BitmapDrawable))
			return null;
		return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.albumimage)).getDrawable()).getBitmap();
	}

	/** The picture has beach1.jpg's circle on its left (beach2.jpg has it on the right). */
	static boolean ovalLeft(Bitmap picture)
	{
		// Samples at 200/640 of the width and half the height. On a 640-pixel-wide picture that is
		// x = 200, on a 320-pixel one x = 100, so the check holds at any decoded size.
		int pixel = picture.getPixel(picture.getWidth() * 200 / 640, picture.getHeight() / 2);
		int circle = Color.rgb(170, 145, 44);
		// The three channel differences must add up to less than 60. For example, a pixel (180,
		// 150, 40) is off by 10 + 5 + 4 = 19 and counts as the circle.
		return Math.abs(Color.red(pixel) - Color.red(circle)) + Math.abs(Color.green(pixel) - Color.green(circle)) + Math.abs(Color.blue(pixel) - Color.blue(circle)) < 60;
	}

	/** A finger swipe across the pager: towards the previous photo, or the next. */
	static void swipe(View pager, boolean previous) throws InterruptedException
	{
		// Towards the previous photo the finger moves left to right, from 10% to 90% of the width;
		// towards the next, the reverse.
		float from = previous ? pager.getWidth() * 0.1f : pager.getWidth() * 0.9f, to = previous ? pager.getWidth() * 0.9f : pager.getWidth() * 0.1f;
		float y = pager.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The down is at t and the five moves are 20 ms apart, reaching the end at t + 100. The up
		// follows at t + 120, giving a timed drag across 80% of the width.
		touch(pager, t, MotionEvent.ACTION_DOWN, from, y);
		for (int i = 1; i <= 5; i++)
			touch(pager, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y);
		touch(pager, t + 120, MotionEvent.ACTION_UP, to, y);
		// The page settles over the next frames (Robolectric draws none: each is stepped here).
		for (int i = 0; i < 60; i++)
		{
			// 60 steps of 16 ms move the looper clock 960 ms on; computeScroll after each lets the
			// pager's scroller advance for that frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
	}

	/** A single tap in the middle of view. */
	static void tap(View view)
	{
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
		// Runs what the tap posted, with the looper clock moved a second on so delayed handlers
		// run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger put down at x, y and lifted. */
	static void touch(View view, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		touch(view, t, MotionEvent.ACTION_DOWN, x, y);
		// The up comes 50 ms after the down, well inside the platform's long-press timeout, so the
		// pair reads as a tap.
		touch(view, t + 50, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, long time, int action, float x, float y)
	{
		// obtain draws an event from a shared pool, with no meta keys. Dispatch is synchronous, so
		// the event can be recycled straight after.
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
