package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.DropboxStandIn;

/**
 * J38's display settings read back by their screens, J39's help rows, J40's log sent from the
 * main screen once debugging is on, and J41's events logged on the way without an error.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportAndLogsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the screens read and write, so a value put here before a screen
	 * starts is what that screen sees.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private DropboxStandIn standIn;

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	private SelectAlbumActivity signedInMainScreen() throws Exception
	{
		standIn = StandInAccount.start(StandInAccount.photos(folder.newFolder()));
		StandInAccount.signIn(app);
		// commit writes synchronously, so the value is stored before the activity below is built
		// and reads it.
		prefs.edit().putBoolean("introDialog", false).commit();
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		// waitUntil gives up silently after 20 s, so a listing that never arrives shows up as a
		// failed assertion later rather than here.
		StandInAccount.waitUntil(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
		return main;
	}

	/** The page or mail the row key of the help screen opens: what Android is asked to start. */
	private static Intent opens(SettingsSupportActivity support, String key)
	{
		// Without this, an intent started by an earlier row could be returned; with it, null means
		// this row started nothing.
		shadowOf(support).clearNextStartedActivities();
		SettingsScreensTest.click(support, key);
		return shadowOf(support).getNextStartedActivity();
	}

	private static String answer()
	{
		// Only meaningful right after an action that shows a MaterialDialog; the cast fails if the
		// newest dialog is of another kind.
		return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
	}

	@Test
	public void displaySettingsChangeWhatTheirScreensRead() throws Exception
	{
		// Three bytes under the photo storage root stand for a cached photo; only whether the
		// cache clear deletes it is checked.
		File cached = new File(SDKHelper.getPhotoStorageRoot(app), "beach/beach1.jpg");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });

		SettingsDisplayActivity display = Robolectric.buildActivity(SettingsDisplayActivity.class).setup().get();
		SettingsScreensTest.click(display, "swipeToRefresh");
		SettingsScreensTest.click(display, "clear_photo_cache");
		// The result code is polled while the main looper runs; the next line repeats the check
		// because waitUntil does not fail on timeout.
		StandInAccount.waitUntil(() -> shadowOf(display).getResultCode() == Constants.RESULT_LIGHT_REFRESH);
		assertEquals(Constants.RESULT_LIGHT_REFRESH, shadowOf(display).getResultCode());
		assertFalse(cached.exists());

		// Pulling down no longer refreshes the albums.
		SelectAlbumActivity main = signedInMainScreen();
		assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefresh)).isEnabled());
	}

	@Test
	public void helpRowsOpenTheirPageOrAnswerAndMailSupportWithTheSupportId()
	{
		SettingsSupportActivity support = Robolectric.buildActivity(SettingsSupportActivity.class).setup().get();
		// The support id already exists once the help screen is set up, and the same value is its
		// supportCode row's summary.
		String id = prefs.getString("crashlyticsUserId", null);
		assertNotNull(id);
		assertEquals(id, support.findPreference("supportCode").getSummary());

		// The mail itself is carried inside the started intent under EXTRA_INTENT.
		Intent mail = opens(support, "emailSupport").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@photoapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("dFolio for Dropbox - " + id, mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Each pair is a row key and the path its page has under the site base checked in the
		// loop.
		String[][] pages = { { "faq", "help/" }, { "distorted", "portrait" }, { "videos", "vlc" }, { "business", "pro" } };
		for (String[] page : pages)
			assertEquals("https://www.photoapp.example/" + page[1], opens(support, page[0]).getDataString());

		// A null intent shows this row opens no page; its answer comes up as a dialog instead.
		assertNull(opens(support, "missingPhotos"));
		assertEquals(support.getString(com.bravazo.sharedlibrary.R.string.dropbox_limit), answer());

		// Restoring the default settings asks first, then forgets the settings and closes.
		prefs.edit().putString("slideshowInterval", "30").commit();
		SettingsScreensTest.click(support, "restoreDefaultSettings");
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// The reset removes the interval set above but keeps the support id, so the id support
		// sees stays the same.
		assertFalse(prefs.contains("slideshowInterval"));
		assertEquals(id, prefs.getString("crashlyticsUserId", null));
		assertTrue(support.isFinishing());
	}

	@Test
	@Config(qualifiers = "television")
	public void onATvTheHelpAnswersShowInTheApp()
	{
		SettingsSupportActivity support = Robolectric.buildActivity(SettingsSupportActivity.class).setup().get();
		assertNull(opens(support, "distorted"));
		assertEquals(support.getString(com.bravazo.sharedlibrary.R.string.faq_distorted_answer), answer());
	}

	@Test
	public void withTheDebugLogOnTheMainScreenMailsTheLog() throws Exception
	{
		// Ten taps on the version show the advanced settings; the debug log is switched on there.
		ActivityController<SettingsSupportActivity> support = Robolectric.buildActivity(SettingsSupportActivity.class).setup();
		// The tenth tap on version makes the enableDebug row available, which is clicked next.
		for (int i = 0; i < 10; i++)
			SettingsScreensTest.click(support.get(), "version");
		SettingsScreensTest.click(support.get(), "enableDebug");
		support.pause().stop().destroy();

		SelectAlbumActivity main = signedInMainScreen();
		shadowOf(main).clickMenuItem(R.id.overflow);
		View send = ShadowDialog.getLatestDialog().findViewById(R.id.action_sendlogs);
		assertEquals(View.VISIBLE, send.getVisibility());
		shadowOf(main).clearNextStartedActivities();
		send.performClick();
		// The log mail is started later than the click returns, so the main looper is run until an
		// activity start appears.
		StandInAccount.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String log = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The signed-in main screen listed the Beach album, so the debug log contains that
		// folder's fetch.
		assertTrue(log, log.contains("Getting files for /beach"));
		// Every event of the way was logged without a failure.
		assertFalse(log, log.contains("Analytics "));
	}
}
