/*
 * Uploads one queued photo or video described by an UploadData to Dropbox. A content URI is first
 * turned into a local file, either by looking up its media-store path or by copying its bytes into
 * a hidden .remote_uploads folder. JPEG and PNG files can then be shrunk by resize when the
 * resizeUpload preference is set. The upload goes through the client from Account, and its
 * progress is recorded in data.m_status, which is read and written under a lock on data. Temporary
 * copies made along the way are deleted when the upload finishes or fails.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.dropbox.core.v2.files.WriteMode;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class SnapUploadOperations extends SnapBasicOperations
{
	
	public static void upload(final Context context, final UploadData data) throws UserException
	{
		// shouldDelete marks that source is a file this method created, so the finally block at
		// the end removes it; it stays false while source is the file found by getRealPathFromURI.
		boolean shouldDelete = false;
		File source = null;
		Bravazo.log("Starting upload: ");
		Bravazo.log("  album: " + data.m_album);
		Bravazo.log("  caption: " + data.m_caption);
		Bravazo.log("  size: " + data.m_size);
		Bravazo.log("  url: " + data.m_url);
		Bravazo.log("  hidden: " + data.m_hidden);

		String sourcePath = null;
		Uri sourceUri = Uri.parse(data.m_url);
		// A null result means the URI gave no readable file path, which decides below whether the
		// bytes have to be copied.
		sourcePath = getRealPathFromURI(context, sourceUri);
		
		
		// On SDK level 29 and above (per SDKHelper.VERSION) the content is copied even when a path
		// was found; below that, only a content URI with no path is copied.
		if (SDKHelper.VERSION >= 29 || (sourcePath == null && data.m_url.startsWith("content")))
		{
			InputStream remote = null;
			FileOutputStream out = null;
			try
			{
				String name = SDKHelper.getFileName(context, Uri.parse(data.m_url));
				if (name != null)
					name = new File(name).getName();
				// Only the last path segment is kept, and empty, "." and ".." names are refused,
				// so the name is always a single file name inside .remote_uploads.
				if (name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name))
				{
					// Example: "image123.jpeg" becomes "<current millis>123.jpeg", and "clip.mpeg"
					// becomes "clip.mp4"; only the name changes, not the bytes.
					name = name.replace("image", String.valueOf(System.currentTimeMillis()));
					name = name.replace(".mpeg", ".mp4");
				}
				else
				{
					// With no usable name, the copy is named from the current time in milliseconds
					// with a .jpg suffix.
					name = System.currentTimeMillis() + ".jpg";
				}
				Bravazo.log("Uploading remote content with name: " + name);
				remote = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
				if (remote != null)
				{
					String rootFolder = SDKHelper.getDataDirectoryProperty(context);
					File dir = new File(rootFolder + SDKHelper.getStorageLocation(context) + ".remote_uploads");
					dir.mkdirs();
					
					File file = new File(dir, name);
					// An older copy with the same name is removed before writing.
					file.delete();
					sourcePath = file.getAbsolutePath();
					shouldDelete = true;
					out = new FileOutputStream(file);
					BufferedOutputStream bufferOut = new BufferedOutputStream(out, 32*1024);
					byte[] buf = new byte[8192];
					int len;
					while ((len = remote.read(buf)) != -1)
					{
						bufferOut.write(buf, 0, len);
					}	
					bufferOut.flush();
					bufferOut.close();
					out.flush();
					out.close();
					remote.close();
					Bravazo.log("Wrote remote content to file: " + file.length());
				}
			}
			catch (Throwable t)
			{
				// Failures here are only logged; sourcePath keeps whatever value it had, and the
				// descriptor fallback below runs only while it is still null.
				Bravazo.log("", t);
			}
			finally
			{
				try
				{
					if (out != null)
						out.close();
					if (remote != null)
						remote.close();
				}
				catch (IOException e)
				{
					Bravazo.log("", e);
				}
			}
		}
		
		// A known path, from the lookup or the copy above, is used as is; otherwise the content is
		// read through a file descriptor and copied.
		if (sourcePath != null)
		{
			source = new File(sourcePath);
		}
		else
		{			
			try
			{
				Uri media = Uri.parse(data.m_url);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					if (data.m_url.startsWith("content://media/"))
					{
						// Request the original file, including location metadata, when the permission is granted
						if (ContextCompat.checkSelfPermission(context,  "android.permission" + ".ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED)
							media = MediaStore.setRequireOriginal(media);
					}
				}
				// The descriptor is read through a FileInputStream and closed only after the copy
				// below has finished.
				ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(media, "r");
				FileDescriptor fileDescriptor = fd.getFileDescriptor();
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

				String rootFolder = SDKHelper.getDataDirectoryProperty(context);
				// The temporary copy keeps the content's own name when the provider reports one,
				// and otherwise is named after the descriptor's hash code.
				String name = SDKHelper.getFileName(context, Uri.parse(data.m_url));
				if (name != null)
					name = new File(name).getName();
				if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name))
					name = fileDescriptor.hashCode() + ".JPG";
				File dir = new File(rootFolder + SDKHelper.getStorageLocation(context) + ".remote_uploads");
				dir.mkdirs();
				String path = new File(dir, name).getAbsolutePath();
				InputStream input = new BufferedInputStream(new FileInputStream(fileDescriptor));

				byte[] buf = new byte[2048];
				int len;

				// Copy the descriptor's content to a local file
				File copy = null;
				BufferedOutputStream output = null;
				try
				{
					copy = new File(path);
					FileOutputStream fileOutput = new FileOutputStream(copy);
					output = new BufferedOutputStream(fileOutput, 2048);
					while ((len = input.read(buf)) != -1)
					{
						output.write(buf, 0, len);
					}
					output.flush();
					output.close();
					fileOutput.flush();
					fileOutput.close();
				}
				catch (Throwable t)
				{
					Bravazo.log("", t);
				}
				finally
				{
					if (output != null)
						output.close();
					input.close();
				}
				fd.close();
				source = copy;
				shouldDelete = true;
			}
			catch (Throwable t)
			{
				// A failure opening the descriptor leaves source unset and shouldDelete false, so
				// nothing is deleted at the end.
				Bravazo.log("", t);
				shouldDelete = false;
			}
		}

		// in starts as a stream over the original URI, not the local copy; it is swapped for the
		// resized file only when resize succeeds, so a file that is not resized is read from the
		// URI again.
		InputStream in = null;
		try
		{
			in = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
			// The check is case-insensitive and matches suffixes, so ".PNG", ".jpg" and ".jpeg"
			// qualify, while videos and other files skip resizing.
			if (source.getAbsolutePath().toLowerCase().endsWith("png") || source.getAbsolutePath().toLowerCase().endsWith("jpg") || source.getAbsolutePath().toLowerCase().endsWith("jpeg"))
			{
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// resizeUpload is stored as a string holding the target length of the longer side
				// in pixels; "0", the default, turns resizing off, and a non-numeric value throws
				// NumberFormatException, which ends in the catch below.
				if (Integer.valueOf(sharedPreferences.getString("resizeUpload", "0")) != 0)
				{
					String rootFolder = SDKHelper.getDataDirectoryProperty(context);
					// The resized file goes to the storage folder root under the source's own
					// name, so its path can coincide with the source path itself.
					String path = new File(rootFolder + SDKHelper.getStorageLocation(context)).getAbsolutePath() + "/" + source.getName();
					if (resize(source, path, Integer.valueOf(sharedPreferences.getString("resizeUpload", "0"))))
					{
						// The older file is removed only if it was a temporary and is not the file
						// just written; the resized file is always a temporary, hence shouldDelete
						// becomes true.
						if (shouldDelete && !source.getAbsolutePath().equals(new File(path).getAbsolutePath()))
							source.delete();
						shouldDelete = true;
						source = new File(path);
						if (in != null)
							in.close();
						in = new FileInputStream(source);
					}
				}	
			}
			// Decode the album path before using it as the upload target
			String targetName = Uri.decode(data.m_album);
			Bravazo.log("Alex - upload target: " + targetName);
			// "/.ROOTPHOTOS" maps to an empty prefix, so the file is uploaded as "/<name>" at the
			// account root.
			if ("/.ROOTPHOTOS".equals(targetName))
				targetName = "";
			String path = null;
			// Example: album "/Trips/" and album "/Trips" both give "/Trips/a.jpg".
			if (targetName.endsWith("/"))
			{
				path = targetName + source.getName();
			}
			else
			{
				path = targetName + "/" + source.getName();
			}
			Bravazo.log("uploading to " + path);
			boolean cancelled[] = new boolean[]{false};

			synchronized (data)
			{
				// The log calls these values STOP, and -2 is also what a failed upload sets.
				// Checking under the lock on data means a status change made by another thread
				// just before the transfer starts is seen. Returning here still runs the finally
				// block, which closes in and deletes temporaries.
				if (data.m_status == -3L || data.m_status == -2L)
				{
					Bravazo.log("Stopping upload because status == STOP");
					return;
				}
				else
				{
					data.m_status = 1L;
				}
			}

			// The builder is stored on data before sending, so other code holding data can reach
			// the running upload. The client-modified time comes from the local file, and an
			// existing Dropbox file at that path is overwritten.
			data.mUploader = Account.getDropBoxClient().files().uploadBuilder(path)
				.withClientModified(new Date(source.lastModified()))
				.withMode(WriteMode.OVERWRITE)
				.start();

			// uploadAndFinish reads in to its end and completes the upload in this call.
			data.mUploader.uploadAndFinish(in);
			if (!cancelled[0])
			{	
				synchronized (data)
				{
					data.m_status = 2L;
				}
			}
		}
		catch (Throwable t)
		{
			// Every failure, including I/O and Dropbox API errors, sets status -2 and is rethrown
			// as a UserException carrying the error_json message.
			synchronized (data)
			{
				data.m_status = -2L;
			}
			Bravazo.log("JSONException", t);
			throw new UserException(R.string.error_json, t);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					Bravazo.log("", e);
				}
			}
			// source is whichever file is current here: the resized file if one was made,
			// otherwise the temporary copy.
			if (shouldDelete)
				source.delete();
		}	
	}
	
	public static String upload(Context context, Account account, String album, final String caption, String size, String url, final boolean hidden, String localPath, String remoteName) throws UserException
    {
	    return null;
    }
	
	
	private static final int HTTP_STATUS_OK = 200;

	public static String getRealPathFromURI(Context context, Uri contentUri)
	{
		Cursor cursor = null;
		try
		{
			String s = contentUri.toString();
			if (s != null && s.startsWith("file://"))
				return contentUri.getPath();
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		catch (Throwable t)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Writes a JPEG copy of in to out whose longer side is size pixels, keeping the aspect ratio,
	 * and returns true only when out was fully written.
	 */
	public static boolean resize(File in, String out, int size)
	{
		boolean ret = false;
		try
		{
			InputStream is = null;
			BitmapFactory.Options options = null;
			Bitmap bmp = null;
			int originalWidth = 0;
			int originalHeight = 0;
			int finalWidth = 0;
			int finalHeight = 0;

			// Just query the original size
			is = new FileInputStream(in);
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			originalWidth = options.outWidth;
			originalHeight = options.outHeight;

			// Example: an 800x600 photo with size 1000 returns false here, while 1000x600 goes on,
			// because the image is skipped only when both sides are below size.
			if (originalWidth < size && originalHeight < size)
				return false;
			// Example: 4000x3000 with size 1000 gives 1000x750, and a portrait 3000x4000 gives
			// 750x1000; equal sides take the second branch.
			if (originalWidth > originalHeight)
			{
				finalWidth = size;
				finalHeight = (int) (originalHeight * ((float) size / (float) originalWidth));
			}
			else
			{
				finalWidth = (int) (originalWidth * ((float) size / (float) originalHeight));
				finalHeight = size;
			}

			is = new FileInputStream(in);

			options.inJustDecodeBounds = false;
			// Sampling decodes near the target size to save memory, so 4000x3000 to 1000x750 gives
			// inSampleSize 4. The decoder may round the sample size down to a power of two:
			// 3000x2000 with sample size 3 can decode at 1500x1000, and the matrix below scales
			// the rest.
			options.inSampleSize = Math.max(originalWidth / finalWidth, originalHeight / finalHeight);
			bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();

			Matrix matrix = new Matrix();
			RectF src = new RectF(0.0f, 0.0f, bmp.getWidth(), bmp.getHeight());
			RectF dest = new RectF(0.0f, 0.0f, finalWidth, finalHeight);
			// setRectToRect with CENTER yields the single uniform scale that fits the decoded
			// bitmap inside finalWidth x finalHeight. Only its scale entries are used; for
			// example, 1500x1000 into 1000x666 gives about 0.666.
			matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);

			float[] values = new float[9];
			matrix.getValues(values);

			bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * values[Matrix.MSCALE_X]), (int) (bmp.getHeight() * values[Matrix.MSCALE_Y]), true);
			FileOutputStream fos = null;
			try
			{
			    fos = new FileOutputStream(out);
			    // Output is JPEG at quality 92 whatever the input format; EXIF is then copied from
			    // the original path and the original's modification time is set on out.
			    bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
			    fos.flush();
			    fos.close();
			    SDKHelper.copyEXIF(in.getAbsolutePath(), out);
			    new File(out).setLastModified(in.lastModified());
				ret = true;
			}
			catch (Exception e)
			{
			    Bravazo.log("", e);
			}
			finally
			{
				if (fos != null)
					fos.close();
			}
		}
		catch (IOException e)
		{
			// I/O errors while reading the original are logged and reported as false.
			Bravazo.log("", e);
		}
		return ret;
	}
}
