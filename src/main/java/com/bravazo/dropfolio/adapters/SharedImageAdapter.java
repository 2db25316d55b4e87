/*
 * Supplies image and folder cells to Android list, grid and gallery views from a list of SnapImage
 * entries. The shown list can be narrowed by a lowercased text filter or by dropping videos, while
 * an unfiltered list is kept to restore it. getView builds a cell's frame, text, overlays and
 * image view on first use, and resets them when a recycled view comes back. It then shows a bitmap
 * from the cache or from disk when one is found, and otherwise starts a cancellable load task. In
 * a ThumbnailActivity that task is recorded under the view's hash, so reusing the view or calling
 * cancel() stops it.
 */
package com.bravazo.dropfolio.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.ViewHolder;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.dropfolio.tasks.GetImageAsyncTask;
import com.bravazo.dropfolio.tasks.SMBGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.dropfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract base for the image adapters. getView casts the host to GalleryActivity when this is a
 * GalleryListAdapter and to ThumbnailActivity otherwise, and the thumbnail path also casts this to
 * ThumbnailListAdapter, so each subclass must be paired with the matching activity.
 */
public abstract class SharedImageAdapter extends BaseAdapter {
     protected Activity m_parent = null;
     /**
      * The list currently shown; it is the same list as m_originalImages when no filter is set,
      * otherwise a filtered list derived from it.
      */
     private List<SnapImage> m_images = null;
     private SnapAlbum m_album;
     /**
      * Maps a cell view's hashCode to the task loading into it; if a soft reference has been
      * cleared, get() returns null and there is nothing to cancel.
      */
     private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
     private String m_type;
     /**
      * Unfiltered list that filter() starts from and restores; setImages replaces this and
      * m_images together.
      */
     private List<SnapImage> m_originalImages;
     /**
      * Last applied lowercased filter text; empty means no filter, and filter() returns early when
      * given the same text again.
      */
     private String m_filter = "";
     private Bravazo m_bravazo = null;

