package com.bravazo.dropfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.NetworkUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import standin.DropboxStandIn;

/**
 * Casting (J33), the app's own part: no cast device exists here, so the session is not opened;
 * what the app does once the receiver runs is run for real.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@After
	public void tearDown()
	{
		CastActivity.stopWebServer();
		StandInAccount.stop(standIn);
	}

	@Test
	public void theWebServerAnswersTheCastUrlOfACachedPhotoWithItsBytes() throws Exception
	{
		// The receiver fetches from the device's address on the LAN, as getIPAddress finds it.
		assertNotNull("the machine has a network address", NetworkUtils.getDeviceIPAddress(app));
		standIn = StandInAccount.start(StandInAccount.photos(folder.newFolder("box")));
		StandInAccount.signIn(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The gallery on "Beach", as the thumbnails open it: the first photo is downloaded to the cache.
		SnapAlbum album = new SnapAlbum();
		album.put("id", "/beach");
		album.put("path", "/beach");
		album.put("title", "Beach");
		Intent intent = new Intent(app, GalleryActivity.class).putExtra("album", album).putExtra("selection", 0);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		StandInAccount.waitUntil(() -> gallery.getGallery().getSelectedItem() != null);
		SnapImage image = (SnapImage) gallery.getGallery().getSelectedItem();
		File cached = new File(Bravazo.INSTANCE.getImageFileURL(app, "/beach", image, "image"));
		StandInAccount.waitUntil(() -> cached.length() > 0);

		// Once the receiver runs, the app starts its server and sends castImage's URL.
		CastActivity.startWebServer();
		String url = gallery.getURL(album, image);
		assertTrue(url, url.startsWith("http://" + NetworkUtils.getDeviceIPAddress(app) + ":25446/."));
		HttpURLConnection receiver = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, receiver.getResponseCode());
		try (InputStream in = receiver.getInputStream())
		{
			assertArrayEquals(Files.readAllBytes(cached.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void theNotificationsStopEndsTheCastAndItsReconnection() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("SmugRouteId", "route").putBoolean("SmugShouldReconnect", true).commit();
		// As CastActivity starts it on connecting.
		ServiceController<CastNotificationService> controller = Robolectric.buildService(CastNotificationService.class, new Intent(app, CastNotificationService.class));
		controller.create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Casting to ", shown.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Nothing plays: only "Stop casting" is offered.
		assertEquals(1, shown.actions.length);
		assertEquals("Stop casting", shown.actions[0].title.toString());

		shown.actions[0].actionIntent.send();
		Intent stop = shadowOf(app).getNextStartedService();
		controller.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertFalse(prefs.getBoolean("SmugShouldReconnect", true));
		assertNull(prefs.getString("SmugRouteId", null));
		controller.destroy();
		assertEquals(0, shadowOf(manager).size());
	}
}
