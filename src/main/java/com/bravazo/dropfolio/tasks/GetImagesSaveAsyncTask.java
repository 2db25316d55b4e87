/*
 * Saves a chosen list of album images one at a time on a background thread, while a progress
 * dialog shows which image is being downloaded. A partial wake lock, plus a wifi lock when the
 * active network is wifi, is held during the work and released in a finally block whatever the
 * outcome. The account is logged in before the downloads start; when login reports an invalid
 * session, it is tried once more. Afterwards the progress indicator is stopped, and the user sees
 * either an error dialog or the review prompt for saved photos.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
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
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.ReviewUtils;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.List;

public class GetImagesSaveAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity;
    private MaterialDialog m_progress;
    private Bravazo m_bravazo;
    private UserException m_exception = null;
    private SnapAlbum m_album;
    private List<SnapImage> mImages;
    private WifiManager.WifiLock m_wifiLock = null;
    private PowerManager.WakeLock m_wakeLock = null;
    /**
     * The 1-based number of the image now being downloaded, used in the progress text.
     */
    private int m_count = 1;

    public GetImagesSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, MaterialDialog progress) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_progress = progress;
        m_album = album;
        mImages = images;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            if (isCancelled())
                return null;
            // Lock failures are only logged; the download goes on without the lock.
            try {
                PowerManager powerManager = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
                m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
            
                if (!m_wakeLock.isHeld()) {
                    m_wakeLock.acquire();
                    Bravazo.log("acquired wake lock");
                }
            
                // A wifi lock is taken only when there is an active network and it is wifi; on
                // mobile data only the wake lock is held.
                if (m_wifiLock == null || !m_wifiLock.isHeld()) {
                    // grab network state info
                    NetworkInfo netInfo = ((ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // if on wifi, acquire a wifi lock
                    if (netInfo != null) {
                        int type = netInfo.getType();
                        try {
                            if (type == ConnectivityManager.TYPE_WIFI) {
                                m_wifiLock = ((WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(1, getClass().getName() + "WifiLock");
                                if (!m_wifiLock.isHeld()) {
                                    m_wifiLock.acquire();
                                    Bravazo.log("acquired wifi lock");
                                }
                            }
                        } catch (Throwable t) {
                            Bravazo.log("unable to get wifi lock");
                        }
                    }
                }
            } catch (Throwable t) {
                Bravazo.log("unable to get wake lock");
            }
            try {
                SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
                postLogin();
            } catch (UserException e) {
                // The retry can only be reached by login's own failure, because postLogin turns
                // every error it meets into error_json; a second failure goes to the outer catch.
                if (e.getResourceText() == R.string.error_invalidsession) {
                    SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
                    postLogin();
                } else {
                    throw e;
                }
            }
        } catch (UserException e) {
            m_exception = e;
        } catch (Throwable t) {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(t);
        } finally {
            // Each lock is released and then nulled, so this runs the same after success, error or
            // a failed acquire.
            try {
                if (m_wakeLock != null) {
                    m_wakeLock.release();
                    m_wakeLock = null;
                }
                if (m_wifiLock != null) {
                    m_wifiLock.release();
                    m_wifiLock = null;
                }
            } catch (Throwable t) {
                Bravazo.log("unable to release wifi lock");
            }
        }
        return null;
    }

    private void postLogin() throws UserException {
        m_count = 1;
        // A '/' in the title becomes a space, so "Trips/Spain" is passed on as "Trips Spain". An
        // untitled album is saved under "dFolio", as a whole album's save is.
        String name = (String)m_album.get("title");
        name = (name == null ? "dFolio" : name).replace("/", " ");
        try {
            final List<SnapImage> refs = mImages;
            for (int i=0; i<refs.size(); i++) {
                // The progress text must be set on the UI thread. The runnable shows the count
                // taken when it was posted.
                final int count = m_count;
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        m_progress.setContent("Downloading "+ count +" of " +refs.size()+"...");
                    }
                });

                // Each image's download runs by calling doInBackground directly on this background
                // thread, so images are saved strictly in order, and the loop waits for each one
                // to finish before the next.
                GetImageSaveAsyncTask task = new GetImageSaveAsyncTask(m_activity, m_bravazo, m_album, refs.get(i), "image", name);
                task.doInBackground();
                m_count++;
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
            throw new UserException(R.string.error_json);
        }
    }

    @Override
    protected void onPostExecute(Object v) {
        ((IProgress)m_activity).stopProgress();
        if (isCancelled())
            return;
        if (m_exception != null) {
            String message = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
            if (message != null)
                SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), message);
            else
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
        } else if (!isCancelled()) {
            // The review prompt is offered only after a save with no error.
            int score = ReviewUtils.score(m_activity);
            ReviewUtils.savePhotos(m_activity, SDKHelper.isTV(m_activity), Constants.AMAZON_STORE, score);
        }
    }
}
