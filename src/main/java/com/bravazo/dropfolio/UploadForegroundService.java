/*
 * Keeps uploads running under a foreground notification. startService passes the notification id
 * and Notification in the intent, using startForegroundService on Android O and later.
 * onStartCommand calls startForeground and only then publishes the instance. stopService,
 * synchronized on the class, stops a published instance, or else sets sStopPending so
 * onStartCommand stops right after going foreground, which covers a stop requested before the
 * service has started.
 */
package com.bravazo.dropfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.dropfolio.operations.Bravazo;

public class UploadForegroundService extends Service
{
	public static final String INTENT_NOTIFICATION_ID = "notification.id";
	public static final String INTENT_NOTIFICATION = "notification";
	
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }
    /**
     * Set only after startForeground succeeds. When it is null, stopService defers the stop until
     * the service has started.
     */
    private static UploadForegroundService sInstance = null;
    private static volatile boolean sStopPending = false;

    public static void startService(Context context, int id, Notification notification) 
    {
    	
        Intent startIntent = new Intent(context, UploadForegroundService.class);
        startIntent.putExtra(INTENT_NOTIFICATION_ID, id);
        startIntent.putExtra(INTENT_NOTIFICATION, notification);

        Bravazo.log("UploadForegroundService starting upload foreground service");
        // Clears a stale stop request so a stop meant for an earlier run cannot end this one.
        sStopPending = false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        	context.startForegroundService(startIntent);
        else
        	context.startService(startIntent);
    }

    public static synchronized void stopService() 
    {
    	Bravazo.log("UploadForegroundService stopping foreground: " + sInstance);
    	if (sInstance != null)
    	{
    		try
    		{
    			Bravazo.log("UploadForegroundService stopping foreground and service");
    			sInstance.stopForeground(true);
    			sInstance.stopSelf();
    		}
    		catch (Throwable ignore) {}
    		sInstance = null;
    	}
    	else
    		sStopPending = true;
    }
   
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
    	Bravazo.log("UploadForegroundService onDestroy");
    	// Once destroyed, a later stopService call only sets the pending flag.
    	sInstance = null;
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) 
        {
        	final int id = intent.getIntExtra(INTENT_NOTIFICATION_ID, 1);
        	final Notification notification = intent.getParcelableExtra(INTENT_NOTIFICATION);
        	
        	// Without a notification the service never goes foreground or publishes itself, so a
        	// pending stop stays pending.
        	if (notification != null)
        	{
        		startForeground(id, notification);
        		synchronized (UploadForegroundService.class)
        		{
        			sInstance = this;
        			if (sStopPending)
        			{
        				sStopPending = false;
        				// The class lock is reentrant, so this synchronized call can run while the
        				// lock is already held.
        				stopService();
        			}
        		}
        	}
        }
		return Service.START_NOT_STICKY;
	}
}
