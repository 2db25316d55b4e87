package com.bravazo.sharedlibrary.blurry

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.renderscript.RenderScript
import android.widget.ImageView
import com.bravazo.sharedlibrary.BitmapUtils

/**
 * Blurred copies of bitmaps for backgrounds:
 * `Blurry.with(context).radius(10).sampling(8).color(c).from(bitmap).into(rs, imageView)`.
 * The bitmap is shrunk by sampling, blurred by radius, and color (if set) is laid over it.
 */
object Blurry {
    @JvmStatic
    fun with(context: Context): Composer = Composer(context)

    class Composer internal constructor(private val context: Context) {
        private var radius = 25
        private var sampling = 1
        private var color: Int? = null

        fun radius(radius: Int): Composer = apply { this.radius = radius }
        fun sampling(sampling: Int): Composer = apply { this.sampling = sampling }
        fun color(color: Int): Composer = apply { this.color = color }

        fun from(bitmap: Bitmap): BitmapComposer = BitmapComposer(context, bitmap, radius, sampling, color)
    }

    class BitmapComposer internal constructor(
        private val context: Context,
        private val bitmap: Bitmap,
        private val radius: Int,
        private val sampling: Int,
        private val color: Int?,
    ) {
        /**
         * Blurs on the calling thread and shows the result in target on its UI thread. The
         * blur is computed in plain code, so renderScript may be null.
         */
        fun into(renderScript: RenderScript?, target: ImageView) {
            val factor = maxOf(1, sampling)
            val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / factor), maxOf(1, bitmap.height / factor), true)
            val source = if (small === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, true) else small
            val blurred = BitmapUtils.boxBlur(source, radius)
            color?.let { Canvas(blurred).drawColor(it) }
            val drawable = BitmapDrawable(context.resources, blurred)
            target.post { target.setImageDrawable(drawable) }
        }
    }
}
