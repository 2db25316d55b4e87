/*
 * Opens the album screen signed in to a DropboxStandIn whose root holds one folder, Photos, and
 * drives its sources through the tab bar and the account sheet: the device tab after the photo
 * permission is granted, a network share served by SambaServer, adding and switching accounts, and
 * logging out. Listings and sign-ins complete after the call that starts them returns, so
 * waitUntil polls the main looper on real time and fails the test if its condition never holds.
 * After an account change the screen starts a new SelectAlbumActivity; started finds that intent
 * among the application's started activities and the test builds the new screen from it,
 * reassigning screen each time.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.SambaServer;
import com.bravazo.sharedlibrary.TestMediaStore;
import com.bravazo.sharedlibrary.WizardActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import standin.DropboxStandIn;

/**
 * The album screen's sources (J7, J8, J5): the device tab after the photo permission, a network
 * share added in the account sheet, and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceTabsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private SelectAlbumActivity screen;
	private File root;

	@Before
	public void setUp() throws Exception
	{
		// The Dropbox root with a single album, Photos.
		root = folder.newFolder("dropbox");
		new File(root, "Photos").mkdirs();
		standIn = StandInAccount.start(root);
		StandInAccount.signIn(app);
		// Launched as from the home screen, with ACTION_MAIN and CATEGORY_LAUNCHER.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SelectAlbumActivity.class);
		screen = Robolectric.buildActivity(SelectAlbumActivity.class, launch).setup().get();
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	private static void waitUntil(BooleanSupplier done)
	{
		// 15 s budget; unlike a plain wait it asserts the condition at the end, so a timeout fails
		// right here.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// Rethrown unchecked, so waitUntil declares no exception and lambdas and tests can
				// call it freely.
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/** The titles the album list shows. */
	private TreeSet<String> shown()
	{
		AbsListView list = screen.getListView();
		// A TreeSet sorts and merges titles, so the toString comparisons such as "[Camera, Trip]"
		// do not depend on list order.
		TreeSet<String> titles = new TreeSet<>();
		// An empty set while the list has no adapter yet.
		if (list.getAdapter() != null)
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				titles.add((String) ((SnapImage) list.getAdapter().getItem(i)).get("title"));
		return titles;
	}

	private void tapTab(int type)
	{
		// The bar is found by its tag anywhere in the window; each tab carries its source type as
		// tag, and type is boxed to Integer, so only a tab tagged with an equal Integer is
		// clicked.
		TabLayout bar = screen.getWindow().getDecorView().findViewWithTag(LocalTabHelper.TAB_BAR_TAG);
		for (int i = 0; i < bar.getTabCount(); i++)
			if (bar.getTabAt(i).getTag().equals(type))
				bar.getTabAt(i).view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theDeviceTabListsTheDevicesFoldersOnceAllowed() throws Exception
	{
		for (String name : new String[] {"DCIM/Camera/IMG_1.jpg", "Pictures/Trip/beach.jpg"})
		{
			File file = new File(Environment.getExternalStorageDirectory(), name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] {1});
		}
		TestMediaStore.install();

		tapTab(LocalTabHelper.TYPE_LOCAL);
		// Android asks for the photo permission; the user allows it.
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		// Grants exactly the permissions the screen asked for, then hands the result to the screen
		// directly with the same request code.
		shadowOf(app).grantPermissions(asked);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});

		waitUntil(() -> shown().contains("Trip"));
		// Camera and Trip are the folders of the two files written; the toolbar then names the
		// device tab.
		assertEquals("[Camera, Trip]", shown().toString());
		assertEquals(app.getString(R.string.tab_this_device), ((TextView) screen.findViewById(R.id.account_name)).getText().toString());
	}

	/** The account sheet, opened from the toolbar's account picker. */
	private Dialog accountSheet()
	{
		// The toolbar's account picker opens the sheet as the latest dialog once the looper has
		// run.
		screen.findViewById(R.id.account_toolbar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Fills the network share form the sheet opened and presses OK. */
	private void typeShare(SambaServer samba, String password)
	{
		// The form is the latest dialog, the one the sheet's add or edit action just opened.
		MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.network_host)).setText(samba.host);
		((EditText) form.findViewById(R.id.network_share)).setText(SambaServer.SHARE);
		((EditText) form.findViewById(R.id.network_user)).setText(samba.user);
		((EditText) form.findViewById(R.id.network_password)).setText(password);
		// OK is pressed and the looper run, so the form's answer is handled before the test goes
		// on.
		form.getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aShareAddedInTheAccountSheetListsItsPictures() throws Exception
	{
		File share = folder.newFolder("share");
		new File(share, "Trip").mkdirs();
		Files.write(new File(share, "Trip/beach.jpg").toPath(), new byte[] {1});
		Files.write(new File(share, "top.jpg").toPath(), new byte[] {1});
		// try-with-resources stops the share's server when the test ends, whether it passes or
		// not.
		try (SambaServer samba = new SambaServer(share.toPath(), "s3cret"))
		{
			tapTab(LocalTabHelper.TYPE_NETWORK);
			accountSheet().findViewById(R.id.action_addaccount).performClick();
			typeShare(samba, samba.password);
			waitUntil(() -> shown().contains("Trip"));
			// Both the folder and the loose picture at the share's root are listed.
			assertEquals("[Trip, top.jpg]", shown().toString());
			assertEquals(SambaServer.SHARE, ((TextView) screen.findViewById(R.id.account_name)).getText().toString());

			// Editing the share with a wrong password shows the share's refusal.
			accountSheet().findViewById(R.id.action_editaccount).performClick();
			typeShare(samba, "wrong");
			String refused = app.getString(com.bravazo.sharedlibrary.R.string.network_share_logon_failed);
			// The refusal comes as a MaterialDialog whose content is the library's logon-failed
			// string; it is waited for, as the check against the share takes time.
			waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
					&& refused.equals(String.valueOf(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText())));

			// Disconnecting leaves no share and asks for a new one.
			accountSheet().findViewById(R.id.action_logout).performClick();
			((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// After confirming, no connection is active and the latest dialog holds the
			// network_host field, i.e. the share form is open again.
			assertEquals(null, com.bravazo.sharedlibrary.LoadSMBPhotos.activeConnection(app));
			assertNotNull(((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.network_host));
		}
	}

	/** Waits until the screen starts an activity of the class, and gives its intent. */
	private Intent started(Class<?> activity)
	{
		// A one-element array, since the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Drains all started activities, keeping the last one of the class; the others are
			// discarded.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
				if (next.getComponent().getClassName().equals(activity.getName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void theAccountSheetAddsAnAccountAndSwitchesBackToTheFirst() throws Exception
	{
		// The first account's token, compared after switching back to it.
		String first = SDKHelper.getSessionString(app, "accessToken");
		accountSheet().findViewById(R.id.action_addaccount).performClick();
		AltLoginActivity login = Robolectric.buildActivity(AltLoginActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		// allowInBrowser gives the intent the new album screen is built with; the added account is
		// then current.
		screen = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.allowInBrowser(login, false)).setup().get();
		assertEquals("user@localhost", PreferenceManager.getDefaultSharedPreferences(app).getString("currentUser", null));

		// The sheet lists the first account ("Default") and the one added; the user taps the first.
		ViewGroup rows = accountSheet().findViewById(R.id.accounts);
		// Two rows: the first account and the one added.
		assertEquals(2, rows.getChildCount());
		// Services started earlier are cleared, so only those started by the tap are checked.
		shadowOf(app).clearStartedServices();
		rows.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean syncForcedOff = false;
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
			syncForcedOff |= service.getBooleanExtra("forceoff", false);
		assertTrue(syncForcedOff);
		// Going back to the first account leaves currentUser unset and puts the first token back
		// in the session.
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("currentUser", null));
		assertEquals(first, SDKHelper.getSessionString(app, "accessToken"));
		// The tap starts a new album screen, which must list the first account's Photos again.
		screen = Robolectric.buildActivity(SelectAlbumActivity.class, started(SelectAlbumActivity.class)).setup().get();
		waitUntil(() -> shown().contains("Photos"));
	}

	@Test
	public void loggingOutAnAddedAccountListsTheFirstAccountsAlbums() throws Exception
	{
		waitUntil(() -> shown().contains("Photos"));
		// A folder made after the first account listed its albums: only the added account lists it.
		new File(root, "Trips").mkdirs();
		// An account added earlier has an '&' in its name; logging out another one keeps it whole.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userAccounts", "tom&jerry@example.com").commit();
		// The seeded "userAccounts" holds only a name containing '&'.
		accountSheet().findViewById(R.id.action_addaccount).performClick();
		AltLoginActivity login = Robolectric.buildActivity(AltLoginActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		screen = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.allowInBrowser(login, false)).setup().get();
		// Trips shows once the added account's albums are listed.
		waitUntil(() -> shown().contains("Trips"));

		accountSheet().findViewById(R.id.action_logout).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		screen = Robolectric.buildActivity(SelectAlbumActivity.class, started(SelectAlbumActivity.class)).setup().get();
		waitUntil(() -> shown().contains("Photos"));
		// Exactly [Photos] shows the screen went back to the first account's albums.
		assertEquals("[Photos]", shown().toString());
		// The logged-out account is gone from "userAccounts" and the '&' name stays whole.
		assertEquals("tom&jerry@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("userAccounts", null));
	}

	@Test
	public void loggingOutReturnsToTheWizard()
	{
		accountSheet().findViewById(R.id.action_logout).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// The album screen built after logging out starts WizardActivity.
		Robolectric.buildActivity(SelectAlbumActivity.class, started(SelectAlbumActivity.class)).setup();
		assertNotNull(started(WizardActivity.class));
	}
}
