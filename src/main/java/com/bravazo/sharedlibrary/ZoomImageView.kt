package com.bravazo.sharedlibrary

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.google.mlkit.vision.face.Face
import kotlin.random.Random

/**
 * The gallery's photo view: pinch and double-tap zoom, and in slideshows the Ken Burns / zoom
 * animations (steered towards mFace when a face was found). tv selects remote-control behaviour
 * (no touch gestures; GalleryTvZoomController zooms and pans).
 *
 * The photo is fitted into the view ("cropToFill" may crop it to fill instead) and then zoomed
 * by a factor of at least 1 and moved by a pan; the pan is always held so that the photo keeps
 * covering the view where it is larger than the view and stays centred where it is smaller.
 * Touches reach it through the gallery pager, which hands them on (GalleryWidget.onTouchEvent):
 * it uses only those of a pinch and, while zoomed, of a drag, so taps, double taps and swipes of
 * an unzoomed photo stay with the pager.
 */
@SuppressLint("ViewConstructor")
class ZoomImageView(context: Context, private val slideshow: Boolean, private val tv: Boolean) : ImageView(context) {

    /** Size of the photo shown (before scaling), 0 until setImage. */
    @JvmField
    var m_width = 0
    @JvmField
    var m_height = 0

    /** Pinch and double-tap zoom are allowed. */
    @JvmField
    var mAllowZoom = true

    /** The face the animations keep in view, null for none. */
    @JvmField
    var mFace: Face? = null

    /** View size to fit into until the view is laid out. */
    private var mFallbackWidth = 0
    private var mFallbackHeight = 0
    private var mRotation = 0

    /**
     * Fitted scale of the photo, and the zoom and pan set on top of it (pan: photo centre from
     * view centre); the shown zoom and pan follow them, at once or animated.
     */
    private var mBaseScale = 1f
    private var mZoom = 1f
    private var mPanX = 0f
    private var mPanY = 0f
    private var mShownZoom = 1f
    private var mShownX = 0f
    private var mShownY = 0f

    /** Set while zoom and pan belong to the slideshow animation rather than to the user. */
    private var mMotion = false
    private var mMotionAnimator: ValueAnimator? = null
    private var mZoomAnimator: ValueAnimator? = null
    /** The slideshow motion the current photo waits at the start of, until it is started. */
    private var mPlan: MotionPlan? = null

    private var mWaiting = false
    private var mPanning = false
    private var mLastX = 0f
    private var mLastY = 0f
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

