/*
 * Tests that turn a music folder into a track list and play it in the background with MusicUtils.
 * Short WAV files, each filled with one constant sample value, stand in for tracks. A
 * ShadowAudioTrack listener records each distinct level as it reaches audio output, so the order
 * of playback can be read back as a list of numbers. runUntil pumps the main looper and gives the
 * players' threads real time until a condition holds. The listener is removed after every test.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.media3.datasource.DefaultDataSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Slideshow music (J14): the tracks of a music folder, played one after the other. */
@RunWith(RobolectricTestRunner.class)
public class MusicUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the listener is called from the audio threads while the test thread
	 * reads the list.
	 */
	private final List<Short> heard = Collections.synchronizedList(new ArrayList<>());
	private final ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> {
		// Decodes the first little-endian 16-bit sample of the written buffer. Silence and repeats
		// of the last level are skipped, so each track adds one entry each time it starts.
		short sample = (short) ((data[0] & 0xff) | (data[1] << 8));
		if (sample != 0 && (heard.isEmpty() || heard.get(heard.size() - 1) != sample))
			heard.add(sample);
	};

	/** A valid 16-bit mono 8 kHz WAV of ms milliseconds whose every sample is level. */
	static File wav(File dir, String name, int ms, short level) throws IOException {
		// At 8 kHz there are 8 samples per millisecond. For example, 150 ms gives 1200 samples,
		// 2400 data bytes and a 2444-byte file with the 44-byte header.
		int samples = 8 * ms;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF header for PCM (format 1) with one channel at 8000 Hz. The byte rate is 16000 (8000
		// × 2 bytes) and the block align is 2 at 16 bits. The RIFF size is the 36 header bytes
		// after it plus the data.
		wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		// Fills every data byte after the header with the same level.
		while (wav.hasRemaining())
			wav.putShort(level);
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), wav.array());
		return file;
	}

	/** Lets the main looper and the players' threads run until done holds (10 s at most). */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Each round moves the main looper's clock on by 20 ms and sleeps 5 ms of real time so
		// that the background threads also progress. After 1000 rounds the assertion below reports
		// a timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The tracks of source, or the error loading them. */
	private Object load(String source) throws InterruptedException {
		// Receives whichever callback fires first: a List<MusicTrack> on success or a Throwable on
		// error.
		List<Object> result = new ArrayList<>();
		MusicUtils.loadTracksAsync(app, source, new MusicUtils.TrackLoadCallback() {
			@Override
			public void onTracksLoaded(List<MusicTrack> tracks) {
				result.add(tracks);
			}

			@Override
			public void onError(Throwable t) {
				result.add(t);
			}
		});
		runUntil(() -> !result.isEmpty());
		return result.get(0);
	}

	@After
	public void removeEar() {
		ShadowAudioTrack.removeAudioDataListener(ear);
	}

	@Test
	public void folderTracksArePlayedInOrderAndRepeat() throws Exception {
		File folder = new File(app.getFilesDir(), "Music");
		wav(folder, "b.wav", 150, (short) 2000);
		wav(folder, "A.WAV", 150, (short) 1000);
		// A non-audio file in the folder is not counted among the tracks asserted below.
		new File(folder, "cover.jpg").createNewFile();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("musicSource", "local")
				.putString("musicLocation_local", new JSONObject().put("id", folder.getPath()).toString()).commit();

		@SuppressWarnings("unchecked")
		List<MusicTrack> tracks = (List<MusicTrack>) load(MusicUtils.getSource(app));
		assertEquals(2, tracks.size());
		// A.WAV is listed before b.wav.
		assertEquals("A.WAV", tracks.get(0).getTitle());

		ShadowAudioTrack.addAudioDataListener(ear);
		// Local tracks must never go through the resolve callback, so any call to it fails the
		// test.
		MusicUtils.BackgroundPlayer player = new MusicUtils.BackgroundPlayer(app, track -> fail("local tracks play as they are"));
		player.setTracks(tracks, false, true);
		runUntil(() -> heard.size() >= 3);
		// Level 1000 (A.WAV), then 2000 (b.wav), then 1000 again shows that play follows the list
		// order and starts over at the end.
		assertEquals(Arrays.asList((short) 1000, (short) 2000, (short) 1000), heard.subList(0, 3));
		assertTrue(player.isPlaying());
		player.release();
	}

	@Test
	public void unresolvedTracksAreAskedForAndFailedOnesSkipped() throws Exception {
		File folder = new File(app.getFilesDir(), "Music");
		wav(folder, "good.wav", 150, (short) 3000);
		List<String> asked = new ArrayList<>();
		// A one-element array lets the lambda reach the player that is assigned to it afterwards.
		MusicUtils.BackgroundPlayer[] player = new MusicUtils.BackgroundPlayer[1];
		// Each track is asked for once before it plays. good.wav is answered with a file URI and a
		// default data source, and every other track is reported as failed.
		player[0] = new MusicUtils.BackgroundPlayer(app, track -> {
			asked.add(track.getId());
			if (track.getId().equals("good.wav"))
				player[0].playResolved(track, Uri.fromFile(new File(folder, "good.wav")), new DefaultDataSource.Factory(app));
			else
				player[0].onTrackFailed(track);
		});
		MusicTrack bad = new MusicTrack("bad.mp3", "bad", "dropbox", null, null);
		player[0].setTracks(Arrays.asList(bad, new MusicTrack("good.wav", "good", "dropbox", null, null)), false, true);
		runUntil(() -> asked.size() >= 4);
		// The failed track is skipped and the next one is asked for, and after the end of the list
		// the player returns to the first.
		assertEquals(Arrays.asList("bad.mp3", "good.wav", "bad.mp3", "good.wav"), asked.subList(0, 4));

		// When every track fails the player stops instead of going round.
		asked.clear();
		// The size check runs straight after this call with no looper pumping, so both tracks are
		// asked for and fail while setTracks runs.
		player[0].setTracks(Arrays.asList(bad, bad), false, true);
		assertEquals(2, asked.size());
		assertFalse(player[0].isPlaying());
		player[0].release();
	}

	@Test
	public void loadingFailsWithoutAFolderOrForAnUnknownSource() throws Exception {
		// No musicLocation_local preference is stored in this test, so loading the local source
		// has no folder.
		assertTrue(load("local") instanceof FileNotFoundException);
		assertTrue(load("smb") instanceof IllegalArgumentException);
	}
}
