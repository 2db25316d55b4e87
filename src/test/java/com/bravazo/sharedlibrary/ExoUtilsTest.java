/*
 * Drives ExoUtils's static player pool through preload, save and clear, using a short WAV file
 * written to app storage as the media. MusicUtilsTest.runUntil polls until the background cache
 * write and the preload have both ended. The pool is global state, so the order of calls matters:
 * startPreload records the preload id and URL, saveLastPreload pins that player, and clearPreloads
 * resets both.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.*;

import android.app.Application;
import android.net.Uri;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The video pool and preload (J16). */
@RunWith(RobolectricTestRunner.class)
public class ExoUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aPreloadedVideoIsFoundInTheCacheAndInThePool() throws Exception {
		// Application.onCreate built the pool.
		assertEquals(2, ExoUtils.getSExoPlayers().size());
		// The clip is a local file, so its file URI lets the preload run without any network
		// access.
		File video = MusicUtilsTest.wav(new File(app.getFilesDir(), "videos"), "clip.wav", 300, (short) 500);
		String url = Uri.fromFile(video).toString();

		// The fourth argument is the cache key, and the first runUntil checks the cache under that
		// same key for the file's whole length.
		ExoUtils.startPreload(app, "id:clip", url, "/videos/clip.wav1000.mp4", new DefaultDataSource.Factory(app));
		assertEquals("id:clip", ExoUtils.getPRELOAD_IMAGE());
		assertEquals(url, ExoUtils.getPRELOAD_URL());
		MusicUtilsTest.runUntil(() -> ExoUtils.getSCache().isCached("/videos/clip.wav1000.mp4", 0, video.length()));
		MusicUtilsTest.runUntil(() -> !ExoUtils.isPreloadHappening());
		ExoPlayer player = ExoUtils.currentExoPlayer();
		assertEquals("id:clip", player.getCurrentMediaItem().mediaId);

		// A saved preload stays in its player while the next one takes the other.
		ExoUtils.saveLastPreload();
		// This overload takes no data source factory and is given a null cache key.
		ExoUtils.startPreload(app, "id:next", url, null);
		// The pool holds two players, so with the first one pinned by the save, the next preload
		// has to use the other.
		assertNotSame(player, ExoUtils.currentExoPlayer());
		assertEquals("id:clip", player.getCurrentMediaItem().mediaId);

		ExoUtils.clearPreloads();
		assertNull(ExoUtils.getPRELOAD_IMAGE());
		// Clearing empties the saved player as well, not just the preload id.
		assertNull(player.getCurrentMediaItem());
	}
}
