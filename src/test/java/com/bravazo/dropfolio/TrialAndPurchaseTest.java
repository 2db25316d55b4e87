/*
 * Drives the album list, thumbnail screen, DreamService and SyncService under Robolectric, with
 * the first-login time moved back a chosen number of days, and checks what each trial state lets
 * through. Before each test a DropboxStandIn is started over a temporary folder and the app is
 * signed in. After each test it is stopped. mainScreen stores the login time, builds
 * SelectAlbumActivity, waits for albums and forgets the launches made during setup. started then
 * takes one recorded launch at a time, so each assertion consumes the launch it checks.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.PaidStore;
import com.bravazo.sharedlibrary.RemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import standin.DropboxStandIn;

/**
 * J34 on the running app: the trial banner, every gate after the trial (the album gate is in
 * OnboardingAndTrialTest), and a paid store that opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialAndPurchaseTest
{
	/**
	 * JUnit gives each test a fresh root folder and deletes it afterwards; setUp hands it to
	 * StandInAccount.photos.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		// The returned DropboxStandIn is kept so tearDown can stop it; signIn comes after start.
		standIn = StandInAccount.start(StandInAccount.photos(folder.getRoot()));
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		// Runs after every test, failed or not, so no DropboxStandIn outlives its test.
		StandInAccount.stop(standIn);
	}

	/** The user's first login was daysAgo days ago; the main screen of a later start, albums listed. */
	private SelectAlbumActivity mainScreen(long daysAgo) throws Exception
	{
		// commit writes synchronously, so both values are stored before the activity is built and
		// reads them. For daysAgo 3, app_first_login lands 259,200,000 ms before now.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("introDialog", false)
				.putLong("app_first_login", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)).commit();
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		// The album list fills after setup returns, so the test polls until the adapter exists and
		// holds at least one album.
		StandInAccount.waitUntil(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
		// Drops the launches made while the screen was set up, so started() only sees what the
		// test itself caused.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	private static String started(android.app.Activity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A null result means nothing was launched; otherwise the launched component's class name
		// is compared with the expected screen.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The row id of the main screen's overflow sheet, tapped. */
	private static void overflowRow(SelectAlbumActivity main, int row)
	{
		// The overflow menu item is expected to show a dialog, and the row is looked up in
		// whichever dialog was shown last.
		shadowOf(main).clickMenuItem(R.id.overflow);
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
	}

	@Test
	public void theTrialBannerShowsTheDaysLeftOnAlbumsAndThumbnails() throws Exception
	{
		SelectAlbumActivity main = mainScreen(3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.trial_layout).getVisibility());
		// Three days after the first login, this banner text is expected, and the same text is
		// checked on the thumbnail screen below.
		assertEquals("Free trial: 11 days left. Tap to upgrade.", ((TextView) main.findViewById(R.id.trial_text)).getText().toString());

		AbsListView list = main.getListView();
		int beach = 0;
		// Finds Beach by its title rather than by position, since the test does not fix the order
		// of the albums.
		while (!"Beach".equals(((SnapImage) list.getAdapter().getItem(beach)).get("title")))
			beach++;
		shadowOf(list).performItemClick(beach);
		// Robolectric only records the launch, so the thumbnail screen is built from the recorded
		// intent.
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		StandInAccount.waitUntil(() -> thumbs.getGridView().getAdapter() != null && thumbs.getGridView().getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, thumbs.findViewById(R.id.trial_layout).getVisibility());
		assertEquals("Free trial: 11 days left. Tap to upgrade.", ((TextView) thumbs.findViewById(R.id.trial_text)).getText().toString());

		// A tap on the banner offers the purchase.
		thumbs.findViewById(R.id.trial_layout).performClick();
		// The banner tap is read from the thumbnail screen's record, because the main screen's
		// record was already consumed.
		assertEquals(IAPActivity.class.getName(), started(thumbs));
	}

	@Test
	public void afterTheTrialEveryGateOpensThePaywallInstead() throws Exception
	{
		// A former subscriber is told the subscription ended.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_been_subscriber", true).commit();
		// A first login exactly trial_days back is the expired case; with has_been_subscriber set,
		// the banner shows the renewal text instead of the days left.
		SelectAlbumActivity main = mainScreen(RemoteConfig.number("trial_days"));
		assertEquals("Your subscription has ended. Tap to renew.", ((TextView) main.findViewById(R.id.trial_text)).getText().toString());
		// Every gated toolbar item must launch IAPActivity; the resource entry name in the message
		// tells which item failed.
		for (int item : new int[] { R.id.search, R.id.slideshow, R.id.accounts, R.id.uploads, R.id.newalbum })
		{
			shadowOf(main).clickMenuItem(item);
			assertEquals(main.getResources().getResourceEntryName(item), IAPActivity.class.getName(), started(main));
		}
		for (int row : new int[] { R.id.action_new_folder, R.id.action_uploads })
		{
			overflowRow(main, row);
			assertEquals(main.getResources().getResourceEntryName(row), IAPActivity.class.getName(), started(main));
		}
		// Search was tapped in the loop, but its bar stays hidden because the paywall opened
		// instead.
		assertEquals(View.GONE, main.findViewById(R.id.search_layout).getVisibility());

		// The screensaver ends without starting its slideshow.
		DreamService dream = Robolectric.setupService(DreamService.class);
		// Calls come in the order the system uses, attach and then dreaming; idling the main
		// looper runs anything the service posted before nothing is checked as started.
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started(main));

		// "Sync now" never starts syncing, and an instant upload is refused.
		Intent syncNow = new Intent(app, SyncService.class).putExtra("forceon", true);
		// startCommand delivers syncNow with flags 0 and start id 1. onBind returns the binder
		// whose last status tells how far the service got.
		SyncService sync = Robolectric.buildService(SyncService.class, syncNow).create().startCommand(0, 1).get();
		SyncServiceBinder status = (SyncServiceBinder) sync.onBind(syncNow);
		// The two-second wait gives the service's work time to move past its first status, so an
		// unchanged status shows that it stopped there.
		Thread.sleep(2000);
		assertEquals("Starting auto offline...", status.getLastStatus());
		// autoupload is switched on so that the refusal below comes from the expired trial and not
		// from the setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoupload", true).commit();
		// The InstantUpload task runs directly on the test thread, so its status is set by the
		// time run returns.
		sync.new InstantUpload().run();
		assertEquals("Trial has expired.  Skipping auto upload.", status.getLastStatus());
	}

	/**
	 * The PaidStore shadow takes effect only inside its instrumented package, so that package is
	 * listed along with it.
	 */
	@Test
	@Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.PACKAGE)
	public void aPaidStoreOpensTheGatesAndTheBannerGoes() throws Exception
	{
		// Thirty days past the trial, the paid store alone must make the banner go.
		SelectAlbumActivity main = mainScreen(RemoteConfig.number("trial_days") + 30);
		assertEquals(View.GONE, main.findViewById(R.id.trial_layout).getVisibility());

		shadowOf(main).clickMenuItem(R.id.search);
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_layout).getVisibility());
		shadowOf(main).clickMenuItem(R.id.accounts);
		assertEquals(AccountsActivity.class.getName(), started(main));
		overflowRow(main, R.id.action_uploads);
		assertEquals(UploaderActivity.class.getName(), started(main));
		overflowRow(main, R.id.action_new_folder);
		assertEquals(CreateAlbumActivity.class.getName(), started(main));
		shadowOf(main).clickMenuItem(R.id.slideshow);
		// The slideshow launch is recorded only after a delay, so the test polls the application's
		// record without consuming the launch.
		StandInAccount.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(GalleryActivity.class.getName(), started(main));

		// The screensaver starts its slideshow.
		Robolectric.setupService(DreamService.class).onDreamingStarted();
		// The service has no activity to read from, so its launch is taken from the application's
		// record.
		Intent slideshow = shadowOf(app).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), slideshow.getComponent().getClassName());
		assertTrue(slideshow.getBooleanExtra("daydream", false));
	}
}
