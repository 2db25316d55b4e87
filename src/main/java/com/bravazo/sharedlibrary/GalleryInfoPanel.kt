package com.bravazo.sharedlibrary

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/**
 * The photo information panel of the gallery: at the side on wide screens and TV, at the
 * bottom otherwise. onDismiss runs when it closes.
 */
// SKELETON: the panel.
class GalleryInfoPanel(
    private val activity: Activity,
    private val container: FrameLayout,
    private val galleryLayout: View?,
    private val pager: View?,
    private val topToolbar: View?,
    private val bottomToolbar: View?,
    private val onDismiss: Runnable,
) {
    /** Shows the panel for image; loader reads its metadata off the UI thread. */
    fun show(image: HashMap<String, Any?>, loader: PhotoInfoMetadataLoader) {
        // SKELETON
        TODO("SKELETON")
    }

    fun isShowing(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    fun dismiss() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Hides the panel's own overlay controls, leaving the panel open. */
    fun hideOverlay() {
        // SKELETON
        TODO("SKELETON")
    }

    /** True when the panel sits beside the photo rather than below it. */
    fun usesSidePanel(): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Keeps the panel clear of the bottom toolbar after it moved or changed size. */
    fun updateBottomToolbarClearance() {
        // SKELETON
        TODO("SKELETON")
    }

    /** True when the panel consumed keyCode (back, D-pad scrolling). */
    fun handleKeyDown(keyCode: Int): Boolean {
        // SKELETON
        TODO("SKELETON")
    }
}
