/*
 * Wraps GalleryListAdapter for a ViewPager: pages are built by the list adapter, registered with
 * the gallery by position when created and unregistered when destroyed. setPrimaryItem records the
 * visible page for getCurrentView.
 */
package com.bravazo.dropfolio.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.data.SnapImage;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter {
	GalleryListAdapter mListAdapter = null;
	GalleryActivity                   mParent       = null;
	View                    mCurrentView  = null;

	public GalleryPagerAdapter(GalleryActivity parent, List<SnapImage> images) {
		mParent = parent;
		mListAdapter = new GalleryListAdapter(parent, images);
	}
	
	public void setParent(GalleryActivity parent) {
		mParent = parent;
		mListAdapter.setParent(parent);
	}

	@Override
	public int getCount() {
		return mListAdapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// convertView is null, so each page is built fresh with no recycling.
		View   view  = mListAdapter.getView(position, null, container);
		container.addView(view);
		mParent.getGallery().setViewForPosition(view, position);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Unregisters the position before removal, and clearing the tag drops the page's holder.
		mParent.getGallery().setViewForPosition(null, position);
		View   view  = (View) object;
		container.removeView(view);
		view.setTag(null);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the view itself, so identity is enough.
		return (view == object);
	}

	public GalleryListAdapter getListAdapter() {
		return mListAdapter;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	  mCurrentView = (View) object;
	}
	public View getCurrentView() {
		return mCurrentView;
	}
}
