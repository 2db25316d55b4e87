package com.bravazo.sharedlibrary.tasks

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A fixed-size pool for one kind of load task. restart drops every queued task, interrupts the
 * running ones and starts a fresh pool, so only loads queued afterwards run.
 */
internal class TaskPool(private val name: String, val maxThreads: Int) {
    @Volatile
    private var executor: ThreadPoolExecutor = newExecutor()

    private fun newExecutor(): ThreadPoolExecutor {
        val count = AtomicInteger()
        val factory = ThreadFactory { r ->
            val t = Executors.defaultThreadFactory().newThread(r)
            t.name = "$name-${count.incrementAndGet()}"
            t.priority = Thread.NORM_PRIORITY - 1
            t
        }
        return ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS, LinkedBlockingQueue(), factory).also {
            it.allowCoreThreadTimeOut(true)
        }
    }

    fun executor(): ThreadPoolExecutor = executor

    @Synchronized
    fun restart() {
        executor.shutdownNow()
        executor = newExecutor()
    }
}
