/*
 * Covers manual upload and the offline sync statistics. In the upload test, UploaderActivity asks
 * for several photos, receives two URIs and opens UploadDataActivity to confirm the folder. The
 * result is passed back, and the last service started must be SyncService carrying one UploadData
 * per photo. In the statistics test, counts stored by SyncService.commitCounts are shown after
 * Settings' forceSync row opens the screen and starts a forced sync. Deleting the downloads is
 * then confirmed in a dialog, and the test waits until the counts read zero and the offline folder
 * is gone. photo writes small files whose URIs stand for the picked photos.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.UploadData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.DropboxStandIn;

/**
 * Manual upload (J19) and the offline sync statistics (J21): the photos picked reach SyncService
 * aimed at the folder confirmed; the statistics screen shows the sync counts, starts a sync, and
 * empties the offline folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadAndSyncScreensTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	private File photo(String name) throws Exception
	{
		// Three bytes are enough because only each file's URI and name are checked.
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return file;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void thePhotosPickedGoToSyncServiceForTheFolderConfirmed() throws Exception
	{
		// The Photos folder is created before the DropboxStandIn starts over the root.
		new File(folder.getRoot(), "Photos").mkdirs();
		DropboxStandIn standIn = StandInAccount.start(folder.getRoot());
		try
		{
			StandInAccount.signIn(app);
			// The thumbnail screen's upload button remembers its folder, then asks for photos.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UploadGallery", "%2Fphotos").putString("UploadGalleryTitle", "Photos").commit();
			Intent intent = new Intent(app, UploaderActivity.class);
			intent.putExtra("pickPhotos", true);
			UploaderActivity uploader = Robolectric.buildActivity(UploaderActivity.class, intent).setup().get();
			ShadowActivity shadow = shadowOf(uploader);

			// The first launch must be a GET_CONTENT picker that allows choosing more than one
			// item.
			ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
			Uri first = Uri.fromFile(photo("IMG_1.jpg"));
			Uri second = Uri.fromFile(photo("IMG_2.jpg"));
			// Two picked items come back as ClipData, the form a multiple-choice picker returns
			// them in.
			ClipData picked = ClipData.newRawUri("photos", first);
			picked.addItem(new ClipData.Item(second));
			Intent result = new Intent();
			result.setClipData(picked);
			shadow.receiveResult(pick.intent, Activity.RESULT_OK, result);

			// The folder screen shows where they go; the user saves.
			ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
			assertEquals(UploadDataActivity.class.getName(), confirm.intent.getComponent().getClassName());
			UploadDataActivity where = Robolectric.buildActivity(UploadDataActivity.class, confirm.intent).setup().get();
			where.findViewById(R.id.save).performClick();
			// The confirm screen's result code and intent are passed back to the uploader, as the
			// system would do when that screen finishes.
			shadow.receiveResult(confirm.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());

			// The last service request is the upload.
			List<Intent> started = shadowOf(app).getAllStartedServices();
			// Only the last service started is checked, and it must hold the upload list.
			Intent service = started.get(started.size() - 1);
			assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
			ArrayList<UploadData> uploads = (ArrayList<UploadData>) service.getSerializableExtra("UploadData");
			assertEquals(2, uploads.size());
			assertEquals(first.toString(), uploads.get(0).m_url);
			assertEquals(second.toString(), uploads.get(1).m_url);
			// Each caption is taken from the picked file's name.
			assertEquals("IMG_2.jpg", uploads.get(1).m_caption);
			assertEquals("%2Fphotos", uploads.get(0).m_album);
			// The uploader reports Constants.RESULT_UPLOADED as its own result.
			assertEquals(Constants.RESULT_UPLOADED, shadow.getResultCode());
		}
		finally
		{
			// Runs even when an assertion fails, so the DropboxStandIn never outlives the test.
			StandInAccount.stop(standIn);
		}
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void syncStatsShowTheCountsStartASyncAndDeleteTheDownloads() throws Exception
	{
		// What the last sync run stored, and what it downloaded.
		SyncService.commitCounts(app, 3, 40, 12, 40960, 3145728, true);
		// The offline folder is the data directory property with the storage location appended
		// directly, without a separator.
		File offline = new File(SDKHelper.getDataDirectoryProperty(app) + SDKHelper.getStorageLocation(app));
		new File(offline, "trips").mkdirs();
		// A one-byte file in a subfolder gives the delete something to remove.
		Files.write(new File(offline, "trips/beach-Ti.jpg").toPath(), new byte[] { 1 });

		// Settings, Offline and uploads, "Sync now".
		SettingsDownloadActivity settings = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
		// Taps the preference with key forceSync, which opens SyncStatsActivity; that screen is
		// built from the recorded launch.
		SettingsScreensTest.click(settings, "forceSync");
		SyncStatsActivity stats = Robolectric.buildActivity(SyncStatsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		// Opening the statistics through Sync now must also start SyncService with forceon set.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("forceon", false));
		assertEquals(stats.getString(R.string.sync_albums, 3), text(stats, R.id.albums));
		// Only the start of these lines is compared, because more text follows the count.
		assertTrue(text(stats, R.id.thumbnails).startsWith("Thumbnails: 40 "));
		assertTrue(text(stats, R.id.prints).startsWith("Photos: 12 "));

		stats.findViewById(R.id.deletedownloads).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// The delete finishes later, so the loop idles the main looper every 20 ms, for up to 10
		// seconds, until the album line reads zero. The assertions after the loop report a
		// timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!text(stats, R.id.albums).equals(stats.getString(R.string.sync_albums, 0)) && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(stats.getString(R.string.sync_albums, 0), text(stats, R.id.albums));
		assertTrue(text(stats, R.id.prints).startsWith("Photos: 0 "));
		assertFalse(new File(offline, "trips").exists());
	}
}
