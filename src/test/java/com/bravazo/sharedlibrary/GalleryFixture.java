/*
 * Builds the disk and network setup the gallery tests share: two JPEGs in box/Trip served by a
 * DropboxStandIn, a GeocodeStandIn for place names, a signed-in session and mounted external
 * storage. The constructor points the static Constants.DROPBOX_HOST and LocationUtils.GEOCODE_HOST
 * at the two local servers, so stop must run after each test to shut them down and put the saved
 * hosts back. open launches GalleryActivity through Robolectric, settle waits for loads, and texts
 * reads what is on screen.
 */
package com.bravazo.sharedlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.exifinterface.media.ExifInterface;

import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.data.SnapAlbum;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.DropboxStandIn;
import standin.GeocodeStandIn;

/**
 * A signed-in Dropbox account (the Dropbox stand-in) with the folder "Trip": "a.jpg" and
 * "beach.jpg", 400x300 photos whose EXIF data names a Canon EOS R5 at f/2.8; a.jpg was taken at
 * PARIS. Place names come from the geocoding stand-in. The gallery opens on it as
 * ThumbnailActivity opens it.
 */
class GalleryFixture
{
	/**
	 * Latitude first, then longitude, in the order photo passes them to setLatLong.
	 */
	static final double[] PARIS = { 48.8566, 2.3522 };

	final DropboxStandIn dropbox;
	final GeocodeStandIn geocode;
	/**
	 * The hosts are captured before the constructor overwrites them; they are static, so without
	 * the restore in stop the local ports would leak into later tests.
	 */
	private final String dropboxHost = Constants.DROPBOX_HOST, geocodeHost = LocationUtils.GEOCODE_HOST;

	GalleryFixture(File dir) throws Exception
	{
		// box is the root the DropboxStandIn serves, so Trip appears as a folder at its top level.
		File album = new File(dir, "box/Trip");
		album.mkdirs();
		photo(new File(album, "a.jpg"), PARIS);
		// beach.jpg gets no position, so only a.jpg can produce a place name.
		photo(new File(album, "beach.jpg"), null);
		File state = new File(dir, "dropbox.properties");
		try (FileOutputStream out = new FileOutputStream(state))
		{
			// The access.token entry is the current time plus one hour (3,600,000 ms).
			out.write(("access.token=" + (System.currentTimeMillis() + 3600000L) + "\n").getBytes("UTF-8"));
		}
		// The property has to be set before start, because the state file path reaches the server
		// only through it.
		System.setProperty("standin.dropbox.state", state.getAbsolutePath());
		// Port 0 lets the system pick a free port, which getHost reports. The trust store comes
		// from the javax.net.ssl.trustStore property; if that property is unset, new File(null)
		// throws NullPointerException.
		dropbox = DropboxStandIn.start(new File(dir, "box"), 0, new File(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
		Constants.DROPBOX_HOST = dropbox.getHost();
		geocode = GeocodeStandIn.start(0);
		// The geocoding base URL is plain http on localhost, with the chosen port and a trailing
		// slash.
		LocationUtils.GEOCODE_HOST = "http://localhost:" + geocode.getPort() + "/";
		SDKHelper.setSessionString(RuntimeEnvironment.getApplication(), "accessToken", "token");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void photo(File file, double[] position) throws Exception
	{
		// The image is 400×300 landscape; the info panel test expects this size as "400 × 300".
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The JPEG that compress writes carries no camera tags, so ExifInterface adds them to the
		// file afterwards and saveAttributes writes them back.
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Canon EOS R5");
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
		if (position != null)
			exif.setLatLong(position[0], position[1]);
		exif.saveAttributes();
	}

	/** The gallery on photo selection of "Trip", with extras such as "showInfo" or "slideshow". */
	static GalleryActivity open(int selection, String extra)
	{
		// id and path are both "/trip".
		SnapAlbum album = new SnapAlbum();
		album.put("id", "/trip");
		album.put("path", "/trip");
		album.put("title", "Trip");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
		intent.putExtra("album", album);
		intent.putExtra("selection", selection);
		// The extra is always stored as boolean true, so only on/off flags can be passed this way.
		if (extra != null)
			intent.putExtra(extra, true);
		// setup() takes the activity through its lifecycle to resumed; settle then lets the photo
		// loads finish before the gallery is returned.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		settle();
		return gallery;
	}

	/** Lets the background loads finish and the UI thread run what they posted. */
	static void settle()
	{
		// The 40 rounds give 4 s of main-looper time (100 ms each) and about 1 s of real sleep,
		// during which background threads can post their results. An interrupt ends the wait
		// early.
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** The texts shown under view, one per visible TextView. */
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		// An invisible view and everything under it add nothing, which is how a hidden info panel
		// drops out of the texts.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		// Subclasses of TextView, such as buttons, count too.
		if (view instanceof android.widget.TextView)
			texts.add(((android.widget.TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	void stop()
	{
		dropbox.stop();
		geocode.stop();
		Constants.DROPBOX_HOST = dropboxHost;
		LocationUtils.GEOCODE_HOST = geocodeHost;
	}
}
