package com.bravazo.sharedlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import android.widget.ImageView
import com.google.mlkit.vision.face.Face

/**
 * The gallery's photo view: pinch and double-tap zoom, and in slideshows the Ken Burns / zoom
 * animations (steered towards mFace when a face was found). tv selects remote-control behaviour.
 */
// SKELETON: zoom, pan and the slideshow animations.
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

    /** Shows bitmap, whose photo is width x height, rotated by rotation degrees. */
    fun setImage(activity: Activity, bitmap: Bitmap, width: Int, height: Int, rotation: Int) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Zooms to scale around (x, y) in view coordinates. */
    fun zoom(scale: Float, x: Float, y: Float) {
        // SKELETON
        TODO("SKELETON")
    }

    fun resetZoom() {
        // SKELETON
        TODO("SKELETON")
    }

    fun isZooming(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** A zoom gesture has begun and is waiting for its second finger or tap. */
    fun isWaiting(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** A slideshow animation is running. */
    fun isAnimating(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Starts (or resumes) the slideshow animation chosen in the settings. */
    fun startAnimation() {
        // SKELETON
        TODO("SKELETON")
    }

    fun stopAnimating() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Handles zoom and pan gestures; true when the event was used. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // SKELETON
        TODO("SKELETON")
    }
}
