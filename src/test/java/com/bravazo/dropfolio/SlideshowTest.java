/*
 * Runs the slideshow as a user starts it, from the albums screen's menu, the Play key on an album,
 * the gallery's menu or Play key, or at launch, and checks which photos come, in what order and
 * how far apart, and then that tracks from a Dropbox music folder play in turn. Before any screen
 * opens, each test starts a DropboxStandIn on the folders StandInAccount.photos builds and signs
 * in. Each screen is built from the intent the previous one started: galleryStarted finds the
 * gallery's intent, the gallery is built from it, and watch records every change of selected photo
 * until the gallery finishes. All waiting goes through runUntil, which keeps the looper's clock in
 * step with real time.
 */
package com.bravazo.dropfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.bravazo.dropfolio.data.SnapImage;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DropboxStandIn;

/**
 * The slideshow (J13) and its music (J14), started as the user starts them, on the Dropbox
 * stand-in's folders Snow (1 photo), Garden (2) and Beach (2). The slideshow's timer is a
 * java.util.Timer, so it runs on the real clock; the main looper's clock is moved along with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private DropboxStandIn standIn;

	@Before
	public void setUp() throws Exception
	{
		standIn = StandInAccount.start(StandInAccount.photos(folder.getRoot()));
		StandInAccount.signIn(app);
	}

	@After
	public void tearDown()
	{
		StandInAccount.stop(standIn);
	}

	/** Moves the main looper's clock with real time until done, or 20 s. */
	static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		// Up to 20 s of real time in 20 ms steps: each step advances the looper's clock by 20 ms
		// and then sleeps 20 ms, so delays posted to the main looper fire about when the real-time
		// timer's do. On timeout it just returns; callers assert afterwards.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The gallery screen started (passing over the first run's pages), or null after 20 s. */
	static Intent galleryStarted(Activity screen) throws InterruptedException
	{
		// A list rather than a local Intent, as the lambda cannot assign a local variable.
		List<Intent> gallery = new ArrayList<Intent>();
		runUntil(() -> {
			Intent next;
			// Drains started intents, dropping any that are not the gallery, and stops as soon as
			// one gallery intent is found so later intents stay queued.
			while (gallery.isEmpty() && (next = shadowOf(screen).getNextStartedActivity()) != null)
				if (GalleryActivity.class.getName().equals(next.getComponent().getClassName()))
					gallery.add(next);
			return !gallery.isEmpty();
		});
		// null when no gallery was started within 20 s, so the caller's next use of it fails.
		return gallery.isEmpty() ? null : gallery.get(0);
	}

	/** The gallery opened with intent, once it shows its photos. */
	static GalleryActivity gallery(Intent intent) throws InterruptedException
	{
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		// The gallery fills itself after setup(), so it is returned only once a photo is selected,
		// or after 20 s.
		runUntil(() -> photo(gallery) != null);
		return gallery;
	}

	static String photo(GalleryActivity gallery)
	{
		Object item = gallery.getGallery().getSelectedItem();
		// The selected photo's title, or null while the selection is not a SnapImage yet.
		return item instanceof SnapImage ? (String) ((SnapImage) item).get("title") : null;
	}

	/** The photos the slideshow shows in turn, with when each came, until it ends. */
	static List<String> watch(GalleryActivity gallery, List<Long> times) throws InterruptedException
	{
		List<String> shown = new ArrayList<String>();
		runUntil(() -> {
			String title = photo(gallery);
			// Only a change of photo is recorded, so a photo seen over many polls counts once; the
			// same photo shown twice in a row would also count once.
			if (title != null && (shown.isEmpty() || !title.equals(shown.get(shown.size() - 1))))
			{
				shown.add(title);
				times.add(System.currentTimeMillis());
			}
			// Stops when the gallery finishes, as a slideshow that does not repeat does after its
			// last photo.
			return gallery.isFinishing();
		});
		return shown;
	}

	/** Presses the remote's or keyboard's Play key. */
	static void play(Activity screen)
	{
		// Down and up are both sent, as a real key press gives both, and the looper is then run so
		// the press is handled.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As set in the slideshow settings: one second a photo, random or in order, repeating or not. */
	private void slideshowSettings(boolean random, boolean repeat)
	{
		// The interval is stored as the String "1", not as an int.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("slideshowInterval", "1").putBoolean("slideshowRepeat", repeat)
			.putBoolean("slideshowRandom", random).commit();
	}

	@Test
	public void theAlbumsScreensSlideshowShowsEveryPhotoAlbumByAlbumOnTheIntervalAndEnds() throws Exception
	{
		SelectAlbumActivity main = Browse.launch(app);
		slideshowSettings(false, false);
		shadowOf(main).clickMenuItem(R.id.slideshow);
		Intent intent = galleryStarted(main);
		assertTrue(intent.getBooleanExtra("multiSlideshow", false));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

		List<Long> times = new ArrayList<Long>();
		List<String> shown = watch(gallery, times);
		// Each photo once, album after album (newest album first).
		assertEquals(5, new HashSet<String>(shown).size());
		List<String> albums = new ArrayList<String>();
		for (String photo : shown)
			albums.add(photo.replaceAll("\\d.*", ""));
		assertEquals(Arrays.asList("snow", "garden", "garden", "beach", "beach"), albums);
		// With a 1 s interval each gap must be at least 1000 ms and under 3000 ms: photos seen at
		// 0, 1040 and 2090 ms pass; the upper bound leaves room for loading and the 20 ms polling.
		for (int i = 1; i < times.size(); i++)
			assertTrue("photo " + i + " after " + (times.get(i) - times.get(i - 1)) + " ms",
				times.get(i) - times.get(i - 1) >= 1000 && times.get(i) - times.get(i - 1) < 3000);
		// Not repeating: after the last photo the slideshow closes.
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void thePlayKeyOnAnAlbumShowsItsPhotosInRandomOrderOnceEach() throws Exception
	{
		// Three copies of beach1.jpg as beach3 to beach5 make five Beach photos, so "once each" is
		// checked over more than two.
		for (int i = 3; i <= 5; i++)
			Files.copy(new File(folder.getRoot(), "Beach/beach1.jpg").toPath(), new File(folder.getRoot(), "Beach/beach" + i + ".jpg").toPath());
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		slideshowSettings(true, false);
		play(beach);
		Intent intent = galleryStarted(beach);
		// An album's Play starts the gallery with "slideshow", the albums screen's menu with
		// "multiSlideshow".
		assertTrue(intent.getBooleanExtra("slideshow", false));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

		List<String> shown = watch(gallery, new ArrayList<Long>());
		assertEquals(5, shown.size());
		assertEquals(new HashSet<String>(Arrays.asList("beach1.jpg", "beach2.jpg", "beach3.jpg", "beach4.jpg", "beach5.jpg")), new HashSet<String>(shown));
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void theGallerysMenuSlideshowInRandomOrderShufflesTheAlbum() throws Exception
	{
		// Six copies make eight photos; a shuffle that matches the grid's order has odds of 1 in
		// 8! = 40320, so the inequality below rarely fails by chance.
		for (int i = 3; i <= 8; i++)
			Files.copy(new File(folder.getRoot(), "Beach/beach1.jpg").toPath(), new File(folder.getRoot(), "Beach/beach" + i + ".jpg").toPath());
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		List<String> album = Browse.titles(beach.getGridView());
		// The gallery opens on the first photo in grid order before the menu starts the slideshow.
		GalleryActivity gallery = gallery(Browse.tap(beach, beach.getGridView(), album.get(0)));
		slideshowSettings(true, false);
		shadowOf(gallery).clickMenuItem(R.id.slideshow);

		List<String> shown = watch(gallery, new ArrayList<Long>());
		assertEquals(new HashSet<String>(album), new HashSet<String>(shown));
		assertEquals(8, shown.size());
		assertNotEquals(album, shown);
	}

	@Test
	public void inTheGalleryPlayStartsTheSlideshowAndALongPressHoldsThePhoto() throws Exception
	{
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		GalleryActivity gallery = gallery(Browse.tap(beach, beach.getGridView(), "beach2.jpg"));
		// Repeat on, so the slideshow goes on past the album's last photo instead of closing.
		slideshowSettings(false, true);
		play(gallery);
		assertTrue(gallery.isSlideshow());
		// Waits for the slideshow to move from beach2.jpg to the album's other photo.
		runUntil(() -> "beach1.jpg".equals(photo(gallery)));
		assertEquals("beach1.jpg", photo(gallery));

		long t = SystemClock.uptimeMillis();
		gallery.getGallery().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The touch is held past the long-press timeout, plus a 50 ms margin, which pauses the
		// slideshow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		assertFalse(gallery.isSlideshow());
		// Three intervals of 1 s without a change show that the photo is held.
		long held = System.currentTimeMillis() + 3000;
		runUntil(() -> System.currentTimeMillis() > held);
		assertEquals("beach1.jpg", photo(gallery));

		// Let go: it goes on.
		t = SystemClock.uptimeMillis();
		gallery.getGallery().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		// Lifting the finger resumes the slideshow at once, and the next photo follows.
		assertTrue(gallery.isSlideshow());
		runUntil(() -> "beach2.jpg".equals(photo(gallery)));
		assertEquals("beach2.jpg", photo(gallery));
	}

	@Test
	public void slideshowStartStartsItAtLaunchOnlyWhileEntitled() throws Exception
	{
		Browse.launch(app);
		// With slideshowStart on, a launch opens the gallery in multi-album mode by itself.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("slideshowStart", true).commit();
		Intent intent = galleryStarted(Browse.launch(app));
		assertTrue(intent.getBooleanExtra("multiSlideshow", false));

		// The trial ended long ago and nothing was bought: no slideshow (one takes under 2 s to start).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("app_first_login", System.currentTimeMillis() - 400L * 86400000L).commit();
		// First login moved 400 days back (400 × 86,400,000 ms) and no purchase: a fresh launch
		// must start no gallery.
		SelectAlbumActivity later = Browse.launch(app);
		long end = System.currentTimeMillis() + 4000;
		// Waits 4 s, twice the time a slideshow takes to start, then checks every activity the
		// screen started.
		runUntil(() -> System.currentTimeMillis() > end);
		for (Intent next; (next = shadowOf(later).getNextStartedActivity()) != null; )
			assertFalse(GalleryActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	/** A 16-bit mono 8 kHz WAV of 150 ms whose every sample is level. */
	static void wav(File dir, String name, short level) throws Exception
	{
		// 44 header bytes plus 2400 data bytes: at 8000 samples/s of 2 bytes each, 2400 bytes are
		// 1200 samples, i.e. 150 ms.
		ByteBuffer wav = ByteBuffer.allocate(44 + 2400).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length less 8 (44 + 2400 − 8 = 36 + 2400); the fmt chunk is 16
		// bytes long: PCM (1), 1 channel, 8000 Hz, 16000 bytes/s, 2-byte blocks, 16 bits.
		wav.put("RIFF".getBytes()).putInt(36 + 2400).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
			.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2400);
		// Fills every data byte after the header with the one level, little-endian.
		while (wav.hasRemaining())
			wav.putShort(level);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), wav.array());
	}

	@Test
	public void theSlideshowPlaysTheTracksOfTheDropboxMusicFolderInTurn() throws Exception
	{
		File music = new File(folder.getRoot(), "Music");
		wav(music, "b.wav", (short) 2000);
		// "A.WAV" sorts before "b.wav" by name, so level 1000 is expected first although b.wav was
		// written first; the third level, 1000 again, shows the tracks starting over after the
		// last one.
		wav(music, "A.WAV", (short) 1000);
		// An empty file that is not audio, for which the expected sequence has no place.
		new File(music, "cover.jpg").createNewFile();
		ThumbnailActivity beach = Browse.openAlbum(Browse.launch(app), "Beach");
		slideshowSettings(false, true);
		// Music on, in name order, from the Dropbox folder chosen in the music settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("music", true).putBoolean("musicRandom", false)
			.putString("musicLocation_dropbox", "{\"id\":\"/music\",\"title\":\"Music\"}").commit();
		// Synchronized, as the listener adds to it from whatever thread writes the audio while the
		// test thread reads it.
		List<Short> heard = Collections.synchronizedList(new ArrayList<Short>());
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> {
			// The first 16-bit little-endian sample of each write: bytes E8 03 give 232 + 768 =
			// 1000. Silence (0) and repeats of the last level are dropped, so each track counts
			// once per play.
			short sample = (short) ((data[0] & 0xff) | (data[1] << 8));
			if (sample != 0 && (heard.isEmpty() || heard.get(heard.size() - 1) != sample))
				heard.add(sample);
		};
		ShadowAudioTrack.addAudioDataListener(ear);
		try
		{
			shadowOf(beach).clickMenuItem(R.id.slideshow);
			GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryStarted(beach)).setup().get();
			runUntil(() -> heard.size() >= 3);
			assertEquals(Arrays.asList((short) 1000, (short) 2000, (short) 1000), heard.subList(0, 3));

			// Paused, the folder chosen is changed to one that is gone: on play the music reloads and says so.
			play(gallery);
			// A folder id the DropboxStandIn has no folder for.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("musicLocation_dropbox", "{\"id\":\"/gone\"}").commit();
			// Play again resumes; the music list is loaded again from the changed setting, and the
			// error toast is waited for.
			play(gallery);
			String gone = app.getString(R.string.error_music_folder_404);
			runUntil(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(gone, ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			// Removed in finally, as the listener is registered statically and would otherwise
			// stay for later tests.
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}
}
