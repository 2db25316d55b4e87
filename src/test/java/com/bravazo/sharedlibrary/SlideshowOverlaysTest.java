/*
 * Checks the slideshow's clock, weather and map overlays and the weather place lookup screen
 * against two local HTTP services. Before each test, the weather and map hosts are pointed at
 * WeatherStandIn and MapStandIn on the ports those services report. These hosts are static fields
 * of SnapWeatherOperations and OverlayHelper. After each test, the fixture and both services are
 * stopped and the hosts are put back. Both tests use the application's default preferences: the
 * slideshow test writes its settings there, and the lookup test reads the chosen place back from
 * there.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.GeolocationLookupActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.sharedlibrary.weather.SnapWeatherOperations;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import standin.MapStandIn;
import standin.WeatherStandIn;

/**
 * The slideshow's clock, weather and map overlays, and the weather place lookup (J15).
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowOverlaysTest
{
	/**
	 * A new folder for each test, handed to GalleryFixture as its root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private GalleryFixture fixture;
	private WeatherStandIn weather;
	private MapStandIn map;
	/**
	 * Read when the test instance is made, before startServices overwrites the static hosts, so
	 * that stopServices can restore them; otherwise later tests would keep calling a port that has
	 * been shut down.
	 */
	private final String weatherHost = SnapWeatherOperations.WEATHER_HOST, mapHost = OverlayHelper.MAP_HOST;

	@Before
	public void startServices() throws Exception
	{
		fixture = new GalleryFixture(folder.getRoot());
		// Port 0 is passed to start, and the port actually used is read back with getPort for the
		// host URLs.
		weather = WeatherStandIn.start(0);
		map = MapStandIn.start(0);
		SnapWeatherOperations.WEATHER_HOST = "http://localhost:" + weather.getPort();
		OverlayHelper.MAP_HOST = "http://localhost:" + map.getPort();
	}

	@After
	public void stopServices()
	{
		fixture.stop();
		weather.stop();
		map.stop();
		SnapWeatherOperations.WEATHER_HOST = weatherHost;
		OverlayHelper.MAP_HOST = mapHost;
	}

	@Test
	public void theSlideshowShowsTheTimeTheWeatherOfTheChosenPlaceAndThePhotosMap()
	{
		// The coordinates are stored as floats, so the expected weather below is computed from the
		// same float casts the app reads back.
		double lat = 52.52, lon = 13.41;
		prefs.edit().putBoolean("slideshowClock", true).putBoolean("weatherCurrent", true).putBoolean("slideshowMap", true)
			.putFloat("weatherLat", (float) lat).putFloat("weatherLon", (float) lon).putString("units", "metric")
			.putString("slideshowInterval", "600").commit();
		// Taken before the gallery opens, so the clock check accepts the time at start or the time
		// after; if the minute turns over while the slideshow loads, one of the two formatted
		// times still matches.
		long before = System.currentTimeMillis();
		GalleryActivity gallery = GalleryFixture.open(0, "slideshow");
		// Every text shown over the slideshow frame; the checks below look for whole strings or
		// parts of them in this list.
		List<String> shown = GalleryFixture.texts(gallery.findViewById(R.id.framelayout));

		java.text.DateFormat time = DateFormat.getTimeFormat(gallery);
		assertTrue(shown.toString(), shown.contains(time.format(new Date(before))) || shown.contains(time.format(new Date())));
		// Built from WeatherStandIn's own values for the same coordinates, rounded and given the
		// Celsius suffix that "metric" units select; for example, 21.6 becomes "22°C".
		String temperature = Math.round(WeatherStandIn.temperature((float) lat, (float) lon, 0)) + "\u00B0C";
		String wind = Math.round(WeatherStandIn.windSpeed((float) lat, (float) lon)) + " km/h";
		// Temperature and wind must appear together in a single text, not just somewhere in the
		// list.
		boolean found = false;
		for (String text : shown)
			found |= text.contains(temperature) && text.contains(wind);
		assertTrue(shown + " lacks " + temperature + " and " + wind, found);

		// The first photo was taken in Paris: its place and its map are shown with the caption.
		assertTrue(shown.toString(), shown.contains("Paris, France"));
		// The map tile must be present, visible and holding an image, not just laid out.
		ImageView tile = gallery.findViewById(R.id.slideshowMap);
		assertNotNull(tile);
		assertEquals(View.VISIBLE, tile.getVisibility());
		assertNotNull(tile.getDrawable());
	}

	@Test
	public void aPlaceFoundByNameBecomesTheWeatherPlace()
	{
		GeolocationLookupActivity lookup = Robolectric.buildActivity(GeolocationLookupActivity.class).setup().get();
		assertEquals("Weather location", lookup.getTitle().toString());
		((EditText) lookup.findViewById(R.id.search)).setText("Paris, FR");
		lookup.findViewById(R.id.searchButton).performClick();
		// Lets the search request finish and its results reach the list before the list is read.
		GalleryFixture.settle();
		ListView list = lookup.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Position 1 is the second result; for this search it is the Normandie entry.
		assertEquals("Paris, Normandie, FR", list.getItemAtPosition(1).toString());

		// Clicking the row stores "Paris, Normandie" and "FR" under separate keys, stores the
		// coordinates, and closes the screen.
		shadowOf(list).performItemClick(1);
		assertEquals("Paris, Normandie", prefs.getString("weatherLocation", null));
		assertEquals("FR", prefs.getString("weatherCountry", null));
		assertTrue(prefs.contains("weatherLat"));
		assertTrue(lookup.isFinishing());
	}
}
