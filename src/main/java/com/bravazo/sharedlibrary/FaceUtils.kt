package com.bravazo.sharedlibrary

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face

object FaceUtils {
    /**
     * The most prominent face in bitmap (its bounding box steers Ken Burns and crop-to-fill), or
     * null when there is none. Blocks, so call it off the UI thread.
     *
     * Face detection is ML Kit's work, which this build has only as a stand-in without a
     * detector (stubs/com/google/mlkit): it finds no face, so photos are centred.
     */
    @JvmStatic
    fun extractFace(bitmap: Bitmap): Face? = largest(detect(bitmap))

    /** The faces ML Kit finds in bitmap: none here (see extractFace). */
    private fun detect(@Suppress("UNUSED_PARAMETER") bitmap: Bitmap): List<Face> = emptyList()

    /** The face with the largest box: the one the picture is about. */
    private fun largest(faces: List<Face>): Face? =
        faces.maxByOrNull { it.boundingBox.width().toLong() * it.boundingBox.height() }
}
