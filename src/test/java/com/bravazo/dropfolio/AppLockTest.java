package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.DropboxStandIn;

/** J36: the PIN set in Settings Display, asked by the screens after 60 s away, and turned off. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	private static void type(Activity keypad, String pin)
	{
		int[] keys = { R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3, R.id.pin_code_button_4,
				R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7, R.id.pin_code_button_8, R.id.pin_code_button_9 };
		for (char digit : pin.toCharArray())
			keypad.findViewById(keys[digit - '0']).performClick();
	}

	/**
	 * The user leaves the app from screen, stays away for away, and comes back; returns what the
	 * screen opened. The clock here is the real one: the time the lock stored on leaving is moved
	 * back by away instead.
	 */
	private static Intent awayAndBack(ActivityController<? extends Activity> screen, Duration away)
	{
		shadowOf(screen.get()).clearNextStartedActivities();
		screen.pause().stop();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.get());
		prefs.edit().putLong("LAST_ACTIVE_MILLIS", prefs.getLong("LAST_ACTIVE_MILLIS", 0) - away.toMillis()).commit();
		screen.restart().resume();
		return shadowOf(screen.get()).getNextStartedActivity();
	}

	/** Settings, Display, "PIN": the switch tapped, the keypad it opens (or null), back to the settings. */
	private static ShadowActivity.IntentForResult tapPin()
	{
		return tapPin("1234");
	}

	/** As tapPin(), with pin chosen on the keypad, or with a null pin the keypad left with Back. */
	private static ShadowActivity.IntentForResult tapPin(String pin)
	{
		ActivityController<SettingsDisplayActivity> display = Robolectric.buildActivity(SettingsDisplayActivity.class).setup();
		shadowOf(display.get()).clearNextStartedActivities();
		SettingsScreensTest.click(display.get(), "pin");
		ShadowActivity.IntentForResult setup = shadowOf(display.get()).getNextStartedActivityForResult();
		if (setup != null)
		{
			ActivityController<SnapAppLockActivity> keypad = Robolectric.buildActivity(SnapAppLockActivity.class, setup.intent).setup();
			assertEquals("Choose a PIN", ((TextView) keypad.get().findViewById(R.id.pin_code_step_textview)).getText().toString());
			if (pin == null)
				keypad.get().onBackPressed();
			else
			{
				type(keypad.get(), pin);
				type(keypad.get(), pin);
			}
			assertTrue(keypad.get().isFinishing());
			shadowOf(display.get()).receiveResult(setup.intent, shadowOf(keypad.get()).getResultCode(), null);
			keypad.pause().stop().destroy();
		}
		display.pause().stop().destroy();
		return setup;
	}

	@Test
	public void thePinIsAskedAfterAMinuteAwayUntilTurnedOff() throws Exception
	{
		standIn = StandInAccount.start(folder.getRoot());
		StandInAccount.signIn(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("introDialog", false).commit();

		ShadowActivity.IntentForResult setup = tapPin();
		assertEquals(SnapAppLockActivity.class.getName(), setup.intent.getComponent().getClassName());
		assertEquals(0, setup.intent.getIntExtra("type", -1));
		assertEquals(1, setup.requestCode);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock", false));

		ActivityController<SelectAlbumActivity> main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Back within the minute: no PIN.
		assertNull(awayAndBack(main, Duration.ofSeconds(30)));

		// Back after it: the keypad, which a wrong PIN does not pass.
		Intent ask = awayAndBack(main, Duration.ofSeconds(61));
		assertEquals(SnapAppLockActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(4, ask.getIntExtra("type", -1));
		SnapAppLockActivity keypad = Robolectric.buildActivity(SnapAppLockActivity.class, ask).setup().get();
		type(keypad, "4321");
		assertFalse(keypad.isFinishing());
		assertTrue(((TextView) keypad.findViewById(R.id.pin_code_step_textview)).getText().toString().startsWith("Wrong PIN"));
		keypad.onBackPressed();
		assertFalse(keypad.isFinishing());
		type(keypad, "1234");
		assertTrue(keypad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());

		// Turned off in Settings Display: no keypad opens, and none is asked again.
		assertNull(tapPin());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock", false));
		assertNull(awayAndBack(main, Duration.ofSeconds(61)));
	}

	@Test
	public void backingOutOfThePinSetupLeavesTheLockOff()
	{
		assertEquals(SnapAppLockActivity.class.getName(), tapPin(null).intent.getComponent().getClassName());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock", false));
	}
}
