/*
 * Uploads a local file to a Dropbox folder, optionally shrinking PNG and JPEG images first. upload
 * resolves the content URI to a file path with getRealPathFromURI, may swap the stream for a
 * resized temporary copy made by resize, and streams it with an overwriting Dropbox put. The
 * shared UploadData carries a status that the uploader and the progress callback read and write
 * under its lock: 1 while running, 2 when done and -2 after a failure, while -3 or -2 seen before
 * or during the transfer stops it. Progress percentages are posted to the UploadingActivity list
 * on the UI thread.
 */
package com.bravazo.dropfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.UploadingActivity;
import com.bravazo.dropfolio.adapters.UploadingListAdapter;
import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.storage.Account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SmugUploadOperations extends SmugBasicOperations {
	private static final int HTTP_STATUS_OK = 200;

	/** Not supported; always returns null */
	public static String upload(Context context, Account account, String albumID, String caption, String keywords, String sizemd5sum, boolean hidden, String filename, String url) throws UserException {
		return null;
	}

	/** Upload image to Dropbox folder */
	public static void upload(final Context context, final UploadData data) throws UserException {
		SmugMug.log("Starting upload: ");		
		SmugMug.log("  album: " + data.m_album);		
		SmugMug.log("  caption: " + data.m_caption);		
		SmugMug.log("  size: " + data.m_size);		
		SmugMug.log("  url: " + data.m_url);		
		SmugMug.log("  hidden: " + data.m_hidden);		
		
		File file = null;
		boolean resized = false;
		InputStream inputStream = null;
		
		try {
            // The path supplies the upload's name, extension and length, while the bytes come from
            // the content resolver stream, so both must refer to the same file.
            file = new File(getRealPathFromURI(context, Uri.parse(data.m_url)));
            inputStream = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
            // The extension test is case-insensitive; any other file is uploaded as it is.
            if (file.getAbsolutePath().toLowerCase().endsWith("png") ||
            	file.getAbsolutePath().toLowerCase().endsWith("jpg") ||
            	file.getAbsolutePath().toLowerCase().endsWith("jpeg")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// A non-numeric resizeUpload value throws NumberFormatException, which the outer
				// catch turns into a failed upload.
				if (Integer.valueOf(prefs.getString("resizeUpload", "0")) != 0) {
					// The resized copy is written into the app storage directory under the source
					// file's name.
					String location = prefs.getString("storageLocation", SDKHelper.getDataDirectory(context));
					File directories = new File(location + SDKHelper.getStorageLocation(context));
					String outputFileName = directories.getAbsolutePath() + "/" + file.getName();
					// When resize declines or fails, the original stream is kept and the upload
					// goes ahead at full size.
					if (resize(file, outputFileName, Integer.valueOf(prefs.getString("resizeUpload", "0")))) {
						resized = true;
						file = new File(outputFileName);
						// The resolver stream is closed before switching to the resized file so it
						// is not leaked.
						if (inputStream != null)
							inputStream.close();
	            		inputStream = new FileInputStream(file);
	            	}
				}            	
            }

            // The target path is the decoded album folder plus the file name: "/Photos" and
            // "/Photos/" both give "/Photos/pic.jpg".
            String p = Uri.decode(data.m_album);
            
            if (p.endsWith("/"))
            	p += file.getName();
            else
            	p += "/" + file.getName();
            
            SmugMug.log("uploading to " + p);
		    // One-element arrays let the anonymous listener reach the request and set the cancel
		    // flag, since captured locals must be effectively final.
		    DropboxAPI.UploadRequest req[] = new DropboxAPI.UploadRequest[1];
		    final boolean[] cancel = new boolean[1];

		    // putFileOverwriteRequest replaces any existing file at p, and the declared length is
		    // that of whichever file is being streamed.
		    req[0] = Account.getDropBox().putFileOverwriteRequest(p, inputStream, file.length(),
		        new ProgressListener() {
		            @Override
		            public void onProgress(long bytes, long total) {
		                try {
		                    if (data == null || data.m_activity == null) {
		                        return;
		                    }
		                    
		                    // -3 and -2 mean the upload was stopped or failed
		                    synchronized (data) {
		                        // Checking the shared status on each progress tick lets another
		                        // thread stop the transfer midway; cancel then keeps the final
		                        // status from being set to done.
		                        if (data.m_status == -3L || data.m_status == -2L) {
		                            cancel[0] = true;
		                            req[0].abort();
		                        }
		                    }
		                    
		                    data.m_activity.runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                            // Progress is a whole percentage, so 512000 of 2048000 bytes
		                            // gives 25; the multiplication is done in long, so large files
		                            // do not overflow.
		                            int progress = (int) (bytes * 100 / total);
		                            if (data == null || data.m_activity == null) {
		                                return;
		                            }
		                            data.m_progress = progress;
		                            // The adapter is refreshed so this upload's row redraws with
		                            // the new percentage; the cast requires m_activity to be an
		                            // UploadingActivity.
		                            UploadingListAdapter adapter = (UploadingListAdapter)((UploadingActivity)data.m_activity).getListView().getAdapter();
		                            adapter.notifyDataSetChanged();
		                        }
		                    });
		                }
		                catch (Throwable e) {
		                    SmugMug.log("", e);
		                }
		            }
		        });
            	
		    synchronized (data) {
                // A stop requested before the transfer starts returns without uploading, and
                // finally still closes the stream and deletes any resized copy.
                if (data.m_status == -3L || data.m_status == -2L) {
            		SmugMug.log("Stopping upload because status == STOP");
                    return;
                }
                data.m_status = 1L;
		    }
		    
		    // upload() blocks until the transfer ends or is aborted by the listener.
		    req[0].upload();
		    
		    // After an abort the status keeps its stop value instead of being marked done.
		    if (!cancel[0]) {
		        synchronized(data) {
		        	data.m_status = 2L;
		        }            	            	
		    }
		} catch (Throwable e) {
            synchronized (data) {
                // Any Throwable from resolving, resizing or uploading marks the upload failed with
                // -2 before it is rethrown.
                data.m_status = -2L;
            }            	            	
			SmugMug.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					SmugMug.log("", e);
				}
			}
			// Only the temporary resized copy is deleted; file points at the user's original
			// unless resizing succeeded.
			if (resized)
				file.delete();
		}
	}

	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String s = contentUri.toString();
		String res = null;
		if (s != null && s.startsWith("file://")) {
			res = contentUri.getPath();
		}
		else {
			String[] proj = { "_data" };
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		    try {
				int column_index = cursor.getColumnIndexOrThrow("_data");
				cursor.moveToFirst();
				res = cursor.getString(column_index);
		    } finally {
		    	// The cursor is closed even when the column lookup throws.
		    	cursor.close();
		    }
		}
	    return res;
	}
	
	/**
	 * Writes a copy of file scaled so its longer side equals max, returning true only when that
	 * copy was written; false means no resize was needed or it failed.
	 */
	public static boolean resize(File file, String outputFileName, int max) {
		try {
            InputStream in = new FileInputStream(file);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoding bounds only reads the dimensions without allocating any pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            // The resulting width and height of the bitmap
            int inWidth = opts.outWidth;
            int inHeight = opts.outHeight;
            
            // Images smaller than max on both sides are left alone; a side exactly equal to max
            // still goes through a re-encode.
            if (inWidth < max && inHeight < max)
            	return false;
            
            int outWidth = 0;
            int outHeight = 0;

            // The longer side becomes max and the other is scaled by the same ratio; square images
            // take the else branch.
            if (inWidth > inHeight) {
                outWidth = max;
                outHeight = (int) (((float) max / inWidth) * inHeight);
            } else {
                outHeight = max;
                outWidth = (int) (((float) max / inHeight) * inWidth);
            }

            in = new FileInputStream(file);

            opts = new BitmapFactory.Options();
            // Subsampling does the coarse shrink cheaply: for 3000x2000 with max 1000, outHeight
            // is 666 and the sample size is 3, which the decoder rounds down to a power of two, 2,
            // giving a 1500x1000 bitmap.
            opts.inSampleSize = Math.max(inWidth / outWidth, inHeight / outHeight);
            Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
            RectF outRect = new RectF(0, 0, outWidth, outHeight);
            // Fitting the rough bitmap into the target rectangle yields one uniform scale, read
            // from matrix entries 0 and 4 as the x and y scale, so the example ends near 1000x666.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            float[] values = new float[9];
            m.getValues(values);

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]), (int) (roughBitmap.getHeight() * values[4]), true);
            // The rough bitmap is recycled at once to free its pixel memory before the file is
            // written.
            roughBitmap.recycle();
            
            try {
    			FileOutputStream out = new FileOutputStream(outputFileName);
    			// Output is always JPEG at quality 92, PNG sources included, and keeps the source
    			// file name.
    			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
    			out.flush();
    			out.close();
    			// EXIF data is copied over from the source, and the source's modification time is
    			// set on the copy.
    			SDKHelper.copyEXIF(file.getAbsolutePath(), outputFileName);

    			File newFile = new File(outputFileName);
    			newFile.setLastModified(file.lastModified());
    			return true;
    		} catch (Exception e) {
    			// Write failures are logged and fall through to return false, so the caller
    			// uploads the original.
    			SmugMug.log("", e);
    		}
        } catch (IOException e) {
            SmugMug.log("", e);
        }
		return false;
	}
}
