/*
 * Scroller whose startScroll replaces the caller's duration with a fixed 600 ms once
 * setScrollDurationFactor has set a factor of 1.1 or more; below that, scrolls run for the
 * requested duration.
 */
package com.bravazo.dropfolio;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {
	/**
	 * Starts at 1.0, below the threshold, so scrolls keep their requested duration until a factor
	 * is set.
	 */
	private double mScrollFactor = 1.0;
	private int mDPI = 1;
	private Context mContext;

    public ScrollerCustomDuration(Context context) {
        super(context);
        mContext = context;
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
        mContext = context;
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
        mContext = context;
    }

    /**
     * Set the scroll factor; from 1.1 upward, startScroll uses a fixed 600 ms duration.
     * @param scrollFactor
     */
    public void setScrollDurationFactor(int dpi, double scrollFactor) {
        mScrollFactor = scrollFactor;
        mDPI = dpi;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    	// For example, a factor of 1.0 with a 250 ms request keeps 250 ms, while a factor of 2.0
    	// turns it into 600 ms.
    	if (mScrollFactor < 1.1)
        	super.startScroll(startX, startY, dx, dy, duration);
    	else
    		super.startScroll(startX, startY, dx, dy, 600);
    }
}
