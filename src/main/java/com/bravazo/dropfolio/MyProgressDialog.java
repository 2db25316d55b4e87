/*
 * Builds and immediately shows a non-cancelable Material dialog whose title is always the app name
 * and whose body is the given message. The message is dimmed and the window has a rounded-corner
 * background. The caller keeps the returned dialog and must dismiss it.
 */
package com.bravazo.dropfolio;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyProgressDialog {
    public static MaterialDialog show(Context context, CharSequence title, CharSequence msg, boolean isCircular, boolean canBeCancelled) {
        MaterialDialog dlg = new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content(msg)
                .cancelable(false)
                .build();
        dlg.getTitleView().setTextAppearance(R.style.TitleTextAppearance);
        dlg.getTitleView().setFocusable(false);
        dlg.getContentView().setAlpha(.6f);

        dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
        dlg.show();

        return dlg;
    }
}
