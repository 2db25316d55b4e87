/*
 * Offers a static, blocking entry point to the suspend download function, and looks up an image's
 * stored rotation, which that function uses.
 */
package com.bravazo.sharedlibrary

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking

class LoadLocalBitmap {

    companion object {
        /**
         * Assumed MINI_KIND thumbnail size, used as the source size when picking a sample size
         * before API 29.
         */
        internal const val MINI_KIND_WIDTH = 512
        internal const val MINI_KIND_HEIGHT = 384
        internal const val THUMBNAIL_SIZE = 300

        @JvmStatic
        fun downloadBitmap(context: Context, id: Long, file: File, thumbnail: Boolean, video: Boolean, gif: Boolean) {
            try {
                // runBlocking holds the calling thread until the download finishes.
                runBlocking<Unit> {
                    downloadLocalBitmap(context, thumbnail, video, id, gif, file)
                }
            } catch (t: Throwable) {
                // Missing files and interrupts are ignored without logging; any other Throwable is
                // logged and not rethrown.
                when (t) {
                    is FileNotFoundException -> {}
                    is InterruptedException -> {}
                    else -> Logger.log(t)
                }
            }
        }

        @JvmStatic
        fun getOrientation(resolver: ContentResolver, id: Long): Int {
            // A null cursor gives 0, meaning no rotation.
            val cursor: Cursor = resolver.query(
                Uri.parse("content://media/external/images/media/$id"),
                arrayOf(MediaStore.Images.Media.ORIENTATION),
                null,
                null,
                null
            ) ?: return 0
            return try {
                // Any row count other than exactly one also gives 0. The finally block closes the
                // cursor on every path.
                if (cursor.count != 1) {
                    0
                } else {
                    cursor.moveToFirst()
                    cursor.getInt(0)
                }
            } finally {
                cursor.close()
            }
        }
    }
}
