package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.WizardActivity;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DropboxStandIn;

/**
 * The start, and signing in to Dropbox (J2, J4): the app launched as Android launches it, against
 * the Dropbox stand-in serving folders of photos. start() is the README's start: it saves the
 * screen shown as start.png in the build folder, the connect wizard of a new install, or with
 * -Dstart.signedIn=true the album list after signing in through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		// A phone's shared storage, where the app keeps its photo cache, is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		standIn = StandInAccount.start(StandInAccount.photos(folder.getRoot()));
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	/** The cover an album row shows: a photo, not the folder icon or the dark placeholder. */
	private static boolean hasPhoto(View row)
	{
		Drawable cover = ((ImageView) row.findViewById(R.id.albumimage)).getDrawable();
		return cover instanceof BitmapDrawable && ((BitmapDrawable) cover).getBitmap() != null;
	}

	/** The titles of the albums listed, once every one shows its cover photo. */
	private static List<String> albumsWithCovers(SelectAlbumActivity main) throws InterruptedException
	{
		AbsListView list = main.getListView();
		StandInAccount.waitUntil(() -> {
			if (list.getAdapter() == null || list.getChildCount() == 0 || list.getChildCount() < list.getAdapter().getCount())
				return false;
			for (int i = 0; i < list.getChildCount(); i++)
				if (!hasPhoto(list.getChildAt(i)))
					return false;
			return true;
		});
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			assertTrue(hasPhoto(list.getChildAt(i)));
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.caption)).getText().toString());
		}
		return titles;
	}

	@Test
	public void start() throws Exception
	{
		Activity shown;
		if (Boolean.getBoolean("start.signedIn"))
		{
			SelectAlbumActivity main = StandInAccount.signInFromLauncher(app);
			assertEquals(Arrays.asList("Snow", "Garden", "Beach"), albumsWithCovers(main));
			// The first run's pages on top: the trial, what to show first (everything), the paywall, closed.
			ShadowActivity.IntentForResult pages = shadowOf(main).getNextStartedActivityForResult();
			WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, pages.intent).setup().get();
			wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_button1).performClick();
			wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_button1).performClick();
			shadowOf(main).receiveResult(pages.intent, shadowOf(wizard).getResultCode(), null);
			IAPActivity paywall = Robolectric.buildActivity(IAPActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			paywall.findViewById(com.bravazo.sharedlibrary.R.id.iap_close).performClick();
			assertTrue(paywall.isFinishing());
			albumsWithCovers(main);
			shown = main;
		}
		else
		{
			SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
			StandInAccount.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
			shown = Robolectric.buildActivity(WizardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			assertEquals(app.getString(com.bravazo.sharedlibrary.R.string.dropbox_welcome_phone_desc),
				((TextView) shown.findViewById(com.bravazo.sharedlibrary.R.id.wizard_text)).getText().toString());
		}
		View screen = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "start.png");
		try (OutputStream out = new FileOutputStream(png))
		{
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("The screen shown: " + png);
	}

	@Test
	public void signingInFromTheLauncherListsTheFoldersWithTheirCovers() throws Exception
	{
		SelectAlbumActivity main = StandInAccount.signInFromLauncher(app);
		assertEquals(Arrays.asList("Snow", "Garden", "Beach"), albumsWithCovers(main));
	}

	@Test
	public void leavingTheSignInPageAsksToAllowAndARefusalStoresNoAccount() throws Exception
	{
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		AltLoginActivity login = StandInAccount.openSignInPage(main);
		// Back from the browser without allowing: the sign-in screen ended with no result.
		shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.must_allow), dialog.getContentView().getText().toString());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		login = Robolectric.buildActivity(AltLoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Refused on the page: its redirect carries an error. Nothing is stored, and the main screen the
		// sign-in ends with opens the connect wizard again.
		Intent next = StandInAccount.allowInBrowser(login, true);
		assertNull(Account.restore(app));
		SelectAlbumActivity again = Robolectric.buildActivity(SelectAlbumActivity.class, next).setup().get();
		StandInAccount.waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(shadowOf(again).getNextStartedActivity().getBooleanExtra(WizardActivity.CONNECT, false));
	}

	@Test
	public void aRevokedGrantAsksToSignInAgain() throws Exception
	{
		StandInAccount.signIn(app);
		// Hours later the access token has expired, and the user has taken the app's access away.
		SDKHelper.setSessionLong(app, "expiresAt", System.currentTimeMillis() - 1000);
		standIn.revokeTokens();
		Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup();
		StandInAccount.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("invalid_grant", false));

		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.relogin).replace("Google", "Dropbox"), dialog.getContentView().getText().toString());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(AltLoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
