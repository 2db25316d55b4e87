package com.bravazo.sharedlibrary

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face

object FaceUtils {
    /**
     * The most prominent face in bitmap (its bounding box steers Ken Burns and crop-to-fill), or
     * null when there is none. Blocks, so call it off the UI thread.
     */
    @JvmStatic
    fun extractFace(bitmap: Bitmap): Face? {
        // SKELETON: face detection.
        TODO("SKELETON")
    }
}
