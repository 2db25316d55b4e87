/*
 * Downloads every image of an album to the device, one after another, on a single background
 * thread. doInBackground takes a partial wake lock and, on Wi-Fi, a Wi-Fi lock, logs in, then runs
 * postLogin, which fetches the album's images and runs a GetImageSaveAsyncTask's doInBackground
 * inline for each while posting progress text to the dialog. Both locks are released in finally,
 * and onPostExecute shows any stored error or passes the result on to ReviewUtils.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.IProgress;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapBasicOperations;
import com.bravazo.dropfolio.operations.SnapImageOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class SaveAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_album = null;
    private MaterialDialog m_progress = null;
    private File m_directory = null;
    /**
     * One-based index of the image being downloaded, shown in the progress text; postLogin resets
     * it to 1.
     */
    private int m_count = 1;
    private WifiManager.WifiLock m_wifiLock = null;
    private PowerManager.WakeLock m_wakeLock = null;

    private UserException m_exception = null;
    /**
     * Builds an album holding only the image's "id", so that item's id is the album whose images
     * are fetched.
     */
    public SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapImage image, File directory, MaterialDialog progress) {
        m_album = new SnapAlbum();
        m_album.put("id", image.get("id"));
        m_activity = activity;
        m_bravazo = bravazo;
        m_directory = directory;
        m_progress = progress;
    }

    public SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, File directory, MaterialDialog progress) {
        m_album = album;
        m_activity = activity;
        m_bravazo = bravazo;
        m_directory = directory;
        m_progress = progress;
    }

    /**
     * Needs a login first; a UserException from getImages passes through unchanged, while any
     * failure inside the loop, parsing included, is logged and becomes error_json.
     */
    private void postLogin() throws UserException {
        m_count = 1;
        // Before Android Q the target directory is created here; from Q on it is not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            m_directory.mkdirs();
        String parentId = (String)m_album.get("id");
        // The album listing is fetched from offset 0.
        JSONArray jimages = SnapImageOperations.getImages(m_activity, m_bravazo, m_album, 0);

        // Slashes become spaces so the title forms one folder name; for example, "a/b" becomes "a
        // b". An untitled album is saved under "dFolio", as its download folder is.
        String folder = (String)m_album.get("title");
        folder = (folder == null ? "dFolio" : folder).replace("/", " ");
        try {
            List<SnapImage> images = SnapImageOperations.fromJSON(m_activity, m_album, jimages);
            // Cancellation is checked only between images, so the image in progress finishes
            // first.
            for (int i = 0; i < images.size() && !isCancelled(); i++) {
                // The runnable shows the count taken when it was posted.
                final int count = m_count;
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_progress.setContent("Downloading " + count + " of " + images.size() + "...");
                    }
                });
                SnapImage image = images.get(i);
                // The per-image task's doInBackground runs inline on this thread, so images are
                // saved one at a time, each into the folder named from the album title above.
                GetImageSaveAsyncTask task = new GetImageSaveAsyncTask(m_activity, m_bravazo, m_album, images.get(i), "image", folder);
                task.doInBackground();
                // Advancing after the download means the third image shows "Downloading 3 of N..."
                // while it is saved.
                m_count++;
            }
        } catch (Throwable th) {
            Bravazo.log("", th);
            throw new UserException(R.string.error_json);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            if (isCancelled())
                return null;
            try {
                PowerManager pm = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may turn off during a
                // long download.
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
                if (!m_wakeLock.isHeld()) {
                    m_wakeLock.acquire();
                    Bravazo.log("acquired wake lock");
                }

                // A Wi-Fi lock is taken only when the active network is Wi-Fi; failing to get it
                // is logged and the download goes on.
                if (m_wifiLock == null || !m_wifiLock.isHeld()) {
                    ConnectivityManager conman = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conman.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        try {
                            WifiManager wm = (WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            m_wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
                            if (!m_wifiLock.isHeld()) {
                                m_wifiLock.acquire();
                                Bravazo.log("acquired wifi lock");
                            }
                        } catch (Throwable th) {
                            Bravazo.log("unable to get wifi lock");
                        }
                    }
                }
            } catch (Throwable th) {
                // A failure while setting up either lock is logged and the task still goes on to
                // login.
                Bravazo.log("unable to get wake lock");
            }

            // Login must come before postLogin, which lists and downloads the album's images.
            SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
            postLogin();
        } catch (UserException e) {
            m_exception = e;
        } catch (Throwable th) {
            // Failures other than UserException become error_unexpected, keeping the original
            // throwable as the cause.
            Bravazo.log("Exception happend during getAlbumsAsyncTask", th);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(th);
        } finally {
            try {
                // Locks are released and their fields cleared whether the download succeeded,
                // failed or was cancelled.
                if (m_wakeLock != null) {
                    m_wakeLock.release();
                    m_wakeLock = null;
                }
                if (m_wifiLock != null) {
                    m_wifiLock.release();
                    m_wifiLock = null;
                }
            } catch (Throwable th1) {
                Bravazo.log("unable to release wifi lock");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        ((IProgress)m_activity).stopProgress();
        if (!isCancelled()) {
            if (m_exception != null) {
                String extras = null;
                String message = PhotoUtils.exceptionMessage(m_activity, m_exception, extras);
                if (message != null) {
                    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
                } else {
                    Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
                }
            }
            else if (!isCancelled()) {
                // On success the review score and whether this is a TV device are handed to
                // ReviewUtils.savePhotos together with the store constant.
                int score = ReviewUtils.score(m_activity);
                ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, score);
            }
        }
    }
}
