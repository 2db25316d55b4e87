package com.bravazo.sharedlibrary

/**
 * Tells code deep in an image load which request it serves: when the request was made
 * (SystemClock.elapsedRealtime) and its owner (a prefetch task or null). enter and exit pair up
 * on one thread; nested requests restore the outer one on exit.
 */
object VideoPosterRequestContext {
    class Request internal constructor(
        @JvmField val startedAt: Long,
        @JvmField val owner: Any?,
        internal val previous: Request?,
    )

    /** The request being served on the calling thread, or null. */
    internal val current = ThreadLocal<Request?>()

    /** Makes a request current on this thread; the returned token must be given to exit. */
    @JvmStatic
    fun enter(startedAt: Long, owner: Any?): Any {
        val request = Request(startedAt, owner, current.get())
        current.set(request)
        return request
    }

    /** Leaves the request of token, restoring the one that was current before it. */
    @JvmStatic
    fun exit(token: Any?) {
        val request = token as? Request ?: return
        if (current.get() === request)
            current.set(request.previous)
    }
}
