package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DropboxStandIn;

/**
 * A video in the gallery (J16), on the Dropbox stand-in's folder Clips: played in the app from
 * Dropbox's download, or handed to VLC with a temporary link for the types set for VLC.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryVideoTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;
	private GalleryActivity gallery;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File clips = new File(folder.getRoot(), "Clips");
		// Its sound only (ExoPlayer reads the file by its content): every sample at 3000.
		SlideshowTest.wav(clips, "clip.mp4", (short) 3000);
		Files.copy(new File(clips, "clip.mp4").toPath(), new File(clips, "talk.avi").toPath());
		standIn = StandInAccount.start(folder.getRoot());
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	/**
	 * Opens video in the gallery from its album and presses the page's play button; returns the
	 * player it started (passing over the gallery's first-time hint).
	 */
	private Intent play(String video) throws Exception
	{
		ThumbnailActivity clips = Browse.openAlbum(Browse.launch(app), "Clips");
		Browse.waitUntil(() -> Browse.position(clips.getGridView(), video) >= 0);
		gallery = SlideshowTest.gallery(Browse.tap(clips, clips.getGridView(), video));
		shadowOf(gallery).clearNextStartedActivities();
		pressPlay();
		SlideshowTest.runUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);
		return shadowOf(gallery).getNextStartedActivity();
	}

	private void pressPlay()
	{
		gallery.getGallery().getSelectedView().findViewById(R.id.button).performClick();
	}

	@Test
	public void aVideoPlaysInTheAppFromDropbox() throws Exception
	{
		Intent intent = play("clip.mp4");
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://" + standIn.getHost() + "/2/files/download", intent.getStringExtra("url"));

		List<Short> heard = Collections.synchronizedList(new ArrayList<Short>());
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> heard.add((short) ((data[0] & 0xff) | (data[1] << 8)));
		ShadowAudioTrack.addAudioDataListener(ear);
		try
		{
			VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
			SlideshowTest.runUntil(() -> heard.contains((short) 3000) || player.isFinishing());
			assertTrue(heard.contains((short) 3000));
		}
		finally
		{
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	@Test
	public void aTypeForVlcGoesToVlcWithATemporaryLinkOrOffersToInstallIt() throws Exception
	{
		// Set in the VLC settings: AVI files go to VLC.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allowVLC", true).putBoolean("vlcAVI", true).commit();
		Intent intent = play("talk.avi");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("org.videolan.vlc", intent.getPackage());
		assertEquals("video/*", intent.getType());
		// The link is the stand-in's, and it serves the file.
		assertTrue(intent.getDataString(), intent.getDataString().startsWith("https://" + standIn.getHost() + "/"));
		try (InputStream in = new URL(intent.getDataString()).openStream())
		{
			assertTrue(Arrays.equals(Files.readAllBytes(new File(folder.getRoot(), "Clips/talk.avi").toPath()), in.readAllBytes()));
		}

		// Without VLC on the device: the offer to get it from the store.
		shadowOf(app).checkActivities(true);
		pressPlay();
		SlideshowTest.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.vlc_required), offer.getContentView().getText().toString());
		shadowOf(app).checkActivities(false);
		offer.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("market://details?id=org.videolan.vlc", shadowOf(gallery).getNextStartedActivity().getDataString());
	}
}
