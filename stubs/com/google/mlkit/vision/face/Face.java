/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection, Face), which no registry
 * serves: a plain holder of a detected face's bounding box. No detector exists here, so nothing
 * finds a face through it.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * A detected face.
 */
public class Face
{
	private final Rect mBoundingBox;

	public Face(Rect boundingBox)
	{
		mBoundingBox = boundingBox;
	}

	/** The face's box, in the pixel coordinates of the image it was found in. */
	public Rect getBoundingBox()
	{
		return mBoundingBox;
	}
}
