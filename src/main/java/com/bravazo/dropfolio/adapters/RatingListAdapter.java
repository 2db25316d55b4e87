/*
 * Builds a fixed five-row rating filter list. Row 0 is a text entry for clearing the filter, and
 * rows 1 to 4 show read-only four-star bars. Item and id are both the position, and every call
 * inflates a new view without reusing convertView.
 */
package com.bravazo.dropfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.dropfolio.R;

public class RatingListAdapter extends BaseAdapter
{
    private Context m_parent;

	public RatingListAdapter(Context parent) {
		super();
		m_parent = parent;
	}
	
	public Object getItem(int pos) {
		return pos;
	}
	
	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int position, View convertView, ViewGroup container) {
		if (position > 0) {
			// Ratings count down: position 1 shows 4 stars, position 4 shows 1.
			int rating = 5-position;
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.ratingbar, null);
	        RatingBar rb = (RatingBar)v.findViewById(R.id.ratingbar);
	        v.findViewById(R.id.text).setVisibility(View.GONE);
	        rb.setNumStars(4);
	        rb.setIsIndicator(true);
	        rb.setRating(rating);
		    v.setId(position);
	        return v;
		} else {
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.ratingbar, null);
	        RatingBar rb = (RatingBar)v.findViewById(R.id.ratingbar);
	        rb.setVisibility(View.GONE);
	        TextView tv = (TextView)v.findViewById(R.id.text);
	        tv.setText(R.string.menu_clearfilter);
	        return v;
		}
	}

	/**
	 * Five rows: one clear-filter entry plus four rating levels.
	 */
	public int getCount() {
		return 5;
	}
}
