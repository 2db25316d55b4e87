package com.bravazo.sharedlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

/**
 * Vertical swipes on the gallery: down dismisses it (onDismiss, while canDismiss), up opens the
 * photo information (onInfo, while canInfo). The photo follows the finger and background fades
 * as it is dragged down; a drag that ends short of the mark (or slower than a fling) puts the
 * photo back. Horizontal drags and pinches are left to the view.
 */
class SwipeDismissTouchListener(
    private val activity: Activity,
    private val view: View,
    private val onDismiss: () -> Void?,
    private val canDismiss: () -> Boolean,
    private val background: View?,
    private val onInfo: () -> Void?,
    private val canInfo: () -> Boolean,
) : View.OnTouchListener {

    private val mSlop: Int
    private val mMinFling: Int
    private var mDownX = 0f
    private var mDownY = 0f
    private var mTracker: VelocityTracker? = null
    /** 1 while dragging down, -1 while dragging up, 0 while the drag is not ours. */
    private var mDirection = 0

    init {
        val config = ViewConfiguration.get(activity)
        mSlop = config.scaledTouchSlop
        mMinFling = config.scaledMinimumFlingVelocity * FLING_FACTOR
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                mDownX = event.rawX
                mDownY = event.rawY
                mTracker = VelocityTracker.obtain().also { it.addMovement(event) }
                return false
            }
            // A second finger makes it a pinch, never a swipe.
            MotionEvent.ACTION_POINTER_DOWN -> if (mDirection == 0) {
                mTracker?.recycle()
                mTracker = null
            }
            MotionEvent.ACTION_MOVE -> {
                val tracker = mTracker ?: return false
                tracker.addMovement(event)
                val dx = event.rawX - mDownX
                val dy = event.rawY - mDownY
                if (mDirection == 0 && Math.abs(dy) > mSlop && Math.abs(dy) > Math.abs(dx) * 2) {
                    val down = dy > 0
                    if (if (down) canDismiss() else canInfo()) {
                        mDirection = if (down) 1 else -1
                        // The view's own gesture (a page swipe, a tap) ends here.
                        val cancel = MotionEvent.obtain(event)
                        cancel.action = MotionEvent.ACTION_CANCEL
                        view.onTouchEvent(cancel)
                        cancel.recycle()
                    } else {
                        mTracker = null
                        tracker.recycle()
                        return false
                    }
                }
                if (mDirection != 0) {
                    follow(dy - mDirection * mSlop)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                val tracker = mTracker ?: return false
                tracker.addMovement(event)
                if (mDirection == 0) {
                    reset()
                    return false
                }
                tracker.computeCurrentVelocity(1000)
                val velocity = tracker.yVelocity
                val dragged = event.rawY - mDownY
                val height = Math.max(1, view.height)
                val fling = Math.abs(velocity) >= mMinFling && Math.signum(velocity).toInt() == mDirection
                if (mDirection > 0 && (dragged > height * DISMISS_SHARE || fling)) {
                    view.animate().translationY(height.toFloat()).alpha(0f).setDuration(ANIMATION_MS)
                        .withEndAction { if (!activity.isFinishing) onDismiss() }.start()
                } else {
                    if (mDirection < 0 && (-dragged > height * INFO_SHARE || fling))
                        onInfo()
                    settle()
                }
                reset()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                val ours = mDirection != 0
                if (ours)
                    settle()
                reset()
                return ours
            }
        }
        return mDirection != 0
    }

    /** Moves the photo with the finger; up only a little, as a hint of what comes. */
    private fun follow(offset: Float) {
        val height = Math.max(1, view.height).toFloat()
        if (mDirection > 0) {
            view.translationY = Math.max(0f, offset)
            fade(1f - Math.min(1f, view.translationY / height))
        } else {
            view.translationY = Math.max(-height * INFO_SHARE, Math.min(0f, offset / 3))
        }
    }

    private fun fade(fraction: Float) {
        val drawable = background?.background
        if (drawable != null)
            drawable.alpha = (255 * fraction).toInt()
        else
            view.alpha = 0.4f + 0.6f * fraction
    }

    /** Puts the photo back in place. */
    private fun settle() {
        view.animate().translationY(0f).alpha(1f).setDuration(ANIMATION_MS).start()
        background?.background?.alpha = 255
    }

    private fun reset() {
        mTracker?.recycle()
        mTracker = null
        mDirection = 0
    }

    private companion object {
        /** Share of the view's height a drag must cover to dismiss, or to open the information. */
        const val DISMISS_SHARE = 0.25f
        const val INFO_SHARE = 0.1f
        const val FLING_FACTOR = 8
        const val ANIMATION_MS = 200L
    }
}
