/*
 * Runs a foreground service whose only job is to display a notification passed in by callers, with
 * static start and stop entry points. startService sends the notification in the intent, and
 * onStartCommand puts the service in the foreground and records itself in sInstance. mInstanceLock
 * guards sInstance and sStopPending, so a stopService call that arrives before onStartCommand is
 * remembered and applied there.
 */
package com.bravazo.dropfolio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bravazo.dropfolio.operations.Bravazo;

public class ForegroundService extends Service {
    /**
     * Set only after the service is in the foreground, and cleared on stop or destruction.
     */
    public static ForegroundService sInstance = null;
    public final static String INTENT_NOTIFICATION_ID = "notification.id";
    public final static String INTENT_NOTIFICATION = "notification";
    public static Object mInstanceLock = new Object();
    /**
     * True when stopService ran while no instance was registered yet.
     */
    private static boolean sStopPending = false;

    public ForegroundService() {
    }


    public static void startService(Context context, int notificationId, Notification notification) {

        Intent intent = new Intent(context, ForegroundService.class);
        intent.putExtra(INTENT_NOTIFICATION_ID, notificationId);
        intent.putExtra(INTENT_NOTIFICATION, notification);

        Bravazo.log("ForegroundService starting foreground service");
        synchronized (mInstanceLock) {
                // A new start cancels any stop recorded earlier.
                sStopPending = false;
                // From Android O onward this must use startForegroundService, which requires the
                // service to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(intent);
                else
                    context.startService(intent);
        }
    }

    public static void stopService() {
        synchronized (mInstanceLock) {
            Bravazo.log("ForegroundService stopping foreground: "+sInstance);
            // Stopping before onStartCommand has run is recorded, because sInstance is still
            // null, and onStartCommand then stops the service.
            if (sInstance != null) {
                try {
                    Bravazo.log("ForegroundService stopping foreground and service");
                    sInstance.stopForeground(true);
                    sInstance.stopSelf();
                }
                catch (Throwable t) {
                    Bravazo.log("",t);
                }
                sInstance = null;
            }
            else
                sStopPending = true;
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        synchronized (mInstanceLock) {
            Bravazo.log("ForegroundService onDestroy");
            sInstance = null;
            super.onDestroy();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing notification does nothing, and sInstance stays unset.
        if (intent != null) {
            // Without an id extra, the notification is shown with id 1.
            int id = intent.getIntExtra(INTENT_NOTIFICATION_ID, 1);
            Notification notification = intent.getParcelableExtra(INTENT_NOTIFICATION);
            if (notification != null) {
                synchronized (mInstanceLock) {
                    Bravazo.log("ForegroundService starting service: " + id);
                    // startForeground runs even when a stop is pending, so a service started with
                    // startForegroundService still makes that call before it stops itself.
                    startForeground(id, notification);
                    if (sStopPending) {
                        sStopPending = false;
                        stopForeground(true);
                        stopSelf();
                    }
                    else
                        sInstance = this;
                }
            }
        }
        return START_NOT_STICKY;    //do not restart
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; start intents are the only way to drive the service.
        return null;
    }
}
