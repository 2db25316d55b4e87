/*
 * Screensaver that launches GalleryActivity as a delayed multi-album slideshow for the saved
 * account, then finishes itself about a second later. onAttachedToWindow ends the dream at once
 * for users who are not entitled; otherwise it builds a full-screen, bright, non-interactive
 * window with a transparent background. onDreamingStarted holds a 60 s wake lock while it resets
 * static video state, builds the album and intent extras from session and preference values, and
 * starts the activity. Without a saved account it shows a toast instead.
 */
package com.bravazo.dropfolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.dropfolio.tasks.PlayVideoTask;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.SharedConstants;

public class DreamService extends android.service.dreams.DreamService
{
    /**
     * When true, the dream is not finished after the launch and no Amazon launch time is recorded.
     */
    public boolean mRestart = false;

    @Override
    public void onAttachedToWindow()
    {
        if (!IAP.isEntitled(this))
        {
            Bravazo.log("Dream service finish since not entitled");
            // The superclass call still runs before finish on the early exit.
            super.onAttachedToWindow();
            finish();
            return;

        }

        super.onAttachedToWindow();

        setContentView(R.layout.dream);
        findViewById(R.id.content).setKeepScreenOn(true);

        setScreenBright(true);

        // A non-interactive dream is ended by user input instead of receiving it.
        setInteractive(false);

        setFullscreen(true);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);


    }
    @Override
    public void onDreamingStarted()
    {
        PowerManager.WakeLock wakeLock = null;
        try
        {
            Context context = SharedConstants.APPLICATION_CONTEXT;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // These flags wake the screen dim and keep it on for a while after release. The 60000
            // ms timeout caps the hold, and finally releases it sooner.
            wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "WakeUpLock:");
            wakeLock.acquire(60000L);

            // Clears static video and gallery state left over from earlier playback before a new
            // gallery starts.
            PlayVideoTask.mActiveTask = null;
            VideoActivity.mShowingVideo = false;
            VideoActivity.sGalleryActivity = null;

            Account account = Account.restore(context);
            if (account != null)
            {
                Bravazo bravazo = Bravazo.getInstance(context, account);

                Intent intent = new Intent();

                // The album id defaults to "slideshow". A stored session path that is neither
                // empty nor a root becomes the id in encoded form, e.g. "a/b" becomes "a%2Fb", and
                // that album is also the multi-slideshow album.
                SnapAlbum album = new SnapAlbum();
                album.put("id", "slideshow");
                String slideshowPath = SDKHelper.getSessionString(context, "startingLocation", "");
                if (!slideshowPath.equals("") && !slideshowPath.equals("root") && !slideshowPath.contains("_root"))
                {
                    album.put("id", Uri.encode(slideshowPath));
                    album.put("path", slideshowPath);
                    intent.putExtra("multiSlideshowAlbum", album);
                }
                intent.putExtra("album", album);

                intent.putExtra("multiSlideshow", true);
                intent.putExtra("multiSlideshowDelayed", true);

                // A nonzero dreamscope replaces only the multi-slideshow album with the chosen
                // folder, whose id is stored encoded and whose path is decoded. The "album" extra
                // keeps the album set above.
                int scope = prefs.getInt("dreamscope", 0);
                if (scope != 0)
                {
                    String dreamAlbum = prefs.getString("dreamalbum", null);
                    album = new SnapAlbum();
                    album.put("id", dreamAlbum);
                    album.put("title", prefs.getString("dreamalbumtitle", ""));
                    album.put("path", Uri.decode(dreamAlbum));
                    album.put("type", "folder");

                    intent.putExtra("multiSlideshowAlbum", album);
                }
                // Clears any existing task so the gallery starts fresh in a new one.
                intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                intent.setClass(context, GalleryActivity.class);
                intent.putExtra("account", bravazo.getAccount());
                intent.putExtra("selection", 0);
                intent.putExtra("finish", true);
                intent.putExtra("daydream", true);

                // Entitlement is checked again here; without it nothing is launched.
                if (IAP.isEntitled(context))
                {
                    if (Constants.AMAZON_DEVICE)
                    {
                        if (!mRestart)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            // commit writes the launch time synchronously, and only on Amazon
                            // devices when not restarting.
                            editor.putLong("dream_launch", System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    IAP.incrementSlideshow(context);
                    context.startActivity(intent);
                }
            }
            else
            {
                Toast.makeText(context, getResources().getString(com.bravazo.sharedlibrary.R.string.screensaver_need_account), Toast.LENGTH_LONG).show();
            }
        }
        catch (Throwable e)
        {
            Bravazo.log("", e);
        }
        finally
        {
            if (!mRestart)
            {
                // The finish is posted one second later on the current thread's looper, after the
                // launch has been started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, 1000);
            }
            // Releasing in finally returns the lock on every path, including after an exception.
            if (wakeLock != null)
                wakeLock.release();
        }
    }
}
