/*
 * Moves the app's cache from one storage root to another in the background, then records the new
 * root in the "storageLocation" preference. doInBackground holds a partial wake lock and sets the
 * "flickcancel" system property for the whole move, and releases both in finally. It creates the
 * target "files" directory, walks the old one while reporting album and image progress to
 * LocationMoveActivity, and moves each entry with move(), which copies a file and then deletes it.
 * Cancellation is cooperative through m_cancel, checked before the work starts and before each
 * entry. A failure shows a modal dialog that finishes the activity as cancelled and sets
 * m_exception, so onPostExecute leaves the activity alone.
 */
package com.bravazo.dropfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.LocationMoveActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.SDKHelper;
import com.bravazo.dropfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class LocationMoveAsyncTask extends AsyncTask<Object, Void, Object> {
    private LocationMoveActivity m_activity = null;
    private String m_oldLocation = null;
    private String m_newLocation = null;
    /**
     * Volatile because cancel() runs on a different thread from the doInBackground loop that reads
     * it.
     */
    private volatile boolean m_cancel = false;
    /**
     * Non-null means doInBackground has already shown a dialog that will finish the activity.
     */
    private Throwable m_exception = null;

    public LocationMoveAsyncTask(LocationMoveActivity activity, String oldLocation, String newLocation) {
        super();
        m_activity = activity;
        m_oldLocation = oldLocation;
        m_newLocation = newLocation;
    }

    /**
     * Only sets the flag: an entry already being moved completes, the preference is not updated,
     * and the null result makes onPostExecute finish with RESULT_CANCELED.
     */
    public void cancel() {
        m_cancel = true;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (m_cancel)
            return null;
        PowerManager.WakeLock wakeLock = null;

        try {
            PowerManager powerManager = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off during a long
            // copy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flickcancelWakeLock");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Bravazo.log("acquired wake lock");
            }
        } catch (Throwable t) {
            Bravazo.log("unable to get wake lock", t);
        }
        try {
            // The property is removed again in finally, whether the move succeeds, fails or is
            // cancelled.
            System.setProperty("flickcancel", "true");

            Thread.sleep(1000);

            String oldPrefix = SDKHelper.getStorageLocationPrefix(m_oldLocation);
            String newPrefix = SDKHelper.getStorageLocationPrefix(m_newLocation);

            // Both roots use the same relative layout, so each entry keeps its name under
            // newCache.
            File oldCache = new File(m_oldLocation + oldPrefix + Constants.LOG_TAG + "/files/");
            File newCache = new File(m_newLocation + newPrefix + Constants.LOG_TAG + "/files/");

            if (!newCache.exists()) {
                // When the directory can't be created, the error dialog runs on the UI thread;
                // setting m_exception makes onPostExecute return early, so only the dialog's OK
                // button finishes the activity, and the preference is left unchanged.
                if (!newCache.mkdirs()) {
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
                                    .title(R.string.title_error)
                                    .content("Unable to create directories at new location.  Is the location read only?")
                                    .positiveText(R.string.dialog_ok)
                                    .positiveFocus(true)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            m_activity.setResult(Activity.RESULT_CANCELED);
                                            m_activity.finish();
                                        }
                                    })
                                    .cancelable(false)
                                    .build();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                            dialog.show();
                        }
                    });
                    m_exception = new Exception("Unable to create directories at new location.");
                    return null;
                }
            }


            // list() yields null if oldCache is missing or unreadable; then nothing is moved but
            // the preference is still switched.
            String[] list = oldCache.list();
            int total = list != null ? list.length : 0;
            int index = 1;
            if (list != null) {
                for (String name : list) {
                    // Progress is 1-based and reported before the cancel check and the skip
                    // filter, so skipped entries still advance it, e.g. five entries report 1/5
                    // through 5/5.
                    m_activity.updateAlbumProgress(index++, total);
                    if (m_cancel)
                        return null;
                    // Entries starting with ALBUMS, IMAGES or CONTACTLIST, or named exactly
                    // CONTACT_, stay at the old location.
                    if (name != null && (name.startsWith("ALBUMS") || name.startsWith("IMAGES") || name.startsWith("CONTACTLIST") || name.equals("CONTACT_")))
                        continue;
                    File file = new File(oldCache, name);
                    File toFile = new File(newCache, name);
                    // For a top-level directory, each child updates the image progress and is
                    // moved by move(), which recurses into subdirectories.
                    if (file.isDirectory()) {
                        toFile.mkdirs();
                        String list2[] = file.list();
                        if (list2 != null) {
                            int total2 = list2.length;
                            int index2 = 1;
                            for (String name2 : list2) {
                                m_activity.updateImageProgress(index2++, total2);
                                if (m_cancel)
                                    return null;
                                move(new File(file, name2), new File(toFile, name2));
                            }
                        }
                        // The delete result is ignored; a directory that still holds anything is
                        // not removed.
                        file.delete();
                    } else {
                        move(file, toFile);
                    }
                }
            }

            // Reached only when every entry was handled without cancellation, so the preference
            // switches only after the files have moved.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_activity);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("storageLocation", m_newLocation);
            SDKHelper.commit(editor);
        } catch (final Throwable t) {
            // Any Throwable, including one propagated by move(), is stored, shown and logged, and
            // the preference is left unchanged.
            m_exception = t;
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
                            .title(R.string.title_error)
                            .content("An error occurred during the move: " + t.getLocalizedMessage())
                            .positiveText(R.string.dialog_ok)
                            .positiveFocus(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    m_activity.setResult(Activity.RESULT_CANCELED);
                                    m_activity.finish();
                                }
                            })
                            .cancelable(false)
                            .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                }
            });
            Bravazo.log("Exception during move", t);
            return null;
        } finally {
            System.getProperties().remove("flickcancel");
            if (wakeLock != null)
                wakeLock.release();
        }
        // A non-null result tells onPostExecute the move succeeded.
        return new Object();
    }

    /**
     * Directories are recreated and emptied recursively and then deleted; that delete fails
     * without notice if anything remains. A file is copied only when the destination doesn't
     * exist. FileNotFoundException is logged and swallowed, while any other error propagates to
     * doInBackground.
     */
    public void move(File fromFile, File toFile) throws Throwable {
        try {
            if (fromFile.isDirectory()) {
                toFile.mkdirs();
                String list2[] = fromFile.list();
                if (list2 != null) {
                    for (String name2 : list2) {
                        move(new File(fromFile, name2), new File(toFile, name2));
                    }
                }
                fromFile.delete();
            } else if (!toFile.exists()) {
                FileInputStream in = new FileInputStream(fromFile);
                FileOutputStream out = null;
                boolean copied = false;
                try {
                    out = new FileOutputStream(toFile);
                    byte[] buffer = new byte[8192];
                    int n = 0;
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    out.flush();
                    out.close();
                    copied = true;
                } finally {
                    try {
                        // After a partial copy the destination is closed and deleted so no
                        // truncated file remains; the input stream is closed in every case.
                        if (!copied) {
                            if (out != null)
                                out.close();
                            toFile.delete();
                        }
                    } finally {
                        in.close();
                    }
                }
                // The source is deleted only after a complete copy; the delete result is ignored.
                fromFile.delete();
            }
        } catch (FileNotFoundException e) {
            Bravazo.log("Move exception: ", e);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The error path was already handled by a dialog that finishes the activity.
        if (m_exception != null) {
            return;
        }
        if (result != null) {
            m_activity.setResult(Activity.RESULT_OK);
        } else {
            m_activity.setResult(Activity.RESULT_CANCELED);
        }
        m_activity.finish();
    }
}
