package com.bravazo.dropfolio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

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

	/** The notification's play/pause button. */
	static final String ACTION_TOGGLE = "com.bravazo.dropfolio.cast.TOGGLE";
	/** The notification's stop button: ends the cast session. */
	static final String ACTION_STOP = "com.bravazo.dropfolio.cast.STOP";

	private static final int NOTIFICATION_ID = 4201;

	private NotificationManager mNotificationManager;
	/** The album of the gallery casting, as last reported. */
	private String mAlbumTitle = null;

	private final Listener mListener = new Listener()
	{
		@Override
		public void onApplicationDisconnected(int errorCode)
		{
			stopSelf();
		}

		@Override
		public void onRemoteMediaPlayerStatusUpdated(GalleryActivity activity)
		{
			if (activity != null)
			{
				SnapAlbum album = activity.getAlbum();
				mAlbumTitle = album != null ? (String) album.get("title") : null;
			}
			updateNotification();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CastActivity.addCastListener(mListener);
	}

	/**
	 * Posts the notification (started by CastActivity on connecting) or runs one of its buttons.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// A button left over from a session that has ended only removes the notification.
		if (ACTION_STOP.equals(action) || (action != null && !CastActivity.isCasting()))
		{
			// destroyCast stops this service too.
			CastActivity.destroyCast(getApplicationContext());
			stopSelf();
			return START_NOT_STICKY;
		}
		if (ACTION_TOGGLE.equals(action))
		{
			if (CastActivity.isPlaying())
				CastActivity.castPause();
			else
				CastActivity.castPlay();
		}
		updateNotification();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		CastActivity.removeCastListener();
		mNotificationManager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * "Casting to <device>", with what is shown (the video's title or the gallery's album), a
	 * play/pause button while a video is loaded, and a stop button. A tap brings the app back.
	 */
	private void updateNotification()
	{
		String channel = CastNotificationService.class.getName();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(channel, getResources().getString(R.string.cast), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		String text = null;
		MediaInfo info = CastActivity.getRemoteMediaInformation();
		if (info != null && info.getMetadata() != null)
			text = info.getMetadata().getString(MediaMetadata.KEY_TITLE);
		if (text == null || text.trim().length() == 0)
			text = mAlbumTitle;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
				.setSmallIcon(R.drawable.casticon)
				.setContentTitle("Casting to " + CastActivity.getDeviceName())
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		if (text != null)
			builder.setContentText(text);

		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null)
		{
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, SDKHelper.getImmutable()));
		}
		if (CastActivity.isPlaying())
			builder.addAction(R.drawable.ic_pause, "Pause", action(ACTION_TOGGLE, 1));
		else if (CastActivity.isPaused())
			builder.addAction(R.drawable.ic_play_circle, "Play", action(ACTION_TOGGLE, 1));
		builder.addAction(R.drawable.ic_clear, "Stop casting", action(ACTION_STOP, 2));

		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent action(String action, int requestCode)
	{
		Intent intent = new Intent(this, CastNotificationService.class);
		intent.setAction(action);
		return PendingIntent.getService(this, requestCode, intent, SDKHelper.getImmutable());
	}
}
