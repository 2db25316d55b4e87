/*
 * Loads the bitmap for one album image and then shows it in an ImageView, split into a worker-side
 * step (doInBackground) and a view-side step (onPostExecute). Each step checks the ICancelTask
 * parent's isCancelled first. doInBackground may first swap a placeholder image (id "0") for a
 * real entry from the album listing. It then fetches the bitmap through Bravazo. For ZoomImageView
 * targets it also rotates the bitmap, extracts a colour palette and a face, and schedules a
 * blurred or coloured backdrop. Results reach onPostExecute through the returned bitmap and the
 * fields m_exception, m_createVideoControls, mColorPalette, mFace and m_image. onPostExecute then
 * shows error text, a rounded thumbnail, a ZoomImageView image, or an animated GIF through
 * AnimatedImageDrawable or a WebView. processBackground posts its view changes with runOnUiThread,
 * so doInBackground is meant to run off the UI thread, while onPostExecute touches views directly
 * and must run on it.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;

import com.google.mlkit.vision.face.Face;
import com.bravazo.dropfolio.AlbumSelector;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.SelectAlbumActivity;
import com.bravazo.dropfolio.ThumbnailActivity;
import com.bravazo.dropfolio.ViewHolder;
import com.bravazo.dropfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.BitmapUtils;
import com.bravazo.sharedlibrary.FaceUtils;
import com.bravazo.sharedlibrary.MetaUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.ZoomImageView;
import com.bravazo.sharedlibrary.blurry.Blurry;
import com.bravazo.sharedlibrary.database.PhotoMetadata;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CommonGetImageAsyncTask {
    /**
     * Owning task: its isCancelled gates every stage, and doInBackground calls cancel(false) on it
     * when the load is interrupted.
     */
    private ICancelTask m_parent;
    private Bravazo m_bravazo;
    /**
     * The activity's type picks the path. ThumbnailActivity, AlbumSelector and SelectAlbumActivity
     * get the thumbnail-only fetch. GalleryActivity gets the full pipeline, and many casts in this
     * class assume it.
     */
    public Activity m_activity;
    public ImageView m_view;
    private int m_size;
    private SnapAlbum m_album;
    /**
     * May be replaced in doInBackground when a placeholder is resolved; onPostExecute then works
     * with the replacement.
     */
    private SnapImage m_image;
    /**
     * Image variant passed to getURLForType for full loads; thumbnail-only loads request "album"
     * instead.
     */
    private String m_type;
    /**
     * Set only in doInBackground; onPostExecute shows the error message only when the returned
     * bitmap is null and this is set.
     */
    private UserException m_exception = null;
    /**
     * Set when a resolved placeholder turns out to be a video, so onPostExecute builds the video
     * control overlay.
     */
    private boolean m_createVideoControls = false;
    /**
     * Non-null only when the background preference is one of the muted variants; read later inside
     * the runnable that processBackground posts.
     */
    private Palette mColorPalette = null;
    /**
     * Face found in the rotated bitmap, handed to the ZoomImageView in onPostExecute; stays null
     * when face extraction was not needed.
     */
    public Face mFace = null;

    public CommonGetImageAsyncTask(ICancelTask parent, Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type, int size) {
        m_parent = parent;
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_view = view;
        m_image = image;
        m_type = type;
        m_size = size;

        // With no album given, the image must carry its album under "album"; m_image must
        // therefore be non-null.
        if (m_album == null)
            m_album = (SnapAlbum)m_image.get("album");
        // Views are touched here only on the main thread. Under the remote "wait_until_loaded"
        // flag a gallery view is hidden until onPostExecute sets it VISIBLE again.
        if (m_view != null && Looper.myLooper() == Looper.getMainLooper()) {
            if (RemoteConfig.bool("wait_until_loaded")) {
                if (activity instanceof GalleryActivity) {
                    m_view.setVisibility(View.GONE);
                }
            }

            ViewHolder holder = (ViewHolder) m_view.getTag();

            // Clears both the image and its backdrop so a reused view does not show the previous
            // picture while this one loads.
            if (holder != null && holder.mImageBackground != null) {
                m_view.setImageBitmap(null);
                holder.mImageBackground.setImageBitmap(null);
            }
        }
    }

    /**
     * Returns the loaded bitmap or null. A null with m_exception set means a reportable error. A
     * null without it means cancelled, interrupted, or no displayable entry. An empty album
     * listing returns a blank 10x10 bitmap instead.
     */
    protected Bitmap doInBackground(final Object... params) {
        try {
            // When already cancelled, nothing is fetched and null is returned.
            if (! m_parent.isCancelled()) {
                // Id "0" marks a placeholder. The real image is chosen by its "aindex" position
                // among the album's non-folder entries, and "tindex" is kept as the pager slot to
                // update.
                if ("0".equals(m_image.get("id"))) {
                    Integer tIndex = (Integer)m_image.get("tindex");
                    int albumIndex = (Integer)m_image.get("aindex");
                    List<SnapImage> images2 = new ArrayList<>();
                    // This path casts the activity to GalleryActivity, so placeholders are only
                    // expected in the gallery.
                    List<SnapImage> images = ((GalleryActivity) m_activity).getBravazo().getImages(m_activity, m_album, 0, false, null, false);
                    // If the album listing is empty and the album id is "root", empty, or contains
                    // "_root", the root image list is used instead.
                    if ((images == null || images.size() == 0) && ("root".equals(m_album.get("id")) || "".equals(m_album.get("id")) || (m_album.get("id") != null && m_album.get("id").toString().contains("_root")))) {
                        SnapImage[] temp = m_bravazo.getRootImages(m_activity, 0, false);
                        if (temp != null) {
                            images = Arrays.asList(temp);
                        }
                    }
                    // Folders are dropped so that aindex counts only photos and videos.
                    for (SnapImage i : images) {
                        if (! "folder".equals(i.get("type"))) {
                            images2.add(i);
                        }
                    }

                    // An index past the end picks a random entry instead. For example, with 5
                    // non-folder entries and aindex 7, one of the 5 is chosen at random.
                    if (albumIndex < images2.size()) {
                        m_image = images2.get(albumIndex);
                    }
                    else {
                        if (images2.size() == 0) {
                            // An empty list yields a blank bitmap, so onPostExecute takes its
                            // success path and shows nothing rather than an error.
                            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        }

                        Bravazo.log("Brian - Error albumIndex exceeded size: " + images2.size(), new Throwable());
                        m_image = images2.get(new Random().nextInt(images2.size()));
                    }
                    // Scans forward from albumIndex to the first "photo", then from the start. If
                    // no photo exists, m_image ends as the list's last entry, and null is returned
                    // only if that entry is a folder. The scan stops at "photo" only, so videos
                    // are passed over.
                    if ("folder".equals(m_image.get("type"))) {
                        Bravazo.log("Found folder type for image: " + m_image.get("path"));
                        while (albumIndex < images2.size() && ! "photo".equals((m_image = images2.get(albumIndex)).get("type")))
                            ++albumIndex;
                        if ("folder".equals(m_image.get("type"))) {
                            albumIndex = 0;
                            while (albumIndex < images2.size() && ! "photo".equals((m_image = images2.get(albumIndex)).get("type")))
                                ++albumIndex;
                        }
                        if ("folder".equals(m_image.get("type"))) {
                            Bravazo.log("Did not find non folder so returning null");
                            return null;
                        }
                    }

                    // Only the resolved placeholder path can set this flag; ordinary video entries
                    // do not get controls created here.
                    if ("video".equals(m_image.get("type"))) {
                        m_createVideoControls = true;
                    }

                    // Copies both indexes onto the resolved image, where albumIndex may have
                    // advanced during the scan. The pager adapter's slot is then replaced so it
                    // holds the real image from now on.
                    m_image.put("tindex", tIndex);
                    m_image.put("aindex", albumIndex);
                    ((SlideshowGalleryPagerAdapter)(((GalleryActivity)m_activity).getGallery().getAdapter())).setImage(tIndex, m_image);
                }

                String imageid = (String) m_image.get("id");
                String url = m_image.getURLForType(m_activity, m_type);

                // Thumbnail-style activities, or a ThumbGetImageAsyncTask parent, fetch the
                // "album" variant with no status text view. They skip rotation, palette, face and
                // backdrop work.
                boolean thumbsOnly = m_activity instanceof ThumbnailActivity || m_activity instanceof AlbumSelector || m_activity instanceof SelectAlbumActivity || m_parent instanceof ThumbGetImageAsyncTask;
                if (thumbsOnly) {
                    return m_bravazo.getImage(m_activity.getBaseContext(), m_activity, m_parent, null, (String) m_album.get("id"), imageid, m_image, "album", m_size, thumbsOnly);
                } else {
                    if (m_activity instanceof GalleryActivity) {
                        // Full-size gallery loads first call ensureSpace for the album. They then
                        // merge stored metadata into m_image.m_data when the metadata setting is
                        // on. Metadata failures are only logged so the image still loads.
                        m_bravazo.ensureSpace(m_activity, (String)m_album.get("id"));
                        try {
                            if (MetaUtils.metadataSettingEnabled(m_activity)) {
                                PhotoMetadata data = Bravazo.loadMetadata(m_activity, m_image);
                                if (data != null) {
                                    MetaUtils.mergeMetadata(m_activity, data, m_image.m_data);
                                }
                            }
                        } catch (Throwable e) {
                            Bravazo.log("", e);
                        }
                    }
                    // The two branches differ only in whether the holder's text view is passed to
                    // getImage.
                    if (m_view.getTag() != null) {
                        Bitmap bm = m_bravazo.getImage(m_activity.getBaseContext(), m_activity, m_parent, ((ViewHolder) m_view.getTag()).m_textView, (String) m_album.get("id"), imageid, m_image, url, m_size, thumbsOnly);
                        // Rotation runs first so that the palette, the face position and the
                        // blurred backdrop all match the orientation that will be displayed.
                        if (m_view instanceof ZoomImageView && bm != null) {
                            bm = rotate(bm);
                            mColorPalette = extractColors(bm);
                            mFace = extractFace(bm);
                            processBackground(bm);
                        }
                        return bm;
                    } else {
                        Bitmap bm = m_bravazo.getImage(m_activity.getBaseContext(), m_activity, m_parent, null, (String) m_album.get("id"), imageid, m_image, url, m_size, thumbsOnly);
                        if (m_view instanceof ZoomImageView && bm != null) {
                            bm = rotate(bm);
                            mColorPalette = extractColors(bm);
                            mFace = extractFace(bm);
                            processBackground(bm);
                        }
                        return bm;
                    }
                }
            }
        }
        catch (UserException e) {
            m_exception = e;
        }
        catch (Throwable e) {
            // Interruptions, including ones only visible in the exception text, cancel the parent
            // and return null without m_exception, so no error message is shown.
            if ((e instanceof InterruptedIOException) || (e instanceof InterruptedException) || (SystemUtils.exceptionContains(e, "setdatasourcecallback failed")) || (SystemUtils.exceptionContains(e, "interrupted"))) {
                m_parent.cancel(false);
                return null;
            }
            else {
                // Any other failure is logged and wrapped in a generic UserException that keeps
                // the original as its cause.
                Bravazo.log("", e);
                m_exception = new UserException(R.string.error_unexpected);
                m_exception.initCause(e);
            }
        }

        return null;
    }

    /**
     * Paints the backdrop view behind a ZoomImageView from the background preference. GIFs are
     * skipped because onPostExecute gives them a solid backdrop. View changes are posted with
     * runOnUiThread or handed to Blurry, and any exception is only logged.
     */
    public void processBackground(final Bitmap bm) {
        try {
            if (m_image.get("name") != null && m_view instanceof ZoomImageView && !((String) m_image.get("name")).toLowerCase().endsWith(".gif")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
                String bk;
                // Slideshows read "slideshowBackground" and single views read "slideBackground".
                // When "new_overscan_settings" is on, "slideBackground" is used in both cases.
                if (((GalleryActivity)m_activity).isSlideshow()) {
                    bk = prefs.getString("slideshowBackground", "black");
                }
                else {
                    bk = prefs.getString("slideBackground", "black");
                }
                if (prefs.getBoolean("new_overscan_settings", false)) {
                    bk = prefs.getString("slideBackground", "black");
                }

                final Bitmap rotatedBitmap = bm;

                boolean forceBackground = false;

                // forceBackground swaps blur for a solid colour. This happens when the heap limit
                // is below "blur_min_memory" megabytes, for example under 268435456 bytes if that
                // value were 256. It also happens when cropToFill is "always", or when cropToFill
                // is "orientation" and the bitmap matches the screen.
                long heapSize = Runtime.getRuntime().maxMemory();
                if (heapSize < RemoteConfig.number("blur_min_memory") * 1024L * 1024L) {
                    forceBackground = true;
                }
                if (((prefs.getString("cropToFill", "never")).equals("always"))) {
                    forceBackground = true;
                }
                if (prefs.getString("cropToFill", "never").equals("orientation")) {
                    WindowManager wm = (WindowManager) m_activity.getSystemService(android.content.Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);

                    // A match means both are landscape or both are portrait. A square screen or
                    // square bitmap never sets forceBackground here.
                    if ((metrics.widthPixels > metrics.heightPixels) && (rotatedBitmap.getWidth() > rotatedBitmap.getHeight()))  {
                        forceBackground = true;
                    }
                    if ((metrics.heightPixels > metrics.widthPixels) && (rotatedBitmap.getHeight() > rotatedBitmap.getWidth()))  {
                        forceBackground = true;
                    }
                }

                // The default blur is radius 48 with sampling 4. The kenburns, zoomout and zoomin
                // animations use radius 16 with sampling 16 instead.
                int radius = 48;
                int sampling = 4;
                String effect = prefs.getString("slideshowAnimation", "0");
                if ("kenburns".equals(effect) || "zoomout".equals(effect) || "zoomin".equals(effect)) {
                    radius = 16;
                    sampling = 16;
                }
                // Blur needs SDK_INT at least the remote "blur_min_version". The view tag must be
                // a ViewHolder, since it is dereferenced without a null check.
                if ((Build.VERSION.SDK_INT >= RemoteConfig.number("blur_min_version")) && (bk.equals("blur"))) {
                    final ViewHolder holder = (ViewHolder)m_view.getTag();
                    if (holder.mImageBackground != null) {
                        // The solid fallback is white for a light gallery and black otherwise, set
                        // as a background colour rather than an image.
                        if (forceBackground) {
                            m_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (SDKHelper.isLightGallery((GalleryActivity)m_activity))
                                        holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                                    else
                                        holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
                                }
                            });
                        }
                        else {
                            // On Android S and later with the remote "new_blur" flag,
                            // BitmapUtils.blur runs inside the UI runnable, and a failure clears
                            // the backdrop image. Otherwise Blurry blurs the rotated bitmap with
                            // RenderScript straight into the backdrop.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (RemoteConfig.bool("new_blur"))) {
                                m_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap bitmap = BitmapUtils.blur(m_activity, bm,null);
                                            BitmapDrawable bkBlur = new BitmapDrawable(m_activity.getResources(), bitmap);
                                            holder.mImageBackground.setImageDrawable(bkBlur);
                                        }
                                        catch (Throwable t) {
                                            Bravazo.log("", t);
                                            holder.mImageBackground.setImageBitmap(null);
                                        }
                                    }
                                });
                            }
                            else {
                                Blurry.with(m_activity).radius(radius).sampling(sampling).from(rotatedBitmap).into(SDKHelper.getRenderscript(m_activity), holder.mImageBackground);
                            }
                        }
                    }
                }
                else if ((Build.VERSION.SDK_INT >= RemoteConfig.number("blur_min_version")) && (bk.equals("blur_dark"))) {
                    final ViewHolder holder = (ViewHolder)m_view.getTag();
                    if (holder.mImageBackground != null) {
                        if (forceBackground) {
                            m_activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (SDKHelper.isLightGallery((GalleryActivity)m_activity))
                                        holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                                    else
                                        holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
                                }
                            });
                        }
                        else {
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (RemoteConfig.bool("new_blur"))) {
                                m_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap bitmap = BitmapUtils.blur(m_activity, bm,m_activity.getResources().getColor(R.color.semitransparent));
                                            BitmapDrawable bkBlur = new BitmapDrawable(m_activity.getResources(), bitmap);
                                            holder.mImageBackground.setImageDrawable(bkBlur);
                                        }
                                        catch (Throwable t) {
                                            Bravazo.log("", t);
                                            holder.mImageBackground.setImageBitmap(null);
                                        }
                                    }
                                });
                            }
                            else {
                                Blurry.with(m_activity).radius(radius).sampling(sampling).color(m_activity.getResources().getColor(R.color.semitransparent)).from(rotatedBitmap).into(SDKHelper.getRenderscript(m_activity), holder.mImageBackground);
                            }
                        }
                    }
                }
                else if (mColorPalette != null) {
                    final ViewHolder holder = (ViewHolder)m_view.getTag();
                    if (holder.mImageBackground != null) {
                        final String bk2 = bk;
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bk2.equals("muted")) {
                                    holder.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getMutedColor(mColorPalette.getDominantColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
                                }
                                else if (bk2.equals("muted_light")) {
                                    holder.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getLightMutedColor(mColorPalette.getDominantColor(m_activity.getResources().getColor(R.color.lightbox_background)))));

                                }
                                else if (bk2.equals("muted_dark")) {
                                    holder.mImageBackground.setImageDrawable(new ColorDrawable(mColorPalette.getDarkMutedColor(mColorPalette.getDominantColor(m_activity.getResources().getColor(R.color.lightbox_background)))));
                                }
                            }
                        });
                    }
                }
            }
        }
        catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Computes the palette only in the gallery and only when the background key, chosen as in
     * processBackground, is "muted", "muted_light" or "muted_dark". In every other case it returns
     * null.
     */
    public Palette extractColors(Bitmap bitmap) {
        if (bitmap != null) {
            if (m_activity instanceof GalleryActivity) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
                String bk;
                if (((GalleryActivity)m_activity).isSlideshow()) {
                    bk = prefs.getString("slideshowBackground", "black");
                }
                else {
                    bk = prefs.getString("slideBackground", "black");
                }
                if (prefs.getBoolean("new_overscan_settings", false)) {
                    bk = prefs.getString("slideBackground", "black");
                }
                if ((bk.equals("muted")) || (bk.equals("muted_light")) || (bk.equals("muted_dark"))) {
                    Palette palette = Palette.from(bitmap).generate();
                    return palette;
                }
            }
        }
        return null;
    }

    /**
     * Runs face detection only when the face can matter: a slideshow with the kenburns, zoomin or
     * zoomout animation, or any cropToFill mode other than "never". Errors are logged and give
     * null.
     */
    public Face extractFace(Bitmap bitmap) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
            if ((bitmap != null) && (m_activity instanceof GalleryActivity)) {
                String animation = prefs.getString("slideshowAnimation", "0");
                boolean animate = "kenburns".equals(animation) || "zoomin".equals(animation) || "zoomout".equals(animation);

                if ((((GalleryActivity)m_activity).isSlideshow()) && (animate)) {
                    return FaceUtils.extractFace(bitmap);
                }
                if ((prefs.getString("cropToFill", "never")).equals("orientation")) {
                    return FaceUtils.extractFace(bitmap);
                }
                if ((prefs.getString("cropToFill", "never")).equals("always")) {
                    return FaceUtils.extractFace(bitmap);
                }
            }
        }
        catch (Throwable t) {
            Bravazo.log("", t);
        }
        return null;
    }

    /**
     * With "forceLandscape" on, the bitmap is turned to match the screen. For example, a 1080x1920
     * screen with a 4000x3000 bitmap rotates 90 degrees to 3000x4000, and a landscape screen with
     * a portrait bitmap rotates 270. Square cases are left alone.
     */
    public Bitmap rotate(Bitmap bm) {
        if (m_activity instanceof GalleryActivity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
            if (prefs.getBoolean("forceLandscape", false)) {
                int rotate = 0;

                WindowManager wm = (WindowManager) m_activity.getSystemService(android.content.Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);

                if (metrics.heightPixels > metrics.widthPixels) {
                    if (bm.getWidth() > bm.getHeight()) {
                        rotate = 90;
                    }
                }
                else if (metrics.widthPixels > metrics.heightPixels) {
                    if (bm.getHeight() > bm.getWidth()) {
                        rotate = 270;
                    }
                }
                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // A rotated copy is returned; when no rotation applies, the same bitmap object
                    // comes back.
                    return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                }
            }
            else {
                // Without forceLandscape, a TV uses the "rotatetv" degrees. Only positive values
                // rotate, and a non-numeric value is logged and leaves the bitmap as is.
                try {
                    if (SDKHelper.isTV(m_activity)) {
                        int parseInt = Integer.parseInt(prefs.getString("rotatetv", "0"));

                        if (parseInt > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(parseInt);
                            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        }
                    }
                }
                catch (Throwable t) {
                    Bravazo.log("", t);
                }
            }
        }
        return bm;
    }

    /**
     * Applies the result to the view. Thumbnail-style activities get a rounded-corner bitmap.
     * Other activities get error text, a blank-result cleanup, a GIF player or a normal image.
     * When the view is null, only the gallery's slideshow download is triggered.
     */
    protected void onPostExecute(Bitmap bm) {
        if (! m_parent.isCancelled() && m_view != null) {
            m_view.setVisibility(View.VISIBLE);
            // AlbumSelector, a ThumbnailActivity in list mode, and SelectAlbumActivity skip this
            // block and get the rounded bitmap in the else branch.
            if (!(m_activity instanceof AlbumSelector) && (!(m_activity instanceof ThumbnailActivity) || !((ThumbnailActivity)m_activity).isList()) && !(m_activity instanceof SelectAlbumActivity)) {
                // On a reportable error, the gallery's loading indicator is hidden and the
                // holder's text shows the "unable to load photo" message built from the exception.
                if ((bm == null) && (m_exception != null)) {
                    if (m_activity instanceof GalleryActivity) {
                        View loading = m_activity.findViewById(R.id.loading);
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                    if (m_view != null && m_view.getTag() != null) {
                        if (((ViewHolder) m_view.getTag()).m_textView != null) {
                            String message = PhotoUtils.exceptionMessage(m_activity, m_exception, m_activity.getResources().getString(m_exception.getResourceText()));
                            ((ViewHolder) m_view.getTag()).m_textView.setText(m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photo, message));
                        }

                        View progress = ((ViewHolder) m_view.getTag()).mProgress;
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                    }
                } else if (! m_parent.isCancelled()) {
                    // A null without an error, or a recycled bitmap, is not displayed. The text is
                    // set to thumb_error but kept hidden, and progress is hidden.
                    if (bm == null || bm.isRecycled()) {
                        Bravazo.log("doPostExecute is setting a null or recycled bitmap!!!");
                        if (m_view.getTag() != null) {
                            if (((ViewHolder) m_view.getTag()).m_textView != null) {
                                ((ViewHolder) m_view.getTag()).m_textView.setText(R.string.thumb_error);
                                ((ViewHolder) m_view.getTag()).m_textView.setVisibility(View.GONE);
                            }
                            View progress = ((ViewHolder) m_view.getTag()).mProgress;
                            if (progress != null)
                                progress.setVisibility(View.GONE);
                        }
                    } else {
                        // Video controls come from the gallery's list adapter and are added hidden
                        // to the view's parent, which must be a FrameLayout. They are stored in
                        // the holder and as the text view's tag, and are shown later only for
                        // videos.
                        if ((m_activity instanceof GalleryActivity) && (m_createVideoControls)) {
                            View content = ((GalleryActivity) m_activity).getGallery().getGalleryPagerAdapter().getListAdapter().addVideoControl(m_image);
                            ((FrameLayout) m_view.getParent()).addView(content);
                            content.setVisibility(View.GONE);
                            ViewHolder holder = (ViewHolder) m_view.getTag();
                            holder.m_textView.setTag(content);
                            holder.m_video = content;
                        }

                        if (! m_parent.isCancelled()) {
                            // GIFs in a ZoomImageView are animated unless AMAZON_NO_GIF is set.
                            // The cached file path becomes a file URI for the WebView, and a plain
                            // path is rebuilt from that URI for loadAnimatedGIF.
                            if (m_image.get("name") != null && m_view instanceof ZoomImageView && ((String) m_image.get("name")).toLowerCase().endsWith(".gif") && !Constants.AMAZON_NO_GIF) {
                                final String fileurl = Uri.fromFile(new File(m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), m_image, "image"))).toString();
                                Drawable gif = BitmapUtils.loadAnimatedGIF(m_activity, new File(fileurl.replace("file://", "/")));
                                // On API 28 and later, a blank bitmap of the same size is given to
                                // setImage so the zoom view gets the image dimensions. The
                                // animated drawable then replaces it and is started.
                                if ((Build.VERSION.SDK_INT >= 28) && (gif instanceof AnimatedImageDrawable)) {
                                    Bravazo.log("Brian - using new animated gif");
                                    Bitmap gifbm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                                    bm = gifbm;
                                    ((ZoomImageView)m_view).setImage(m_activity, gifbm, gifbm.getWidth(), gifbm.getHeight(), 0);
                                    ((ZoomImageView)m_view).setImageDrawable(gif);
                                    ((ZoomImageView)m_view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    ((AnimatedImageDrawable)gif).start();
                                }
                                else {
                                    // Fallback GIF player: a transparent, non-focusable WebView
                                    // over a solid backdrop. Taps are forwarded to the gallery's
                                    // onSingleTapUp, and DPAD left/right presses click the
                                    // gallery's left and right buttons.
                                    ViewHolder holder = (ViewHolder) m_view.getTag();

                                    if (holder.mImageBackground != null) {
                                        if (SDKHelper.isLightGallery((GalleryActivity) m_activity))
                                            holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                                        else
                                            holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
                                    }

                                    WebView webview = new WebView(m_activity);
                                    webview.setBackgroundColor(Color.TRANSPARENT);
                                    webview.setVerticalScrollBarEnabled(false);

                                    webview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                                    webview.setFocusable(false);

                                    GestureDetector gestureDetector = new GestureDetector(m_activity, new GestureDetector.SimpleOnGestureListener() {

                                        @Override
                                        public boolean onSingleTapUp(MotionEvent event) {
                                            ((GalleryActivity) m_activity).onSingleTapUp();
                                            return super.onSingleTapUp(event);
                                        }

                                    });

                                    webview.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return gestureDetector.onTouchEvent(event);
                                        }
                                    });

                                    webview.setOnKeyListener(new View.OnKeyListener() {
                                        @Override
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                                                m_activity.findViewById(R.id.left).performClick();
                                                return true;
                                            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                                                m_activity.findViewById(R.id.right).performClick();
                                                return true;
                                            }
                                            return false;
                                        }
                                    });


                                    webview.getSettings().setSupportZoom(false);
                                    webview.getSettings().setBuiltInZoomControls(false);
                                    ((ViewHolder) m_view.getTag()).m_webView = webview;

                                    WindowManager wm = (WindowManager) m_activity.getSystemService(android.content.Context.WINDOW_SERVICE);

                                    // The CSS background-size is "100% auto" on a portrait screen
                                    // and "auto 100%" on a landscape or square screen, whatever
                                    // the bitmap's shape. For example, 1920x1080 gives "auto 100%"
                                    // and 1080x1920 gives "100% auto".
                                    String size = "100% auto";
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    wm.getDefaultDisplay().getMetrics(metrics);

                                    if (bm.getWidth() > bm.getHeight()) {
                                        if (metrics.heightPixels <= metrics.widthPixels) {
                                            size = "auto 100%";
                                        }
                                    } else {
                                        if (metrics.heightPixels <= metrics.widthPixels) {
                                            size = "auto 100%";
                                        }
                                    }

                                    // On a TV with a nonzero "rotatetv", the GIF is drawn as a
                                    // centred img element rotated by that many degrees with CSS.
                                    // Otherwise it is drawn as a centred background image.
                                    if (SDKHelper.isTV(m_activity)) {
                                        int parseInt = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(m_activity).getString("rotatetv", "0"));
                                        if (parseInt != 0) {
                                            webview.getSettings().setAllowFileAccess(true);
                                            webview.loadDataWithBaseURL("file://", "<html><body style=\"margin: 0; padding: 0; width: 100%; height: 100%; display: flex; justify-content: center; align-items: center;\"><img src=\"" + fileurl + "\" style=\"margin: 0; padding: 0; width: 100vh; height: auto; object-fit: contain; transform: rotate(" + parseInt + "deg);\" /></body></html>", "text/html", "utf-8", null);
                                        } else {
                                            webview.getSettings().setAllowFileAccess(true);
                                            webview.loadDataWithBaseURL("file://", "<html width=\"100%\" height=\"100%\" style=\"background:url(" + fileurl + ") no-repeat center center; background-size: " + size + ";\" />", "text/html", "utf-8", null);
                                        }
                                    } else {
                                        webview.getSettings().setAllowFileAccess(true);
                                        webview.loadDataWithBaseURL("file://", "<html width=\"100%\" height=\"100%\" style=\"background:url(" + fileurl + ") no-repeat center center; background-size: " + size + ";\" />", "text/html", "utf-8", null);
                                    }
                                    // A blank bitmap of the original size gives the ZoomImageView
                                    // its geometry while the WebView added on top shows the
                                    // animation.
                                    Bitmap gifbm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                                    bm = gifbm;
                                    ((ZoomImageView)m_view).setImage(m_activity, gifbm, gifbm.getWidth(), gifbm.getHeight(), 0);
                                    ((FrameLayout)m_view.getParent()).addView(webview);
                                }
                            }
                            else {
                                // A view narrower or shorter than 100px is treated as not yet laid
                                // out. Screen metrics are used instead, or the gallerylayout
                                // rectangle if both its sides exceed 200. For example, a 0x0 view
                                // on a 1080x2340 screen with a 1080x2200 layout gets 1080x2200.
                                if (m_view instanceof ZoomImageView) {
                                    int width = m_view.getWidth();
                                    int height = m_view.getHeight();
                                    if ((width < 100) || (height < 100)) {
                                        WindowManager wm = (WindowManager) m_activity.getSystemService(android.content.Context.WINDOW_SERVICE);

                                        DisplayMetrics metrics = new DisplayMetrics();
                                        wm.getDefaultDisplay().getMetrics(metrics);
                                        width = metrics.widthPixels;
                                        height = metrics.heightPixels;
                                        Rect rect = new Rect();
                                        m_activity.findViewById(R.id.gallerylayout).getDrawingRect(rect);
                                        if (rect.width() > 200 && rect.height() > 200) {
                                            width = rect.width();
                                            height = rect.height();
                                        }

                                    }
                                    ((ZoomImageView) m_view).mFace = mFace;
                                    ((ZoomImageView) m_view).setImage(m_activity, bm, width, height, 0);
                                } else {
                                    m_view.setImageBitmap(bm);
                                }
                            }
                            // After a successful display, the status text and progress are hidden.
                            // The video control is shown only for "video" entries. The rating bar
                            // is shown when its rating is above zero and is never hidden here.
                            m_view.setVisibility(View.VISIBLE);
                            ViewHolder holder = (ViewHolder) m_view.getTag();
                            if (holder != null) {
                                if (holder.m_textView != null) {
                                    holder.m_textView.setVisibility(View.GONE);
                                }
                                View progress = holder.mProgress;
                                if (progress != null)
                                    progress.setVisibility(View.GONE);
                                if ("video".equals(m_image.get("type"))) {
                                    if (holder.m_video != null)
                                        holder.m_video.setVisibility(View.VISIBLE);
                                }
                                else {
                                    if (holder.m_video != null)
                                        holder.m_video.setVisibility(View.GONE);
                                }
                                if (holder.m_ratingBar != null) {
                                    if (holder.m_ratingBar.getRating() > 0) {
                                        holder.m_ratingBar.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }

                // Video control visibility is applied again for every non-thumbnail outcome,
                // including errors, so a reused holder never keeps a stale control.
                if (m_view != null) {
                    ViewHolder holder = (ViewHolder) m_view.getTag();
                    if (holder != null && m_image != null) {
                        if ("video".equals(m_image.get("type"))) {
                            if (holder.m_video != null)
                                holder.m_video.setVisibility(View.VISIBLE);
                        }
                        else {
                            if (holder.m_video != null)
                                holder.m_video.setVisibility(View.GONE);
                        }
                    }
                }

                // The gallery is told about the image actually used, which may be a resolved
                // placeholder. A null result also calls castImageLoaded so the slideshow can move
                // on.
                if (m_activity instanceof GalleryActivity) {
                    Bravazo.log("Download for slideshow: " + bm);
                    ((GalleryActivity) m_activity).downloadForSlideShow(m_image);
                    if (bm == null) {
                        Bravazo.log("Image failed to load, is casting, so will progress slideshow");
                        ((GalleryActivity) m_activity).castImageLoaded();
                    }
                }
            } else {
                // Thumbnail-style activities get the bitmap with rounded corners; null, recycled
                // or cancelled results leave the view as it is.
                if (! m_parent.isCancelled() && bm != null && ! bm.isRecycled()) {
                    m_view.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_activity, bm));
                }
            }
        }
        else {
            // With no target view, a gallery still receives downloadForSlideShow unless the task
            // was cancelled.
            if (! m_parent.isCancelled()) {
                if (m_activity instanceof GalleryActivity)
                    ((GalleryActivity) m_activity).downloadForSlideShow(m_image);
            }
        }
    }
}
