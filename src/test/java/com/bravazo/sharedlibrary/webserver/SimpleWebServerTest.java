/*
 * Starts a SimpleWebServer on the loopback host with port 0, reads the actual port back with
 * getListeningPort, and fetches paths with HttpURLConnection. One test serves a file from the
 * cache folder given as root. The other serves the single content URI set with setCastUri,
 * including byte ranges. It uses Videos, a provider registered under "media.test" that opens files
 * in the app's files folder named by the URI's last segment. stop shuts down any server a test
 * created.
 */
package com.bravazo.sharedlibrary.webserver;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The cast web server (J33): the photo cache and local videos over HTTP on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebServerTest {
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostName();
	private final Application app = RuntimeEnvironment.getApplication();
	private SimpleWebServer server;

	/** A device's media store with one video. */
	public static class Videos extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// For example, ".../video/42" opens the file "42" in the files folder; it is always
			// opened read-only, whatever mode is asked for.
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		/**
		 * The remaining operations are not used by these tests and return nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Parent folders are created first; the file is returned so a call can be used inline.
	 */
	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Nothing is sent yet; the request goes out when the response code or the body is first read.
	 */
	private HttpURLConnection get(String path, String range) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + LOOPBACK + ":" + server.getListeningPort() + path).openConnection();
		if (range != null)
			connection.setRequestProperty("Range", range);
		return connection;
	}

	private static String body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	@Test
	public void servesCachedPhotosAnd404ForMissingOnes() throws Exception {
		File cache = new File(app.getCacheDir(), "photos");
		write(new File(cache, ".album1/.img1/beach.jpg"), "JPEG bytes");
		// The cache folder is the root, so a request path maps to the file at that relative path.
		server = new SimpleWebServer(LOOPBACK, 0, Collections.singletonList(cache), true);
		server.start();

		HttpURLConnection found = get("/.album1/.img1/beach.jpg", null);
		assertEquals(200, found.getResponseCode());
		assertEquals("JPEG bytes", body(found));
		// The folder .album1 exists, but this file does not.
		assertEquals(404, get("/.album1/.img2/other.jpg", null).getResponseCode());
	}

	@Test
	public void servesALocalVideoByItsContentUriWithRanges() throws Exception {
		Robolectric.setupContentProvider(Videos.class, "media.test");
		write(new File(app.getFilesDir(), "42"), "0123456789");
		// File "7" exists, so the 404 below comes from it not being the cast item, not from a
		// missing file.
		write(new File(app.getFilesDir(), "7"), "other");
		server = new SimpleWebServer(LOOPBACK, 0, Collections.singletonList(app.getCacheDir()), true);
		server.setCastUri("content://media.test/video/42");
		server.start();
		// Uri.encode escapes ':' and '/', so the whole content URI becomes a single path segment.
		String path = "/" + Uri.encode("content://media.test/video/42");

		HttpURLConnection part = get(path, "bytes=4-");
		assertEquals(206, part.getResponseCode());
		// "bytes=4-" runs to the end: the file is 10 bytes, so the answer is bytes 4 to 9, six
		// bytes, with status 206.
		assertEquals("bytes 4-9/10", part.getHeaderField("Content-Range"));
		assertEquals("video/mp4", part.getContentType());
		assertEquals("456789", body(part));
		// Without a Range header, the whole file is returned.
		assertEquals("0123456789", body(get(path, null)));
		// Another item, not the one being cast, is not served.
		assertEquals(404, get("/" + Uri.encode("content://media.test/video/7"), null).getResponseCode());
	}
}
