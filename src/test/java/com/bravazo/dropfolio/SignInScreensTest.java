/*
 * Drives the accounts screen and the TV sign-in under Robolectric against a DropboxStandIn that
 * StandInAccount.start serves from a temporary folder. The TV test polls on real time while idling
 * the main looper, because the code, the relay's answer and the sign-in come in after setup() has
 * returned. The accounts tests first store "userAccounts" (names joined by "<&&>") and
 * "currentUser", then build the screen, which lists what it finds there. setUp swaps the static
 * TVLoginActivity.DEVICE_URL and tearDown puts the old value back, so later tests see it
 * unchanged.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import standin.DropboxStandIn;

/**
 * Accounts and sign-in on a TV (J1, J2): the accounts screen switches and adds accounts; the TV
 * sign-in shows the relay's code and address, and once the code is entered elsewhere it signs in
 * with the code the relay hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest
{
	/**
	 * A new folder for each test, deleted afterwards, so no test sees another test's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	/**
	 * DEVICE_URL as it was before setUp, kept for tearDown to restore; statics outlive a single
	 * test.
	 */
	private String deviceUrl;

	@Before
	public void setUp() throws Exception
	{
		standIn = StandInAccount.start(folder.getRoot());
		deviceUrl = TVLoginActivity.DEVICE_URL;
		// The TV screen takes the address it shows from this static; here it is pointed at
		// Constants.DROPBOX_HOST so the test can open that address itself.
		TVLoginActivity.DEVICE_URL = "https://" + Constants.DROPBOX_HOST + "/device";
	}

	@After
	public void tearDown()
	{
		TVLoginActivity.DEVICE_URL = deviceUrl;
		StandInAccount.stop(standIn);
	}

	private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Polls every 20 ms of real time, running the main looper's due tasks between polls, for
		// at most 15 s; on timeout it returns quietly and the caller's next assertion is what
		// fails.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void theCodeEnteredElsewhereSignsTheTvIn() throws Exception
	{
		// As SelectAlbumActivity.startNewAccount opens it on a TV.
		TVLoginActivity tv = Robolectric.buildActivity(TVLoginActivity.class, new Intent(app, TVLoginActivity.class)).setup().get();
		final TextView code = tv.findViewById(R.id.code);
		// The code is not there when setup() returns, so it is waited for rather than read at
		// once.
		waitUntil(() -> code.getText().length() > 0);
		String address = ((TextView) tv.findViewById(R.id.url)).getText().toString();
		assertEquals(9, code.getText().length());

		// On a phone, the address is opened and the access allowed: the page sends its redirect.
		HttpURLConnection browser = (HttpURLConnection) new URL(address).openConnection();
		// Redirects are not followed, so the 302 the page answers with is checked itself rather
		// than the page it points to.
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());

		// The next check of the relay brings the code, and the sign-in finishes with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After the looper's clock is moved 5 s so the screen's next relay check comes due, the
		// check's answer still needs real time, hence the wait for a started activity.
		waitUntil(() -> shadowOf(tv).peekNextStartedActivity() != null);
		Intent next = shadowOf(tv).getNextStartedActivity();
		assertEquals(SelectAlbumActivity.class.getName(), next.getComponent().getClassName());
		// Signing in both starts the album screen and stores an access token in the session.
		assertNotNull(SDKHelper.getSessionString(app, "accessToken"));
	}

	@Test
	public void theAccountsScreenSwitchesToTheAccountTappedAndAddsOne()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Two accounts, joined by "<&&>"; the first is the current one.
		prefs.edit().putString("userAccounts", "ann@example.com<&&>bob@example.com").putString("currentUser", "ann@example.com").commit();
		// The album screen's menu, "Accounts".
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		ListView list = accounts.findViewById(android.R.id.list);
		// Three rows for two accounts: row 0 is not an account, rows 1 and 2 hold the accounts in
		// stored order, and row 1 is checked as the current one.
		assertEquals(3, list.getCount());
		assertEquals(1, list.getCheckedItemPosition());

		accounts.findViewById(R.id.addaccount).performClick();
		// ADDING is a static flag the add button sets; it is cleared after the check so it does
		// not carry over into other tests.
		assertTrue(AccountsActivity.ADDING);
		ShadowActivity.IntentForResult login = shadowOf(accounts).getNextStartedActivityForResult();
		assertEquals(AltLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		AccountsActivity.ADDING = false;

		shadowOf(list).performItemClick(2);
		assertEquals("bob@example.com", prefs.getString("currentUser", null));
		// Tapping row 2 makes its account current, starts a service with "forceoff" set and
		// reopens the album screen.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("forceoff", false));
		assertEquals(SelectAlbumActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theAccountsScreenListsANameWithAnAmpersandAsOneAccount()
	{
		// The stored list is split only on the whole "<&&>" separator, so a lone '&' inside a name
		// stays in it: three rows, that name at row 2, checked as current.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userAccounts", "ann@example.com<&&>tom&jerry@example.com")
				.putString("currentUser", "tom&jerry@example.com").commit();
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		ListView list = accounts.findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		assertEquals("tom&jerry@example.com", list.getItemAtPosition(2));
		assertEquals(2, list.getCheckedItemPosition());
	}
}
