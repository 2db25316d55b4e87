package com.bravazo.dropfolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.operations.SnapUploadOperations;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.TestMediaStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.DropboxStandIn;

/**
 * Manual upload (J19) and auto-upload (J20) against the Dropbox stand-in: photos end up in the
 * Dropbox folder with their bytes, the uploads list and the notification follow them, failures
 * are kept; a new picture in the watched folder is uploaded once, and not after the trial.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private File dropbox;

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	private void signIn() throws Exception
	{
		dropbox = folder.newFolder("dropbox");
		new File(dropbox, "Photos").mkdirs();
		standIn = StandInAccount.start(dropbox);
		StandInAccount.signIn(app);
	}

	private static UploadData upload(File file, String album)
	{
		UploadData upload = new UploadData();
		upload.m_url = Uri.fromFile(file).toString();
		upload.m_caption = file.getName();
		upload.m_album = album;
		return upload;
	}

	/** The device's camera folder, its pictures in the media store. */
	private static File camera()
	{
		TestMediaStore.install();
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		return camera;
	}

	private List<String> notices()
	{
		List<String> texts = new ArrayList<String>();
		for (Notification notice : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			texts.add(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
		return texts;
	}

	private static String statuses(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.status)).getText().toString());
		return rows.toString();
	}

	@Test
	public void theChosenPhotosReachTheDropboxFolderAndAFailureIsKept() throws Exception
	{
		signIn();
		byte[] bytes = Files.readAllBytes(StandInAccount.photos(folder.newFolder("device")).toPath().resolve("Beach/beach1.jpg"));
		File photo = new File(app.getFilesDir(), "IMG_1.jpg");
		Files.write(photo.toPath(), bytes);
		ArrayList<UploadData> uploads = new ArrayList<UploadData>();
		uploads.add(upload(photo, "%2Fphotos"));
		uploads.add(upload(new File(app.getFilesDir(), "IMG_2.jpg"), "%2Fphotos"));

		// SyncService as Android runs it for the upload screen's request; the screens bound to it get its binder.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));
		// The uploads screen lists them as they are sent.
		UploaderActivity screen = Robolectric.buildActivity(UploaderActivity.class).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		service.withIntent(new Intent(app, SyncService.class).putExtra("UploadData", uploads)).startCommand(0, 1);
		StandInAccount.waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("[Waiting, Waiting]", statuses(list));

		File uploaded = new File(dropbox, "Photos/IMG_1.jpg");
		StandInAccount.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
		// The copy it was sent from is gone.
		assertArrayEquals(new String[0], new File(SDKHelper.getOfflinePhotoStorageRoot(app), ".remote_uploads").list());
		// What is left on the list is the photo that failed, with why.
		assertTrue(statuses(list), statuses(list).startsWith("[Failed: "));
		// The progress notice gives way to the failure notice.
		StandInAccount.waitUntil(() -> !notices().toString().contains("Uploading"));
		assertEquals("[Upload failed for 1 photos to Dropbox]", notices().toString());
		// The failure is kept: the service started again lists it.
		List<UploadData> kept = ((SyncServiceBinder) Robolectric.buildService(SyncService.class).create().get().onBind(null)).getUploadData();
		assertEquals(1, kept.size());
		assertEquals("IMG_2.jpg", kept.get(0).m_caption);
		assertFalse(new File(dropbox, "Photos/IMG_2.jpg").exists());
	}

	@Test
	public void cancelAllKeepsTheUnsentAsFailedAndTheNextRequestSendsThem() throws Exception
	{
		signIn();
		File first = new File(app.getFilesDir(), "IMG_A.jpg");
		File second = new File(app.getFilesDir(), "IMG_B.jpg");
		Files.write(first.toPath(), new byte[] { 1, 2 });
		Files.write(second.toPath(), new byte[] { 3 });
		// The top folder is the Dropbox root; a stopped upload is not sent.
		UploadData top = upload(first, Uri.encode("/.ROOTPHOTOS"));
		SnapUploadOperations.upload(app, top);
		assertEquals(UploadData.STATE_COMPLETE, top.m_status);
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(dropbox, "IMG_A.jpg").toPath()));
		UploadData stopped = upload(second, "%2Fphotos");
		stopped.m_status = UploadData.STATE_STOP;
		SnapUploadOperations.upload(app, stopped);
		assertFalse(new File(dropbox, "Photos/IMG_B.jpg").exists());

		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));
		UploaderActivity screen = Robolectric.buildActivity(UploaderActivity.class).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		// Cancel all with nothing queued yet does nothing.
		screen.findViewById(R.id.cancelall).performClick();
		ArrayList<UploadData> both = new ArrayList<UploadData>(List.of(upload(first, "%2Fphotos"), upload(second, "%2Fphotos")));
		service.withIntent(new Intent(app, SyncService.class).putExtra("UploadData", both)).startCommand(0, 1);
		screen.findViewById(R.id.cancelall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Failed, Failed]", statuses(list));

		// The first picked again: its row is replaced, and the run sends both.
		ArrayList<UploadData> again = new ArrayList<UploadData>(List.of(upload(first, "%2Fphotos")));
		service.withIntent(new Intent(app, SyncService.class).putExtra("UploadData", again)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Failed, Waiting]", statuses(list));
		StandInAccount.waitUntil(() -> list.getAdapter().getCount() == 0);
		assertTrue(new File(dropbox, "Photos/IMG_A.jpg").exists());
		assertTrue(new File(dropbox, "Photos/IMG_B.jpg").exists());
	}

	@Test
	public void cancellingTheUploadUnderWayStillSendsTheOneAfterIt() throws Exception
	{
		signIn();
		File first = new File(app.getFilesDir(), "IMG_A.jpg");
		File second = new File(app.getFilesDir(), "IMG_B.jpg");
		Files.write(first.toPath(), new byte[] { 1 });
		Files.write(second.toPath(), new byte[] { 2 });
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		SyncServiceBinder binder = (SyncServiceBinder) service.get().onBind(null);
		UploadData cancelled = upload(first, "%2Fphotos");
		// The first is cancelled as it starts, as the uploads list's cancel button does.
		binder.setListener(cancelled, data -> {
			if (data.m_status == UploadData.STATE_UPLOADING)
				binder.cancel(data);
		});
		ArrayList<UploadData> both = new ArrayList<UploadData>(List.of(cancelled, upload(second, "%2Fphotos")));
		service.withIntent(new Intent(app, SyncService.class).putExtra("UploadData", both)).startCommand(0, 1);
		StandInAccount.waitUntil(() -> binder.getUploadData().isEmpty());
		assertFalse(new File(dropbox, "Photos/IMG_A.jpg").exists());
		assertTrue(new File(dropbox, "Photos/IMG_B.jpg").exists());
	}

	@Test
	public void autoUploadSendsEachNewPictureOnceForTheDefaultAccountInTheTrial() throws Exception
	{
		signIn();
		File camera = camera();
		Files.write(new File(camera, "IMG_1.jpg").toPath(), new byte[] { 1, 2, 3 });
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("autoupload", true).putBoolean("autouploadInstantly", true).putString("autouploadalbum", "%2Fphotos").putBoolean("enableDebug", true).commit();
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		SyncServiceBinder binder = (SyncServiceBinder) service.onBind(null);
		File uploaded = new File(dropbox, "Photos/IMG_1.jpg");

		// The observer reacts to photos and videos only.
		List<FileObserver> observers = ReflectionHelpers.getField(service, "m_fileObservers");
		shadowOf(app).clearStartedServices();
		observers.get(0).onEvent(FileObserver.CLOSE_WRITE, "notes.txt");
		observers.get(0).onEvent(FileObserver.CLOSE_WRITE, ".probe");
		assertEquals(null, shadowOf(app).getNextStartedService());
		observers.get(0).onEvent(FileObserver.MOVED_TO, "VID_2.MP4");
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("instantupload", false));

		// Another account signed in: nothing is sent.
		prefs.edit().putString("currentUser", "other").commit();
		SyncService.autoUpload(app, service, Bravazo.INSTANCE, new SnapAlbum[0], true, service);
		assertEquals("Current logged in user is not default user.  Skipping auto upload.", binder.getLastStatus());
		assertFalse(uploaded.exists());

		// In the trial it is sent once: removed from Dropbox, it is not sent again, even for all photos.
		prefs.edit().remove("currentUser").commit();
		SyncService.autoUpload(app, service, Bravazo.INSTANCE, new SnapAlbum[0], true, service);
		assertEquals("Auto upload completed.", binder.getLastStatus());
		assertTrue(uploaded.delete());
		prefs.edit().putLong("autouploadtime", 0).commit();
		SyncService.autoUpload(app, service, Bravazo.INSTANCE, new SnapAlbum[0], true, service);
		assertEquals("Auto upload did not find new files to upload.", binder.getLastStatus());
		assertFalse(uploaded.exists());
		// A picture named in capitals is sent too.
		Files.write(new File(camera, "IMG_2.JPG").toPath(), new byte[] { 6 });
		SyncService.autoUpload(app, service, Bravazo.INSTANCE, new SnapAlbum[0], true, service);
		assertTrue(new File(dropbox, "Photos/IMG_2.JPG").exists());

		// The trial over, a new picture is skipped with the log line.
		Files.write(new File(camera, "IMG_3.jpg").toPath(), new byte[] { 4, 5 });
		prefs.edit().putLong("app_first_login", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RemoteConfig.number("trial_days"))).commit();
		SyncService.autoUpload(app, service, Bravazo.INSTANCE, new SnapAlbum[0], true, service);
		assertEquals("Trial has expired.  Skipping auto upload.", binder.getLastStatus());
		assertTrue(ShadowLog.getLogsForTag(Constants.LOG_TAG).stream().anyMatch(log -> log.msg.equals("Trial has expired.  Skipping auto upload.")));
		assertFalse(new File(dropbox, "Photos/IMG_3.jpg").exists());
	}

	@Test
	public void aNewPictureInTheCameraFolderIsUploadedToTheFolderChosen() throws Exception
	{
		signIn();
		File camera = camera();

		// Settings, Offline and uploads: auto upload on, for all photos; Android asks for the photos.
		SettingsDownloadActivity settings = Robolectric.buildActivity(SettingsDownloadActivity.class).setup().get();
		// Backing out of the question leaves it off.
		SettingsScreensTest.click(settings, "autoupload");
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoupload", true));
		SettingsScreensTest.click(settings, "autoupload");
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
		String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
		shadowOf(app).grantPermissions(asked[0]);
		settings.onRequestPermissionsResult(2, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		// The upload place screen offers the Dropbox folders; Photos is saved.
		UploadLocationActivity where = Robolectric.buildActivity(UploadLocationActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("Photos", ((SnapAlbum) ((Spinner) where.findViewById(R.id.galleries)).getSelectedItem()).get("title"));
		where.findViewById(R.id.save).performClick();
		SettingsScreensTest.click(settings, "autouploadInstantly");

		// SyncService, started by those screens, watches the camera folder.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, shadowOf(app).getNextStartedService()).create();
		byte[] bytes = Files.readAllBytes(StandInAccount.photos(folder.newFolder("device")).toPath().resolve("Snow/snow1.jpg"));
		Files.write(new File(camera, "IMG_1.jpg").toPath(), bytes);
		// Robolectric's FileObserver reports no CLOSE_WRITE: the test tells the camera folder's observer, as the kernel would.
		List<FileObserver> observers = ReflectionHelpers.getField(service.get(), "m_fileObservers");
		shadowOf(app).clearStartedServices();
		observers.get(observers.size() - 1).onEvent(FileObserver.CLOSE_WRITE, "IMG_1.jpg");
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

		File uploaded = new File(dropbox, "Photos/IMG_1.jpg");
		// The upload starts 8 s after the event, as the code waits for the file to be written.
		StandInAccount.waitUntil(() -> uploaded.exists(), 40);
		assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
	}
}
