/*
 * Copies or moves a batch of images into a target album on a background thread, then reloads the
 * target album's images and closes the calling activity with RESULT_OK. While the work runs it
 * holds a partial wake lock and, when the active network is Wi-Fi, a Wi-Fi lock; the finally block
 * releases both whatever the outcome. Progress text for each image is posted to the UI thread
 * through the caller's dialog. Errors are captured in m_exception during doInBackground and
 * reported by onPostExecute, which requires the activity to implement IProgress.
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
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapImageOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;

public class MoveAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
    /**
     * Written only by doInBackground: a UserException is kept as thrown, and any other Throwable
     * is wrapped as error_unexpected with the original as its cause. onPostExecute reads it once
     * the background work has finished.
     */
    private UserException m_exception = null;
    private Bravazo m_bravazo = null;
	private Activity m_activity = null;
	private MaterialDialog m_progress = null;
	/**
	 * True copies and false moves; this picks both the operation called for each image and the
	 * wording of the progress text.
	 */
	private boolean m_copy = true;
	private SnapAlbum m_original = null;
	private SnapAlbum m_target = null;
	/**
	 * Processed in array order; the array length is the "of N" figure in the progress text.
	 */
	private SnapImage[] m_images = null;
    /**
     * Both locks are held only while doInBackground runs and are set back to null when released.
     */
    private WifiManager.WifiLock m_wifiLock = null;
    private PowerManager.WakeLock m_wakeLock = null;
    
    public MoveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum original, SnapAlbum target, SnapImage[] images, final MaterialDialog progress, boolean copy)
    {
        m_activity = activity;
        m_bravazo = bravazo;
        m_original = original;
        m_target = target;
        m_images = images;
		m_progress = progress;
		m_copy = copy;
    }
    
    protected Object doInBackground(Object... params)
    {
        try
        {
    	   if (!isCancelled())
    	   {
    	       try
    	       {
    	           //also get a wakelock
    	           m_wakeLock = ((PowerManager)m_activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
    	           // A partial wake lock keeps the CPU running with the screen off, so a long
    	           // batch is not suspended midway.
    	           if (!m_wakeLock.isHeld())
    	           {
    	               m_wakeLock.acquire();
    	               Bravazo.log("acquired wake lock");
    	           }
    	           
    	           //if we are on wifi, make sure the transfer doesn't get dropped
    	           if (m_wifiLock == null || !m_wifiLock.isHeld())
    	           {
        	           ConnectivityManager cm = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                       NetworkInfo info = cm.getActiveNetworkInfo();
                       // A null NetworkInfo means there is no active network; no Wi-Fi lock is
                       // taken then, nor on mobile data.
                       if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
                       {
                           try
                           {
                               m_wifiLock = ((WifiManager)m_activity.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
                               if (!m_wifiLock.isHeld())
                               {
                                   m_wifiLock.acquire();
                                   Bravazo.log("acquired wifi lock");
                               }
                           }
                           catch (Throwable t)
                           {
                               // A failure here is only logged, and the transfer goes ahead
                               // without the Wi-Fi lock.
                               Bravazo.log("unable to get wifi lock");
                           }
                       }
                   }
    	       }
    	       catch (Throwable t)
    	       {
    	           // Failing to get either lock never stops the transfer; it runs without whatever
    	           // lock could not be taken.
    	           Bravazo.log("unable to get wake lock");
    	       }
        		// The counter starts at 1, so three images show "1 of 3", "2 of 3" and "3 of 3".
        		m_count = 1;
        		for (final SnapImage image :  m_images)
        		{
	                // The runnable runs later on the UI thread, after m_count may already have
	                // moved on, so it takes a final copy that matches the image posted at this
	                // point.
	                final int count = m_count;
	                m_activity.runOnUiThread(new Runnable()
	                {
	                    public void run()
	                    {
	                    	if (m_copy)
	                    		m_progress.setContent("Copying photo " + count + " of " + m_images.length + "...");
	                    	else
	                    		m_progress.setContent("Moving photo " + count + " of " + m_images.length + "...");
	                    }
	                });
	                // Each call works on the target album id and the image id. An exception leaves
	                // the loop: images already handled stay copied or moved, and the rest are
	                // skipped.
	                if (m_copy)
	                {
	                    SnapImageOperations.copy(m_activity, m_bravazo.getAccount(), (String)m_target.get("id"), (String)image.get("id"));
	                }
	                else
	                    SnapImageOperations.move(m_activity, m_bravazo.getAccount(), (String)m_target.get("id"), (String)image.get("id"));
	    			m_count++;
	    		}
	    		// Fetches the target album's images once every item has succeeded; this is skipped
	    		// when any item throws.
	    		m_bravazo.getImages(m_activity, m_target, 0, true, null);
    	   }
        }
        catch (UserException e)
        {
            m_exception = e;
        }
        catch (Throwable t)
        {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(t);
        }
		finally
		{
            // Releasing in finally means the locks do not outlive the task after an exception, and
            // nulling the fields stops a second release.
            try
            {
                //release wake lock
                if (m_wakeLock != null)
                {
                    m_wakeLock.release();
                    m_wakeLock = null;
                }
                
                //release wifi lock
                if (m_wifiLock != null)
                {
                    m_wifiLock.release();
                    m_wifiLock = null;
                }
            }
            catch (Throwable t)
            {
                Bravazo.log("unable to release wifi lock");
            }
		}
        return null;
    }

    /**
     * Incremented by the loop; the UI-thread runnables read a copy taken before each post.
     */
    private int m_count = 1;
    
    
    /**
     * Runs on the UI thread. Progress stops first, even if the task was cancelled.
     */
    protected void onPostExecute(Object result)
    {
    	((IProgress)m_activity).stopProgress();
        if (!isCancelled())
        {
            if (m_exception != null)
            {
                // A non-null message from exceptionMessage is shown as it is. Otherwise the dialog
                // shows the exception's own resource text, plus detail taken from its cause.
                String msg = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
                if (msg != null)
                {
                    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), msg);
                }
                else
                {
                    // The cause text falls back from the localized message to the plain message to
                    // toString(), so a cause with no message still shows its class.
                    String cause = null;
                    if ( m_exception.getCause() != null)
                    {
                        cause = m_exception.getCause().getLocalizedMessage();
                        if (cause == null)
                        {
                            cause = m_exception.getCause().getMessage();
                            if (cause == null)
                            {
                                cause = m_exception.getCause().toString();
                            }
                        }
                    
                    }
                    Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), cause);
                }
            }
            else
            {
                if (!isCancelled())
                {
                    // On success the refreshing notice is shown, and the activity finishes with
                    // RESULT_OK so its caller can reload.
                    Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
                    m_activity.setResult(Activity.RESULT_OK);
                    m_activity.finish();
                }
                 
            }
        }
    }
    
}
