/*
 * A ViewPager that shows gallery pages and turns touches and keys into actions on its owning
 * GalleryActivity. A touch goes first to the current page's ZoomImageView, then to a gesture
 * detector for taps, long presses and double taps, and finally to the pager for swiping. Outside
 * TV, a swipe-dismiss listener adds two drag actions, each gated on the current image not being
 * zoomed. Pages are looked up with findViewById(getCurrentItem()), so the zoom checks apply only
 * when a page's view id equals its position.
 */
package com.bravazo.dropfolio;

import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bravazo.dropfolio.adapters.GalleryPagerAdapter;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.AnimatedViewPager;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SwipeDismissTouchListener;
import com.bravazo.sharedlibrary.ZoomImageView;

import kotlin.jvm.functions.Function0;

public class GalleryWidget extends AnimatedViewPager {
    private GalleryActivity m_activity = null;
    private GestureDetector mGestureDetector = null;

    public GalleryWidget(GalleryActivity ga) {
        super(ga);

        m_activity = ga;
        mGestureDetector = new GestureDetector(ga, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // While the current image is zoomed or waiting and not animating, the tap is
                // consumed without notifying the activity.
                ZoomImageView zoomImageView = (ZoomImageView) findViewById(getCurrentItem());
                if (zoomImageView != null && !zoomImageView.isAnimating() && (zoomImageView.isZooming() || zoomImageView.isWaiting()))
                    return true;
                else {
                    m_activity.onSingleTapUp();
                    return super.onSingleTapUp(e);
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                ZoomImageView zoomImageView = (ZoomImageView) findViewById(getCurrentItem());
                if (zoomImageView != null && !zoomImageView.isAnimating() && (zoomImageView.isZooming() || zoomImageView.isWaiting()))
                    return;
                // Haptic feedback fires either way; the context menu opens only when the activity
                // does not handle the long press itself.
                if (m_activity.onGalleryLongPress()) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } else {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    showContextMenu();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // On Amazon TV a double tap is ignored and reported as unhandled.
                if (Constants.AMAZON_TV)
                    return false;
                ZoomImageView zoomImageView = (ZoomImageView) findViewById(getCurrentItem());
                if (zoomImageView != null) {
                    if (zoomImageView.isAnimating())
                        return true;
                    // Toggles between the reset zoom and 2x centred on the tap point; a tap during
                    // an animation is consumed and ignored.
                    if (zoomImageView.isZooming()) {
                        zoomImageView.resetZoom();
                    } else {
                        zoomImageView.zoom(2.0f, event.getX(), event.getY());
                    }
                    return true;
                }
                return false;
            }
        });

        // TV devices get no swipe-dismiss listener, so touches go straight to onTouchEvent.
        if (!SDKHelper.isTV(m_activity)) {
            SwipeDismissTouchListener editTouchListener = new SwipeDismissTouchListener(m_activity, this,
                    new Function0<Void>() {
                        @Override
                        public Void invoke() {
                            m_activity.onGallerySwipeDismiss();
                            return null;
                        }
                    },
                    new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            // Dismissing needs both an unzoomed image and the "swipe_dismiss"
                            // remote config flag; the info action below needs only the unzoomed
                            // image.
                            return canSwipeCurrentImage() && RemoteConfig.bool("swipe_dismiss");
                        }
                    },
                    m_activity.findViewById(R.id.framelayout),
                    new Function0<Void>() {
                        @Override
                        public Void invoke() {
                            m_activity.showSelectedImageInfo();
                            return null;
                        }
                    },
                    new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            return canSwipeCurrentImage();
                        }
                    });
            setOnTouchListener(editTouchListener);
        }
    }
    private boolean canSwipeCurrentImage() {
        // True when there is no current page view or when that view is not zoomed.
        ZoomImageView zoomImageView = (ZoomImageView)findViewById(getCurrentItem());
        return zoomImageView == null || !zoomImageView.isZooming();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any child carrying ID_WEBVIEW stops the pager from intercepting, so the web page
        // receives its own drags.
        if (findViewById(GalleryWidget.ID_WEBVIEW) != null)
            return false;
        return super.onInterceptTouchEvent(event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // The activity is told of the release before any consumer runs, so it hears every up
            // or cancel even when the zoom view or the detector consumes it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_activity.onGalleryTouchReleased();
                break;
        }
        // The selected page's tag holds its ZoomImageView; only such pages route events to zooming
        // and gestures before paging.
        if (getSelectedView() != null && getSelectedView().getTag() instanceof ZoomImageView) {
            ZoomImageView zoomImageView = (ZoomImageView) getSelectedView().getTag();
            if (zoomImageView != null && zoomImageView.onTouchEvent(event))
                return true;
            else if (mGestureDetector.onTouchEvent(event))
                return true;
        }
        // Exceptions from the pager's own handling are swallowed, and the event is reported as
        // handled.
        try {
            return super.onTouchEvent(event);
        }
        catch (Throwable t) {
        }
        return true;
    }

    public static final int ID_WEBVIEW = 999990;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On TV the activity gets the first chance at centre, play and D-pad keys; keys it leaves
        // unhandled fall back to normal pager handling.
        if (Constants.AMAZON_TV || SDKHelper.isTV(m_activity)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (m_activity.onKeyDown(keyCode, event))
                        return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (m_activity.onKeyDown(keyCode, event))
                        return true;
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public View getSelectedView() {
        if (getGalleryPagerAdapter() != null)
            return getGalleryPagerAdapter().getCurrentView();
        else
            return null;
    }

    public Object getSelectedItem() {
        if (getGalleryPagerAdapter() == null)
            return null;
        // The item is read from the list adapter at the pager position; any failure is logged and
        // yields null.
        try {
        return getGalleryPagerAdapter().getListAdapter().getItem(getCurrentItem());
        }
        catch (Throwable t) {
            Bravazo.log("", t);
            return null;
        }
    }
    public int getSelectedItemPosition() {
        return getCurrentItem();
    }

    public void setSelection(int position) {
        setCurrentItem(position, true);
    }

    public void setSelection(int position, boolean smooth) {
        setCurrentItem(position, smooth);
    }

    public int getCount() {
        // No adapter counts as zero pages.
        if (getAdapter() == null)
            return 0;
        return getAdapter().getCount();
    }

    public GalleryPagerAdapter getGalleryPagerAdapter() {
        // The adapter that is set must be a GalleryPagerAdapter, or the cast throws.
        return (GalleryPagerAdapter)getAdapter();
    }

    @Override
    public void setScrollDurationFactor(Context context, double factor) {
        // Outside slideshows, page turns use a fixed 360 with factor 1.0 and ignore the factor
        // passed in. Slideshows, or a missing scroller, use the base behaviour.
        if (!m_activity.isSlideshow() && mScroller != null) {
            mScroller.setScrollDurationFactor(360, 1.0);
        }
        else
            super.setScrollDurationFactor(context, factor);
    }
}