     public SharedImageAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type) {
          m_parent = parent;
          m_images = images;
          m_originalImages = images;
          m_album = album;
          m_type = type;
          m_bravazo = bravazo;
          // Outside multiselect mode in a ThumbnailActivity, text already in the search field is
          // applied at once; since m_filter starts empty, an empty field returns early and leaves
          // the list untouched.
          if (parent instanceof ThumbnailActivity && !((ThumbnailActivity) parent).isMultiselect()) {
               EditText searchField = (EditText) parent.findViewById(R.id.searchField);
               if (searchField != null)
                    filter(searchField.getText().toString());
          }
     }

     /**
      * Passes the currently shown list back through setImages with videos removed, so an active
      * filter's result becomes the new unfiltered base.
      */
     public void filterVideos() {
          setImages(m_images, true);
     }
     public void setImages(List<SnapImage> images) {
          setImages(images, false);
     }

     /**
      * When filterVideos is set, entries whose type is video are dropped, but an all-video list is
      * kept whole: an album of three videos stays at three items instead of becoming empty.
      */
     public void setImages(List<SnapImage> images, boolean filterVideos) {
          if (filterVideos) {
               List<SnapImage> filteredImages = new ArrayList<SnapImage>();
               for (SnapImage image : images) {
                    String type = (String) image.get("type");
                    if ("video".equals(type))
                         continue;
                    filteredImages.add(image);
               }
               // An empty result would leave nothing to show, so in that case the list passed in
               // is used unchanged.
               if (filteredImages.size() > 0) {
                    images = filteredImages;
               }
          }
          m_images = images;
          m_originalImages = images;
     }

     public List<SnapImage> getImages() {
          return m_images;
     }

     public void setAlbum(SnapAlbum album) {
          m_album = album;
     }

     public String getFilter() {
          return m_filter;
     }

     /**
      * Lowercasing first means Beach and beach count as the same filter, so the early return skips
      * a refresh that would show the same items.
      */
     public void filter(String filter) {
          filter = filter.toLowerCase();
          if (filter.equals(m_filter))
               return;
          // Whitespace-only text clears the filter and restores the full list; m_filter is stored
          // as empty rather than as the spaces.
          if (filter.trim().equals("")) {
               m_filter = "";
               m_images = m_originalImages;
          } else {
               m_filter = filter;
               // Matching is done by ListItemAdapter.filter over the unfiltered list, so each new
               // filter starts from all images rather than narrowing the previous result.
               m_images = ListItemAdapter.filter(m_originalImages, filter);
          }
          // Makes the attached view query getCount and getView again for the new list.
          notifyDataSetChanged();
     }

     @Override
     public int getCount() {
          return m_images.size();
     }

     @Override
     public Object getItem(int i) {
          return m_images.get(i);
     }

     @Override
     public long getItemId(int i) {
          // The id comes from the item's hashCode rather than from its position.
          return m_images.get(i).hashCode();
     }

	/**
	 * getView adds a four-star rating bar to a cell only when this returns more than zero for the
	 * image id.
	 */
	public abstract int getRating(String id);

	/**
	 * Size of each cell's frame; thumbnail cells also give its width and height to the image view.
	 */
	public abstract ViewGroup.LayoutParams getLayoutParams();

	/**
	 * Subclass setup for a newly created image view, called once per new cell after the view has
	 * been placed in its frame.
	 */
	public abstract void buildImageView(View view);

	/**
	 * getView adds the returned overlay to the cell's frame, hides it, and stores it in the holder
	 * and in the text view's tag.
	 */
	public abstract View addVideoControl(SnapImage image);


     /**
      * The returned view is a FrameLayout whose tag is the ImageView, and the ImageView's tag is
      * the ViewHolder that holds the overlays, so each later step reaches the overlays through
      * imageView.getTag().
      */
     @Override
 	public View getView(final int position, View convertView,
 			ViewGroup parent) {
         
     	if (convertView != null && m_parent instanceof ThumbnailActivity) {
        		// reuse the view if it already shows this position; otherwise cancel its pending task
        		if (convertView.getId() == position) {
        			return convertView;
        		}
        		// Takes away whatever task was loading into this recycled view before it is bound
        		// again; because the entry is removed, the later put for this view finds nothing
        		// left to cancel.
        		SoftReference<ICancelTask> sr = m_viewTaskMap.remove(convertView.hashCode());
        		if (sr != null) {
        			ICancelTask task = sr.get();
        			if (task != null)
        				task.cancel(true);
        		}
        	}
     	View view = null;
          ImageView imageView = null;
          // The position indexes the current, possibly filtered list; anything outside it makes
          // get throw IndexOutOfBoundsException.
          SnapImage image = m_images.get(position);
          String type = (String) image.get("type");

          if (convertView == null) {
        	  // Gallery cells use a ZoomImageView set up for slideshow and TV modes, which needs
        	  // the host to be a GalleryActivity.
        	  boolean isGallery = (this instanceof GalleryListAdapter);
        	  if (isGallery)
        		  imageView = new ZoomImageView(m_parent, ((GalleryActivity) m_parent).isSlideshow(), SDKHelper.isTV(m_parent));
        	  else	{
        		  imageView = new ImageView(m_parent);
        	  }

              // The holder hangs on the image view, not the frame, because the frame's own tag is
              // set to the image view at the end of this branch.
              ViewHolder holder = new ViewHolder();
              imageView.setTag(holder);
              
              TextView textView = new TextView(m_parent);
              FrameLayout.LayoutParams textviewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
              textviewLayout.leftMargin = SDKHelper.scaleToDPI(m_parent, 20);
              textviewLayout.rightMargin = SDKHelper.scaleToDPI(m_parent, 20);
              textView.setLayoutParams(textviewLayout);
              textView.setGravity(Gravity.CENTER);
              if (!isGallery)
            	  textView.setText("");
              else
            	  textView.setText("");
              // Thumbnail text is small and monospaced; the gallery branch raises the size to 14.
              textView.setTextSize(9);
              textView.setTypeface(Typeface.MONOSPACE);
              holder.m_textView = textView;
              

              // A gallery cell stacks image, text and a centered circular spinner in one frame;
              // the spinner is kept in the holder so that later steps can hide it.
              if (isGallery) {
                  FrameLayout frameLayout = new FrameLayout(m_parent);
                  frameLayout.setLayoutParams(getLayoutParams());
                  frameLayout.addView(imageView);
                  
                  textView.setTextSize(14);
                  frameLayout.addView(textView);
           	  
                  
          		// The spinner is 50 scaled units square and draws an indeterminate circle in the
          		// accent color with a stroke of 4 scaled units.
          		ProgressBar progress = new ProgressBar(m_parent);
          		int px = SDKHelper.scaleToDPI(m_parent, 50);
          		CircularProgressDrawable cpb = new CircularProgressDrawable.Builder(m_parent)
          		.color(m_parent.getResources().getColor(R.color.accent))
                  .sweepSpeed(1f)
                  .strokeWidth(SDKHelper.scaleToDPI(m_parent, 4))
                  .style(1)
                  .build();
          		progress.setIndeterminateDrawable(cpb);
          		FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(px, px);
          		rl.gravity = Gravity.CENTER;
          		progress.setLayoutParams(rl);
             		holder.mProgress = progress;
             		frameLayout.addView(progress);
                  
                  view = frameLayout;
              } else {
            	  // A thumbnail cell layers image, scrim, text, an optional folder label, an
            	  // optional rating bar and a selection overlay; in a FrameLayout each later child
            	  // draws over the earlier ones.
            	  FrameLayout frameLayout = new FrameLayout(m_parent);
                  frameLayout.setPadding(0,0,0,0);
                  frameLayout.setLayoutParams(getLayoutParams());
            	  frameLayout.addView(imageView);
            	  
            	  View scrim = new View(m_parent);
            	  FrameLayout.LayoutParams scrimLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            	  scrimLayout.gravity = Gravity.BOTTOM;
            	  scrim.setBackgroundResource(R.drawable.album_scrim);
            	  scrim.setLayoutParams(scrimLayout);
            	  frameLayout.addView(scrim);
            	  holder.mScrim = scrim;
            	  
                  frameLayout.addView(textView);
                  
            	  // The image view takes the fixed cell width and height from getLayoutParams
            	  // instead of matching its parent.
            	  imageView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
            	  // Only folder items get a label here; a recycled cell that lacks one gets it
            	  // later in the folder step.
            	  if ("folder".equals(image.get("type"))) {
            		  FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            	  	  TextView folder  =  new TextView(m_parent);
            	  	  folder.setLayoutParams(layout);
            	  	  folder.setTextColor(Color.WHITE);
            	  	  frameLayout.addView(folder);
            	      holder.m_folderView = folder;
            	  }
            	  
            	  
            	  // The rating bar is created hidden; only the cache-hit path shows it, and only
            	  // when its rating is above zero.
            	  int imageRating = getRating((String) image.get("id"));
            	  if (imageRating > 0) {
            		  RatingBar ratingBar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
            		  FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                      ratingBar.setLayoutParams(rl);
                      ratingBar.setNumStars(4);
                      ratingBar.setStepSize(1.0f);
                      ratingBar.setRating(imageRating);
                      frameLayout.addView(ratingBar);
                      ratingBar.setVisibility(View.GONE);
                      holder.m_ratingBar = ratingBar;
            	  }
            	  
            	  // The check overlay covers the whole cell with a translucent accent background;
            	  // in multiselect mode a selected item shows a centered checkmark, and the
            	  // overlay is hidden in all other cases.
            	  ImageView ivCheck = new ImageView(m_parent);
            	  final int px = SDKHelper.scaleToDPI(m_parent, 36);
            	  FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                  ivCheck.setLayoutParams(rl);
                  ivCheck.setScaleType(ImageView.ScaleType.CENTER);
                  ivCheck.setBackgroundColor(m_parent.getResources().getColor(R.color.accent_transparent));
            	  holder.m_checkBox = ivCheck;
            	  frameLayout.addView(ivCheck);
            	  // This cast requires any non-gallery adapter to be hosted by a
            	  // ThumbnailActivity.
            	  if (((ThumbnailActivity)m_parent).isMultiselect()) {
               	  ivCheck.setVisibility(View.VISIBLE);
               	  if (((ThumbnailActivity)m_parent).isSelected(position)) {
		        	    	 ivCheck.setImageResource(R.drawable.ic_checkmark);
		        	    	 ivCheck.setVisibility(View.VISIBLE);
	        	    	 } else {
	        	    		 ivCheck.setImageDrawable(null);
	        	    		 ivCheck.setVisibility(View.GONE);
	        	    	 }
            	  } else {
               	  ivCheck.setVisibility(View.GONE);
            	  }
          
            	  
            	  view = frameLayout;
              }
              // A video item gets its control when the cell is built; recycled cells get one in
              // the recycle branch if they lack it.
              if ("video".equals(type)) {
            	  
            		View videoControl = addVideoControl(image);
            	  	((FrameLayout)view).addView(videoControl);
            	  	videoControl.setVisibility(View.GONE);
            	  	textView.setTag(videoControl);	// the text view's tag holds the video control

            	  	holder.m_video = videoControl;
              }
              buildImageView(imageView);

              // initially invisible
              imageView.setVisibility(View.GONE);
              // The recycle branch finds the image view through this tag and casts it straight to
              // ImageView.
              view.setTag(imageView);
          } else {
        	  	// Recycling puts the cell back into its loading state: text cleared and hidden,
        	  	// spinner shown, bitmap removed and image hidden, so no picture from the previous
        	  	// position stays on screen.
        	  	view = convertView;
              imageView = (ImageView) view.getTag();
              ViewHolder holder = (ViewHolder) imageView.getTag();
              TextView textView = holder.m_textView;
              textView.setVisibility(View.GONE);
              textView.setText("");
              
              if (holder.mProgress != null) {
            	  holder.mProgress.setVisibility(View.VISIBLE);
              }
              imageView.setImageBitmap(null);
              imageView.setVisibility(View.GONE);
              
              // Once added, a video control stays in the cell; it is hidden here and shown again
              // only by the cache-hit path for video items, so a non-video item that reuses the
              // cell does not show it.
              if (holder.m_video != null) {
            	  holder.m_video.setVisibility(View.GONE);
              } else {
            	  // A cell first built for a non-video item has no video control, so one is added
            	  // to the image view's parent frame when a video item reuses it.
            	  if (holder.m_video == null && "video".equals(type)) {
            		  View videoControl = addVideoControl(image);
                  	((ViewGroup)imageView.getParent()).addView(videoControl);
                  	textView.setTag(videoControl);	// the text view's tag holds the video control
                  	holder.m_video = videoControl;
                  	videoControl.setVisibility(View.GONE);
            	  }
              }
              
              // For a recycled cell the rating bar is created on demand, reset to zero when the
              // new image has no rating, and in every case left hidden here for the cache-hit path
              // to show.
              int imageRating = getRating((String) image.get("id"));
              RatingBar ratingBar = holder.m_ratingBar;
        	  if (ratingBar == null && imageRating > 0) {
        		  ratingBar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
        		  FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                  ratingBar.setLayoutParams(rl);
                  ratingBar.setNumStars(4);
                  ratingBar.setStepSize(1.0f);
                  ratingBar.setRating(imageRating);
        		  ((ViewGroup)imageView.getParent()).addView(ratingBar);
        		  holder.m_ratingBar = ratingBar;
        	  }
        	  if (ratingBar != null && imageRating == 0) {
        		  ratingBar.setRating(0);
        		  ratingBar.setVisibility(View.GONE);
        	  }
        	  if (ratingBar != null && imageRating > 0) {
        		  ratingBar.setRating(imageRating);
        		  ratingBar.setVisibility(View.GONE);
        	  }
        	  

        	  // Only thumbnail cells have a check overlay; gallery cells leave it null, so the
        	  // ThumbnailActivity casts below never run for a gallery host.
        	  ImageView ivCheck = holder.m_checkBox;
        	  
        	  if (ivCheck != null) {
        	      if (((ThumbnailActivity)m_parent).isMultiselect()) {
            	  	ivCheck.setVisibility(View.VISIBLE);
            	  	if (((ThumbnailActivity)m_parent).isSelected(position)) {
		        	    	 ivCheck.setImageResource(R.drawable.ic_checkmark);
		        	    	 ivCheck.setVisibility(View.VISIBLE);
	        	    	 } else {
	        	    		 ivCheck.setImageDrawable(null);
	        	    		 ivCheck.setVisibility(View.GONE);
	        	    	 }
        	      } else {
            	  	ivCheck.setVisibility(View.GONE);
        	      }
        	  }
        	  
          }
          // The image view's id records the bound position, and the view stays hidden until a
          // bitmap is set.
          imageView.setId(position);
          imageView.setVisibility(View.GONE);
          
          
           // In a gallery, zoom is turned off for videos; in slideshow mode the image is made
           // visible at once and the text and spinner are hidden without waiting for the load.
           if (m_parent instanceof GalleryActivity) {
        	   	if (imageView instanceof ZoomImageView) {
        	   		if ("video".equals(type))
               		((ZoomImageView)imageView).mAllowZoom = false;
        	   		else
               		((ZoomImageView)imageView).mAllowZoom = true;
        	   	}
               if (((GalleryActivity) m_parent).isSlideshow()) {
                     imageView.setVisibility(View.VISIBLE);
                     ViewHolder holder = (ViewHolder) imageView.getTag();
                     TextView textView = holder.m_textView;
                     textView.setVisibility(View.GONE);
                     if (holder.mProgress != null) {
                   	  holder.mProgress.setVisibility(View.GONE);
                     }
               }
          }
          
          // Folders always show their image view, name label and scrim; in list mode a
          // ThumbnailActivity first sets the generic folder icon, which a thumbnail found later
          // may replace.
          if ("folder".equals(image.get("type"))) {
      	   	imageView.setVisibility(View.VISIBLE);
        	   if (m_parent instanceof ThumbnailActivity) {
        	  	   if (((ThumbnailActivity)m_parent).isList())
        	  		   imageView.setImageResource(R.drawable.folder);
        	   }

        	   ViewHolder holder = (ViewHolder) imageView.getTag();
               TextView textView = holder.m_textView;
               textView.setVisibility(View.GONE);
               if (holder.mProgress != null) {
               	  holder.mProgress.setVisibility(View.GONE);
               }
       	    TextView folderView = holder.m_folderView;
       	    if (folderView != null) {
       	    	folderView.setVisibility(View.VISIBLE);
       	    } else {
	        	   // A recycled cell first built for a non-folder item has no label, so one is
	        	   // added to the parent frame and kept in the holder.
	        	   FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	        	   	folderView = new TextView(m_parent);
	        	  	folderView.setLayoutParams(layout);
	        	  	folderView.setTextColor(Color.WHITE);
	        	  	((ViewGroup)imageView.getParent()).addView(folderView);
	        	      holder.m_folderView = folderView;
       	    }
       	    String folder = (String) image.get("name");
       	    folderView.setText(folder);
            folderView.setTextSize(12);
            int dp2 = 2;
            folderView.setPadding(dp2, dp2, dp2, dp2);

            // The name is cut to one line ending in an ellipsis, so a long album name shows only
            // its start.
            folderView.setMaxLines(1);
            folderView.setEllipsize(TextUtils.TruncateAt.END);
            
            if (holder.mScrim != null)
            	holder.mScrim.setVisibility(View.VISIBLE);
          } else {
   	    	  // Non-folder items hide any label and scrim left from a folder that used this cell
   	    	  // before.
   	    	  ViewHolder holder = (ViewHolder) imageView.getTag();
   	    	  if (holder.m_folderView != null)
   	    		  holder.m_folderView.setVisibility(View.GONE);
   	    	  if (holder.mScrim != null)
   	    	  	holder.mScrim.setVisibility(View.GONE);
          }
          // launch task to get image
          ICancelTask task = null;
          // Gallery cells skip the cache check here and always create a full-image task, using the
          // SMB variant when PhotoUtils.isNetwork accepts the image data.
          if (this instanceof GalleryListAdapter) {
          	SnapAlbum album = m_album;
          	
          	// In a slideshow pager the album comes from the pager for this position instead of
          	// from m_album.
          	if ((((GalleryActivity) m_parent).getGallery().getAdapter()) instanceof SlideshowGalleryPagerAdapter) {
            	SlideshowGalleryPagerAdapter gallery = (SlideshowGalleryPagerAdapter) ((GalleryActivity) m_parent).getGallery().getAdapter();
            	album = gallery.getAlbumForPosition(position);
          	}
          	if (PhotoUtils.isNetwork(image.m_data)) {
          		task = new SMBGetImageAsyncTask(m_parent, m_bravazo, imageView, album, image, m_type);
          	} else {
          		 task = new GetImageAsyncTask(m_parent, m_bravazo, imageView, album, image, m_type);
          	}
          } else {
        	  // cached thumbnail file name ends with -Ti.jpg
           	 String fn = (String) image.get("id");
           	 // Example: an id of photo.jpg becomes photo-Ti.jpg, while photo.png becomes
           	 // photo.png-Ti.jpg, because only a .jpg suffix is removed.
           	 if (fn.endsWith(".jpg"))
           		 fn = fn.substring(0, fn.lastIndexOf('.'));
           	 fn += "-Ti.jpg";
         	  // The thumbnail folder is the image's own dot-prefixed subfolder inside the album's
         	  // dot-prefixed folder, both named from converted ids.
         	  String thisAlbum = "." + SDKHelper.getIDFilename(m_parent, (String) m_album.get("id")) + "/." + SDKHelper.getIDFilename(m_parent, (String) image.get("id")) + "/";
         	   final File sdCard = SDKHelper.getPhotoFile(m_parent, thisAlbum);
         	   File f = new File(sdCard, PhotoUtils.conformFilename(SDKHelper.getIDFilename(m_parent, fn), image.m_data, true));
         	   // The absolute path of this file is the key for the in-memory bitmap cache checked
         	   // next.
         	   File savedFile = SDKHelper.getExistingPhotoFile(m_parent, thisAlbum + f.getName());

         	   Bitmap bitmap = null;
         	   // On a cache hit the bitmap is shown at once with its overlays, and no task is
         	   // created; holder.m_video is non-null for video items because both branches above
         	   // add a control for them.
         	   if ((bitmap = m_bravazo.checkCache(savedFile.getAbsolutePath())) != null) {
               	imageView.setImageBitmap(bitmap);
                    ViewHolder holder = (ViewHolder) imageView.getTag();
                    holder.m_textView.setVisibility(View.GONE);
                    if (holder.mProgress != null) {
                  	  holder.mProgress.setVisibility(View.GONE);
                    }
                    imageView.setVisibility(View.VISIBLE);
                    if ("video".equals(image.get("type"))) {
                    	holder.m_video.setVisibility(View.VISIBLE);
                    } else {
                    	if (holder.m_video != null)
                    		holder.m_video.setVisibility(View.GONE);
                    }
       	    	  if (holder.m_ratingBar != null && holder.m_ratingBar.getRating() > 0) {
       	    		  holder.m_ratingBar.setVisibility(View.VISIBLE);
       	    	  }
              }
              
              // Text and spinner are hidden whether or not the cache hit, so on a miss the image
              // view simply stays hidden here.
              ViewHolder holder = (ViewHolder) imageView.getTag();
              holder.m_textView.setVisibility(View.GONE);
              if (holder.mProgress != null) {
            	  holder.mProgress.setVisibility(View.GONE);
              }
              
              if (bitmap == null) {
            	  // The largest thumbnail size comes from ThumbnailListAdapter, so this branch
            	  // needs that concrete type.
            	  final int maxthumsize = ((ThumbnailListAdapter)this).getSize();
            	if (PhotoUtils.isNetwork(image.m_data)) {
            		task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, m_type, maxthumsize, false);
            	} else {
            		task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, m_type, maxthumsize, false);           		
            	}
              }
           }
          
          // In a ThumbnailActivity the new task is recorded for this view, and any task still
          // recorded for it is cancelled; folders take their own path that may need no task at
          // all.
          if (m_parent instanceof ThumbnailActivity) {
              if ("folder".equals(image.get("type"))) {
            	  // With the folderThumbnail preference off (it defaults to on), the folder icon
            	  // is shown and the method returns early, so no task is started or recorded.
            	  boolean fThumb = PreferenceManager.getDefaultSharedPreferences(m_parent).getBoolean("folderThumbnail", true);
            	  if (!fThumb) {
            		  imageView.setImageResource(R.drawable.folder);
                      imageView.setVisibility(View.VISIBLE);
                      return view;
            	  }
            	  // Uses the file of the primary image when the item names one and it resolves to
            	  // a file name, and otherwise a random thumbnail file; on a cache miss the file
            	  // is decoded from disk.
            	  boolean found = false;
            	  try {
            		  String albumId = (String) image.get("id");
            		  String primary = (String) image.get("primary");
            		  if (primary != null) {
                		  String fileName = m_bravazo.getImageFilename(m_parent, albumId, primary);
                		  if (fileName != null) {
                			  Bitmap bitmap = m_bravazo.checkCache(fileName);
                              if (bitmap == null) {
                            	  bitmap = BitmapFactory.decodeFile(fileName);
                              }
                              if (bitmap != null) {
                            	  // The bitmap is stored under its file name even when it came
                            	  // from the cache.
                            	  m_bravazo.putCache(fileName, bitmap);
                            	  found = true;
                            	  imageView.setImageBitmap(bitmap);
                            	  ViewHolder holder = (ViewHolder) imageView.getTag();
                            	  holder.m_textView.setVisibility(View.GONE);
                            	  if (holder.mProgress != null) {
                            		  holder.mProgress.setVisibility(View.GONE);
                            	  }
                                  imageView.setVisibility(View.VISIBLE);
                              }
                		  } else {
                			  fileName = m_bravazo.getRandomThumbnailFilename(m_parent, albumId);
                			  if (fileName != null) {
                    			  Bitmap bitmap = m_bravazo.checkCache(fileName);
                                  if (bitmap == null) {
                                	  bitmap = BitmapFactory.decodeFile(fileName);
                                  }
                                  if (bitmap != null) {
                                	  m_bravazo.putCache(fileName, bitmap);
                                	  found = true;
                                	  imageView.setImageBitmap(bitmap);
                                	  ViewHolder holder = (ViewHolder) imageView.getTag();
                                	  holder.m_textView.setVisibility(View.GONE);
                                	  if (holder.mProgress != null) {
                                		  holder.mProgress.setVisibility(View.GONE);
                                	  }
                                      imageView.setVisibility(View.VISIBLE);
                                  }                			  
                			  }
                		  }
            		  } else {
            			  String fileName = m_bravazo.getRandomThumbnailFilename(m_parent, albumId);
            			  if (fileName != null) {
                			  Bitmap bitmap = m_bravazo.checkCache(fileName);
                              if (bitmap == null) {
                            	  bitmap = BitmapFactory.decodeFile(fileName);
                              }
                              if (bitmap != null) {
                            	  m_bravazo.putCache(fileName, bitmap);
                            	  found = true;
                            	  imageView.setImageBitmap(bitmap);
                            	  ViewHolder holder = (ViewHolder) imageView.getTag();
                            	  holder.m_textView.setVisibility(View.GONE);
                            	  if (holder.mProgress != null) {
                            		  holder.mProgress.setVisibility(View.GONE);
                            	  }
                                  imageView.setVisibility(View.VISIBLE);
                              }                			  
            			  }
            		  }
            	  } catch (Throwable e) {
            		  // Catching Throwable also covers OutOfMemoryError while decoding; any
            		  // failure is printed and treated as not found, so the album task below takes
            		  // over.
            		  e.printStackTrace();
            	  }
            	  
            	  // With no local image, an album-image task is created for a SnapAlbum that wraps
            	  // this item's data, and the folder icon is set for now.
            	  if (!found) {
            		  SnapAlbum album = new SnapAlbum();
            		  album.m_data = image.m_data;
            		  task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, imageView, album);

            		  // cancel existing task if any
                    SoftReference<ICancelTask> sr = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
                    // put returns the previous entry, so any task still recorded for this view is
                    // cancelled; its soft reference may already be cleared.
                    if (sr != null) {
                        ICancelTask ct = sr.get();
                        if (ct != null)
                   	     ct.cancel(true);
                    }
            		  
            		  
            		  imageView.setImageResource(R.drawable.folder);
               	    ViewHolder holder = (ViewHolder) imageView.getTag();
                    holder.m_textView.setVisibility(View.GONE);
                    if (holder.mProgress != null) {
                   	  holder.mProgress.setVisibility(View.GONE);
                    }
                    imageView.setVisibility(View.VISIBLE);
            	  } else {
            		  // A thumbnail found on disk means that any thumbnail task created above is
            		  // dropped without being started or recorded.
            		  task = null;
            	  }
              } else {
	              // Non-folder items record their task, which is null after a cache hit; even a
	              // null entry replaces the previous one and causes it to be cancelled.
	              SoftReference<ICancelTask> sr = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
	              if (sr != null) {
	                  ICancelTask ct = sr.get();
	                  if (ct != null)
	             	     ct.cancel(true);
	              }
              }
          }
          
          // The task starts only after it has been recorded, and a failure to start is logged
          // rather than thrown, so the cell is still returned.
          if (task != null) {
          	try {
          		task.execute();
          	} catch (Throwable t) {
          		Bravazo.log("exception on task.execute", t);
          	}
          }

          return view;
     }

     /**
      * Cancels each recorded task whose soft reference is still alive, then empties the map; only
      * ThumbnailActivity hosts record tasks, so gallery tasks are not reached here.
      */
     public void cancel() {
    	 for (SoftReference<ICancelTask> sr : m_viewTaskMap.values()) {
     		if (sr != null) {
     			ICancelTask ct = sr.get();
         		if (ct != null)
         			ct.cancel(true);
     		}
     	 }
 		m_viewTaskMap.clear();
     }
}
