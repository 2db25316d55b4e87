/*
 * Exercises GalleryActivity on GalleryFixture's album: the info panel's contents and back key,
 * double-tap zoom, pan limits and zoom reset on a ZoomImageView, vertical swipes, and the
 * slideshow and swipe transitions chosen from preferences. Each test gets a fresh fixture in its
 * own temporary folder, created in @Before and stopped in @After so the static hosts are restored.
 * Touches are built as MotionEvents with explicit times, and where a photo is drawn comes from
 * mapping its drawable bounds through the image matrix.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.GalleryWidget;
import com.bravazo.dropfolio.R;
import com.bravazo.sharedlibrary.AnimatedViewPager.TransitionEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The full-screen gallery (J10) and its photo information (J11).
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest
{
	/**
	 * TemporaryFolder gives each test its own root directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GalleryFixture fixture;

	@Before
	public void startDropbox() throws Exception
	{
		fixture = new GalleryFixture(folder.getRoot());
	}

	@After
	public void stopDropbox()
	{
		fixture.stop();
	}

	@Test
	public void infoPanelShowsTheExifDataReadFromThePhotoFile()
	{
		// Selection 1 is the second photo of Trip, beach.jpg, with the panel open from the start.
		GalleryActivity gallery = GalleryFixture.open(1, "showInfo");
		View frame = gallery.findViewById(R.id.framelayout);
		List<String> shown = GalleryFixture.texts(frame);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("beach.jpg", "Camera", "Canon EOS R5", "Aperture", "f/2.8", "400 \u00D7 300")));

		// Back closes the panel, and only the panel.
		gallery.onBackPressed();
		// After back, texts skips the hidden panel, so the camera model is no longer among the
		// visible strings.
		assertFalse(GalleryFixture.texts(frame).contains("Canon EOS R5"));
		assertFalse(gallery.isFinishing());
	}

	@Test
	public void zoomPanAndResetKeepThePhotoInsideTheView()
	{
		GalleryActivity gallery = GalleryFixture.open(0, null);
		GalleryWidget pager = gallery.getGallery();
		// Each page view keeps its ZoomImageView in its tag.
		ZoomImageView photo = (ZoomImageView) pager.getSelectedView().getTag();
		// The fitted rectangle is kept so the zoomed width can be compared against it.
		RectF fitted = assertFitted(photo);

		// A double tap zooms in twice as far around the tap.
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs at the same point, with the second down 150 ms after the first, make a
		// double tap.
		touch(pager, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(pager, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(pager, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(pager, t + 200, MotionEvent.ACTION_UP, 100, 100);
		GalleryFixture.settle();
		assertTrue(photo.isZooming());
		RectF zoomed = shown(photo);
		// The zoomed width must be exactly twice the fitted width, within half a pixel, and the
		// photo must cover the view's full width.
		assertEquals(2 * fitted.width(), zoomed.width(), 0.5f);
		assertTrue(zoomed.left <= 0 && zoomed.right >= photo.getWidth());

		// A drag far past the photo's corner stops at its edge.
		touch(pager, t + 1000, MotionEvent.ACTION_DOWN, 100, 100);
		// Moving to (3000, 3000) drags right and down far beyond the photo; the clamp stops the
		// left edge at 0, while the right edge still covers the view.
		touch(pager, t + 1050, MotionEvent.ACTION_MOVE, 3000, 3000);
		touch(pager, t + 1100, MotionEvent.ACTION_UP, 3000, 3000);
		RectF panned = shown(photo);
		assertEquals(0, panned.left, 0.5f);
		assertTrue(panned.right >= photo.getWidth());
		// The top may rise no further than min(0, viewHeight − photoHeight). For example, a view
		// 800 high showing a photo 1200 high allows a top down to −400, and a photo shorter than
		// the view allows a top no lower than 0.
		assertTrue(panned.top >= Math.min(0, photo.getHeight() - panned.height()) - 0.5f);

		// Back undoes the zoom before it leaves the gallery.
		gallery.onBackPressed();
		GalleryFixture.settle();
		assertFalse(photo.isZooming());
		assertFitted(photo);
		assertFalse(gallery.isFinishing());
	}

	@Test
	public void swipingUpShowsTheInfoAndSwipingDownLeavesTheGallery()
	{
		GalleryActivity gallery = GalleryFixture.open(0, null);
		GalleryWidget pager = gallery.getGallery();
		View frame = gallery.findViewById(R.id.framelayout);
		// Moving from y 300 to 100 is an upward drag, which opens the info panel.
		drag(pager, 300, 100);
		GalleryFixture.settle();
		assertTrue(GalleryFixture.texts(frame).contains("Canon EOS R5"));

		// Back closes the panel first, so the downward drag that follows acts on the gallery and
		// leaves it.
		gallery.onBackPressed();
		drag(pager, 100, 300);
		GalleryFixture.settle();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void theSlideshowTurnsPagesWithItsOwnTransition()
	{
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the activity opened next reads the cube slideshow
		// animation and the normal swipe animation.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("slideshowAnimation", "cube").putString("swipeAnimation", "normal").putString("slideshowInterval", "600").commit();
		GalleryActivity gallery = GalleryFixture.open(0, null);
		GalleryWidget pager = gallery.getGallery();

		// The first menu click starts the slideshow, and halfway through a page turn the cube
		// effect tilts the page by −45°, checked to within 1°. The second click stops it, and the
		// plain swipe applies again with no rotation.
		shadowOf(gallery).clickMenuItem(R.id.slideshow);
		GalleryFixture.settle();
		assertEquals(-45f, halfTurn(pager), 1f);
		shadowOf(gallery).clickMenuItem(R.id.slideshow);
		GalleryFixture.settle();
		assertEquals(0f, halfTurn(pager), 0.01f);

		// The photo's own motions are joined by a cross-fade; TV swipes fade by default.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("slideshowAnimation", "kenburns").remove("swipeAnimation").commit();
		// With the swipe preference removed, the defaults decide; the boolean argument switches
		// the swipe result between NORMAL_FADE and NORMAL.
		assertEquals(TransitionEffect.FADE, AnimatedViewPager.getSlideshowTransition(context, false));
		assertEquals(TransitionEffect.NORMAL_FADE, AnimatedViewPager.getSwipeTransition(context, true));
		assertEquals(TransitionEffect.NORMAL, AnimatedViewPager.getSwipeTransition(context, false));
	}

	/** How far the first page turns about its upright axis halfway through a drag to the next one. */
	private static float halfTurn(GalleryWidget pager)
	{
		// Dragging by half the width to the left moves halfway toward page 1, and the rotation is
		// read at that midpoint. endFakeDrag may settle on either page, so setCurrentItem(0,
		// false) puts the pager back on page 0 without animation, ready for the next measurement.
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() / 2f);
		float rotation = pager.findViewFromPosition(0).getRotationY();
		pager.endFakeDrag();
		pager.setCurrentItem(0, false);
		return rotation;
	}

	/** The photo fills its (portrait) view's width, centred. */
	private static RectF assertFitted(ZoomImageView photo)
	{
		// Fitted means the left edge is at 0, the right edge at the view width, and equal gaps
		// above and below.
		RectF shown = shown(photo);
		assertEquals(0, shown.left, 0.5f);
		assertEquals(photo.getWidth(), shown.right, 0.5f);
		assertEquals(photo.getHeight() - shown.bottom, shown.top, 0.5f);
		return shown;
	}

	/** Where the photo is drawn in its view. */
	private static RectF shown(ZoomImageView photo)
	{
		// For a view 480 wide, the 400×300 drawable fitted by width maps to 480×360.
		RectF rect = new RectF(0, 0, photo.getDrawable().getIntrinsicWidth(), photo.getDrawable().getIntrinsicHeight());
		photo.getImageMatrix().mapRect(rect);
		return rect;
	}

	/** A one-finger vertical drag at x = 100 from fromY to toY. */
	private static void drag(View view, float fromY, float toY)
	{
		long t = SystemClock.uptimeMillis();
		touch(view, t, MotionEvent.ACTION_DOWN, 100, fromY);
		// One move to the midpoint and one to the end let the gesture see motion in two steps; the
		// up comes 300 ms after the last move.
		touch(view, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2);
		touch(view, t + 100, MotionEvent.ACTION_MOVE, 100, toY);
		touch(view, t + 400, MotionEvent.ACTION_UP, 100, toY);
	}

	private static void touch(View view, long time, int action, float x, float y)
	{
		// The event has meta state 0; recycle returns it to the pool once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
