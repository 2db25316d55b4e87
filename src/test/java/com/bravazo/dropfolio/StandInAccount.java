package com.bravazo.dropfolio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

import com.bravazo.sharedlibrary.WizardActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.DropboxStandIn;

/**
 * For the screen tests: the Dropbox stand-in serving a folder on loopback, the app's Dropbox
 * setting pointed at it, and an account signed in to it the way the sign-in page would.
 */
final class StandInAccount
{
	private StandInAccount()
	{
	}

	/** Serves root; Constants.DROPBOX_HOST points at it until stop. */
	static DropboxStandIn start(File root) throws Exception
	{
		DropboxStandIn standIn = DropboxStandIn.start(root, 0, new File(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
		Constants.DROPBOX_HOST = standIn.getHost();
		// Robolectric's native graphics abort the JVM when a background thread is the first to decode a file (their
		// JNI lookups fail there): the test's thread decodes one first.
		File first = new File(root.getParentFile(), "first.jpg");
		try (OutputStream out = new FileOutputStream(first))
		{
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		BitmapFactory.decodeFile(first.getPath());
		return standIn;
	}

	static void stop(DropboxStandIn standIn)
	{
		Constants.DROPBOX_HOST = null;
		Bravazo.INSTANCE = null;
		if (standIn != null)
			standIn.stop();
	}

	/** Gets an authorization code, trades it for tokens, and stores them as the app's account. */
	static void signIn(Context context) throws Exception
	{
		String host = "https://" + Constants.DROPBOX_HOST;
		String code = call(host + "/oauth2/authorize?response_type=code&client_id=test", null);
		JSONObject token = new JSONObject(call(host + "/oauth2/token", "grant_type=authorization_code&client_id=test&code=" + code));
		new Account(token.getString("access_token"), token.getString("refresh_token"), System.currentTimeMillis() + 3600000L).save(context);
		Bravazo.INSTANCE = null;
		Bravazo.getInstance(context, Account.restore(context));
	}

	/** Folders of photos drawn here (JPEG): Beach and Garden with two each, Snow with one. */
	static File photos(File root) throws Exception
	{
		String[][] albums = { { "Beach", "1e90ff", "f4d03f" }, { "Garden", "2e8b57", "ff69b4" }, { "Snow", "b0c4de", "ffffff" } };
		for (String[] album : albums)
		{
			File dir = new File(root, album[0]);
			dir.mkdirs();
			for (int i = 0; i < (album[0].equals("Snow") ? 1 : 2); i++)
			{
				BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setPaint(new GradientPaint(0, 0, Color.decode("#" + album[1]), 0, 480, Color.decode("#" + album[2])));
				g.fillRect(0, 0, 640, 480);
				g.setColor(Color.decode("#" + album[2]).darker());
				g.fillOval(80 + 240 * i, 120, 240, 240);
				g.dispose();
				ImageIO.write(image, "jpg", new File(dir, album[0].toLowerCase() + (i + 1) + ".jpg"));
			}
		}
		return root;
	}

	/** The intent Android's launcher starts the app with. */
	static Intent launcher(Context context)
	{
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, SelectAlbumActivity.class);
	}

	/** Runs the main looper until done, or 20 s. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		waitUntil(done, 20);
	}

	/** Runs the main looper until done, or the seconds given (for the service's timers). */
	static void waitUntil(BooleanSupplier done, int seconds) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Connects on the wizard that the launched main screen opened: the sign-in screen starts, opens
	 * the browser on Dropbox's sign-in page and ends. Returns that sign-in screen.
	 */
	static AltLoginActivity openSignInPage(SelectAlbumActivity main)
	{
		shadowOf(Looper.getMainLooper()).idle();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		wizard.findViewById(com.bravazo.sharedlibrary.R.id.wizard_button1).performClick();
		AltLoginActivity login = Robolectric.buildActivity(AltLoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	/**
	 * The browser on the page the sign-in screen opened: the user allows access (or refuses, with
	 * deny), and the page's redirect comes back as the browser hands it to Android, to the
	 * activity that takes it. The sign-in that redirect starts runs; returns the screen it starts next.
	 */
	static Intent allowInBrowser(AltLoginActivity login, boolean deny) throws Exception
	{
		Intent page = shadowOf(login).getNextStartedActivity();
		shadowOf(login).clearNextStartedActivities();
		HttpURLConnection browser = (HttpURLConnection) new URL(page.getDataString() + (deny ? "&deny=1" : "")).openConnection();
		browser.setInstanceFollowRedirects(false);
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
		redirect.setClassName(login, login.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		AltLoginActivity signIn = Robolectric.buildActivity(AltLoginActivity.class, redirect).setup().get();
		waitUntil(() -> shadowOf(signIn).peekNextStartedActivity() != null);
		return shadowOf(signIn).getNextStartedActivity();
	}

	/** Signs in from the launcher through the app's own screens; returns the main screen signed in. */
	static SelectAlbumActivity signInFromLauncher(Context context) throws Exception
	{
		SelectAlbumActivity main = Robolectric.buildActivity(SelectAlbumActivity.class, launcher(context)).setup().get();
		return Robolectric.buildActivity(SelectAlbumActivity.class, allowInBrowser(openSignInPage(main), false)).setup().get();
	}

	private static String call(String url, String form) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (form != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString("UTF-8").trim();
		}
	}
}
