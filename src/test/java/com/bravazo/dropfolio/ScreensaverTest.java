package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import standin.DropboxStandIn;

/**
 * The screensaver (J35): the dream bound and attached as the system does it. Since Android 11 a
 * dream draws in the system's DreamActivity, which the dream manager starts for it: here the
 * manager is a recorder of that request, and the activity it was asked for is started by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		standIn = StandInAccount.start(StandInAccount.photos(folder.getRoot()));
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	/** Binds the dream, attaches it, and shows the dream activity it asks for; returns that. */
	private DreamActivity dream() throws Exception
	{
		List<Intent> asked = new ArrayList<Intent>();
		DreamService service = Robolectric.buildService(DreamService.class, new Intent(DreamService.SERVICE_INTERFACE)).create().get();
		IDreamService binder = IDreamService.Stub.asInterface(service.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
		ReflectionHelpers.setField(android.service.dreams.DreamService.class, service, "mDreamManager",
			Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDreamManager.class }, (proxy, method, args) -> {
				if (method.getName().equals("startDreamActivity"))
					asked.add((Intent) args[0]);
				return null;
			}));
		binder.attach(new Binder(), false, false, new IRemoteCallback.Stub()
		{
			@Override
			public void sendResult(Bundle data)
			{
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		DreamActivity activity = Robolectric.buildActivity(DreamActivity.class, asked.get(0)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void theDreamShowsTheSlideshowOfTheStartingFolder() throws Exception
	{
		StandInAccount.signIn(app);
		SDKHelper.setSessionString(app, "startingLocation", "/garden");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slideshowInterval", "1").commit();
		DreamActivity dream = dream();
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertTrue(launched.getBooleanExtra("daydream", false));

		// The gallery gathers the folders and starts the slideshow in their place.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, launched).setup().get();
		Intent slideshow = SlideshowTest.galleryStarted(gallery);
		assertTrue(slideshow.getBooleanExtra("multiSlideshow", false));
		assertTrue(slideshow.getBooleanExtra("finish", false));
		GalleryActivity shown = Robolectric.buildActivity(GalleryActivity.class, slideshow).setup().get();
		List<String> photos = new ArrayList<String>();
		SlideshowTest.runUntil(() -> {
			String photo = SlideshowTest.photo(shown);
			if (photo != null && !photos.contains(photo))
				photos.add(photo);
			return photos.size() >= 2;
		});
		assertEquals(new HashSet<String>(List.of("garden1.jpg", "garden2.jpg")), new HashSet<String>(photos));
		// The dream itself steps aside a second later.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		assertTrue(dream.isFinishing());
	}

	@Test
	public void withNoAccountTheDreamSaysSoAndAfterTheTrialItEnds() throws Exception
	{
		// In the trial, but nobody signed in.
		DreamActivity activity = dream();
		assertFalse(activity.isFinishing());
		assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.screensaver_need_account), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Signed in; the trial ended long ago and nothing was bought.
		StandInAccount.signIn(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("app_first_login", System.currentTimeMillis() - 400L * 86400000L).commit();
		activity = dream();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
