package com.bravazo.sharedlibrary.tasks

import android.os.AsyncTask

/**
 * Base of the load tasks for full-screen images read from a network share. They run on a pool of
 * their own (execute), which restart empties when the screen moves on.
 */
abstract class SMBGalleryBaseAsyncTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result>(), ICancelTask {

    /** Starts this task on the pool of its kind. */
    override fun execute() {
        executeOnExecutor(pool.executor())
    }

    companion object {
        private val pool = TaskPool("smb-gallery", 2)

        /** Size of the pool; calling it also sets the pool up. */
        @JvmStatic
        fun getMaxThreads(): Int = pool.maxThreads

        /** Drops queued loads and interrupts running ones. */
        @JvmStatic
        fun restart() {
            pool.restart()
        }
    }
}
