/*
 * Connects to a Cast receiver, serves the app's stored photos and videos to it over an embedded
 * HTTP server on the device's network address, and drives the receiver's remote media player. All
 * session state is held in static fields, so every subclass instance shares one session, and
 * router and Cast callbacks go to whichever activity was last stored in mActiveActivity. Selecting
 * a route leads to launchOnCastDevice, then an asynchronous GoogleApiClient connection, then
 * onConnected, which launches the receiver app; on success it creates the RemoteMediaPlayer,
 * starts the web server and calls castStarted. castImage and castVideo build URLs through getURL
 * and getVideoURL and only work after that sequence, while destroyCast is the single teardown
 * path. The saved route id and reconnect flag in default shared preferences let restoreConnection
 * reselect the route from a later activity.
 */
package com.bravazo.dropfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.NetworkUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.webserver.SimpleWebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CastActivity extends SnapCompatLockActivity 
{
	/**
	 * Static so the server outlives any single activity; startWebServer replaces it, stopWebServer
	 * clears it, and castImage does nothing while it is null.
	 */
	public static SimpleWebServer	mSimpleWebServer = null;
    private static final String PREF_ALLOW_CHROMECAST_BUTTON = "allowChromecastButton";
	
    /**
     * Controller for the currently cast video; castVideo sets it, several paths hide and null it,
     * and status updates keep it showing while playback is not IDLE.
     */
    protected static MediaController		mMediaController = null;
    
    /**
     * Written in onRouteSelected and read by restoreConnection; destroyCast clears it unless a
     * reconnect is pending.
     */
    private static final String 	PREF_ROUTE_ID = "SmugRouteId";
    /**
     * Set to true as soon as launchOnCastDevice starts connecting; destroyCast resets it to false
     * unless mWaitingForReconnect is true.
     */
    private static final String 	PREF_SHOULD_RECONNECT = "SmugShouldReconnect";

	/**
	 * Per-instance handler; it is created before onCreate's early return, so castImage can always
	 * post its delayed callback.
	 */
	private 	   Handler 				mHandler;

	/**
	 * Built once per process in onCreate and reused by every later activity.
	 */
	private static MediaRouter 									mMediaRouter;
	private static MediaRouteSelector 							mMediaRouteSelector;
	private static MediaRouter.Callback 						mMediaRouterCallback;
	private static CastDevice 									mSelectedDevice;
	private static GoogleApiClient 								mApiClient;
	private static RemoteMediaPlayer 							mRemoteMediaPlayer;
	/**
	 * Simplified mirror of the remote player's state, updated in onStatusUpdated and reset to IDLE
	 * on connect and on destroyCast.
	 */
	private static PlaybackState 								mPlayState = PlaybackState.IDLE;
	/**
	 * Per-instance listeners; each launchOnCastDevice call registers the calling instance's pair
	 * on the new client.
	 */
	ConnectionFailedListener 					mConnectionFailedListener = new ConnectionFailedListener();
	ConnectionCallbacks 							mConnectionCallbacks = new ConnectionCallbacks();
	/**
	 * Set by onConnectionSuspended; while true, destroyCast keeps the saved route, and the next
	 * onConnected rebuilds the session instead of launching.
	 */
	private static boolean 										mWaitingForReconnect;
	/**
	 * Taken from MediaInfo.getStreamDuration on each status update; castVideo resets it to 0 until
	 * the next update.
	 */
	private static long											mDuration = 0;
	
	/**
	 * Only one listener is held; addCastListener replaces any previous one.
	 */
	private static CastNotificationService.Listener				mListener;
	/**
	 * Set in onCreate and onResume, so router, Cast and status callbacks act on the most recently
	 * created or resumed activity, not on the one that registered them.
	 */
	private static CastActivity									mActiveActivity;
	/**
	 * Item last sent to the receiver; cleared when a video finishes or the session is destroyed.
	 */
	protected static SnapImage									mActiveCastImage;

	private static final String CAST_APP_ID = "ECF15B42";
	
	/**
	 * isPlaying treats BUFFERING as playing, so a buffering video still counts as active.
	 */
	public enum PlaybackState 
	{
		PLAYING,
		PAUSED,
		BUFFERING,
		IDLE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();

		// When Chromecast is unavailable, this returns before mActiveActivity is set or the router
		// is built; onResume still sets mActiveActivity later.
		if (!isChromecastAvailable())
			return;
		mActiveActivity = this;

		// The router, selector and callback are built only once per process, and getBaseContext()
		// inside the callback refers to the activity that first built them.
		if (mMediaRouter == null)
		{
			// Configure Cast device discovery
			mMediaRouter = MediaRouter.getInstance(getApplicationContext());
			mMediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(
							CastMediaControlIntent
									.categoryForCast(CAST_APP_ID)).build();

			mMediaRouterCallback = new MediaRouter.Callback() 
			{
				@Override
				public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) 
				{
					// The Cast device travels in the route's extras bundle.
					mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
					Analytics.logEvent("action_cast");
					Analytics.logTrialAction(CastActivity.this, "cast");
					String routeId = info.getId();

					Bravazo.log("CastActivity - onRouteSelected: " + routeId);
					// Persisting the route id lets restoreConnection pick the same receiver again
					// later.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					editor.putString(PREF_ROUTE_ID, routeId);
					editor.apply();

					// Starts the asynchronous connect chain that ends in
					// ConnectionCallbacks.onConnected.
					launchOnCastDevice();
				}

				@Override
				public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) 
				{
					Bravazo.log("CastActivity - onRouteUnselected: " + info.getId());

					// Teardown happens only if a session is connected and the unselected route is
					// a receiver for this app id.
					if (isCasting()
							&& info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) 
					{
						mActiveActivity.castVideoStopped(-1);
						destroyCast(getBaseContext());
					}
				}

				@Override
				public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) 
				{
					Bravazo.log("CastActivity - onRouteAdded: " + info.getId());
					if (info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)))
					{
						// Rebuilding the menu lets prepareCastButton show the cast icon once a
						// matching route exists.
						mActiveActivity.invalidateOptionsMenu();
					}
				}

				@Override
				public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) 
				{
					super.onRouteChanged(router, info);
					
					if (info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)))
					{
						mActiveActivity.invalidateOptionsMenu();
					}
				}
			};
		}
		// Runs on every onCreate, even when the router already existed, so each new activity can
		// resume a saved session.
		restoreConnection();
	}
	
    protected boolean isChromecastEnabled()
    {
    	return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(PREF_ALLOW_CHROMECAST_BUTTON, true);
    }
    
    protected boolean isChromecastAvailable()
    {
    	// Every condition must hold: the preference (default true), not an Amazon device, not a
    	// TV, Play services reporting SUCCESS, and a touch screen.
    	return (isChromecastEnabled() && !Constants.AMAZON_DEVICE && !SDKHelper.isTV(this) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && SDKHelper.hasTouchScreen(this));
    }
    
    protected boolean shouldUseCastMenu()
    {
    	return (isChromecastAvailable() && !Constants.SCREENSPACE);
    }
    
	public void restoreConnection()
	{
		// Nothing happens while a session is connected; otherwise both a saved route id and the
		// reconnect flag are required.
		if (!isCasting())
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String routeId = sp.getString(PREF_ROUTE_ID, null);
			boolean shouldReconnect = sp.getBoolean(PREF_SHOULD_RECONNECT, false);
			
			if (routeId != null && shouldReconnect)
			{
				Bravazo.log("CastActivity - try to reconnect route: " + routeId);
				// Only routes the router currently knows are matched, so a receiver not yet
				// discovered is not reconnected here.
				List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
				if (routes != null)
				{
					for (MediaRouter.RouteInfo route : routes)
					{
						if (routeId.equals(route.getId()) && route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)))
						{
							// Invokes the shared callback directly, which saves the id, logs
							// analytics and calls launchOnCastDevice just as a user selection
							// would.
							mMediaRouterCallback.onRouteSelected(mMediaRouter, route);
							mWaitingForReconnect = false;
						}
						
					}
				}
			}
		}
	}

	@Override
	protected void onPause() 
	{
		// Cleanup runs only when the activity is finishing, not when it is merely paused.
		if (isFinishing())
		{
			if (mMediaController != null)
			{
				mMediaController.hide();
				mMediaController = null;
				// The listener receives null only when a controller existed and a session is still
				// connected.
				if (isCasting() && mListener != null)
					mListener.onRemoteMediaPlayerStatusUpdated(null);
			}
			if (mMediaRouter != null)
				mMediaRouter.removeCallback(mMediaRouterCallback);
		}
		super.onPause();

		// With the "lock" preference, content is hidden while paused; onResume makes it visible
		// again.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
			this.getWindow().getDecorView().setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		mActiveActivity = this;
		
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
			this.getWindow().getDecorView().setVisibility(View.VISIBLE);

		// With the preference off, discovery callbacks are removed and the method stops before
		// registering them.
		if (!isChromecastEnabled())
		{
			if (mMediaRouter != null && mMediaRouterCallback != null)
			{
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
			return;
		}
		
		// Discovery is registered only on Wi-Fi, and this runs on every resume.
		if (mMediaRouter != null && SDKHelper.isWIFI(this)) 
		{
			// Register the MediaRouteButton selector with the Cast SDK - only do
			// this when WIFI is available
			Bravazo.log("resume " + getClass().getName());
			mMediaRouter.addCallback(mMediaRouteSelector,
					mMediaRouterCallback,
					MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		}
	}

	public void launchOnCastDevice() 
	{
		// Options bind the selected device to this instance's Cast listener.
		Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
				.builder(mSelectedDevice, mCastClientListener);
		mApiClient = new GoogleApiClient.Builder(this)
				.addApi(Cast.API, apiOptionsBuilder.build())
				.addConnectionCallbacks(mConnectionCallbacks)
				.addOnConnectionFailedListener(mConnectionFailedListener)
				.build();
		
		// connect() is asynchronous; the result arrives in ConnectionCallbacks or
		// ConnectionFailedListener.
		mApiClient.connect();

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		// The reconnect flag is saved before the connection succeeds; a failure reaches
		// destroyCast, which clears it unless a reconnect is pending.
		editor.putBoolean(PREF_SHOULD_RECONNECT, true);
		editor.apply();
		
		Analytics.logEvent("cast_connect");
	}

	/**
	 * Static teardown shared by every failure and disconnect path: preferences, receiver app and
	 * client, router selection, web server, static fields, then the notification service.
	 */
	public static void destroyCast(Context context) 
	{
		Bravazo.log("CastActivity - destroyCast()");
		// While waiting for a reconnect, the saved route and flag are kept so restoreConnection
		// can use them after onConnected.
		if (!mWaitingForReconnect)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean(PREF_SHOULD_RECONNECT, false);
			editor.putString(PREF_ROUTE_ID, null);
			editor.apply();
		}
		
		if (mApiClient != null) 
		{
			if (mApiClient != null && mApiClient.isConnected()) 
			{
				// The receiver app is stopped while the client is still connected, before
				// disconnect().
				Cast.CastApi.stopApplication(mApiClient);

				mApiClient.disconnect();
				if (mMediaRouter != null)
					mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
			}
			mApiClient = null;
		}
		stopWebServer();
		mRemoteMediaPlayer = null;
		mSelectedDevice = null;
		mMediaController = null;
		mActiveCastImage = null;
		mPlayState = PlaybackState.IDLE;
		stopNotificationService(context);
	}

	public static void addCastListener(CastNotificationService.Listener listerner)
	{
		mListener = listerner;
	}

	public static void removeCastListener()
	{
		mListener = null;
	}

	/**
	 * Returns true only when startService returned a component; any Throwable it raises is logged
	 * and gives false.
	 */
	private static boolean startNotificationService(Context context)
	{
	    Bravazo.log("CastActivity - start notification service");
		Intent serviceIntent = new Intent(context, CastNotificationService.class);
        serviceIntent.setPackage(context.getPackageName());
        ComponentName cName = null;
        try 
        {
            cName = context.startService(serviceIntent);
        } 
        catch (Throwable e) 
        {
        	Bravazo.log("",  e);
        }
		return (cName != null);
	}

	private static void stopNotificationService(Context context)
	{
	    Bravazo.log("CastActivity - stop notification service");
		Intent serviceIntent = new Intent(context, CastNotificationService.class);
		context.stopService(serviceIntent);
	}

	/**
	 * Returns null when no player exists, for example before launch succeeds or after destroyCast.
	 */
	public static MediaInfo getRemoteMediaInformation()
	{
		if (mRemoteMediaPlayer != null)
		{
			Bravazo.log("CastActivity - getMediaInfo");
			return mRemoteMediaPlayer.getMediaInfo();
		}
		return null;
	}

	/**
	 * Created per instance but attached to a client only in launchOnCastDevice.
	 */
	Cast.Listener mCastClientListener = new Cast.Listener() 
	{
		@Override
		public void onApplicationStatusChanged() 
		{
			// The status lookup is only for logging, so any failure is swallowed.
			try
			{
				if (mApiClient != null)
					Bravazo.log("CastActivity - onApplicationStatusChanged: "+ Cast.CastApi.getApplicationStatus(mApiClient));
			}
			catch (Throwable e)
			{
			}
		}

		@Override
		public void onApplicationDisconnected(int errorCode) 
		{
			Bravazo.log("CastActivity - onApplicationDisconnected: " + errorCode);
			// The listener is notified first, then the active activity, then the whole session is
			// torn down.
			if (mListener != null)
				mListener.onApplicationDisconnected(errorCode);
			mActiveActivity.castVideoStopped(-1);
			destroyCast(getBaseContext());
		}

		@Override
		public void onVolumeChanged() 
		{
		}
	};

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener 
	{
		@Override
		public void onConnectionFailed(ConnectionResult result) 
		{
			Bravazo.log("CastActivity - onConnectionFailed: " + result.getErrorCode());
			// A failed connection gets the same teardown as a receiver disconnect.
			mActiveActivity.castVideoStopped(-1);
			destroyCast(getBaseContext());
		}
	}

	private class ConnectionCallbacks 
						implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle connectionHint) 
		{
			// Runs on every connection, including reconnects after a suspension, and starts the
			// notification service each time.
			mPlayState = PlaybackState.IDLE;
			startNotificationService(getBaseContext());
			// After a suspension the old session is torn down while the flag is still true, so
			// destroyCast keeps the saved route; only then is the flag cleared and
			// restoreConnection builds a new client.
			if (mWaitingForReconnect)
			{
				Bravazo.log("CastActivity - mWaitingForReconnect was true");

				destroyCast(mActiveActivity);
				mActiveActivity.castVideoStopped(-1);
				mWaitingForReconnect = false;
				restoreConnection();
			} 
			else {
				try 
				{
					Bravazo.log("CastActivity - onConnected, launching " + CAST_APP_ID);
					
					// With relaunchIfRunning false, a receiver app that is already running is
					// joined rather than restarted.
					Cast.CastApi.launchApplication(mApiClient, CAST_APP_ID, false)
							.setResultCallback(
									new ResultCallback<Cast.ApplicationConnectionResult>() 
									{
										@Override
										public void onResult(Cast.ApplicationConnectionResult result) 
										{
											Status status = result.getStatus();
	
											Bravazo.log("CastActivity - ResultCallback.onResult: " + status);
											if (status.isSuccess()) 
											{
												// A new player is created for each successful
												// launch.
												mRemoteMediaPlayer = new RemoteMediaPlayer();
												Bravazo.log("CastActivity - creating new remote media player: " + mRemoteMediaPlayer.hashCode());
												// Set the listener to recieve events asynchronously
												mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() 
												{
													@Override
													public void onStatusUpdated() 
													{
														// destroyCast may null the player before queued
														// status updates arrive.
														if (mRemoteMediaPlayer != null)
														{
															MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
															if (mediaStatus != null)
															{
																int state = mediaStatus.getPlayerState();
																String curStatus = "";
																// This string is used only for the log line below.
																switch (state) 
																{
																case MediaStatus.PLAYER_STATE_BUFFERING:
																	curStatus = "Buffering";
																	break;
																case MediaStatus.PLAYER_STATE_IDLE:
																	curStatus = "Idle";
																	break;
																case MediaStatus.PLAYER_STATE_PAUSED:
																	curStatus = "Paused";
																	break;
																case MediaStatus.PLAYER_STATE_PLAYING:
																	curStatus = "Playing";
																	break;
																case MediaStatus.PLAYER_STATE_UNKNOWN:
																	curStatus = "Unknown";
																	break;
																}
																Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdated: " + curStatus);
															}
															else
															{
																Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdate has null status!");
															}
															
															if (mediaStatus != null) 
															{
																if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) 
																{
																	mPlayState = PlaybackState.PLAYING;
																}
																else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) 
																{
																	mPlayState = PlaybackState.PAUSED;
																}
																else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) 
																{
																	mPlayState = PlaybackState.BUFFERING;
																}
																else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
																{
																	// IDLE ends the cast only after playing or paused
																	// and with reason FINISHED; for example, a video
																	// that plays to its end clears the image and calls
																	// castVideoStopped(-1), while other idle reasons
																	// keep the previous state.
																	if ((isPlaying() || isPaused()) && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
																	{
																		mPlayState = PlaybackState.IDLE;
																		mActiveCastImage = null;
																		mActiveActivity.castVideoStopped(-1);
																	}
																}
															}
															
															MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
															if (mediaInfo != null)
																mDuration = mediaInfo.getStreamDuration();
															
															// Integer.MAX_VALUE keeps the controller shown;
															// failures are ignored because showing it is
															// cosmetic.
															if (mMediaController != null && mPlayState != PlaybackState.IDLE) 
															{
																try
																{
																	mMediaController.show(Integer.MAX_VALUE);
																}
																catch (Throwable t)
																{
																	
																}
															}
															
															if (mListener != null)
															{
																// The listener receives the active activity only
																// when it is a GalleryActivity, otherwise null.
																if (mActiveActivity instanceof GalleryActivity)
																{
																	mListener.onRemoteMediaPlayerStatusUpdated((GalleryActivity) mActiveActivity);
																}
																else
																{
																	mListener.onRemoteMediaPlayerStatusUpdated(null);
																}
															}
														}
													}
												});
	
												try {
													Bravazo.log("CastActivity - starting web server");
													// The server must run before any media URL is built;
													// getURL returns null without it.
													startWebServer();

													// Set the listener to recieve events asynchronously
													Cast.CastApi.setMessageReceivedCallbacks(mApiClient,
															mRemoteMediaPlayer.getNamespace(),
															mRemoteMediaPlayer);
													
													// The subclass hook runs only after the server and
													// media channel are ready.
													mActiveActivity.castStarted();
	
												} 
												catch (Throwable e) 
												{
													// Any failure here tears down the whole session.
													Bravazo.log("CastActivity - media channel", e);
													destroyCast(getBaseContext());
												}
											} 
											else 
											{
												// A failed launch tears down the session and clears
												// the saved route unless a reconnect is pending.
												destroyCast(getBaseContext());
											}
										}
									});
				} 
				catch (Exception e) 
				{
					Bravazo.log("CastActivity - Failed to launch application", e);
				}
			}
		}
	
		@Override
		public void onConnectionSuspended(int cause) 
		{
			Bravazo.log("CastActivity - onConnectionSuspended: " + cause);
			// The next onConnected sees this flag and rebuilds the session; the controller is
			// dropped now.
			mWaitingForReconnect = true;
			if (mMediaController != null)
			{
				mMediaController.hide();
				mMediaController = null;
			}
		}
	}
	
	/**
	 * Requires the server, a device, a connected client, an album and an image; otherwise it only
	 * hides the controller and returns.
	 */
	public void castImage(SnapAlbum album, SnapImage image)
	{
		if (mMediaController != null)
		{
			mMediaController.hide();
			mMediaController = null;
		}
		
		if (mSimpleWebServer != null && mSelectedDevice != null && mApiClient != null && mApiClient.isConnected() && album != null && image != null) 
		{
			MediaMetadata mediaMetadata = new MediaMetadata(
					MediaMetadata.MEDIA_TYPE_PHOTO);
	
			// The description is the default caption; in a gallery slideshow the album title or
			// the file name replaces it, and the album title wins when both preferences are set.
			String caption = (String) image.get("description");
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (this instanceof GalleryActivity && ((GalleryActivity) this).isSlideshow())
			{
				if (sp.getBoolean("slideshowAlbumTitle", false))
				{
					caption = (String) album.get("title");
				}
				else if (sp.getBoolean("slideshowFilename", false))
				{
					caption = (String) image.get("name");
				}
			}
			
			// Blank captions set no title; newlines become <br/> so Html.fromHtml keeps line
			// breaks, and its U+FFFC object placeholders become spaces.
			if (caption != null && !caption.trim().equals(""))
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, Html.fromHtml(caption.replaceAll("\n", "<br/>")).toString().replace('\uFFFC', ' '));
			try
			{
				String imageUrl = getURL(album, image);
				MediaInfo mediaInfo = new MediaInfo.Builder(imageUrl)
						.setContentType("image/jpeg") 
						.setStreamType(MediaInfo.STREAM_TYPE_NONE)
						.setMetadata(mediaMetadata).build();
	
				Bravazo.log("CastActivity - casting photo: " + imageUrl);
				mRemoteMediaPlayer.load(mApiClient, mediaInfo, true);
				
				// castImageLoaded fires after a fixed 1000 ms, not on load completion, on
				// whichever activity is active at that time.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mActiveActivity.castImageLoaded();
					}
				}, 1000);
				
				// Recorded after the load is requested; an exception above leaves the previous
				// value.
				mActiveCastImage = image;
			}
			catch (Throwable t)
			{
				Bravazo.log("CastActivity - Problem casting image", t);
			}
		}
	}

	/**
	 * Unlike castImage, this stores the controller even when not connected, and image must be
	 * non-null because its description is read at once.
	 */
	public void castVideo(MediaController controller, String url, SnapAlbum album, SnapImage image, long index) {
		if (mMediaController != null)
			mMediaController.hide();
		
		mMediaController = controller;
		
		if (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected()) 
		{
			MediaMetadata mediaMetadata = new MediaMetadata(
					MediaMetadata.MEDIA_TYPE_MOVIE);
	
			String caption = (String) image.get("description");
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Captions are used only with the slideshowCaptions preference; otherwise the title is
			// a single space.
			if (sp.getBoolean("slideshowCaptions", false) && caption != null && !caption.trim().equals(""))
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, Html.fromHtml(caption.replaceAll("\n", "<br/>")).toString().replace('\uFFFC', ' '));
			else
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, " ");
			
			// Local videos are rewritten to a URL on the embedded server; others keep the given
			// url.
			url = getVideoURL(image, url);

			// Duration reads 0 until the next status update supplies the new stream's length.
			mDuration = 0;
			
			MediaInfo mediaInfo = new MediaInfo.Builder(fixCastUrl(url, true))
					.setContentType("video/mp4") 
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(mediaMetadata).build();
			try
			{
				String imageUrl = getURL(album, image);
				// The poster image is loaded first with the same metadata, then the video; index
				// is passed as the load's start position.
				MediaInfo imageInfo = new MediaInfo.Builder(imageUrl)
						.setContentType("image/jpeg") 
						.setStreamType(MediaInfo.STREAM_TYPE_NONE)
						.setMetadata(mediaMetadata).build();
	
				mRemoteMediaPlayer.load(mApiClient, imageInfo, true);
				Bravazo.log("CastActivity - casting video: " + url);
				mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, index).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() 
				{
					@Override
					public void onResult(RemoteMediaPlayer.MediaChannelResult result) 
					{
						// A failed video load is only logged; state is left unchanged.
						if (!result.getStatus().isSuccess()) 
						{
							Bravazo.log("CastActivity - Unable to load video " + result.getStatus().toString());
						}
					}
				});
				mActiveCastImage = image;
			}
			catch (Throwable t)
			{
				Bravazo.log("CastActivity - Problem casting video", t);
			}
		}
	}

	public static String getDeviceName() 
	{
		if (mSelectedDevice != null)
			return mSelectedDevice.getFriendlyName();
		
		// Empty string when no device is selected.
		return "";
	}

	public static boolean isPlaying() 
	{
		return (mPlayState == PlaybackState.BUFFERING || mPlayState == PlaybackState.PLAYING);
	}

	public static boolean isPaused() 
	{
		return (mPlayState == PlaybackState.PAUSED);
	}

	/**
	 * Without a player this does nothing remote but still reshows the controller; errors are
	 * logged.
	 */
	public static void castPlay() 
	{
		try {
			if (mRemoteMediaPlayer != null) 
			{
				Bravazo.log("CastActivity - castPlay");
				mRemoteMediaPlayer.play(mApiClient);
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - Play error", t);
		}
		if (mMediaController != null)
		{
			try
			{
				mMediaController.show(Integer.MAX_VALUE);
			}
			catch (Throwable t)
			{
				
			}
		}
	}

	public static void castPause() {
		try {
			if (mRemoteMediaPlayer != null) 
			{
				Bravazo.log("CastActivity - castPause");
				mRemoteMediaPlayer.pause(mApiClient);
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - Pause error", t);
		}
		if (mMediaController != null)
		{
			try
			{
				mMediaController.show(Integer.MAX_VALUE);
			}
			catch (Throwable t)
			{
				
			}
		}
	}

	/**
	 * Position is passed straight to the remote player's seek.
	 */
	public static void seek(long ms) 
	{
		try {
			if (mRemoteMediaPlayer != null) 
			{
				Bravazo.log("CastActivity - seek");
				mRemoteMediaPlayer.seek(mApiClient, ms);
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - seek error", t);
		}
		if (mMediaController != null)
		{
			try
			{
				mMediaController.show(Integer.MAX_VALUE);
			}
			catch (Throwable t)
			{
				
			}
		}
	}
	
	public static long getDuration() 
	{
		return mDuration;
	}
	
	/**
	 * Approximate position from the player; 0 when there is no player or the call fails.
	 */
	public static long getStreamPosition() 
	{
		long pos = 0;
		try {
			if (mRemoteMediaPlayer != null) 
			{
				Bravazo.log("CastActivity - getStreamPosition");

				pos = mRemoteMediaPlayer.getApproximateStreamPosition();
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - getStreamPosition Error", t);
		}
		
		return pos;
	}
	
	/**
	 * Hides the item when the preference is off or onCreate never built the selector; the item's
	 * action view must be a MediaRouteButton.
	 */
	public void createCastButton(Menu menu)
	{
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_chromecast);
		
		if (mediaRouteMenuItem != null)
		{
			if (!isChromecastEnabled() || mMediaRouteSelector == null)
				mediaRouteMenuItem.setVisible(false);
			else
			{
		        MediaRouteButton mediaRouter = (MediaRouteButton)mediaRouteMenuItem.getActionView();     
		        if (mediaRouter != null)
		        	mediaRouter.setRouteSelector(mMediaRouteSelector);
		        else
		        	mediaRouteMenuItem.setVisible(false);
			}
		}
	}
	
	/**
	 * The icon is visible only when at least one known route supports this app id.
	 */
	void prepareCastButton(Menu menu)
	{
		boolean enableIcon = false;
		if (isChromecastEnabled() && mMediaRouter != null)
		{
			List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
			if (null != routes)
			{
		       for (MediaRouter.RouteInfo route : routes)
		       {
		            if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) 
		            {
		                enableIcon = true;
		                break;
		            }
		       }
			}
		}
		MenuItem castItem = menu.findItem(R.id.menu_chromecast);
		if (castItem != null)
			castItem.setVisible(enableIcon);
	}

	/**
	 * Casting requires a selected device and a connected client; a suspended connection counts as
	 * not casting.
	 */
	public static boolean isCasting() 
	{
		if (mSelectedDevice == null || mApiClient == null || !mApiClient.isConnected())
			return false;
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// While casting, volume keys change receiver volume in steps of 0.05 clamped to 0..1, e.g.
		// 0.97 + 0.05 = 1.02 becomes 1; mute sets 0 and then falls through to super.
		if (isCasting())
		{
			try
			{				
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				{
				    double volume = Cast.CastApi.getVolume(mApiClient) + 0.05;
				    if (volume > 1)
				    {
					   volume = 1;
				    
				    }
				    Cast.CastApi.setVolume(mApiClient, volume);
				    return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				{
				    double volume = Cast.CastApi.getVolume(mApiClient) - 0.05;
				    if (volume < 0)
				    {
					   volume = 0;
				    
				    }
				    Cast.CastApi.setVolume(mApiClient, volume);
				    return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
				{
				    Cast.CastApi.setVolume(mApiClient, 0);
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("CastActivity - Problem setting volume", t);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Percent-encodes only the listed characters, e.g. "a,b" becomes "a%2Cb"; '%' itself is left
	 * alone and null returns null.
	 */
	public static String cleanURL(String url)
	{
		if (url == null)
			return null;
		
		return url.replace("^", "%5E").replace("\\", "%5C").replace(",", "%2C").replace("|", "%7C").replace("`", "%60").replace("<", "%3C").replace(">", "%3E");
	}

	public static void startWebServer()
	{
		// The host is the device's network address, so the receiver must reach the phone on the
		// same network.
		String host = getIPAddress(mActiveActivity, true);
		String port = "25446";
		boolean quiet = Constants.DEBUG;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActiveActivity);
		
		List<File> roots = new ArrayList<File>();
		File home = SDKHelper.getPhotoStorageRoot(mActiveActivity);
		File offlineHome = SDKHelper.getOfflinePhotoStorageRoot(mActiveActivity);

		Map<String, String> flags = new HashMap<String, String>();
		flags.put("host", host);
		flags.put("port", port);
		flags.put("quiet", String.valueOf(quiet));
		flags.put("home", home.getAbsolutePath());

		// The offline root is added only when it differs from the main photo root, so the same
		// directory is never listed twice.
		roots.add(home);
		if (!home.equals(offlineHome))
			roots.add(offlineHome);

		// Any previous server is stopped before the new one is created on the same port.
		if (mSimpleWebServer != null)
			stopWebServer();
		
		mSimpleWebServer = new SimpleWebServer(host, Integer.parseInt(port), roots, quiet);
		try 
		{
			mSimpleWebServer.start();
			Bravazo.log("CastActivity - server started on " + host);
		} 
		catch (Throwable e)
		{
			// A start failure is only logged.
			Bravazo.log("CastActivity - Couldn't start server", e);
		}
	}
	
	public static void stopWebServer() 
	{
		if (mSimpleWebServer != null) 
		{
			Bravazo.log("CastActivity - stopping server...");
			mSimpleWebServer.stop();
			mSimpleWebServer = null;
		}
	}

	public String getURL(SnapAlbum album, SnapImage image) 
	{
		String imageUrl = null;
		if (mSimpleWebServer != null) 
		{
			int port = mSimpleWebServer.getListeningPort();
			String host = getIPAddress(this, true);
			String val = (String) image.get("id");
			if (val.endsWith(".jpg"))
				val = val.substring(0, val.lastIndexOf('.'));
			val += ".jpg";
			val = SDKHelper.getIDFilename(this, val);
			val = PhotoUtils.conformFilename(val, image.m_data, false);
			imageUrl = "http://" + host + ":" + port + "/." + Uri.encode(SDKHelper.getIDFilename(this, (String) album.get("id"))) + "/." + Uri.encode(SDKHelper.getIDFilename(this, (String) image.get("id"))) + "/" + Uri.encode(val);
		}
		return imageUrl;
	}
	
	/**
	 * Only items of type "video" with local data and a running server are rewritten; the server is
	 * told the URI, which then becomes the request path.
	 */
	public String getVideoURL(SnapImage image, String originalUrl) 
	{
		String url = originalUrl;
		if ("video" .equals(image.get("type")))
		{
			if (mSimpleWebServer != null) 
			{
				int port = mSimpleWebServer.getListeningPort();
				String host = getIPAddress(this, true);
				String val = (String) image.get("id");
				
				if (PhotoUtils.isLocal(image.m_data))
				{
					mSimpleWebServer.setCastUri(PhotoUtils.uri(image.m_data));
					url = "http://" + host + ":" + port + "/" + Uri.encode(PhotoUtils.uri(image.m_data));
				}
			}
		}

		return url;
	}

	public static String getIPAddress(Context mContext, boolean useIPv4) 
	{
		return NetworkUtils.getDeviceIPAddress(mContext);
	}

	private static final String fixCastUrl(String url, boolean doEncode)
    {
		return url;
    }
	/**
	 * Called on the active activity once the receiver app, web server and media channel are ready.
	 */
	public abstract void castStarted();
	
	/**
	 * Hook run about one second after castImage requests a load; empty by default.
	 */
	public void castImageLoaded()
	{
	}
	
	/**
	 * Every teardown path in this class calls it with -1; empty by default.
	 */
	public void castVideoStopped(int index)
	{
	}
	
	public void castLogo()
	{
	}

	/**
	 * The current layout must contain R.id.sort_title, or findViewById returns null and
	 * setTypeface throws.
	 */
	public void updateScrollIndexLayout(String text)
	{
		TextView textView = (TextView) findViewById(R.id.sort_title);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setText(text);
	}
}
