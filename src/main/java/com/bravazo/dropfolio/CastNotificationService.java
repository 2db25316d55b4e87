package com.bravazo.dropfolio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while casting: a notification with the cast controls, kept up to date through its
 * Listener, which CastActivity calls.
 */
public class CastNotificationService extends Service
{
	/**
	 * Told about the cast session by CastActivity (addCastListener).
	 */
	public interface Listener
	{
		/** The receiver app went away; errorCode as Cast reports it. */
		void onApplicationDisconnected(int errorCode);

		/** The remote player's state changed; activity is the gallery casting, or null. */
		void onRemoteMediaPlayerStatusUpdated(GalleryActivity activity);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// SKELETON: post the cast notification, register as CastActivity's listener.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
