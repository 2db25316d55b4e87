package com.bravazo.sharedlibrary.settings

import android.app.Activity

object DefaultSettings {
    /**
     * Puts every user setting back to its default. Sign-in, licence, purchase and trial data are
     * kept. True on success.
     */
    @JvmStatic
    fun restore(activity: Activity): Boolean {
        // SKELETON: reset the setting keys of the preference screens, keeping account, licence
        // and trial keys.
        TODO("SKELETON")
    }
}
