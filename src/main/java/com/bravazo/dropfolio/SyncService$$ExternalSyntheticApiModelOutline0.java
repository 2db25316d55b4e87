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

// Synthetic GEN class
public final /* synthetic */ class SyncService$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each method wraps one platform constructor or call. Call them only on API levels that have
     * the class, for example NotificationChannel from 26 and RuntimeShader from 33.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ HardwareRenderer m() {
        return new HardwareRenderer();
    }

    public static /* synthetic */ RenderNode m(String str) {
        return new RenderNode(str);
    }

    /**
     * Named m_2 because m(String) is already taken by the RenderNode wrapper.
     */
    public static /* synthetic */ RuntimeShader m_2(String str) {
        return new RuntimeShader(str);
    }

    public static /* synthetic */ Measure m(Number number, MeasureUnit measureUnit) {
        return new Measure(number, measureUnit);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        // Sets the field directly. The caller supplies a valid cutout mode.
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ void m(AnimatedViewPager animatedViewPager, boolean z) {
        animatedViewPager.setDefaultFocusHighlightEnabled(z);
    }

    /**
     * isInMultiWindowMode needs API 24 or later.
     */
    public static /* synthetic */ boolean m(SelectAlbumActivity selectAlbumActivity) {
        return selectAlbumActivity.isInMultiWindowMode();
    }

    public static /* synthetic */ boolean m(ThumbnailActivity thumbnailActivity) {
        return thumbnailActivity.isInMultiWindowMode();
    }

    public static /* synthetic */ void m$1() {
    }
}
