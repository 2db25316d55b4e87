/*
 * Runs the TV screens under the television qualifier. The first test follows the wizard's first
 * button to TVLoginActivity and checks that the address shown ends with the code shown. The second
 * checks that the inset set in CalibrateActivity becomes GalleryActivity's frame padding. setUp
 * starts a DropboxStandIn and points the static TVLoginActivity.DEVICE_URL at
 * Constants.DROPBOX_HOST. tearDown puts the saved URL back and stops the DropboxStandIn, so the
 * next test starts from the value it had before.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bravazo.dropfolio.data.SnapAlbum;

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
import org.robolectric.shadows.ShadowActivity;

import standin.DropboxStandIn;

/**
 * On a TV (J3, J38): the wizard's connect leads to the TV sign-in (which SignInScreensTest
 * follows to the end), and the overscan calibration is the inset the gallery shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvScreensTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private String deviceUrl;

	@Before
	public void setUp() throws Exception
	{
		// The photos go into a "box" subfolder of the temporary root.
		standIn = StandInAccount.start(StandInAccount.photos(folder.newFolder("box")));
		// Saved before it is overwritten, because the field is static and tearDown must restore
		// it.
		deviceUrl = TVLoginActivity.DEVICE_URL;
		TVLoginActivity.DEVICE_URL = "https://" + Constants.DROPBOX_HOST + "/device";
	}

	@After
	public void tearDown()
	{
		TVLoginActivity.DEVICE_URL = deviceUrl;
		StandInAccount.stop(standIn);
	}

	@Test
	public void theWizardsConnectOnATvShowsTheRelaysCode() throws Exception
	{
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		// No account is signed in here, so the main screen is expected to launch the wizard; the
		// test polls until some launch is recorded.
		StandInAccount.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		com.bravazo.sharedlibrary.WizardActivity wizard = Robolectric.buildActivity(com.bravazo.sharedlibrary.WizardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// "On this device": a TV has no browser to sign in with.
		wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_button1).performClick();
		// The TV sign-in is started for a result with request code 201, which the main screen's
		// result handling depends on.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TVLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(201, started.requestCode);

		TVLoginActivity tv = Robolectric.buildActivity(TVLoginActivity.class, started.intent).setup().get();
		TextView code = tv.findViewById(R.id.code);
		// The code appears only after the sign-in screen's request completes, so the test polls
		// until the field is non-empty.
		StandInAccount.waitUntil(() -> code.getText().length() > 0);
		String address = ((TextView) tv.findViewById(R.id.url)).getText().toString();
		assertTrue(address, address.startsWith("https://" + Constants.DROPBOX_HOST + "/"));
		// The address must start with the host set in setUp and end with device= followed by
		// exactly the code shown.
		assertTrue(address, address.endsWith("device=" + code.getText()));
	}

	@Test
	public void theCalibratedInsetPadsTheGallery() throws Exception
	{
		// Only this test signs in, because the wizard test needs the signed-out start.
		StandInAccount.signIn(app);
		// As the first run on a TV opens it: D-pad down once narrows the frame, then done.
		CalibrateActivity calibrate = Robolectric.buildActivity(CalibrateActivity.class, new Intent(app, CalibrateActivity.class)).setup().get();
		// onKeyDown is called directly, so the key reaches the calibration screen whatever view
		// has focus.
		calibrate.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		calibrate.findViewById(R.id.done).performClick();
		// One press down is expected to give a 2 dp inset, turned into pixels by
		// SDKHelper.scaleToDPI, so the check holds at any screen density.
		int inset = SDKHelper.scaleToDPI(app, 2);

		// An album built by hand with the id, path and title keys is enough for the gallery to
		// open.
		SnapAlbum album = new SnapAlbum();
		album.put("id", "/snow");
		album.put("path", "/snow");
		album.put("title", "Snow");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class).putExtra("album", album)).setup().get();
		// The same inset must appear on both the left and the top padding of the frame.
		assertEquals(inset, gallery.findViewById(R.id.framelayout).getPaddingLeft());
		assertEquals(inset, gallery.findViewById(R.id.framelayout).getPaddingTop());
	}
}
