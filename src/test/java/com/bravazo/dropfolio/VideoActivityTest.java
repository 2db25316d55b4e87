package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.bravazo.dropfolio.data.SnapImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app video player (J16): it plays the item it is given with the slideshow music paused,
 * and closes with a message when the video can't be played.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest
{
	@Test
	public void theVideoGivenIsPlayedWithTheMusicPausedAndOneThatFailsClosesWithAMessage() throws Exception
	{
		final List<Boolean> music = new ArrayList<Boolean>();
		Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
		LocalBroadcastManager.getInstance(gallery).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				music.add(intent.getBooleanExtra("play", false));
			}
		}, new IntentFilter("com.bravazo.dfolio.GalleryActivity.PAUSE_MUSIC"));
		// Not a video any player can read.
		File clip = new File(gallery.getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24 });
		SnapImage image = new SnapImage();
		image.put("id", "clip");
		image.put("type", "video");

		// As the gallery's play button does for a file it holds, with the music to pause.
		VideoActivity.startActivity(gallery, Uri.fromFile(clip).toString(), false, false, true, image);
		assertTrue(VideoActivity.mShowingVideo);
		ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, shadowOf(gallery).getNextStartedActivity()).setup();
		Player player = ((PlayerView) video.get().findViewById(R.id.player)).getPlayer();
		assertEquals(Uri.fromFile(clip), player.getCurrentMediaItem().localConfiguration.uri);
		assertTrue(player.getPlayWhenReady());

		// The player works on its own thread, on the clock the main looper moves on.
		long end = System.currentTimeMillis() + 10000;
		while (!video.get().isFinishing() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(video.get().isFinishing());
		assertEquals(video.get().getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
		assertFalse(VideoActivity.mShowingVideo);

		video.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(false, true), music);
	}
}
