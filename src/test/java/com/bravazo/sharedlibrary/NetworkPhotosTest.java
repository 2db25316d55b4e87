/*
 * Runs the network tab against a real samba share started once for the class. The share holds one
 * sub-folder with a picture, a top-level picture, a hidden file, a text file and a video of seeded
 * random bytes. Each test makes an SMBConnection the active one for the context and then lists it
 * through the same album call the album screen uses, with listing results kept in a title-sorted
 * map. Tests cover listing and downloading, the error text for a missing share or a closed port,
 * reading the video from an offset, and deleting followed by disconnecting.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The network tab (J8) on a samba share the test starts: listing, opening, video preload,
 * deleting, and what the user is told when a share cannot be listed.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPhotosTest
{
	/**
	 * Shared by every test. deleteAndDisconnect adds a file to it, and the listing tests read it.
	 */
	private static Path share;
	private static SambaServer samba;
	/**
	 * Filled from Random(1), so the video's bytes are the same on every run and can be compared
	 * after reading.
	 */
	private static final byte[] VIDEO = new byte[5000];

	private final Context context = RuntimeEnvironment.getApplication();
	private final Account account = new Account("token", "refresh", Long.MAX_VALUE);

	@BeforeClass
	public static void startSamba() throws Exception
	{
		share = Files.createTempDirectory("share");
		Files.createDirectories(share.resolve("Trip"));
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", share.resolve("Trip/beach.jpg").toFile());
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", share.resolve("top.jpg").toFile());
		// Neither the hidden file nor the text file appears in the root listing asserted below.
		Files.write(share.resolve(".hidden.jpg"), new byte[] {1});
		Files.write(share.resolve("notes.txt"), new byte[] {1});
		new Random(1).nextBytes(VIDEO);
		Files.write(share.resolve("clip.mp4"), VIDEO);
		// Samba needs to be installed for this class to run; the server throws from startSamba
		// when it cannot start.
		samba = new SambaServer(share, "s3cret");
	}

	@AfterClass
	public static void stopSamba() throws Exception
	{
		if (samba != null)
			samba.close();
	}

	private SMBConnection connect(String password)
	{
		SMBConnection connection = new SMBConnection(samba.host, SambaServer.SHARE, samba.user, password, null);
		// From here on the tab lists and reads through this connection.
		LoadSMBPhotos.makeActiveConnection(context, connection);
		return connection;
	}

	/** The tab's albums by title, as the album screen loads them. */
	private TreeMap<String, SnapImage> albums() throws UserException
	{
		// A TreeMap keeps titles sorted, so the listing can be compared as an ordered list; an
		// item whose title repeats replaces the earlier one.
		TreeMap<String, SnapImage> byTitle = new TreeMap<>();
		for (SnapImage image : Bravazo.getInstance(context, account).getAlbums(context, 0, true, PhotoUtils.TYPE_NETWORK))
			byTitle.put((String) image.get("title"), image);
		return byTitle;
	}

	@Test
	public void listsAndOpensTheSharesPictures() throws Exception
	{
		connect(samba.password);
		TreeMap<String, SnapImage> root = albums();
		assertEquals(Arrays.asList("Trip", "clip.mp4", "top.jpg"), Arrays.asList(root.keySet().toArray()));
		SnapAlbum trip = (SnapAlbum) root.get("Trip");
		assertEquals("video", root.get("clip.mp4").get("type"));

		SnapImage beach = Bravazo.getInstance(context, account).getImages(context, trip, 0, true, null).get(0);
		assertEquals("beach.jpg", beach.get("name"));
		File file = new File(context.getCacheDir(), "beach.jpg");
		// Decoding only the bounds of the downloaded file checks that the whole JPEG arrived,
		// since the dimensions must match the 64×48 image written at setup.
		Bravazo.downloadBitmap(context, null, account, file, beach, false, false);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		assertEquals(64, bounds.outWidth);
		assertEquals(48, bounds.outHeight);
	}

	/** The message the album screen shows when listing share fails. */
	private String failure(SMBConnection share)
	{
		LoadSMBPhotos.makeActiveConnection(context, share);
		try
		{
			albums();
			// A listing that succeeds means the failure being checked did not happen.
			throw new AssertionError("listed " + share);
		}
		catch (UserException e)
		{
			return PhotoUtils.exceptionMessage(context, e, null);
		}
	}

	@Test
	public void shareFailuresSayWhatIsWrong() throws Exception
	{
		// An unknown share name on a working server gives the not-found message naming that share.
		assertEquals(context.getString(R.string.network_share_not_found, "nope"),
				failure(new SMBConnection(samba.host, "nope", samba.user, samba.password, null)));
		int closed;
		// Binding port 0 and closing the socket leaves a loopback port with nothing listening,
		// which makes the server unreachable.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closed = socket.getLocalPort();
		}
		String nowhere = InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed;
		assertEquals(context.getString(R.string.network_share_unreachable, nowhere),
				failure(new SMBConnection(nowhere, SambaServer.SHARE, samba.user, samba.password, null)));
	}

	@Test
	public void videoPreloadReadsFromThePlayersPosition() throws Exception
	{
		connect(samba.password);
		DataSource source = LoadSMBPhotos.exoSourceFactory(context, albums().get("clip.mp4").m_data).createDataSource();
		// open returns the number of bytes from the requested position to the end: 5000 − 1000 =
		// 4000.
		assertEquals(VIDEO.length - 1000, source.open(new DataSpec.Builder().setUri("network").setPosition(1000).build()));
		byte[] read = new byte[VIDEO.length - 1000];
		int done = 0;
		// read may return fewer bytes than asked for, so it is repeated until the buffer is full.
		while (done < read.length)
			done += source.read(read, done, read.length - done);
		source.close();
		assertArrayEquals(Arrays.copyOfRange(VIDEO, 1000, VIDEO.length), read);
	}

	@Test
	public void deleteAndDisconnect() throws Exception
	{
		Files.write(share.resolve("old.jpg"), new byte[] {1});
		connect(samba.password);
		// The share is configured writable, which this delete needs.
		PhotoUtils.delete(Robolectric.buildActivity(Activity.class).get(), albums().get("old.jpg").m_data);
		assertFalse(Files.exists(share.resolve("old.jpg")));

		LoadSMBPhotos.disconnectActiveConnection(context);
		assertNull(LoadSMBPhotos.activeConnection(context));
		// With no active connection the tab lists nothing instead of throwing.
		assertEquals(0, albums().size());
	}
}
