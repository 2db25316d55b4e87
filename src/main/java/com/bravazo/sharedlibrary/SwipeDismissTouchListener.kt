package com.bravazo.sharedlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View

/**
 * Vertical swipes on the gallery: down dismisses it (onDismiss, while canDismiss), up opens the
 * photo information (onInfo, while canInfo). The photo follows the finger and background fades
 * as it is dragged.
 */
// SKELETON: the drag and its animations.
class SwipeDismissTouchListener(
    private val activity: Activity,
    private val view: View,
    private val onDismiss: () -> Void?,
    private val canDismiss: () -> Boolean,
    private val background: View?,
    private val onInfo: () -> Void?,
    private val canInfo: () -> Boolean,
) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // SKELETON
        TODO("SKELETON")
    }
}
