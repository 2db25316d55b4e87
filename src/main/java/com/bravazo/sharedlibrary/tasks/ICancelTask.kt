package com.bravazo.sharedlibrary.tasks

/**
 * A load that a list or pager can start, poll and cancel. AsyncTask's own isCancelled and cancel
 * satisfy the first two; execute starts the task on its kind's pool.
 */
interface ICancelTask {
    fun isCancelled(): Boolean

    /** Asks the task to stop; mayInterruptIfRunning as in AsyncTask.cancel. */
    fun cancel(mayInterruptIfRunning: Boolean): Boolean

    fun execute()
}
