package com.bravazo.sharedlibrary

import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager with page-turn transitions (chosen in the display settings for swiping and for
 * slideshows) and an adjustable page-turn speed.
 */
open class AnimatedViewPager(context: Context) : ViewPager(context) {

    /** The page transitions. */
    enum class TransitionEffect {
        NORMAL,
        NORMAL_FADE,
        FADE,
        CUBE,
        ZOOM,
        DEPTH,
        FLIP,
        RANDOM,
    }

    /**
     * Page-turn scroller whose duration is fixedDuration (0: the pager's own) times factor.
     */
    class ScrollerCustomDuration(context: Context) : Scroller(context, DecelerateInterpolator()) {
        private var fixedDuration = 0
        private var factor = 1.0

        fun setScrollDurationFactor(duration: Int, factor: Double) {
            fixedDuration = duration
            this.factor = factor
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            val base = if (fixedDuration > 0) fixedDuration else duration
            super.startScroll(startX, startY, dx, dy, (base * factor).toInt())
        }
    }

    /** The scroller installed into the pager; null if it could not be installed. */
    @JvmField
    protected var mScroller: ScrollerCustomDuration? = null

    /** Set just before a slideshow wraps around to its first photo. */
    @JvmField
    var mSlideshowOverride = false

    init {
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            val scroller = ScrollerCustomDuration(context)
            field.set(this, scroller)
            mScroller = scroller
        } catch (t: Throwable) {
            Logger.log("AnimatedViewPager scroller", t)
        }
    }

    /** Page turns take factor times their normal time. */
    open fun setScrollDurationFactor(context: Context, factor: Double) {
        mScroller?.setScrollDurationFactor(0, factor)
    }

    fun setTransitionEffect(effect: TransitionEffect) {
        // SKELETON: the page transformer of effect.
        TODO("SKELETON")
    }

    /** With the RANDOM transition, picks the effect of the next page turn. */
    fun randomizeTransition() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Page views by position, as registered by the adapter; the transitions animate them. */
    private val mViews = HashMap<Int, View>()

    /** The adapter registers the page view of position (null when the page is destroyed). */
    fun setViewForPosition(view: View?, position: Int) {
        if (view != null)
            mViews[position] = view
        else
            mViews.remove(position)
    }

    /** The page view of position, null when that page is not instantiated. */
    fun findViewFromPosition(position: Int): View? = mViews[position]

    companion object {
        /** The transition for swiping by hand ("swipeAnimation"). */
        @JvmStatic
        fun getSwipeTransition(context: Context, tv: Boolean): TransitionEffect {
            // SKELETON
            TODO("SKELETON")
        }

        /** The transition between slideshow photos ("slideshowAnimation"). */
        @JvmStatic
        fun getSlideshowTransition(context: Context, tv: Boolean): TransitionEffect {
            // SKELETON
            TODO("SKELETON")
        }

        /** The page-turn time factor that suits effect. */
        @JvmStatic
        fun getDuration(effect: TransitionEffect): Double {
            // SKELETON
            TODO("SKELETON")
        }
    }
}