    init {
        // The photo view fills its page; the photo is placed inside it by the matrix.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private val mScaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            setZoom(mZoom * detector.scaleFactor, detector.focusX, detector.focusY)
            showSet()
            return true
        }
    })

    /**
     * Shows bitmap fitted into the view; width x height is the view's size to use until it is
     * laid out. The photo is turned by rotation degrees (a multiple of 90).
     */
    fun setImage(activity: Activity, bitmap: Bitmap, width: Int, height: Int, rotation: Int) {
        cancelAnimators()
        mMotion = false
        mZoom = 1f
        mFallbackWidth = width
        mFallbackHeight = height
        mRotation = rotation
        m_width = bitmap.width
        m_height = bitmap.height
        scaleType = ScaleType.MATRIX
        setImageBitmap(bitmap)
        layoutPhoto()
        // A slideshow photo waits at the start of its animation, so starting it doesn't jump.
        mPlan = if (slideshow) motionPlan() else null
        mPlan?.let { plan -> showMotion(plan, 0f) }
    }

    /** Zooms to scale (1: fitted) around (x, y) in view coordinates, animated. */
    fun zoom(scale: Float, x: Float, y: Float) {
        endMotion()
        setZoom(scale, x, y)
        animateToSet()
    }

    fun resetZoom() {
        endMotion()
        mZoom = 1f
        centrePan()
        animateToSet()
    }

    /** The user zoomed in (a slideshow animation's zoom does not count). */
    fun isZooming(): Boolean = !mMotion && mZoom > 1.01f

    /** A zoom gesture has begun: from its second finger until the next touch starts. */
    fun isWaiting(): Boolean = mWaiting

    /** A slideshow animation is running. */
    fun isAnimating(): Boolean = mMotionAnimator?.let { it.isRunning && !it.isPaused } ?: false

    /**
     * Starts (or resumes) the slideshow animation chosen in the settings ("slideshowAnimation":
     * "kenburns", "zoomin" or "zoomout"); other settings have none.
     */
    fun startAnimation() {
        mMotionAnimator?.let {
            if (it.isPaused) {
                it.resume()
                return
            }
            if (it.isRunning)
                return
        }
        if (drawable == null || isZooming())
            return
        val plan = mPlan ?: motionPlan() ?: return
        mPlan = null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val seconds = prefs.getString("slideshowInterval", "3")?.toIntOrNull() ?: 3
        mMotionAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The motion lasts while the photo is shown, page turns included.
            duration = seconds * 1000L + MOTION_EXTRA_MS
            interpolator = LinearInterpolator()
            addUpdateListener { showMotion(plan, it.animatedValue as Float) }
            start()
        }
    }

    /** Holds the slideshow animation where it is; startAnimation resumes it. */
    fun stopAnimating() {
        mMotionAnimator?.pause()
    }

    /** Handles zoom and pan gestures; true when the event was used. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (tv || !mAllowZoom || drawable == null)
            return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mWaiting = false
                mPanning = false
                mLastX = event.x
                mLastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                endMotion()
                mZoomAnimator?.cancel()
                mWaiting = true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger that stays leads any drag from here, without a jump.
                val stays = if (event.actionIndex == 0) 1 else 0
                mLastX = event.getX(stays)
                mLastY = event.getY(stays)
            }
        }
        mScaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (!mWaiting && isZooming()) {
                val dx = event.x - mLastX
                val dy = event.y - mLastY
                if (!mPanning && Math.hypot(dx.toDouble(), dy.toDouble()) > mTouchSlop)
                    mPanning = true
                if (mPanning) {
                    pan(dx, dy)
                    mLastX = event.x
                    mLastY = event.y
                }
            } else if (mWaiting) {
                mLastX = event.x
                mLastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A pinch that ended close to the fitted size settles there.
                if (mWaiting && mZoom < SNAP_ZOOM)
                    resetZoom()
                val used = mWaiting || mPanning
                mPanning = false
                return used
            }
        }
        return mWaiting || mPanning
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (drawable != null && scaleType == ScaleType.MATRIX) {
            val zoom = mZoom
            layoutPhoto()
            mZoom = zoom
            clampPan()
            showSet()
        }
    }

    override fun onDetachedFromWindow() {
        cancelAnimators()
        super.onDetachedFromWindow()
    }

    /** Moves the photo by (dx, dy) view pixels, as far as it stays covering the view. */
    internal fun pan(dx: Float, dy: Float) {
        mPanX += dx
        mPanY += dy
        clampPan()
        showSet()
    }

    /** The zoom set (1: fitted). */
    internal fun zoomLevel(): Float = mZoom

    /** The part of the photo in view, as fractions of its width and height (0..1). */
    internal fun visibleFraction(): RectF {
        val shown = photoRect()
        val fraction = RectF(
            (0 - shown.left) / shown.width(), (0 - shown.top) / shown.height(),
            (viewWidth() - shown.left) / shown.width(), (viewHeight() - shown.top) / shown.height())
        fraction.intersect(0f, 0f, 1f, 1f)
        return fraction
    }

    /** Where the photo is drawn, in view coordinates. */
    internal fun photoRect(): RectF {
        val scale = mBaseScale * mShownZoom
        val w = contentWidth() * scale
        val h = contentHeight() * scale
        val left = viewWidth() / 2f + mShownX - w / 2
        val top = viewHeight() / 2f + mShownY - h / 2
        return RectF(left, top, left + w, top + h)
    }

    private fun viewWidth(): Int = if (width > 0) width else mFallbackWidth
    private fun viewHeight(): Int = if (height > 0) height else mFallbackHeight

    /** The photo's size as shown, turned by mRotation. */
    private fun contentWidth(): Float {
        val d = drawable ?: return 1f
        return (if (mRotation % 180 == 0) d.intrinsicWidth else d.intrinsicHeight).coerceAtLeast(1).toFloat()
    }

    private fun contentHeight(): Float {
        val d = drawable ?: return 1f
        return (if (mRotation % 180 == 0) d.intrinsicHeight else d.intrinsicWidth).coerceAtLeast(1).toFloat()
    }

    /**
     * Fits the photo into the view, or crops it to fill the view as "cropToFill" says ("always",
     * or "orientation": when photo and view are both wider than tall, or both taller than wide);
     * a cropped photo is centred on its face when one was found.
     */
    private fun layoutPhoto() {
        val vw = viewWidth().toFloat()
        val vh = viewHeight().toFloat()
        val cw = contentWidth()
        val ch = contentHeight()
        if (vw <= 0 || vh <= 0) {
            mBaseScale = 1f
            centrePan()
            showSet()
            return
        }
        val crop = when (PreferenceManager.getDefaultSharedPreferences(context).getString("cropToFill", "never")) {
            "always" -> true
            "orientation" -> (vw > vh && cw > ch) || (vh > vw && ch > cw)
            else -> false
        }
        mBaseScale = if (crop) Math.max(vw / cw, vh / ch) else Math.min(vw / cw, vh / ch)
        centrePan()
        if (crop)
            faceCentre()?.let { (fx, fy) -> panTowards(fx, fy) }
        showSet()
    }

    /** The centre of mFace relative to the photo's centre, in photo pixels (rotation 0 only). */
    private fun faceCentre(): Pair<Float, Float>? {
        val box = mFace?.boundingBox ?: return null
        if (mRotation % 360 != 0)
            return null
        return Pair(box.exactCenterX() - contentWidth() / 2, box.exactCenterY() - contentHeight() / 2)
    }

    /** Pans so the photo point (fx, fy) (from the photo's centre) comes as close to the view's centre as allowed. */
    private fun panTowards(fx: Float, fy: Float) {
        val scale = mBaseScale * mZoom
        mPanX = -fx * scale
        mPanY = -fy * scale
        clampPan()
    }

    private fun centrePan() {
        mPanX = 0f
        mPanY = 0f
    }

    /** Zooms to zoom (held between 1 and MAX_ZOOM) keeping the photo point under (x, y) in place. */
    private fun setZoom(zoom: Float, x: Float, y: Float) {
        val newZoom = zoom.coerceIn(1f, MAX_ZOOM)
        val cx = viewWidth() / 2f
        val cy = viewHeight() / 2f
        val ratio = newZoom / mZoom
        mPanX = x - cx - (x - cx - mPanX) * ratio
        mPanY = y - cy - (y - cy - mPanY) * ratio
        mZoom = newZoom
        clampPan()
    }

    /** Holds the pan where the photo covers the view along each side it is larger than the view. */
    private fun clampPan() {
        mPanX = clamp(mPanX, mZoom, contentWidth(), viewWidth())
        mPanY = clamp(mPanY, mZoom, contentHeight(), viewHeight())
    }

    private fun clamp(pan: Float, zoom: Float, content: Float, view: Int): Float {
        val spare = Math.max(0f, (content * mBaseScale * zoom - view) / 2)
        return pan.coerceIn(-spare, spare)
    }

    /** Shows the zoom and pan set, at once. */
    private fun showSet() {
        mZoomAnimator?.cancel()
        show(mZoom, mPanX, mPanY)
    }

    private fun show(zoom: Float, panX: Float, panY: Float) {
        mShownZoom = zoom
        mShownX = clamp(panX, zoom, contentWidth(), viewWidth())
        mShownY = clamp(panY, zoom, contentHeight(), viewHeight())
        val d = drawable ?: return
        if (scaleType != ScaleType.MATRIX)
            return
        val scale = mBaseScale * mShownZoom
        val matrix = Matrix()
        matrix.postTranslate(-d.intrinsicWidth / 2f, -d.intrinsicHeight / 2f)
        matrix.postRotate(mRotation.toFloat())
        matrix.postScale(scale, scale)
        matrix.postTranslate(viewWidth() / 2f + mShownX, viewHeight() / 2f + mShownY)
        imageMatrix = matrix
    }

    /** Moves what is shown to the zoom and pan set, animated. */
    private fun animateToSet() {
        mZoomAnimator?.cancel()
        val fromZoom = mShownZoom
        val fromX = mShownX
        val fromY = mShownY
        val toZoom = mZoom
        val toX = mPanX
        val toY = mPanY
        mZoomAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ZOOM_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val f = it.animatedValue as Float
                show(fromZoom + (toZoom - fromZoom) * f, fromX + (toX - fromX) * f, fromY + (toY - fromY) * f)
            }
            start()
        }
    }

    /** A slideshow motion: zoom and photo point in view centre at its start and at its end. */
    private class MotionPlan(val zoom0: Float, val x0: Float, val y0: Float, val zoom1: Float, val x1: Float, val y1: Float)

    /**
     * The motion "slideshowAnimation" asks for: "zoomin" and "zoomout" between the fitted photo
     * and ZOOM_STEP times it, "kenburns" a slow zoom between two random points; both end on
     * the face when there is one. Null for other settings.
     */
    private fun motionPlan(): MotionPlan? {
        val kind = PreferenceManager.getDefaultSharedPreferences(context).getString("slideshowAnimation", "0")
        val face = faceCentre() ?: Pair(0f, 0f)
        val w = contentWidth() / 2
        val h = contentHeight() / 2
        return when (kind) {
            "zoomin" -> MotionPlan(1f, 0f, 0f, ZOOM_STEP, face.first, face.second)
            "zoomout" -> MotionPlan(ZOOM_STEP, face.first, face.second, 1f, 0f, 0f)
            "kenburns" -> {
                val start = Pair((Random.nextFloat() - 0.5f) * w, (Random.nextFloat() - 0.5f) * h)
                val end = if (mFace != null) face else Pair((Random.nextFloat() - 0.5f) * w, (Random.nextFloat() - 0.5f) * h)
                if (Random.nextBoolean())
                    MotionPlan(KEN_BURNS_LOW, start.first, start.second, KEN_BURNS_HIGH, end.first, end.second)
                else
                    MotionPlan(KEN_BURNS_HIGH, start.first, start.second, KEN_BURNS_LOW, end.first, end.second)
            }
            else -> null
        }
    }

    /** Shows plan at fraction f (0: start, 1: end). */
    private fun showMotion(plan: MotionPlan, f: Float) {
        mMotion = true
        mZoom = plan.zoom0 + (plan.zoom1 - plan.zoom0) * f
        panTowards(plan.x0 + (plan.x1 - plan.x0) * f, plan.y0 + (plan.y1 - plan.y0) * f)
        showSet()
    }

    /** The user takes over from a slideshow motion, from where it is. */
    private fun endMotion() {
        mMotionAnimator?.cancel()
        mMotionAnimator = null
        mMotion = false
    }

    private fun cancelAnimators() {
        mZoomAnimator?.cancel()
        mZoomAnimator = null
        mMotionAnimator?.cancel()
        mMotionAnimator = null
    }

    private companion object {
        const val MAX_ZOOM = 5f
        const val SNAP_ZOOM = 1.1f
        const val ZOOM_MS = 250L
        const val ZOOM_STEP = 1.25f
        const val KEN_BURNS_LOW = 1.1f
        const val KEN_BURNS_HIGH = 1.35f
        /** About the time of one page turn, so the motion doesn't stop before the photo leaves. */
        const val MOTION_EXTRA_MS = 1500L
    }
}
