/*
 * Builds the image list for the gallery screen on a background thread and installs it in a new
 * GalleryPagerAdapter on the UI thread. doInBackground either takes the supplied last images or
 * fetches fresh ones from Bravazo, applies the search filter, drops folder entries while shifting
 * the selection, resolves a selectedImage intent extra, then applies the rating and tag filters.
 * onPostExecute shows errors, skips the rebuild during a slideshow refresh when nothing changed,
 * optionally shuffles, and sets the adapter and selection before restarting the slideshow.
 * m_selection and m_exception carry state between the two phases.
 */
package com.bravazo.dropfolio.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.Animation;

import com.bravazo.dropfolio.CastActivity;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.adapters.GalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StartGalleryAsyncTask extends CustomAsyncTask<Object, Void, List<SnapImage>> implements Animation.AnimationListener
{
	private GalleryActivity	m_activity = null;
	private UserException	m_exception = null;
	private boolean			m_refresh = false;
	private int				m_selection = 0;
	boolean                 m_adjusted = false;
	boolean                 m_slideshow = false;
	boolean					m_slideshowRefresh = false;
	private List<SnapImage> mLastImages;

	
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean adjusted, boolean slideshow) {
		this(activity, selection, refresh, adjusted, slideshow, false, null);
	}

	/**
	 * lastImages, when non-null, replaces fetching so that list is reused; slideshowRefresh marks
	 * a reload of a running slideshow.
	 */
	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean adjusted, boolean slideshow,
								 boolean slideshowRefresh, List<SnapImage> lastImages)
	{
		Log.w(Constants.LOG_TAG, "Start gallery for " + selection);
		m_activity = activity;
		m_selection = selection;
        m_refresh = refresh;
        m_slideshow = slideshow;
		if (selection < 0)
			m_selection = 0;
		m_adjusted = adjusted;
		m_slideshowRefresh = slideshowRefresh;
		mLastImages = lastImages;
	}
	
	@Override
	protected List<SnapImage> doInBackground(Object... input)
	{	
		List<SnapImage> images = null;
		List<SnapImage> filteredList = null;
		String folderid = (String) m_activity.getAlbum().get("id");

		try 
		{
			boolean isContact = m_activity.getAlbum().isContact();
			boolean isGroup = m_activity.getAlbum().isGroup();
			boolean isSearch = m_activity.getAlbum().isSearch();
				
			if (mLastImages != null)
				images = mLastImages;
			else
			{
				// The last-refresh time is stored under lastRefreshed plus the album id, and only
				// for plain albums, not for contacts, groups or searches.
				if (m_refresh && !isContact && !isGroup && !isSearch)
				{			
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext()).edit();
					edit.putLong("lastRefreshed" + m_activity.getAlbum().get("id"), System.currentTimeMillis());
                    SDKHelper.commit(edit);
				}

				images = m_activity.getBravazo().getImages(m_activity, m_activity.getAlbum(), 0, m_refresh, "");				
			}
			

				// The search filter is applied through a throwaway adapter's list adapter, whose
				// filtered images replace the list.
				GalleryPagerAdapter adapter = new GalleryPagerAdapter(m_activity, images);
				String searchFilter = m_activity.getSearchFilter();
				if (searchFilter != null && !searchFilter.equals(""))
				{
					adapter.getListAdapter().filter(searchFilter);
					images = adapter.getListAdapter().getImages();
				}

			if (images == null)
			{
				Bravazo.log("StartGalleryAsyncTask List is empty!");
				return null;
			}

			// Folder entries are removed; when not refreshing and the selection was not already
			// adjusted, each folder before the selected index lowers m_selection by one so it
			// still points to the same image. Example: selection 3 over folder, A, folder, B, C
			// drops two folders before index 3, giving 1, which is B in A, B, C.
			filteredList = new ArrayList<SnapImage>(images);
			int selection = m_selection;
			images = new ArrayList<SnapImage>();
			int index = 0;
			for (SnapImage image : filteredList)
			{
				Object type = image.get("type");
				if (!"folder".equals(type))
				{
					// add
					images.add(image);
				}
				else
				{
					if (!m_refresh && index < selection)
					{
						if (!m_adjusted)
							m_selection--;
					}
				}
				++index;
			}
			// extra is selected image!!!
			Intent intent = m_activity.getIntent();
			if (intent != null)
			{
				// A selectedImage extra overrides the selection with that image's position and is
				// removed so it applies only once; if no id matches, m_selection ends at
				// images.size() and is later not set on the gallery.
				String selectedImage = intent.getStringExtra("selectedImage");
				if (selectedImage != null)
				{
					m_selection = 0;
					intent.removeExtra("selectedImage");
					for (SnapImage image : images)
					{
						if (selectedImage.equals(image.get("id")))
							break;
						++m_selection;
					}
				}
			}
			if (m_selection < 0)
				m_selection = 0;
		}
		catch (UserException ue)
		{
			Bravazo.log("", ue);
			m_exception = ue;
		}
		
		
        if (images != null) 
        {
            images = new ArrayList<SnapImage>(images);
        }
        // An empty list is returned as is, while the filters below turn a list they empty into
        // null.
        if (images == null || images.size() == 0)
        {
        	Bravazo.log("StartGalleryAsyncTask List is empty!");
        	return images;
        }
        
        
        // take rating & tags into account here
        int ratingFilter = m_activity.getRatingFilter();
        // Removal iterates over a copy so removing from images does not disturb the iterator;
        // images rated below the filter are dropped.
        if (ratingFilter > 0 && images != null) 
        {
            Iterator<SnapImage> iter = new ArrayList<SnapImage>(images).listIterator();
            while (iter.hasNext()) {
                SnapImage img = iter.next();
                int rating = m_activity.getRating((String) img.get("id"));
                if (rating < ratingFilter)
                    images.remove(img);
            }
        }
        
        // The tag filter is split on spaces into map keys with null values, and each image's tags
        // string is checked against them with GetImagesAsyncTask.matchFilter.
        String tagFilter = m_activity.getTagFilter();
        if (tagFilter.length() > 0 && images != null) 
        {
        	Map<String, String> tags = new HashMap<String, String>();
        	StringTokenizer tokenizer = new StringTokenizer(tagFilter, " ");
        	while (tokenizer.hasMoreElements())
        		tags.put(tokenizer.nextToken(), null);
        	
            Iterator<SnapImage> iter = new ArrayList<SnapImage>(images).listIterator();
            while (iter.hasNext()) {
                SnapImage img = iter.next();
                if (!GetImagesAsyncTask.matchFilter(tags, (String) img.get("tags")))
                    images.remove(img);
            }
        }
        
        // A list emptied by the rating or tag filter becomes null, which onPostExecute, finding no
        // exception, reports with error_norating and the filter dialog.
        if (images != null && images.size() == 0)
        	return null;
        
        return images;
	}

	
    @Override
    protected void onPostExecute(List<SnapImage> result) 
	{
	    m_activity.stopProgress();
		if (result == null)
		{
			if (m_exception != null)
			{
				// A failed slideshow refresh shows no dialog and just reapplies the last
				// configuration.
				if (m_slideshowRefresh) {
					m_activity.doLastConfig();
					return;
				}
				// A message from PhotoUtils takes precedence; otherwise the dialog shows the
				// resource text with the cause's localized message, plain message or toString as
				// detail.
				String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
				if (message != null) {
					SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
					return;
				}
				String attlog = null;
				if (m_exception.getCause() != null) 
				{
					attlog = m_exception.getCause().getLocalizedMessage();
					if (attlog == null)
						attlog = m_exception.getCause().getMessage();
					if (attlog == null)
						attlog = m_exception.getCause().toString();
				}

				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), attlog);
				return;
			}
		}
		
		if (result == null)
		{
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.showDialog(R.id.filter);
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());

		try {
			// Change detection runs only when a running slideshow reloads freshly fetched images
			// into an existing adapter; if the new list matches the shown one, the method returns
			// and the current gallery is left untouched.
			if (m_slideshowRefresh && m_slideshow && m_activity.getGallery().getGalleryPagerAdapter() != null && mLastImages == null) {

				boolean changed = false;
				List<SnapImage> oldList =  m_activity.getGallery().getGalleryPagerAdapter().getListAdapter().getImages();

				// In random order the shown list was shuffled, so images are matched by id through
				// a map; a missing id or a differing date field counts as a change.
				if (prefs.getBoolean("slideshowRandom", false)) {
					if (oldList != null && oldList.size() == result.size()) {
						Map<String, SnapImage> map = new HashMap<>();
						for (SnapImage image : oldList) {
							map.put((String) image.get("id"), image);
						}
						for (SnapImage image : result) {
							SnapImage oldImage = map.get((String) image.get("id"));
							if (oldImage != null) {
								Object newDate = image.get("date");
								Object newDM = image.get(PhotoUtils.getPROP_DATE_MODIFIED());
								Object newCD = image.get("createdDate");
								Object newDL = image.get("date_long");
								// Only fields present in the new image are compared, so a field
								// that is missing from the new image does not count as a change.
								if ((newDate != null && !newDate.equals(oldImage.get("date"))) ||
										(newDM != null && !newDM.equals(oldImage.get(PhotoUtils.getPROP_DATE_MODIFIED()))) ||
										(newCD != null && !newCD.equals(oldImage.get("createdDate"))) ||
										(newDL != null && !newDL.equals(oldImage.get("date_long")))) {
									changed = true;
									break;
								}
							} else {
								changed = true;
								break;
							}
						}
					} else {
						changed = true;
					}
				}
				else {
					// In sequential order images are compared position by position on id and the
					// date fields; a different length counts as a change.
					if (oldList.size() == result.size()) {
						int i = 0;
						for (SnapImage newImage : result) {
							SnapImage oldImage = oldList.get(i++);
							Object newId = newImage.get("id");
							Object newDate = newImage.get("date");
							Object newDM = newImage.get(PhotoUtils.getPROP_DATE_MODIFIED());
							Object newCD = newImage.get("createdDate");
							Object newDL = newImage.get("date_long");
							if ((newId != null && !newId.equals(oldImage.get("id"))) ||
									(newDate != null && !newDate.equals(oldImage.get("date"))) ||
									(newDM != null && !newDM.equals(oldImage.get(PhotoUtils.getPROP_DATE_MODIFIED()))) ||
									(newCD != null && !newCD.equals(oldImage.get("createdDate"))) ||
									(newDL != null && !newDL.equals(oldImage.get("date_long")))) {
								changed = true;
								break;
							}
						}
					} else {
						changed = true;
					}
				}

				Bravazo.log("Casey - slideshow refresh different? " + changed);
				if (!changed)
					return;
				// Only a changed list clears the memory caches before the rebuild.
				Bravazo.clearMemoryCaches();
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}

		// Only freshly fetched lists are shuffled; a supplied mLastImages keeps its order.
		if (m_slideshow && mLastImages == null && prefs.getBoolean("slideshowRandom", false)) {
			Bravazo.log("Shuffling slideshow in StartGalleryAsyncTask");
			Collections.shuffle(result);
		}
		
		if (m_slideshow && m_slideshowRefresh && m_activity.getGallery().getAdapter() != null)
			m_activity.captureAndShowBitmap();
		
		GalleryPagerAdapter galleryPagerAdapter = new GalleryPagerAdapter(m_activity, result);
		m_activity.getGallery().setAdapter(galleryPagerAdapter);

		// The selection is applied only when it falls inside the new adapter.
		if (m_selection < galleryPagerAdapter.getCount())
			m_activity.getGallery().setSelection(m_selection);

		if (m_slideshow)
		{
			// startSlideshow is told whether the list was supplied rather than fetched.
			m_activity.startSlideshow(mLastImages != null, new ArrayList<>());
		}
		m_activity.doLastConfig();

		if (m_selection == 0 && CastActivity.isCasting())
			m_activity.castVideoStopped(0);
	}

	/**
	 * All three animation callbacks are empty, so this listener reacts to nothing.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		
	}  	
}
