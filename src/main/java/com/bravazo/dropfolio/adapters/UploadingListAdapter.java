/*
 * Binds a list of UploadData entries to rows that show a thumbnail, a size in KB, a cancel button,
 * and a status line with a progress bar. getView builds or reuses a row, tags it with its entry,
 * then loads and caches a rounded thumbnail. It then calls handleStatus, which redraws the status
 * widgets only while the row's tag still equals that entry. For each bound entry, a listener is
 * registered with the parent activity; it calls notifyDataSetChanged on the UI thread, so each
 * status change is shown by a new getView pass.
 */
package com.bravazo.dropfolio.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.UploadListener;
import com.bravazo.dropfolio.UploadingActivity;
import com.bravazo.dropfolio.data.UploadData;
import com.bravazo.dropfolio.operations.Bravazo;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadingListAdapter extends BaseAdapter {
	/**
	 * Divisor that turns a byte count into kilobytes, so 1536 bytes shows as 1.5 KB.
	 */
	private static final long KB = 1024;
	private UploadingActivity m_parent = null;
	private NumberFormat m_formatter = DecimalFormat.getInstance();
	private List<UploadData> m_uploadData = null;
	/**
	 * Last row view handed out for each list position, held softly so the garbage collector may
	 * reclaim it; getView uses it to untag that old view.
	 */
	private Map<Integer, SoftReference<View>> m_viewMap = new HashMap<Integer, SoftReference<View>>();
	/**
	 * Thumbnail cache keyed by the entry's Uri. Soft references let memory pressure drop bitmaps,
	 * which are then rebuilt on the next getView.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();

	public UploadingListAdapter(UploadingActivity parent, List<UploadData> uploadData) {
		m_parent = parent;
		m_uploadData = uploadData;
		// Limits the size label to two decimals, formatted in the default locale.
		m_formatter.setMaximumFractionDigits(2);
	}
	
	public int getCount() {
		return m_uploadData.size();
	}

	public Object getItem(int position) {
		return m_uploadData.get(position);
	}

	public long getItemId(int position) {
		return m_uploadData.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final UploadData data = m_uploadData.get(position);

		// Clearing the tag of the view last drawn for this position makes handleStatus ignore that
		// view, since its tag no longer equals an entry.
		SoftReference<View> oldRef = m_viewMap.get(position);
		if ((oldRef != null) && (oldRef.get() != null)) {
			View old = oldRef.get();
			old.setTag(null);
		}

		View vi = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)m_parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			vi = inflater.inflate(R.layout.uploadingitem, null);
		}
		// The tag links the row to its entry. handleStatus draws only while this link holds, so a
		// recycled row is not painted with another entry's status.
		vi.setId(position);
		vi.setTag(data);
		m_viewMap.put(position, new SoftReference<View>(vi));
		ImageView image = (ImageView)vi.findViewById(R.id.image);	
		Uri uri = Uri.parse(data.m_url);
		
		Bitmap bm = null;
		// A cached reference can remain after its bitmap was reclaimed; bm then stays null and the
		// thumbnail is rebuilt.
		SoftReference<Bitmap> bref = m_bitmaps.get(uri);
		if (bref != null) {
			bm = bref.get();
		}
		try {
	        if (bm == null) {
	            Bitmap bitmap = null;
	            try {
	            	String fmt = m_parent.getActivity().getContentResolver().getType(uri);
	            	// Treats the entry as video when the resolver reports a video MIME type, or
	            	// when the Uri ends in .mp4.
	            	if ((fmt != null && fmt.contains("video")) || uri.toString().endsWith(".mp4")) {
	            		Uri muri = uri;
	            		// A file Uri carries no media id, so its path is looked up in the external
	            		// video collection to get a content Uri whose last segment is the id. If
	            		// no row matches or the query throws, the file Uri is kept.
	            		if (uri.toString().startsWith("file://")) {
	            	        //get content scheme uri
	            	        Long id = null;
	            	        Cursor cursor = null;
	            	        try {
	            		        ContentResolver cr = m_parent.getActivity().getContentResolver();
	            		        String[] proj = { MediaStore.Video.Media._ID };
	            		        cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.Media.DATA + "=?", new String[] {uri.getPath()}, null);

	            		        if (cursor != null && cursor.moveToFirst()) {
	            		            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
	            		            id = cursor.getLong(columnIndex);
		            	            muri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
	            		        }
	            	        }
	            	        catch (Throwable t) {
	            	        	// lookup failed, keep the file uri
	            	        	muri = uri;
	            	        }
	            	        finally {
	            	            if (cursor != null) {
	            	                cursor.close();
	            	            }
	            	        }
	            			
	            		}
	            		
	                	// Only a content Uri inside the external video collection yields a numeric
	                	// id to load a frame from. Any other Uri leaves bitmap null, and the stock
	                	// play icon is used.
	                	if (muri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
	                		bitmap = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(muri.getLastPathSegment()));
	                	}
	                	// Draws the video frame into a new ARGB bitmap and places the video icon
	                	// over its center in a 36 pixel square. For a 200x150 frame the center is
	                	// (100,75), so the icon fills the rect from (82,57) to (118,93).
	                	if (bitmap != null) {
		                	Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		                	Canvas canvas = new Canvas(bmOverlay);
		                	
		                	Bitmap over = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
		                	int cx = bitmap.getWidth()/2;
		                	int cy = bitmap.getHeight()/2;
		                	int left = cx-18;
		                	int right = cx+18;
		                	int top = cy-18;
		                	int bottom = cy+18;
		                	canvas.drawBitmap(bitmap, 0f, 0f, null);
		                	canvas.drawBitmap(over, null, new Rect(left, top, right, bottom), new Paint());
		                	bitmap = bmOverlay;
	                	}
	                	else {
	    	                bitmap = BitmapFactory.decodeResource(m_parent.getResources(), android.R.drawable.ic_media_play);	                		
	                	}
	            	}
	            	else {
		    			WindowManager wm = (WindowManager)m_parent.getActivity().getSystemService(Context.WINDOW_SERVICE);
		    			DisplayMetrics outMetrics = new DisplayMetrics();
		    			Display display = wm.getDefaultDisplay();
		    	        display.getMetrics(outMetrics);
	    		        // The requested thumbnail edge is 100 density-independent units, converted
	    		        // to pixels by SDKHelper.
	    		        final int  size = SDKHelper.scaleToDPI(m_parent.getActivity(), 100);
	            		
	                	// Media-store image Uris are loaded by their numeric id. Anything else is
	                	// opened as a read-only file descriptor, which the finally block closes
	                	// even when decoding throws.
	                	if (uri.toString().startsWith("content:/") && uri.toString().contains("images/media")) {
		                	bitmap = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getActivity().getContentResolver(), Long.valueOf(uri.getLastPathSegment()), size, size, false);
	                	}
	                	else {
	                		String path = SDKHelper.getRealPathFromURI(m_parent.getActivity(), uri);
	                		ParcelFileDescriptor pfd = m_parent.getActivity().getContentResolver().openFileDescriptor(uri, "r");
	                		try {
	                			bitmap = UploadPreparingListAdapter.loadResizedBitmap(pfd.getFileDescriptor(), size, size, false, path);
	                		}
	                		finally {
	                			pfd.close();
	                		}
	                	}
	            	}
	            } catch (Throwable e) {
	                e.printStackTrace();
	            }
	            // Only the rounded version is cached, so a cache hit skips both decoding and
	            // rounding.
	            if (bitmap != null) {
	            	bitmap = Bravazo.getRoundedCornerBitmap(m_parent.getActivity(), bitmap);
	                m_bitmaps.put(uri, new SoftReference<Bitmap>(bitmap));
	                image.setImageBitmap(bitmap);
	            }  
	            else {
	                image.setImageBitmap(null);            	
	            }
	        }
	        else {
	        	image.setImageBitmap(bm);
	        }	
	    } catch (OutOfMemoryError e) {
	        e.printStackTrace();
	    } catch (Throwable t) {
	        t.printStackTrace();
	    }	
	    
		
	    
		final ImageButton cancel = (ImageButton)vi.findViewById(R.id.cancelitem);
		cancel.setImageResource(R.drawable.ic_delete);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_parent.cancel(data);
			}		
		});
		
		final TextView size = (TextView)vi.findViewById(R.id.size);
		size.setTextSize(11);
		
		final ProgressBar progress = (ProgressBar)vi.findViewById(R.id.progress);
		progress.setProgress(0);
		
		handleStatus(vi, data, false);
		
		// Replaces this entry's listener on every bind. A change can arrive off the UI thread, so
		// the redraw is posted to the UI thread, and it is skipped when the parent has no
		// activity.
		m_parent.setStatusListener(data, new UploadListener() {
			@Override
			public void changed(final UploadData changedData) {
				final Activity activity = m_parent.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		});
	    if (data != null) {
	        // m_size is in bytes; zero or a negative value shows an empty label rather than 0 KB.
	        if (data.m_size > 0) {
	        	size.setText(m_formatter.format(data.m_size/(float)KB) + " KB");
	        }
	        else {
	        	size.setText("");
	        }
	    }
		return vi;
	}

	/**
	 * Applies the entry's m_status to the row's widgets and updates the entry's own m_progress and
	 * m_fragment. Does nothing when the row's tag is no longer this entry. An unlisted status
	 * shows an empty label with the cancel button visible.
	 */
	public void handleStatus(View vi, final UploadData data, boolean first) {
		if (data.equals(vi.getTag())) {
			final ProgressBar progress = (ProgressBar)vi.findViewById(R.id.progress);
			final ImageButton cancel = (ImageButton)vi.findViewById(R.id.cancelitem);
			final TextView text = (TextView)vi.findViewById(R.id.gallery);
	    	final ImageView check = (ImageView)vi.findViewById(R.id.check);
			text.setTextSize(12.5f);
			// complete
			if (data.m_status == 2) {
				cancel.setVisibility(View.GONE);
				text.setText(R.string.uploadcomplete);
				progress.setVisibility(View.GONE);
				// Finished and failed entries are pinned at 100 and detached from the parent by
				// clearing m_fragment.
				data.m_progress = 100;
				data.m_fragment = null;
		    	check.setImageResource(R.drawable.ic_check);
		    	check.setVisibility(View.VISIBLE);
			}
			// failed
			else if (data.m_status == -2) {
				cancel.setVisibility(View.GONE);
				// An explicit error text takes precedence; otherwise the message depends on
				// whether the device is online when the row is drawn.
				if (data.m_error != null) {
					text.setText(data.m_error);
				}
				else {
					if (!SDKHelper.isConnected(m_parent.getContext()))
						text.setText(R.string.errnonetwork);
					else
						text.setText(R.string.uploadfailed);
				}
				progress.setVisibility(View.GONE);
				data.m_progress = 100;
				data.m_fragment = null;
		    	check.setVisibility(View.GONE);
			}
			// waiting
			else if (data.m_status == -1) {
				cancel.setVisibility(View.VISIBLE);
				text.setText(R.string.uploadwaiting);
				progress.setVisibility(View.GONE);
		    	check.setVisibility(View.GONE);
			}
			// uploading
			else if (data.m_status == 1) {
				cancel.setVisibility(View.GONE);
				text.setText(R.string.uploading);
				// Only an uploading entry points m_fragment at the parent; the complete, failed
				// and stopping branches clear it.
				data.m_fragment = m_parent;
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(data.m_progress);
		    	check.setVisibility(View.GONE);
			}
			// stopping
			else if (data.m_status == -3) {
				cancel.setVisibility(View.GONE);
				text.setText(R.string.stoppingupload);
				progress.setVisibility(View.GONE);
				data.m_fragment = null;
		    	check.setVisibility(View.GONE);
			}
			else {
				cancel.setVisibility(View.VISIBLE);
				text.setText("");
				progress.setVisibility(View.GONE);
		    	check.setVisibility(View.GONE);
			}
		}
	}
	
}
