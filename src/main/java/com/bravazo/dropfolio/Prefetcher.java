/*
 * Schedules PrefetchRunnable jobs on two background pools: eight threads for thumbnails and one
 * for full gallery images. Each enqueue call restarts the matching pool, dropping older work, and
 * submits the new list with ascending priorities. A priority queue then makes earlier images run
 * first. Prefetching only happens on Wi-Fi or for local albums. A shared rate-limit flag, set by a
 * failing job, makes enqueue calls skip their work for a while.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Prefetcher {
    private static PrefetchPoolThumbnails EXECUTOR = new PrefetchPoolThumbnails(8);
    private static PrefetchPoolGallery GALLERY_EXECUTOR = new PrefetchPoolGallery(1);
    /**
     * Set by PrefetchRunnable on a rate-limit error; while it is true, enqueue calls are counted
     * and ignored.
     */
    public static boolean RATE_LIMITED = false;
    public static int RATE_LIMIT_COUNT = 0;

    public Prefetcher() {
    }

    public static void enqueueThumbnails(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images) {
        enqueueImages(context, bravazo, album, images, "album");
    }

    public static void enqueueGallery(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images) {
        enqueueImages(context, bravazo, album, images, "image");
    }

    private static void enqueueImages(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type) {
        try {
            // Example: after the flag is set with count 0, calls 1 to 29 return early. Call 30
            // brings the count to 30, clears the flag and prefetches normally.
            if (RATE_LIMITED) {
                RATE_LIMIT_COUNT++;
                if (RATE_LIMIT_COUNT < 30) {
                    return;
                } else {
                    RATE_LIMITED = false;
                    RATE_LIMIT_COUNT = 0;
                }
            }
            if (SDKHelper.isWIFI(context) || PhotoUtils.isLocal(album.m_data)) {
                if (type.equals("album")) {
                    // Restarting first discards the jobs from the previous list, so only the
                    // newest batch is prefetched.
                    restartThumbnails(context);
                } else {
                    restartGallery(context);
                }
                int priority = 0;
                for (SnapImage image : images) {
                    if (type.equals("album")) {
                        // Network videos are not thumbnailed here.
                        if (!PhotoUtils.isNetworkVideo(image.m_data)) {
                            EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, image, type, priority));
                        }
                    } else {
                        GALLERY_EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, image, type, priority));
                    }
                    // Priority counts every image, including skipped videos, so the values follow
                    // list positions.
                    priority++;
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * shutdownNow interrupts running jobs and drops queued ones. A fresh pool replaces the old
     * one, since a shut-down executor rejects new tasks. The method is synchronized so that
     * concurrent restarts do not interleave.
     */
    public synchronized static void restartThumbnails(Context context) {
        EXECUTOR.shutdownNow();
        EXECUTOR = new PrefetchPoolThumbnails(8);
    }

    public synchronized static void restartGallery(Context context) {
        GALLERY_EXECUTOR.shutdownNow();
        GALLERY_EXECUTOR = new PrefetchPoolGallery(1);
    }

    /**
     * Wraps each submitted task so the PriorityBlockingQueue can order it. The runnable must be a
     * PrefetchRunnable, or the cast in the constructor fails.
     */
    private static class PrefetchRunnableFuture<T> extends FutureTask<T> implements Comparable<PrefetchRunnableFuture<T>> {
        private final long m_priority;

        public PrefetchRunnableFuture(@NonNull Runnable runnable, T result) {
            super(runnable, result);
            m_priority = ((PrefetchRunnable)runnable).getPriority();
        }

        @Override
        public int compareTo(PrefetchRunnableFuture<T> other) {
            // Orders by the sign of the difference, lower priority first; e.g. 2 versus 5 gives
            // -1. Equal priorities compare as 0 and have no defined order.
            final long diff = m_priority - other.m_priority;
            return diff != 0 ? (diff > 0 ? 1 : -1) : 0;
        }
    }

    public static class PrefetchPoolThumbnails extends ThreadPoolExecutor {
        private static final int  MAX_POOL_SIZE = 8;

        public PrefetchPoolThumbnails(int maxThreads) {
            // Core and maximum sizes are equal, so threads are started as needed up to the limit,
            // and extra tasks wait in the priority queue.
            super(maxThreads, maxThreads, 1, TimeUnit.MINUTES,
                    new PriorityBlockingQueue<>(), new ThreadFactory() {
                        @Override
                        public Thread newThread(@NonNull Runnable r) {
                            Thread t = Executors.defaultThreadFactory().newThread(r);
                            t.setPriority(Thread.MIN_PRIORITY);
                            return t;
                        }
                    });
        }

        @NonNull
        @Override
        protected <T> RunnableFuture<T> newTaskFor(@NonNull Runnable runnable, T result) {
            return new PrefetchRunnableFuture<>(runnable, result);
        }
    }

    public static class PrefetchPoolGallery extends ThreadPoolExecutor {
        private static final int  MAX_POOL_SIZE = 1;

        /**
         * A single thread, so gallery images load one at a time in priority order.
         */
        public PrefetchPoolGallery(int maxThreads) {
            super(maxThreads, maxThreads, 1, TimeUnit.MINUTES,
                    new PriorityBlockingQueue<>(), new ThreadFactory() {
                        @Override
                        public Thread newThread(@NonNull Runnable r) {
                            Thread t = Executors.defaultThreadFactory().newThread(r);
                            t.setPriority(Thread.MIN_PRIORITY);
                            return t;
                        }
                    });
        }

        @NonNull
        @Override
        protected <T> RunnableFuture<T> newTaskFor(@NonNull Runnable runnable, T result) {
            return new PrefetchRunnableFuture<>(runnable, result);
        }
    }
}
