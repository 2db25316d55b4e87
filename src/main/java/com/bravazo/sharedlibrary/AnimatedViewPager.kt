package com.bravazo.sharedlibrary

import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import kotlin.random.Random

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

    /** The effect chosen by setTransitionEffect (RANDOM stays RANDOM here). */
    private var mEffect = TransitionEffect.NORMAL

    fun setTransitionEffect(effect: TransitionEffect) {
        mEffect = effect
        if (effect == TransitionEffect.RANDOM)
            randomizeTransition()
        else
            applyEffect(effect)
    }

    /** With the RANDOM transition, picks the effect of the next page turn. */
    fun randomizeTransition() {
        if (mEffect == TransitionEffect.RANDOM)
            applyEffect(CONCRETE_EFFECTS[Random.nextInt(CONCRETE_EFFECTS.size)])
    }

    private fun applyEffect(effect: TransitionEffect) {
        // DEPTH draws the page that leaves on top of the one that comes in.
        setPageTransformer(effect == TransitionEffect.DEPTH, { page, position -> transform(effect, page, position) })
    }

    /**
     * A slideshow wrapping around to its first photo jumps there without scrolling through every
     * page; the first photo fades in instead.
     */
    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        if (!mSlideshowOverride) {
            super.setCurrentItem(item, smoothScroll)
            return
        }
        mSlideshowOverride = false
        super.setCurrentItem(item, false)
        findViewFromPosition(item)?.let { page ->
            page.alpha = 0f
            page.animate().alpha(1f).setDuration(FADE_IN_MS).start()
        }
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
        private val CONCRETE_EFFECTS = TransitionEffect.values().filter { it != TransitionEffect.RANDOM }
        private const val FADE_IN_MS = 600L

        /**
         * Places page, which is position pages away from the middle (-1 left … 1 right), for
         * effect. Every effect sets every property, so nothing of another effect stays behind.
         */
        private fun transform(effect: TransitionEffect, page: View, position: Float) {
            val width = page.width.toFloat()
            val offset = Math.abs(position)
            var alpha = 1f
            var translationX = 0f
            var scale = 1f
            var rotationY = 0f
            page.pivotX = width / 2
            page.pivotY = page.height / 2f
            when (effect) {
                TransitionEffect.NORMAL, TransitionEffect.RANDOM -> {}
                TransitionEffect.NORMAL_FADE -> alpha = 1f - offset
                TransitionEffect.FADE -> {
                    // The pages stay in place and cross-fade.
                    translationX = -position * width
                    alpha = 1f - offset
                }
                TransitionEffect.CUBE -> {
                    page.pivotX = if (position < 0) width else 0f
                    rotationY = 90f * position
                }
                TransitionEffect.ZOOM -> {
                    scale = Math.max(0.85f, 1f - offset)
                    alpha = Math.max(0.5f, 1f - offset)
                }
                TransitionEffect.DEPTH -> {
                    // The page on the left slides as usual; the one on the right grows out of
                    // the background.
                    if (position > 0) {
                        translationX = -position * width
                        scale = 0.75f + 0.25f * (1f - offset)
                        alpha = 1f - offset
                    }
                }
                TransitionEffect.FLIP -> {
                    translationX = -position * width
                    rotationY = 180f * position
                    // Each half turn shows only the page facing the viewer.
                    alpha = if (offset < 0.5f) 1f else 0f
                }
            }
            if (offset >= 1f && effect != TransitionEffect.NORMAL && effect != TransitionEffect.RANDOM)
                alpha = 0f
            page.alpha = alpha
            page.translationX = translationX
            page.scaleX = scale
            page.scaleY = scale
            page.rotationY = rotationY
        }

        /** The effect named by a "swipeAnimation"/"slideshowAnimation" value. */
        private fun effectOf(name: String?, tv: Boolean): TransitionEffect = when (name) {
            "normal" -> TransitionEffect.NORMAL
            "normalfade" -> TransitionEffect.NORMAL_FADE
            // The photo's own motion carries these; a cross-fade joins the photos.
            "fade", "kenburns", "zoomin", "zoomout" -> TransitionEffect.FADE
            "cube" -> TransitionEffect.CUBE
            "zoom" -> TransitionEffect.ZOOM
            "depth" -> TransitionEffect.DEPTH
            "flip" -> TransitionEffect.FLIP
            "random" -> TransitionEffect.RANDOM
            // Unset or an old value: what a new install starts with.
            else -> if (tv) TransitionEffect.NORMAL_FADE else TransitionEffect.NORMAL
        }

        /** The transition for swiping by hand ("swipeAnimation"). */
        @JvmStatic
        fun getSwipeTransition(context: Context, tv: Boolean): TransitionEffect =
            effectOf(PreferenceManager.getDefaultSharedPreferences(context).getString("swipeAnimation", null), tv)

        /** The transition between slideshow photos ("slideshowAnimation"). */
        @JvmStatic
        fun getSlideshowTransition(context: Context, tv: Boolean): TransitionEffect =
            effectOf(PreferenceManager.getDefaultSharedPreferences(context).getString("slideshowAnimation", null), tv)

        /** The page-turn time factor that suits effect: slow for fades and turns in space. */
        @JvmStatic
        fun getDuration(effect: TransitionEffect): Double = when (effect) {
            TransitionEffect.NORMAL -> 1.0
            TransitionEffect.NORMAL_FADE -> 1.5
            TransitionEffect.FADE -> 3.0
            TransitionEffect.FLIP -> 2.5
            TransitionEffect.CUBE, TransitionEffect.ZOOM, TransitionEffect.DEPTH, TransitionEffect.RANDOM -> 2.0
        }
    }
}
