/*
 * Produces one cached image file for a MediaStore item identified by id, either as a thumbnail or
 * as a full-screen picture. It picks a source by flags and platform: a two-pass decode of the
 * image stream, ContentResolver.loadThumbnail on API 29+, or the older MediaStore thumbnail calls.
 * Decoded images go through BitmapUtils resize and rotate steps, with the angle from
 * LoadLocalBitmap.getOrientation. GIFs are copied byte for byte instead. Every path ends in
 * BitmapUtils.writeBitmap.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import com.bravazo.sharedlibrary.LoadLocalBitmap.Companion.THUMBNAIL_SIZE
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * The same BitmapFactory.Options object is shared by every branch, so fields set in one step
 * (inJustDecodeBounds, inSampleSize) carry into the next decode that uses it.
 */
internal suspend fun downloadLocalBitmap(context: Context, thumbnail: Boolean, video: Boolean, id: Long, gif: Boolean, file: File) {
    var bitmap: Bitmap? = null
    val options = BitmapFactory.Options()
    val contentResolver = context.contentResolver
    if (thumbnail) {
        // This hand-decoded thumbnail path runs only on TV, only when the remote flag is on, and
        // only for images, since it reads from IMAGE_URI.
        if (SharedConstants.isTV(context) && RemoteConfig.bool("handle_local_thumbnails") && !video) {
            var inputStream = BufferedInputStream(contentResolver.openInputStream(Uri.parse("${PhotoUtils.IMAGE_URI}/$id")))
            // First pass reads only the dimensions into outWidth and outHeight, without allocating
            // pixels, so a sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()

            // Zero bounds mean the stream could not be decoded; bitmap then stays null and the
            // resize and rotate steps are skipped.
            if (options.outWidth > 0 && options.outHeight > 0) {
                // The stream is opened again because the bounds pass has already consumed the
                // first one.
                inputStream = BufferedInputStream(contentResolver.openInputStream(Uri.parse("${PhotoUtils.IMAGE_URI}/$id")))
                options.inJustDecodeBounds = false
                options.inSampleSize = BitmapUtils.calculateInSampleSize(
                    options.outWidth,
                    options.outHeight,
                    THUMBNAIL_SIZE,
                    THUMBNAIL_SIZE
                )

                // inSampleSize was set above, so the decoder subsamples while reading, which keeps
                // memory use below a full-resolution decode.
                bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
            }

            // Resizing comes before rotation, and the rotation angle is read from the images table
            // by id.
            bitmap?.let {
                bitmap = BitmapUtils.resizeBitmap(it, THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                bitmap = BitmapUtils.rotateBitmap(bitmap!!, LoadLocalBitmap.getOrientation(contentResolver, id))
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A fresh signal is passed and nothing here cancels it.
            val signal = CancellationSignal()
            bitmap =
                context.contentResolver.loadThumbnail(
                    Uri.parse(
                        "${if (video) {
                            PhotoUtils.VIDEO_URI
                        } else {
                            PhotoUtils.IMAGE_URI
                        }}/$id"
                    ), Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), signal
                )
        } else {
            // Before API 29 the real source size is not read, so on phones the fixed 512 by 384
            // MINI_KIND size stands in for it against the 300-pixel target; TVs and tablets keep
            // the default sample size.
            if (!SharedConstants.isTV(context) && SharedConstants.isTablet(context).not()) {
                options.inSampleSize = BitmapUtils.calculateInSampleSize(
                    LoadLocalBitmap.MINI_KIND_WIDTH,
                    LoadLocalBitmap.MINI_KIND_HEIGHT,
                    THUMBNAIL_SIZE,
                    THUMBNAIL_SIZE
                )
            }
            // The image thumbnail is tried first, and only a null result falls back to the video
            // thumbnail for the same id.
            val thumbnailBitmap =
                MediaStore.Images.Thumbnails.getThumbnail(
                    contentResolver,
                    id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    options
                ) ?: MediaStore.Video.Thumbnails.getThumbnail(
                    contentResolver,
                    id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    options
                )
            bitmap = BitmapUtils.rotateBitmap(
                BitmapUtils.resizeBitmap(thumbnailBitmap, 320),
                LoadLocalBitmap.getOrientation(contentResolver, id)
            )
        }
    } else {
        // Full-size path. A FileNotFoundException from any read inside this block is handled by
        // the catch below.
        try {
            if (video) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val signal = CancellationSignal()
                    bitmap =
                        context.contentResolver. loadThumbnail(
                            Uri.parse(
                                "${PhotoUtils.VIDEO_URI}/$id"
                            ),
                            Size(SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT),
                            signal
                        )
                } else {
                    // Unlike the API 29+ branch, no screen-size target is given here; only the
                    // MINI_KIND thumbnail is fetched.
                    bitmap =
                        MediaStore.Video.Thumbnails.getThumbnail(
                            context.contentResolver,
                            id,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            options
                        )
                }
            } else {
                // GIF bytes are copied unchanged to file, so bitmap stays null on this path when
                // it reaches writeBitmap.
                if (gif) {
                    val inputStream = BufferedInputStream(
                        contentResolver.openInputStream(
                            Uri.parse(
                                "${PhotoUtils.IMAGE_URI}/$id"
                            )
                        )
                    )
                    // The nested use blocks close the buffered stream first and then the file
                    // stream, and the input stream is closed last.
                    inputStream.use {
                        val fileOutputStream = FileOutputStream(file.absolutePath)
                        val bufferedOutputStream = BufferedOutputStream(fileOutputStream, 4096)
                        fileOutputStream.use {
                            bufferedOutputStream.use {
                                val buffer = ByteArray(4096)

                                var read: Int
                                // read returns -1 at end of stream; the also block stores each
                                // count so that only the bytes actually read are written.
                                while (inputStream.read(buffer).also { read = it } != -1) {
                                    bufferedOutputStream.write(buffer, 0, read)
                                }
                                bufferedOutputStream.flush()
                            }
                        }
                    }
                } else {
                    var inputStream = BufferedInputStream(contentResolver.openInputStream(Uri.parse("${PhotoUtils.IMAGE_URI}/$id")))
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inputStream, null, options)
                    inputStream.close()

                    if (options.outWidth > 0 && options.outHeight > 0) {
                        inputStream = BufferedInputStream(contentResolver.openInputStream(Uri.parse("${PhotoUtils.IMAGE_URI}/$id")))
                        options.inJustDecodeBounds = false
                        // The target is the screen size plus SCREEN_SIZE_ADDITION, so subsampling
                        // is aimed at a size a little above the screen before the exact resize
                        // below.
                        options.inSampleSize = BitmapUtils.calculateInSampleSize(
                            options.outWidth,
                            options.outHeight,
                            SharedConstants.SCREEN_WIDTH + BitmapUtils.SCREEN_SIZE_ADDITION,
                            SharedConstants.SCREEN_HEIGHT + BitmapUtils.SCREEN_SIZE_ADDITION
                        )

                        bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                        inputStream.close()
                    }

                    bitmap?.let {
                        bitmap = BitmapUtils.resizeBitmap(it, SharedConstants.SCREEN_WIDTH, SharedConstants.SCREEN_HEIGHT)
                        bitmap = BitmapUtils.rotateBitmap(bitmap!!, LoadLocalBitmap.getOrientation(contentResolver, id))
                    }
                }
            }
        } catch (t: FileNotFoundException) {
            // Not readable as an image: fall back to the video thumbnail
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The video fallback requests THUMBNAIL_SIZE even on this full-size path.
                val signal = CancellationSignal()
                bitmap =
                    context.contentResolver.loadThumbnail(
                        Uri.parse(
                            "${PhotoUtils.VIDEO_URI}/$id"
                        ), Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), signal
                    )
            } else {
                bitmap =
                    MediaStore.Video.Thumbnails.getThumbnail(
                        context.contentResolver,
                        id,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        options
                    )
            }
        }
    }
    // The thumbnail flag is passed on to writeBitmap, and bitmap may be null here after a failed
    // decode or the GIF copy.
    BitmapUtils.writeBitmap(bitmap, file, thumbnail)
}
