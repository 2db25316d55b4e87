package com.bravazo.sharedlibrary

import android.app.Activity

object WhatsNew {
    /**
     * Shows the notes of the versions after the last one this install saw ("whatsnew"), from
     * firstVersion up to currentVersion, then records currentVersion.
     */
    @JvmStatic
    fun show(activity: Activity, firstVersion: Int, currentVersion: Int) {
        // SKELETON: the notes dialog.
        TODO("SKELETON")
    }
}
