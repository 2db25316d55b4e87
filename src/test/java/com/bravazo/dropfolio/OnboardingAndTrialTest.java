/*
 * Drives SelectAlbumActivity under Robolectric from a launcher intent. Robolectric only records
 * the activities it starts, so each test builds the next screen itself from the recorded intent.
 * Tests that need an account write two folders into a temporary directory, serve them through
 * StandInAccount, sign in and poll until the album list fills. Preferences set beforehand decide
 * the path: none leads to the trial wizard and then the paywall, a backdated first login turns an
 * album tap into the paywall, and no account at all leads to the connect wizard and then the login
 * screen.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.WizardActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.DropboxStandIn;

/** J1 and J34 from the launcher: the onboarding wizard, the trial and its gate on albums. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingAndTrialTest
{
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so the albums of one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by signIn; newInstallConnectsThroughTheWizard never signs in, so it leaves this
	 * null.
	 */
	private DropboxStandIn standIn;

	@After
	public void tearDown()
	{
		// Runs after every test, including the one where standIn is still null.
		StandInAccount.stop(standIn);
	}

	/**
	 * setClass makes the component explicit, so Robolectric builds exactly SelectAlbumActivity
	 * from this intent.
	 */
	private static Intent launcher(Application app)
	{
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SelectAlbumActivity.class);
	}

	/** A Dropbox account (on the stand-in) with two folders of photos, signed in. */
	private void signIn() throws Exception
	{
		// Two folders give the account two albums, and each holds a single file, a.jpg, of four
		// fixed bytes.
		for (String album : new String[] {"Photos", "Trip"})
		{
			File dir = new File(folder.getRoot(), album);
			dir.mkdirs();
			java.nio.file.Files.write(new File(dir, "a.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
		}
		// The temporary root that holds both folders is served, then the app is signed in against
		// it.
		standIn = StandInAccount.start(folder.getRoot());
		StandInAccount.signIn(app);
	}

	/**
	 * Polls for at most 20 seconds, idling the main looper and sleeping 20 ms between checks,
	 * until the adapter has a row. On timeout it returns without failing, so a slow load shows up
	 * as a later failed assertion.
	 */
	private static void waitForAlbums(SelectAlbumActivity main) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			// Robolectric's paused looper runs posted work only when idled, so anything posted to
			// the main thread, such as adapter updates, runs here.
			shadowOf(Looper.getMainLooper()).idle();
			ListAdapter adapter = main.getListAdapter();
			if (adapter != null && adapter.getCount() > 0)
				return;
			Thread.sleep(20);
		}
	}

	@Test
	public void newInstallConnectsThroughTheWizard()
	{
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, launcher(app)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity pops the oldest recorded start, so the wizard must be the first
		// activity main starts.
		Intent wizardIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(WizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
		// The default passed here is false, so a wizard started without the CONNECT extra fails
		// the test.
		assertTrue(wizardIntent.getBooleanExtra(WizardActivity.CONNECT, false));

		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, wizardIntent).setup().get();
		wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_button1).performClick();
		assertTrue(wizard.isFinishing());
		// The login start is read from main's record, not the wizard's, and only after the wizard
		// has finished.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AltLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// main must later receive the login result under request code 201.
		assertEquals(201, login.requestCode);
	}

	@Test
	public void firstRunShowsTheTrialThenTheStartingFolderThenThePaywall() throws Exception
	{
		signIn();
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, launcher(app)).setup().get();
		waitForAlbums(main);
		// Unlike the connect case, this wizard is started for a result, and that result must come
		// back to main.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WizardActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(WizardActivity.PAYWALL_FINISH, started.requestCode);
		// The extra is read by its literal key, "paywall", and must be true.
		assertTrue(started.intent.getBooleanExtra("paywall", false));

		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, started.intent).setup().get();
		TextView text = wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_text);
		assertEquals("Try every feature free for 14 days.", text.getText().toString());
		wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_button1).performClick();
		assertEquals("Which photos should dFolio show first?", text.getText().toString());
		// "Photos": the list starts in the Photos folder.
		wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_button2).performClick();
		assertTrue(wizard.isFinishing());
		// The first entry of main's list is now the file a.jpg rather than a folder name, which
		// shows the starting location was moved.
		assertEquals("a.jpg", main.getBravazo().getAlbums(main, 0, true, LocalTabHelper.TYPE_SERVICE)[0].get("title"));
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

		// Robolectric does not deliver results itself, so receiveResult feeds RESULT_OK for the
		// wizard's intent back into main, which must then start the paywall.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		Intent paywall = shadowOf(main).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), paywall.getComponent().getClassName());
		IAPActivity iap = Robolectric.buildActivity(IAPActivity.class, paywall).setup().get();
		// The close button's wording shows the paywall knows the trial is still running.
		assertEquals("Continue the free trial", ((TextView) iap.findViewById(com.bravazo.sharedlibrary.R.id.iap_close)).getText().toString());
	}

	@Test
	public void afterTheTrialAnAlbumOpensThePaywall() throws Exception
	{
		signIn();
		// introDialog false skips the first-run wizard. app_first_login is backdated by exactly
		// the remote trial length, for example 14 days when trial_days is 14, so the trial counts
		// as over.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean("introDialog", false)
			.putLong("app_first_login", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days")))
			.commit();
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, launcher(app)).setup().get();
		waitForAlbums(main);
		assertEquals("Your free trial has ended. Tap to upgrade.", ((TextView) main.findViewById(R.id.trial_text)).getText().toString());

		AbsListView list = main.getListView();
		// Clicks the first visible row; with the trial over, the tap must start IAPActivity
		// instead of opening the album.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), next.getComponent().getClassName());
	}
}
