package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.LocalTabHelper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.DropboxStandIn;

/**
 * Offline sync (J21) and the download location (J22) against the Dropbox stand-in: the albums kept
 * offline are downloaded into the offline storage and open with Dropbox out of reach; the storage
 * moves to the storage volume chosen and is read there.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private File dropbox;

	@Before
	public void setUp() throws Exception
	{
		// The storage roots are kept in statics; each test has its own folders.
		SDKHelper.sDefaultDataDirectory = null;
		SDKHelper.sDataDirectoryLocation = null;
		SDKHelper.sUserStorageLocation = null;
		dropbox = StandInAccount.photos(folder.newFolder("dropbox"));
		standIn = StandInAccount.start(dropbox);
		StandInAccount.signIn(app);
		// The device is on Wi-Fi, with 32 GB free.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// registerStats takes block counts for total, free and available space, at 4096 bytes a
		// block, so 8000000 blocks are 32,768,000,000 bytes.
		ShadowStatFs.registerStats("/", 8000000, 8000000, 8000000);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	private static String text(Activity activity, int id)
	{
		// Reads a TextView's text by id.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void syncNowDownloadsTheAlbumsKeptOfflineAndTheyOpenWithoutDropbox() throws Exception
	{
		// Offline sync on (a new install has it off), then Garden's sheet: not kept offline.
		ThumbnailActivity garden = ActionsFixture.thumbnails("Garden");
		// Built directly, with no intent; clicking "synchronize" switches offline sync on.
		SettingsDownloadActivity settings = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
		SettingsScreensTest.click(settings, "synchronize");
		shadowOf(garden).clickMenuItem(R.id.overflow);
		View offline = ShadowDialog.getLatestDialog().findViewById(R.id.action_offline);
		// The sheet must offer the offline action; clicking it marks Garden to be kept offline.
		assertEquals(View.VISIBLE, offline.getVisibility());
		offline.performClick();

		// Created but not started. Its binder is registered for bindService on SyncService, so a
		// screen that binds to it, such as the stats screen, gets this instance.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));
		// Settings, Offline and uploads, "Sync now".
		shadowOf(app).clearStartedServices();
		// Started services are cleared just before, so the next started service read below is the
		// one "Sync now" starts.
		SettingsScreensTest.click(settings, "forceSync");
		SyncStatsActivity stats = Robolectric.buildActivity(SyncStatsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// Robolectric does not run a started service itself, so the service is started by hand
		// with that intent, flags 0 and start id 2.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The status line reads complete once the pass has finished; the counts are checked after
		// that.
		StandInAccount.waitUntil(() -> text(stats, R.id.status).equals("Auto offline and upload complete"));
		assertEquals(stats.getString(R.string.sync_albums, 2), text(stats, R.id.albums));
		// Only the start of the thumbnails and photos lines is checked: three of each.
		assertTrue(text(stats, R.id.thumbnails).startsWith("Thumbnails: 3 "));
		assertTrue(text(stats, R.id.prints).startsWith("Photos: 3 "));

		opensWithoutDropbox("Beach");
	}

	/** With Dropbox out of reach and the app started again, the album opens, its thumbnails from the offline storage. */
	private void opensWithoutDropbox(String album) throws Exception
	{
		standIn.stop();
		Bravazo.INSTANCE = null;
		ThumbnailActivity thumbs = ActionsFixture.thumbnails(album);
		assertEquals(2, ActionsFixture.names(thumbs).size());
		GridView grid = thumbs.getGridView();
		// The first cell is built straight from the adapter, with no view to reuse. Its first
		// child is the thumbnail's ImageView.
		ImageView first = (ImageView) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0);
		// The thumbnail arrives after the cell is made, so the wait ends once a bitmap is set. The
		// assertion then fails if one never came.
		StandInAccount.waitUntil(() -> first.getDrawable() instanceof BitmapDrawable);
		assertTrue(first.getDrawable() instanceof BitmapDrawable);
	}

	private static List<String> files(File root) throws IOException
	{
		// Files.walk holds directories open while it streams, so the stream is closed by
		// try-with-resources.
		try (Stream<Path> walk = Files.walk(root.toPath()))
		{
			// Each regular file becomes its path relative to root plus its length in bytes, such
			// as ".gone/.x/x-Ti.jpg 1". Sorting makes two listings comparable whatever order the
			// walk took.
			return walk.filter(Files::isRegularFile).map(p -> root.toPath().relativize(p) + " " + p.toFile().length()).sorted().collect(Collectors.toList());
		}
	}

	private static String id(SnapAlbum[] albums, String title)
	{
		for (SnapAlbum album : albums)
			if (title.equals(album.get("title")))
				return (String) album.get("id");
		// An AssertionError naming the missing title fails the test at once.
		throw new AssertionError(title);
	}

	@Test
	public void offlineKeepsTheAlbumsSwitchedOnWithinItsLimitsAndClearsWhatIsGone() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		SyncServiceBinder binder = (SyncServiceBinder) service.onBind(null);
		SnapAlbum[] albums = Bravazo.INSTANCE.getStartingAlbums(app, true, LocalTabHelper.TYPE_SERVICE);
		File store = SDKHelper.getOfflinePhotoStorageRoot(app);
		// Garden switched off and on again, Snow off, thumbnails only; the folder of an album gone from Dropbox.
		prefs.edit().putBoolean("sync" + id(albums, "Garden"), true).putBoolean("sync" + id(albums, "Snow"), false).putBoolean("thumbnailsOnly", true).commit();
		// A one-byte file in a folder belonging to no album on Dropbox; the pass with room must
		// delete it.
		Files.createDirectories(new File(store, ".gone/.x").toPath());
		Files.write(new File(store, ".gone/.x/x-Ti.jpg").toPath(), new byte[] { 1 });

		// Off Wi-Fi, or with less room than the reserve: nothing is downloaded.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The same service object fills both service arguments in every call here. With a mobile
		// network, the pass ends on the Wi-Fi status.
		SyncService.offline(app, service, Bravazo.INSTANCE, albums, service);
		assertEquals("Auto offline and upload stopped since network is not WIFI.", binder.getLastStatus());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// 1000 free blocks are 4,096,000 bytes, below the reserve, so this pass stops too.
		ShadowStatFs.registerStats("/", 8000000, 1000, 1000);
		SyncService.offline(app, service, Bravazo.INSTANCE, albums, service);
		assertTrue(binder.getLastStatus(), binder.getLastStatus().startsWith("Auto offline stopped since free storage is less than the reserve"));
		// After both stopped passes the store still holds only the gone album's one-byte file:
		// nothing was downloaded and nothing cleared.
		assertEquals("[.gone/.x/x-Ti.jpg 1]", files(store).toString());

		// With room, 8 GB free: Beach's and Garden's thumbnails, and the gone album's folder cleared.
		ShadowStatFs.registerStats("/", 8000000, 2000000, 2000000);
		// 2000000 free blocks of 4096 bytes are 8,192,000,000 bytes.
		SyncService.offline(app, service, Bravazo.INSTANCE, albums, service);
		assertEquals("Auto offline and upload complete", binder.getLastStatus());
		List<String> stored = files(store);
		// thumbnailsOnly is set, so four "-Ti.jpg" thumbnail files are stored and none of them is
		// under ".gone".
		assertEquals(4, stored.size());
		assertTrue(stored.toString(), stored.stream().allMatch(f -> f.contains("-Ti.jpg") && !f.startsWith(".gone")));
		// The counts stored in the preferences agree: two albums, four thumbnails.
		assertEquals(2, prefs.getInt(SyncService.SYNC_ALBUMS, 0));
		assertEquals(4, prefs.getInt(SyncService.SYNC_THUMBNAILS, 0));

		// The trial over: no download pass.
		prefs.edit().putLong("app_first_login", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days"))).remove("thumbnailsOnly").commit();
		// The first-login time is moved back by trial_days days, and thumbnailsOnly is removed,
		// before this pass.
		SyncService.offline(app, service, Bravazo.INSTANCE, albums, service);
		assertEquals("Auto offline stopped due to power disconnect or user action.", binder.getLastStatus());
		// The listing is the same as after the last pass: nothing added and nothing cleared.
		assertEquals(stored, files(store));
	}

	@Test
	public void theOfflineStorageMovesToTheStorageVolumeAndIsReadThere() throws Exception
	{
		// An install past its first run from before the app kept its files on the storage volume (Robolectric's
		// only one): what a sync stored is in the external storage's folder.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("introDialog", false).putBoolean("synchronize", true).commit();
		// A direct pass with no status service and with synchronize on stores the albums under the
		// old root, 10 files in all.
		SyncService.offline(app, null, Bravazo.INSTANCE, Bravazo.INSTANCE.getStartingAlbums(app, true, LocalTabHelper.TYPE_SERVICE), Robolectric.buildService(SyncService.class).get());
		File old = SDKHelper.getOfflinePhotoStorageRoot(app);
		List<String> stored = files(old);
		assertEquals(10, stored.size());
		String path = app.getExternalFilesDir(null).getPath();
		// The volume is the external files path cut before "/Android/data"; for example,
		// "/vol/Android/data/pkg/files" gives "/vol".
		File volume = new File(path.substring(0, path.indexOf("/Android/data")));

		// Settings, Offline and uploads, "Download location": the storage volume.
		SettingsDownloadActivity settings = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
		SettingsScreensTest.click(settings, "syncLocation");
		// The location screen is built from the intent that settings started for a result.
		DownloadLocationActivity where = Robolectric.buildActivity(DownloadLocationActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
		Spinner locations = where.findViewById(R.id.locations);
		// 8000000 blocks of 4096 bytes are 32,768,000,000 bytes. In units of 2^30 that is 30.5,
		// the "GB" shown.
		assertEquals("external-files (30.5 GB free)", locations.getAdapter().getItem(0).toString());
		locations.setSelection(0);
		where.findViewById(R.id.save).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// The move screen is built from the intent the location screen started after the
		// confirmation.
		LocationMoveActivity moving = Robolectric.buildActivity(LocationMoveActivity.class, shadowOf(where).getNextStartedActivityForResult().intent).setup().get();
		StandInAccount.waitUntil(moving::isFinishing);
		// The move reports success by finishing with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(moving).getResultCode());

		// The root is resolved again after the move and must now lie on the chosen volume.
		File moved = SDKHelper.getOfflinePhotoStorageRoot(app);
		assertTrue(moved.getPath(), moved.getPath().startsWith(volume.getPath()));
		assertEquals(stored, files(moved));
		// The old root keeps no files, so nothing was left behind at the old place.
		assertEquals(0, files(old).size());
		opensWithoutDropbox("Beach");
	}

	@Test
	public void aMoveToAFolderThatCannotBeMadeSaysSoAndKeepsTheOldLocation() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("introDialog", false).putBoolean("synchronize", true).commit();
		SyncService.offline(app, null, Bravazo.INSTANCE, Bravazo.INSTANCE.getStartingAlbums(app, true, LocalTabHelper.TYPE_SERVICE), Robolectric.buildService(SyncService.class).get());
		File old = SDKHelper.getOfflinePhotoStorageRoot(app);
		List<String> stored = files(old);
		// The location stored before the move, expected back unchanged at the end.
		String before = prefs.getString("storageLocation", null);

		// Built with no intent, unlike the screen opened from settings.
		DownloadLocationActivity where = Robolectric.buildActivity(DownloadLocationActivity.class).setup().get();
		((Spinner) where.findViewById(R.id.locations)).setSelection(0);
		// On the storage volume, a plain file stands where the app's folder would be made.
		String path = app.getExternalFilesDir(null).getPath();
		// The app's folder on the volume: "Android/data/com.bravazo." plus Constants.LOG_TAG.
		File appFolder = new File(path.substring(0, path.indexOf("/Android/data")), "Android/data/com.bravazo." + Constants.LOG_TAG);
		// Files.delete throws if nothing is there, so the folder must already exist. A one-byte
		// file then takes its name, so no directories can be made below it.
		Files.delete(appFolder.toPath());
		Files.write(appFolder.toPath(), new byte[] { 1 });
		where.findViewById(R.id.save).performClick();
		MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
		confirm.getActionButton(DialogAction.POSITIVE).performClick();
		LocationMoveActivity moving = Robolectric.buildActivity(LocationMoveActivity.class, shadowOf(where).getNextStartedActivityForResult().intent).setup().get();

		// The move says it cannot make the folder, and lets the wake lock go without taking the new location.
		StandInAccount.waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
		// The first dialog other than the confirmation is the move's error.
		MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unable to create directories at new location.  Is the location read only?", error.getContentView().getText().toString());
		// The wake lock taken for the move must be released once the move fails.
		StandInAccount.waitUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		// The stored location and the old files are both untouched.
		assertEquals(before, prefs.getString("storageLocation", null));
		assertEquals(stored, files(old));
		// The screen stays until the user has read it.
		StandInAccount.waitUntil(moving::isFinishing, 1);
		// The screen has not finished on its own while the error is showing.
		assertFalse(moving.isFinishing());
		error.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(moving.isFinishing());
		// Dismissing the error finishes the screen with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(moving).getResultCode());
	}

	@Test
	public void aLocationNeedsRoomForWhatIsStoredAndWithNothingStoredItIsTakenAtOnce() throws Exception
	{
		// An install past its first run whose last sync stored 2 GB; the volume has 1 GB free.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("introDialog", false).commit();
		// 2L << 30 is 2,147,483,648 bytes, recorded as the last sync's stored size. The 262144
		// blocks of 4096 bytes registered next are 1,073,741,824 bytes, half of that.
		SyncService.commitCounts(app, 1, 1, 1, 0, 2L << 30, true);
		ShadowStatFs.registerStats("/", 262144, 262144, 262144);
		DownloadLocationActivity where = Robolectric.buildActivity(DownloadLocationActivity.class).setup().get();
		((Spinner) where.findViewById(R.id.locations)).setSelection(0);
		where.findViewById(R.id.save).performClick();
		assertEquals(where.getString(com.bravazo.sharedlibrary.R.string.location_no_space), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
		// The screen stays open after the no-space message, so the user can pick again.
		assertFalse(where.isFinishing());

		// With room, and no offline storage at the old place: the new place is kept, nothing is moved.
		ShadowStatFs.registerStats("/", 8000000, 8000000, 8000000);
		where.findViewById(R.id.save).performClick();
		assertTrue(where.isFinishing());
		// No move screen starts, because there is nothing stored at the old place.
		assertEquals(null, shadowOf(where).getNextStartedActivity());
		String path = app.getExternalFilesDir(null).getPath();
		// The saved location is the volume's path up to "Android/data", keeping its trailing
		// slash; for example, "/vol/Android/data/pkg/files" saves "/vol/".
		assertEquals(path.substring(0, path.indexOf("Android/data")), PreferenceManager.getDefaultSharedPreferences(app).getString("storageLocation", null));
	}
}
