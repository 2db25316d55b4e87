package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.media3.exoplayer.ExoPlayer;

import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.SMBConnection;
import com.bravazo.sharedlibrary.SambaServer;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.DropboxStandIn;

/**
 * The network tab (J8) through the screens, on a samba share the user added earlier: a folder's
 * thumbnails and a photo in the gallery, and a video tapped on the share preloading from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTabTest
{
	/**
	 * The share's folder, written once for the class: a red Trip/beach.jpg, a blue top.jpg and a
	 * one-second clip.mp4.
	 */
	private static Path share;
	/**
	 * Serves share to every test in the class; created in startSamba and closed in stopSamba.
	 */
	private static SambaServer samba;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	/**
	 * The album list on the network tab. The reopen test replaces it with fresh instances.
	 */
	private SelectAlbumActivity screen;

	@BeforeClass
	public static void startSamba() throws Exception
	{
		share = Files.createTempDirectory("share");
		photo(share.resolve("Trip/beach.jpg"), 0xff0000);
		photo(share.resolve("top.jpg"), 0x0000ff);
		// A second of sound stands in for the video's picture and sound.
		ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
		// A standard 44-byte RIFF/WAVE header: PCM (format 1), one channel, 8000 samples a second
		// at 16 bits, so a byte rate of 8000 × 2 = 16000. The 16000 data bytes, left at zero by
		// allocate, therefore last exactly one second.
		wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
		// Saved under an .mp4 name; the preload test below expects its duration to come out as
		// 1000 ms.
		Files.write(share.resolve("clip.mp4"), wav.array());
		samba = new SambaServer(share, "s3cret");
	}

	@AfterClass
	public static void stopSamba() throws Exception
	{
		// startSamba may fail before samba is assigned. The null check keeps teardown from adding
		// a NullPointerException to that failure.
		if (samba != null)
			samba.close();
	}

	static void photo(Path file, int rgb) throws Exception
	{
		Files.createDirectories(file.getParent());
		// A solid 640×480 picture in one colour, so the middle pixel of any decoded copy or
		// thumbnail shows that colour.
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 640; x++)
			for (int y = 0; y < 480; y++)
				image.setRGB(x, y, rgb);
		ImageIO.write(image, "jpg", file.toFile());
	}

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a new, empty Dropbox folder, so every photo listed comes from the share.
		standIn = StandInAccount.start(folder.newFolder("dropbox"));
		StandInAccount.signIn(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The share the user added earlier in the account sheet.
		LoadSMBPhotos.makeActiveConnection(app, new SMBConnection(samba.host, SambaServer.SHARE, samba.user, samba.password, null));

		screen = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		// The tab bar is found by its tag among the window's views; each tab whose tag is the
		// network type is clicked.
		TabLayout bar = screen.getWindow().getDecorView().findViewWithTag(LocalTabHelper.TAB_BAR_TAG);
		for (int i = 0; i < bar.getTabCount(); i++)
			if (bar.getTabAt(i).getTag().equals(LocalTabHelper.TYPE_NETWORK))
				bar.getTabAt(i).view.performClick();
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	/** Runs the main looper, its clock moving on, until done or 20 s. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		// Stops on success or after 20000 ms of wall-clock time. Each round moves the looper clock
		// 20 ms on and sleeps 10 ms, so work on other threads, such as the servers, can progress.
		// On timeout it returns without failing, and the caller's assertions then report what was
		// not reached.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Taps the main screen's item titled title once it is listed. */
	private void tap(String title) throws Exception
	{
		AbsListView list = screen.getListView();
		waitUntil(() -> position(list, title) >= 0);
		// performItemClick runs the list's item-click listener as a tap on that row would.
		shadowOf(list).performItemClick(position(list, title));
	}

	private static int position(AbsListView list, String title)
	{
		// The adapter is checked on every step because the list may have none before its first
		// load. Returns -1 when there is no adapter or no item's "title" matches.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (title.equals(((SnapImage) list.getAdapter().getItem(i)).get("title")))
				return i;
		return -1;
	}

	@Test
	public void aShareFolderOpensItsThumbnailsAndAPhotoTheGallery() throws Exception
	{
		tap("Trip");
		// The tap only records the activity to start; Robolectric does not launch it, so the
		// thumbnail screen is built from that intent.
		ThumbnailActivity thumbs = Robolectric.buildActivity(ThumbnailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		GridView grid = thumbs.getGridView();
		// Waits for the grid's single cell and for a picture in it.
		waitUntil(() -> grid.getChildCount() == 1 && DeviceTabTest.shown(grid.getChildAt(0)) != null);
		assertEquals("[beach.jpg]", DeviceTabTest.names(thumbs).toString());
		// Red is the share's photo, so the thumbnail was read from the samba server.
		assertEquals(0xff0000, DeviceTabTest.middle(DeviceTabTest.shown(grid.getChildAt(0))));

		GalleryActivity gallery = DeviceTabTest.gallery(thumbs, "beach.jpg");
		// The gallery page's ZoomImageView is the selected view's tag; its middle pixel is the
		// photo's red too.
		assertEquals(0xff0000, DeviceTabTest.middle(DeviceTabTest.shown((ZoomImageView) gallery.getGallery().getSelectedView().getTag())));
	}

	@Test
	public void aVideoTappedOnTheSharePreloadsFromIt() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is made the active, connected network before the video is tapped.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		tap("clip.mp4");
		assertEquals(GalleryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// The clip's list item; its id must be the preloaded media item's id.
		SnapImage clip = (SnapImage) screen.getListView().getAdapter().getItem(position(screen.getListView(), "clip.mp4"));
		// The player may report its loading stopped for a moment before any data is read (a
		// restarted preload); the wait lasts until it has ended with data buffered.
		waitUntil(() -> ExoUtils.getPRELOAD_IMAGE() != null && !ExoUtils.isPreloadHappening() && ExoUtils.currentExoPlayer().getBufferedPosition() > 0);
		// The wait above needs all three conditions: a preload image set, no preload running, and
		// data buffered.
		ExoPlayer player = ExoUtils.currentExoPlayer();
		assertEquals(clip.get("id"), player.getCurrentMediaItem().mediaId);
		assertNull(player.getPlayerError());
		// The whole second of it was read from the share.
		assertEquals(1000, player.getDuration());
		// 16000 data bytes at 16000 bytes a second are 1000 ms, so both values equal the clip's
		// whole length.
		assertEquals(1000, player.getBufferedPosition());
	}

	@Test
	public void aFolderAddedOnTheShareIsStillListedWhenTheAppOpensAgainAfterARefresh() throws Exception
	{
		// The app opened again lists the share from what it stored.
		waitUntil(() -> position(screen.getListView(), "Trip") >= 0);
		// A second SelectAlbumActivity on the same application plays the app opened again; it
		// reads the same stored preferences and files.
		screen = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
		waitUntil(() -> position(screen.getListView(), "Trip") >= 0);
		// Party/cake.jpg is added on the share only after both lists have loaded.
		photo(share.resolve("Party/cake.jpg"), 0x00ff00);
		try
		{
			// Refresh lists the folder added since, and so does the app opened once more.
			shadowOf(screen).clickMenuItem(R.id.refresh);
			waitUntil(() -> position(screen.getListView(), "Party") >= 0);
			screen = Robolectric.buildActivity(SelectAlbumActivity.class, StandInAccount.launcher(app)).setup().get();
			waitUntil(() -> position(screen.getListView(), "Trip") >= 0);
			// The message is the full list of titles, so a failure shows what was listed.
			assertTrue(Browse.titles(screen.getListView()).toString(), position(screen.getListView(), "Party") >= 0);
		}
		finally
		{
			// share lives for the whole class, so the folder is removed even when the test fails.
			// The file goes first, because Files.delete cannot remove a directory that still holds
			// one.
			Files.delete(share.resolve("Party/cake.jpg"));
			Files.delete(share.resolve("Party"));
		}
	}

	@Test
	public void theAccountSheetSwitchesToAnotherShareAdded() throws Exception
	{
		Path garden = folder.newFolder("garden").toPath();
		photo(garden.resolve("Garden/rose.jpg"), 0x00ff00);
		// A second server on another folder; try-with-resources closes it when the test ends.
		try (SambaServer other = new SambaServer(garden, "other"))
		{
			SMBConnection second = new SMBConnection(other.host, SambaServer.SHARE, other.user, other.password, null);
			// The second connection is made active, then the connection at index 0 of the stored
			// list is made active again; the sheet below lists both.
			LoadSMBPhotos.makeActiveConnection(app, second);
			LoadSMBPhotos.makeActiveConnection(app, LoadSMBPhotos.loadSMBConnections(app).get(0));
			waitUntil(() -> position(screen.getListView(), "Trip") >= 0);

			// The sheet lists both shares; the user taps the second one.
			screen.findViewById(R.id.account_toolbar).performClick();
			// Runs what the click posted, so the sheet is showing before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.accounts);
			assertEquals(2, rows.getChildCount());
			rows.getChildAt(1).performClick();
			waitUntil(() -> position(screen.getListView(), "Garden") >= 0);
			// The garden share holds one top-level folder, so only Garden is listed.
			assertEquals(1, screen.getListView().getAdapter().getCount());
			assertEquals(second, LoadSMBPhotos.activeConnection(app));
		}
	}
}
