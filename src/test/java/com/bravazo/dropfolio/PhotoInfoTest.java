/*
 * Writes a folder with two generated JPEGs into a temporary directory: one carries EXIF camera,
 * aperture, date and GPS tags, the other none. The folder is served through StandInAccount, and
 * LocationUtils is pointed at a local GeocodeStandIn until tearDown. Each test opens the gallery
 * on one photo, chooses info from the overflow sheet, waits until the panel's spinner is gone and
 * collects every visible text under the frame. The last test also drives SettingsSupportActivity
 * and counts geocoder requests to show that a cleared place is fetched again.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.bravazo.sharedlibrary.LocationUtils;
import com.bravazo.sharedlibrary.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.DropboxStandIn;
import standin.GeocodeStandIn;

/**
 * Photo info (J11) and the place of its coordinates (J12): the gallery's info panel on a photo of
 * the Dropbox stand-in's folder "Paris", eiffel.jpg, made by a Canon EOS R5 at f/2.8 with GPS tags
 * by the Eiffel tower, and louvre.jpg, without any; the place comes from the geocoding stand-in,
 * and Support's clear-locations forgets it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoInfoTest
{
	/**
	 * A fresh temporary directory per test holds the served dropbox folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private GeocodeStandIn geocoder;
	/**
	 * Holds the previous value of the static LocationUtils.GEOCODE_HOST, which tearDown puts back.
	 */
	private String geocodeHost;
	/**
	 * Kept so the size check can format the file's real length after the EXIF tags were written
	 * into it.
	 */
	private File eiffel;

	@Before
	public void setUp() throws Exception
	{
		// The dropbox folder becomes the served root, and Paris is the single album inside it.
		File album = new File(folder.newFolder("dropbox"), "Paris");
		album.mkdirs();
		eiffel = photo(new File(album, "eiffel.jpg"), true);
		photo(new File(album, "louvre.jpg"), false);
		geocoder = GeocodeStandIn.start(0);
		geocodeHost = LocationUtils.GEOCODE_HOST;
		// A static field, so from here on the panel's place lookups go to this geocoder.
		LocationUtils.GEOCODE_HOST = geocoder.getUrl();
		// getParentFile is the dropbox folder, so Paris sits one level below the served root.
		standIn = StandInAccount.start(album.getParentFile());
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
		// Without this restore, later test classes would keep the URL of a geocoder that has been
		// stopped.
		LocationUtils.GEOCODE_HOST = geocodeHost;
		geocoder.stop();
	}

	private static File photo(File file, boolean tagged) throws Exception
	{
		// Every pixel is zero, so the image is black; the panel must report it as 320 × 240.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", file);
		if (tagged)
		{
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
			exif.setAttribute(ExifInterface.TAG_MODEL, "Canon EOS R5");
			exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
			exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:07:14 10:30:00");
			// setLatLong takes signed decimal degrees and writes the GPS tags from them; the test
			// later reads the stored place back by these same two numbers.
			exif.setLatLong(48.8583, 2.2944);
			// The tags reach the file only when saveAttributes rewrites it, which changes its
			// length.
			exif.saveAttributes();
		}
		return file;
	}

	/** The gallery on photo, its info opened from the overflow sheet and loaded. */
	private static List<String> info(String photo) throws Exception
	{
		GalleryActivity gallery = ActionsFixture.gallery(ActionsFixture.thumbnails("Paris"), photo);
		ActionsFixture.overflow(gallery, R.id.action_info);
		View frame = gallery.findViewById(R.id.framelayout);
		// Texts are read only after loading ends, otherwise the place row, which waits on the
		// geocoder, could still be absent.
		StandInAccount.waitUntil(() -> panelLoaded(frame));
		return texts(frame);
	}

	/** True once the info panel (a scroll view of rows) shows, without its spinner. */
	private static boolean panelLoaded(View view)
	{
		// Matches a ScrollView whose first child is a LinearLayout of rows. It counts as loaded
		// when it has at least one row and the last row is not a ProgressBar.
		if (view instanceof ScrollView && ((ScrollView) view).getChildAt(0) instanceof LinearLayout)
		{
			LinearLayout rows = (LinearLayout) ((ScrollView) view).getChildAt(0);
			return rows.getChildCount() > 0 && !(rows.getChildAt(rows.getChildCount() - 1) instanceof ProgressBar);
		}
		// Otherwise it searches the children depth first and returns true on the first match
		// anywhere below.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (panelLoaded(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	/** The texts shown under view. */
	private static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		// A hidden view adds nothing and its children are skipped too, so GONE or INVISIBLE rows
		// never count as shown.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		// A parent's own text comes before its children's, so the list follows layout order.
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	@Test
	public void theInfoPanelShowsTheNameSizeCameraExifAndPlaceOfAPhoto() throws Exception
	{
		List<String> shown = info("eiffel.jpg");
		// The size and place label come from the app's own formatter and string resource, so no
		// units or wording are hardcoded. The aperture tag "2.8" must appear as f/2.8, and the
		// dimensions use the multiplication sign U+00D7.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("eiffel.jpg", SystemUtils.convertBytesToReadableSize(eiffel.length()),
			"Canon EOS R5", "f/2.8", "320 \u00D7 240", app.getString(com.bravazo.sharedlibrary.R.string.info_place), "Paris, France")));
		// The date format is left open; only the year written into the original-date tag must
		// appear somewhere.
		assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.contains("2021")));
	}

	@Test
	public void aPhotoWithoutGpsTagsShowsNoPlace() throws Exception
	{
		List<String> shown = info("louvre.jpg");
		assertTrue(shown.toString(), shown.contains("louvre.jpg"));
		// The place label is not among the visible texts, so the whole place row is left out, not
		// just its value.
		assertFalse(shown.toString(), shown.contains(app.getString(com.bravazo.sharedlibrary.R.string.info_place)));
	}

	@Test
	public void clearingLocationsInSupportForgetsTheStoredPlaces() throws Exception
	{
		info("eiffel.jpg");
		// Opening the panel stored the looked-up place, keyed by the coordinates written in photo.
		assertEquals("Paris, France", LocationUtils.readLocation(app, 48.8583, 2.2944));

		// Ten taps on the version row show the advanced settings, where the places are cleared.
		SettingsSupportActivity support = Robolectric.buildActivity(SettingsSupportActivity.class).setup().get();
		// Each tap goes through click, which idles the looper, so the advanced rows are in the
		// list before clear_locations is looked for.
		for (int i = 0; i < 10; i++)
			click(support, "version");
		click(support, "clear_locations");
		// Polled, because clearing need not be done by the time click returns.
		StandInAccount.waitUntil(() -> LocationUtils.readLocation(app, 48.8583, 2.2944) == null);
		assertEquals(null, LocationUtils.readLocation(app, 48.8583, 2.2944));

		// The panel looks the place up again.
		assertTrue(info("eiffel.jpg").contains("Paris, France"));
		// One request from the first panel and one after clearing; a count of 1 would mean the
		// place came from storage that clearing missed.
		assertEquals(2, geocoder.getRequests());
	}

	/**
	 * Finds the row by preference key rather than position, because rows are added as the advanced
	 * settings appear. It clicks the first match, idles the looper, and throws naming the key if
	 * none is found.
	 */
	private static void click(SettingsSupportActivity screen, String key)
	{
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
			{
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no row " + key);
	}
}
