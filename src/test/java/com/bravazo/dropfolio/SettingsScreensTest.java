package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravazo.dropfolio.storage.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings hub, the slideshow settings and the TV calibration (J38, J13): the hub opens every
 * settings screen and hands their results back; the slideshow screen and the calibration store
 * what the gallery and the other screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
	/** Taps the row of key, as the user does. */
	static void click(PreferenceActivity activity, String key)
	{
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey()))
			{
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** The hub as the album and thumbnail screens open it (request 202, the account extra). */
	static SettingsActivity openHub()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		intent.putExtra("account", new Account("token", "refresh", System.currentTimeMillis() + 3600000L));
		intent.putExtra("gallery", true);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void theHubOpensEachSettingsScreenAndHandsBackTheStrongestResult()
	{
		SettingsActivity hub = openHub();
		ShadowActivity shadow = shadowOf(hub);
		String[] keys = { "display", "slideshow", "music", "downloads", "support", "purchase" };
		Class<?>[] screens = { SettingsDisplayActivity.class, SettingsSlideshowActivity.class, SettingsMusicActivity.class,
				SettingsDownloadActivity.class, SettingsSupportActivity.class, SettingsPurchaseFAQActivity.class };
		int[] results = { Constants.RESULT_LIGHT_REFRESH, Constants.RESULT_REFRESH, Activity.RESULT_CANCELED,
				Constants.RESULT_LIGHT_REFRESH, Activity.RESULT_OK, Activity.RESULT_CANCELED };
		for (int i = 0; i < keys.length; i++)
		{
			click(hub, keys[i]);
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			// The screen gets the hub's extras and opens with its settings listed.
			assertNotNull(started.intent.getSerializableExtra("account"));
			@SuppressWarnings("unchecked")
			ActivityController<? extends PreferenceActivity> screen = Robolectric.buildActivity((Class<? extends PreferenceActivity>) screens[i], started.intent).setup();
			assertTrue(keys[i], screen.get().getListView().getCount() > 0);
			screen.pause().stop().destroy();
			shadow.receiveResult(started.intent, results[i], null);
		}
		// A full refresh outweighs the light ones and the cancelled screens.
		assertEquals(Constants.RESULT_REFRESH, shadow.getResultCode());
	}

	@Test
	public void theSlideshowScreenStoresTheSleepWindowAndLeadsToTheWeatherPlace()
	{
		SettingsActivity hub = openHub();
		click(hub, "slideshow");
		Intent started = shadowOf(hub).getNextStartedActivity();
		ActivityController<SettingsSlideshowActivity> controller = Robolectric.buildActivity(SettingsSlideshowActivity.class, started).setup();
		SettingsSlideshowActivity screen = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);

		// The sleep times can be set once sleeping is on.
		click(screen, "sleep");
		assertTrue(prefs.getBoolean("sleep", false));
		click(screen, "sleepStart");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(22, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22, prefs.getInt("sleepStartHour", -1));
		assertEquals(45, prefs.getInt("sleepStartMinute", -1));
		assertTrue(screen.findPreference("sleepStart").getSummary().toString().contains("45"));

		click(screen, "weatherLocation");
		assertEquals(GeolocationLookupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The lookup stores the place; back on the screen, its row shows it.
		prefs.edit().putString("weatherLocation", "Bergen").commit();
		controller.pause().resume();
		assertEquals("Bergen", screen.findPreference("weatherLocation").getSummary());
	}

	@Test
	@Config(qualifiers = "television")
	public void calibrationOnATvStoresTheInsetEveryScreenAdds()
	{
		// Settings, Display, "Calibrate the screen" (offered on TVs).
		SettingsDisplayActivity display = Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get();
		click(display, "calibration");
		ShadowActivity.IntentForResult started = shadowOf(display).getNextStartedActivityForResult();
		assertEquals(CalibrateActivity.CALIBRATE_REQUEST, started.requestCode);
		CalibrateActivity calibrate = Robolectric.buildActivity(CalibrateActivity.class, started.intent).setup().get();

		// Down twice narrows the frame, up once widens it again.
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP })
			calibrate.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		int step = SDKHelper.scaleToDPI(calibrate, 2);
		assertEquals(step, calibrate.findViewById(R.id.mainLayout).getPaddingTop());
		calibrate.findViewById(R.id.done).performClick();

		assertEquals(step, PreferenceManager.getDefaultSharedPreferences(calibrate).getInt("calibrate", -1));
		assertEquals(CalibrateActivity.CALIBRATE_RESULT, shadowOf(calibrate).getResultCode());
		assertTrue(calibrate.isFinishing());
	}
}
