/*
 * Static helpers that each build one platform object or make one platform call and hand back the
 * result, so callers reach these APIs through one method each; the helpers keep no state.
 */
package com.bravazo.dropfolio;

import android.app.NotificationChannel;
import android.graphics.HardwareRenderer;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.media.AudioFocusRequest;
import android.view.WindowManager;

import com.bravazo.sharedlibrary.AnimatedViewPager;

public final class PlatformApiCalls {
    /**
     * importance takes one of the NotificationManager IMPORTANCE_ constants; the channel only
     * takes effect once registered with the NotificationManager.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static HardwareRenderer newHardwareRenderer() {
        return new HardwareRenderer();
    }

    public static RenderNode newRenderNode(String name) {
        return new RenderNode(name);
    }

    public static RuntimeShader newRuntimeShader(String sksl) {
        return new RuntimeShader(sksl);
    }

    public static Measure newMeasure(Number number, MeasureUnit measureUnit) {
        return new Measure(number, measureUnit);
    }

    /**
     * focusGain is one of the AudioManager AUDIOFOCUS_GAIN values; build() must still be called on
     * the builder before a request exists.
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void m_3() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        // Only sets the field; the window sees the new mode once these params are applied to it.
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    public static void setDefaultFocusHighlightEnabled(AnimatedViewPager animatedViewPager, boolean enabled) {
        animatedViewPager.setDefaultFocusHighlightEnabled(enabled);
    }

    /**
     * Asks whether the activity now shares the screen with another window; the overload below does
     * the same for the thumbnail screen.
     */
    public static boolean isInMultiWindowMode(SelectAlbumActivity selectAlbumActivity) {
        return selectAlbumActivity.isInMultiWindowMode();
    }

    public static boolean isInMultiWindowMode(ThumbnailActivity thumbnailActivity) {
        return thumbnailActivity.isInMultiWindowMode();
    }

    public static void m$1() {
    }
}
