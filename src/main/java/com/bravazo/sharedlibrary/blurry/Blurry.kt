package com.bravazo.sharedlibrary.blurry

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.RenderScript
import android.widget.ImageView

/**
 * Blurred copies of bitmaps for backgrounds:
 * `Blurry.with(context).radius(10).sampling(8).color(c).from(bitmap).into(rs, imageView)`.
 * The bitmap is shrunk by sampling, blurred by radius, and color (if set) is laid over it. The
 * work is jp.wasabeef:blurry's, run on its own thread: callers may be on any thread, and the
 * result is shown in the target on the UI thread.
 */
object Blurry {
    @JvmStatic
    fun with(context: Context): Composer = Composer(jp.wasabeef.blurry.Blurry.with(context))

    class Composer internal constructor(private val composer: jp.wasabeef.blurry.Blurry.Composer) {
        fun radius(radius: Int): Composer = apply { composer.radius(radius) }
        fun sampling(sampling: Int): Composer = apply { composer.sampling(sampling) }
        fun color(color: Int): Composer = apply { composer.color(color) }

        fun from(bitmap: Bitmap): BitmapComposer = BitmapComposer(composer.async().from(bitmap))
    }

    class BitmapComposer internal constructor(private val composer: jp.wasabeef.blurry.Blurry.BitmapComposer) {
        /**
         * Blurs and shows the result in target. The library makes its own RenderScript context
         * (and blurs in plain code where RenderScript fails), so renderScript may be null.
         */
        fun into(@Suppress("UNUSED_PARAMETER") renderScript: RenderScript?, target: ImageView) {
            composer.into(target)
        }
    }
}
