/*
 * A background job that makes sure one image or thumbnail is present locally, downloading it when
 * missing. For thumbnails it also keeps the decoded bitmap in the image cache. Prefetcher queues
 * these jobs by priority. run first resolves a gallery placeholder to a real album and image, then
 * derives the local file path, then fetches or decodes. A volatile cancel flag is checked between
 * stages, and a rate-limit failure puts the shared Prefetcher into its back-off state.
 */
package com.bravazo.dropfolio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.SystemClock;

import com.dropbox.core.RateLimitException;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.VideoPosterRequestContext;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PrefetchRunnable implements Runnable, ICancelTask {

    Activity     m_context = null;
    Bravazo     m_bravazo = null;
    SnapAlbum    m_album = null;
    SnapImage    m_image = null;
    /**
     * "album" means a thumbnail; any other value means a full image. It selects the filename
     * suffix, the URL and whether the bitmap cache is used.
     */
    String       m_type = "album";
    int          m_priority = 0;

    volatile boolean m_cancelled = false;

    /**
     * Captured at construction, so the start time given to VideoPosterRequestContext includes the
     * time spent waiting in the queue.
     */
    private final long mRequestStartedAt =
            android.os.SystemClock.elapsedRealtime();

    public PrefetchRunnable(Activity context, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, int priority) {
        m_context = context;
        m_bravazo = bravazo;
        m_album = album;
        m_image = image;
        m_type = type;
        m_priority = priority;
    }

    public void run() {
        Object ctxToken =
                VideoPosterRequestContext.enter(
                        mRequestStartedAt,
                        this);

        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            if (isCancelled()) {
                return;
            }

            // A gallery placeholder has id "0" and carries its pager position (tindex) and its
            // index within that album (aindex). The album comes from the pager adapter, and the
            // image is the aindex-th non-folder entry.
            if (m_context instanceof GalleryActivity && "0".equals(m_image.get("id"))) {
                int tindex = (int) m_image.get("tindex");
                int aindex = (int) m_image.get("aindex");
                m_album = ((SlideshowGalleryPagerAdapter)((GalleryActivity)m_context).getGallery().getAdapter()).getAlbumForPosition(tindex);
                List<SnapImage> images = new ArrayList<>();
                List<SnapImage> temp = ((GalleryActivity) m_context).getBravazo().getImages(m_context, m_album, 0, false, null, false);
                // An empty listing for a root album (id "root", empty, or containing "_root")
                // falls back to the root image list.
                if ((temp == null || temp.size() == 0) && ("root".equals(m_album.get("id")) || "".equals(m_album.get("id")) || (m_album.get("id") != null && m_album.get("id").toString().contains("_root")))) {
                    SnapImage[] rootImages = m_bravazo.getRootImages(m_context, 0, false);
                    if (rootImages != null) {
                        temp = Arrays.asList(rootImages);
                    }
                }
                for (SnapImage si : temp) {
                    if (!"folder".equals((String) si.get("type"))) {
                        images.add(si);
                    }
                }
                // An index past the end leaves nothing to prefetch, so the job ends. Otherwise the
                // resolved image replaces the placeholder in the adapter.
                if (aindex < images.size()) {
                    m_image = images.get(aindex);
                    m_image.put("tindex", tindex);
                    m_image.put("aindex", aindex);
                    Bravazo.log("Alex - looked up album and image in prefetch: " + tindex + " " + aindex);

                    ((SlideshowGalleryPagerAdapter) ((GalleryActivity) m_context).getGallery().getAdapter()).setImage(tindex, m_image);
                } else {
                    return;
                }
            }
            if (isCancelled()) {
                return;
            }

            String aid = (String) m_album.get("id");
            String iid = (String) m_image.get("id");
            String path = (String) m_image.get("name");
            boolean isGif = path != null && path.toLowerCase(Locale.US).endsWith(".gif");

            // Example: id "IMG1.jpg" gives "IMG1-Ti.jpg" for a thumbnail and "IMG1.jpg" for a full
            // image. Only a lowercase .jpg suffix is stripped, so a full image with id "a.png"
            // gives "a.png.jpg".
            String filename = iid;
            if (filename.endsWith(".jpg")) {
                filename = filename.substring(0, filename.lastIndexOf('.'));
            }
            if ("album".equals(m_type)) {
                filename += "-Ti.jpg";
            } else if (isGif) {
                filename += ".gif";
            } else {
                filename += ".jpg";
            }

            boolean useCache = "album".equals(m_type);
            String fullPath = "." + SDKHelper.getIDFilename(m_context, aid) + "/." + SDKHelper.getIDFilename(m_context, iid) + "/";
            File outDir = SDKHelper.getPhotoFile(m_context, fullPath);
            File cacheFile = new File(outDir, PhotoUtils.conformFilename(SDKHelper.getIDFilename(m_context, filename), m_image.m_data, useCache));
            File photoFile = SDKHelper.getExistingPhotoFile(m_context, fullPath + cacheFile.getName());
            // When the file is missing, a thumbnail is fetched as a bitmap and put into the cache,
            // while a full image is only downloaded. An existing thumbnail file is decoded into
            // the cache if it is not already there.
            if (!photoFile.exists() && !isCancelled()) {
                String urlString = m_image.getURLForType(m_context, m_type);
                if (useCache) {
                    Bitmap bitmap = m_bravazo.getImage(m_context, m_context, null, null, aid, iid, m_image, urlString, -1, true);
                    ImageCache imageCache = m_bravazo.getImageCache();
                    if (bitmap != null) {
                        imageCache.put(photoFile.getAbsolutePath() + false, bitmap);
                    }
                } else {
                    m_bravazo.getImage(m_context, m_context, null, null, aid, iid, m_image, urlString, -1, false, false);
                }
            } else if (!isCancelled()) {
                ImageCache imageCache = m_bravazo.getImageCache();
                if (useCache && imageCache.get(photoFile.getAbsolutePath()) == null) {
                    imageCache.decodeFile(photoFile.getAbsolutePath());
                }
            }
        } catch (Throwable t) {
            // Interruptions, which pool restarts cause, are not logged.
            if (!SystemUtils.exceptionContains(t, "interrupted") && !SystemUtils.exceptionContains(t, "setdatasourcecallback")) {
                Bravazo.log("", t);
            }
            // A rate limit sets the back-off flag with a zero counter and restarts both pools,
            // which interrupts running jobs and drops queued ones.
            if (t.getCause() instanceof RateLimitException) {
                Prefetcher.RATE_LIMITED = true;
                Prefetcher.RATE_LIMIT_COUNT = 0;
                Prefetcher.restartThumbnails(m_context);
                Prefetcher.restartGallery(m_context);
            }
        } finally {
            // Releases the context on every exit path, including the early returns.
            VideoPosterRequestContext.exit(ctxToken);
        }
    }
    
    public int getPriority() { return m_priority; }

    @Override
    public boolean isCancelled() { return m_cancelled; }

    @Override
    public boolean cancel(boolean cancel) { m_cancelled = cancel; return true; }

    /**
     * Runs synchronously on the caller's thread.
     */
    @Override
    public void execute() { run(); }
}
