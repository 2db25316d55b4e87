/*
 * Downloads one file by its "path" with the Dropbox client and saves it on the device. On API 29
 * and later it creates a MediaStore entry under DCIM/<destination> and streams the download into
 * it. On older versions it writes <download directory>/<destination>/<name> and asks for a media
 * scan. Failures set m_exception and leave the path null. onPostExecute stops progress, shows an
 * error or "saved", and updates the review state.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IMediaScanner;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.ReviewUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetImageSaveAsyncTask extends CustomAsyncTask<Object, Void, String> {
	private Activity	m_activity = null;
	private Bravazo	m_bravazo = null;
	private SnapAlbum	m_album = null;
	private SnapImage	m_image;
	private UserException	m_exception = null;
	private String		m_type;
	private String		m_destination;
		
	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, String destination) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
		m_destination = destination;
	}
	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type) {
		// The destination subfolder defaults to the app name.
		this(activity, bravazo, album, image, type, activity.getString(R.string.app_name));
	}

	@Override
	protected String doInBackground(Object... params) {
		String	path = null;
		try {
			// One 8 KB buffer is shared with insertImage for the MediaStore copy.
			final byte[] buffer = new byte[8192];
			DbxDownloader<FileMetadata> downloader = Account.getDropBoxClient().files().download(((String) m_image.get("path")));
			String name = (String) m_image.get("name");
			boolean video = "video".equals(m_image.get("type"));

			if (Build.VERSION.SDK_INT >= 29) {
				final ContentResolver cr = m_activity.getContentResolver();

				InputStream inputStream = downloader.getInputStream();
				// insertImage returns the new content URI as a string, or null with m_exception
				// set on failure.
				path = insertImage(cr, inputStream, name, m_destination, buffer, video);
			}
			else {
				String baseDirectory = SDKHelper.getDownloadDirectory(m_activity);
				File directory = new File(baseDirectory);
				// The mkdirs results are ignored; if a directory cannot be made, FileOutputStream
				// throws and the catch below records it.
				directory.mkdirs();
				File albumdirectory = new File(directory, m_destination);
				albumdirectory.mkdirs();
				File localFile = new File(albumdirectory, name);
				FileOutputStream fos = new FileOutputStream(localFile);
				try {
					// The stream is closed in finally whether or not the download succeeds.
					downloader.download(fos);
				} finally {
					fos.close();
				}
				path = localFile.getAbsolutePath();
				// Below API 19 a mount broadcast on the parent directory triggers a scan; an
				// activity that implements IMediaScanner also scans the single file.
				if (SDKHelper.VERSION < 19) {
					Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
					scanIntent.setData(Uri.fromFile(localFile.getParentFile()));
					m_activity.sendBroadcast(scanIntent);
				}
				if (m_activity instanceof IMediaScanner) {
					((IMediaScanner)m_activity).scan(localFile.getAbsolutePath());
				}
			}

		} catch (Throwable th) {
			Bravazo.log("Dana -", th);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(th);
		}

		return path;
	}
	
	@Override
	protected void onPostExecute(String path) {
		IProgress progress = (IProgress)m_activity;
		progress.stopProgress();
		// The error toast and the return below are separate checks; a failure leaves the path
		// null, so no "saved" message follows it.
		if (m_exception != null && !isCancelled())
			Constants.showError(m_activity, R.string.error_unexpected, Constants.DURATION_ERROR);
		if (path == null || isCancelled())
			return;
		
		// The review score is read before savePhotos is called with it.
		int score = ReviewUtils.score(m_activity);
		Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
		ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, score);
	}
	
	/**
	 * Copies src to dst in 1 KB chunks until read returns zero or less, then closes both streams.
	 */
	void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}

	public static String getFileExtensionFromFileName(String fileName) {

		if(fileName != null) {
			// Returns the text after the last dot: "a.tar.jpg" gives "jpg", "photo." gives "", and
			// a name with no dot or a null name gives null.
			int lastIndexOf = fileName.lastIndexOf('.');
			if(lastIndexOf >= 0) {
				return fileName.substring(lastIndexOf + 1);
			}
		}

		return null;
	}

	private final String insertImage(ContentResolver cr, InputStream is, String fileName, String subfolder, byte[] buffer, boolean video) {
		Uri newUri = null;
		final ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		if (video)
			values.put(MediaStore.Images.Media.MIME_TYPE, "video/"+getFileExtensionFromFileName(fileName));
		else
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getFileExtensionFromFileName(fileName));
		// DATE_ADDED and DATE_MODIFIED hold seconds, hence the division by 1000; DATE_TAKEN holds
		// milliseconds.
		values.put(MediaStore.Images.ImageColumns.DATE_ADDED,
				System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED,
				System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
				System.currentTimeMillis());
		// A subfolder "Trips" puts the file under DCIM/Trips.
		values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + subfolder);

		try {
			if (is != null) {
				// Videos go into the video collection and everything else into the images
				// collection.
				if (video)
					newUri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				else
					newUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				OutputStream out = cr.openOutputStream(newUri);
				writeImage(is, out, buffer);
				return newUri.toString();
			} else
				cr.delete(null, null, null);
		} catch (Throwable t) {
			Bravazo.log("insertImage", t);
			m_exception = new UserException(R.string.error_unexpected);
			m_exception.initCause(t);
			// On failure the entry already inserted is deleted, so no empty item stays in the
			// gallery.
			if (newUri != null)
				cr.delete(newUri, null, null);
		}
		return null;
	}

	private final void writeImage(InputStream input, OutputStream out, byte[] buffer) throws IOException {
		final BufferedOutputStream outstream = new BufferedOutputStream(out, 8192);
		try {
			int count;

			while ((count = input.read(buffer)) != -1) {
				outstream.write(buffer, 0, count);
				// Cancelling stops the copy partway, and the finally block still closes every
				// stream.
				if (isCancelled())
					break;
			}
		} finally {
			// The buffered stream is flushed and closed before the underlying one, and the input
			// is closed as well, so the download stream is released here.
			outstream.flush();
			outstream.close();
			out.flush();
			out.close();
			input.close();
		}
	}	

}
