package com.bravazo.sharedlibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object BitmapUtils {
    /** Pixels added to the screen size when sampling full images, so a little zoom stays sharp. */
    const val SCREEN_SIZE_ADDITION = 200

    private const val JPEG_QUALITY = 90

    /**
     * Largest power of two that keeps the decoded image at least reqWidth x reqHeight, e.g.
     * 4000x3000 for 1000x700 gives 2 (2000x1500); 4 would give 1000x750, which also fits, so 4.
     */
    @JvmStatic
    fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
                inSampleSize *= 2
        }
        return inSampleSize
    }

    /** Scales bitmap down so its longer side is at most maxSide; smaller bitmaps are returned as they are. */
    @JvmStatic
    fun resizeBitmap(bitmap: Bitmap?, maxSide: Int): Bitmap? {
        if (bitmap == null || maxSide <= 0)
            return bitmap
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= maxSide)
            return bitmap
        val scale = maxSide.toFloat() / longer
        return scaled(bitmap, scale)
    }

    /** Scales bitmap down to fit inside maxWidth x maxHeight, keeping its aspect ratio. */
    @JvmStatic
    fun resizeBitmap(bitmap: Bitmap?, maxWidth: Int, maxHeight: Int): Bitmap? {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0)
            return bitmap
        if (bitmap.width <= maxWidth && bitmap.height <= maxHeight)
            return bitmap
        val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        return scaled(bitmap, scale)
    }

    /** A scaled copy; bitmap itself is left as it is (callers may still hold it, e.g. in a cache). */
    private fun scaled(bitmap: Bitmap, scale: Float): Bitmap {
        val w = maxOf(1, Math.round(bitmap.width * scale))
        val h = maxOf(1, Math.round(bitmap.height * scale))
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    /** A copy of bitmap rotated clockwise by degrees (0 returns bitmap itself). */
    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (bitmap == null || degrees % 360 == 0)
            return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Writes bitmap to file: WebP when the remote flag for its kind (storage_webp_thumbnails or
     * storage_webp_lightbox) is on, JPEG otherwise. A null bitmap writes nothing.
     */
    @JvmStatic
    fun writeBitmap(bitmap: Bitmap?, file: File, thumbnail: Boolean) {
        if (bitmap == null)
            return
        PhotoStorageUtils.ensureParentDirectory(file)
        val webp = try {
            RemoteConfig.bool(if (thumbnail) "storage_webp_thumbnails" else "storage_webp_lightbox")
        } catch (t: Throwable) {
            false
        }
        val format = if (!webp) Bitmap.CompressFormat.JPEG
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
            else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        BufferedOutputStream(FileOutputStream(file)).use { out ->
            bitmap.compress(format, JPEG_QUALITY, out)
            out.flush()
        }
    }

    /**
     * Decodes file, null when it is missing or not an image. A full image larger than the screen
     * (plus SCREEN_SIZE_ADDITION) is sampled down on decoding, so a camera original never takes
     * its full size in memory; thumbnails are decoded as they are.
     */
    @JvmStatic
    fun readBitmap(file: File, thumbnail: Boolean): Bitmap? {
        if (!file.exists())
            return null
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        if (!thumbnail && SharedConstants.SCREEN_WIDTH > 0 && SharedConstants.SCREEN_HEIGHT > 0) {
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null
            // The screen's longer side is matched with the photo's longer side.
            val longer = maxOf(SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT) + SCREEN_SIZE_ADDITION
            val shorter = minOf(SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT) + SCREEN_SIZE_ADDITION
            val landscape = options.outWidth >= options.outHeight
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                if (landscape) longer else shorter, if (landscape) shorter else longer)
            options.inJustDecodeBounds = false
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    /**
     * A blurred copy of bitmap for slide backgrounds, with color laid over it when given. The
     * bitmap is shrunk first, so the blur is cheap and soft.
     */
    @JvmStatic
    fun blur(activity: Activity, bitmap: Bitmap, color: Int?): Bitmap {
        val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / 8), maxOf(1, bitmap.height / 8), true)
        val blurred = boxBlur(if (small === bitmap) small.copy(Bitmap.Config.ARGB_8888, true) else small, 6)
        if (color != null)
            Canvas(blurred).drawColor(color)
        return blurred
    }

    /** Three box-blur passes of radius on a mutable ARGB copy of src (about a Gaussian blur). */
    internal fun boxBlur(src: Bitmap, radius: Int): Bitmap {
        val bitmap = if (src.isMutable && src.config == Bitmap.Config.ARGB_8888) src else src.copy(Bitmap.Config.ARGB_8888, true)
        val w = bitmap.width
        val h = bitmap.height
        val r = radius.coerceIn(1, 25)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        repeat(3) {
            blurPass(pixels, tmp, w, h, r, true)
            blurPass(tmp, pixels, w, h, r, false)
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    private fun blurPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val len = if (horizontal) w else h
        for (line in 0 until lines) {
            var a = 0; var rr = 0; var g = 0; var b = 0
            fun at(i: Int): Int {
                val c = i.coerceIn(0, len - 1)
                return if (horizontal) src[line * w + c] else src[c * w + line]
            }
            for (i in -r..r) {
                val p = at(i)
                a += p ushr 24; rr += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
            }
            val n = 2 * r + 1
            for (i in 0 until len) {
                val value = ((a / n) shl 24) or ((rr / n) shl 16) or ((g / n) shl 8) or (b / n)
                if (horizontal) dst[line * w + i] = value else dst[i * w + line] = value
                val out = at(i - r)
                val inn = at(i + r + 1)
                a += (inn ushr 24) - (out ushr 24)
                rr += ((inn shr 16) and 0xff) - ((out shr 16) and 0xff)
                g += ((inn shr 8) and 0xff) - ((out shr 8) and 0xff)
                b += (inn and 0xff) - (out and 0xff)
            }
        }
    }

    /**
     * The GIF as a drawable: an AnimatedImageDrawable from API 28 (the caller starts it), else
     * its first frame.
     */
    @JvmStatic
    fun loadAnimatedGIF(activity: Activity, file: File): Drawable? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return try {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(file))
            } catch (e: IOException) {
                null
            }
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        return BitmapDrawable(activity.resources, bitmap)
    }
}
