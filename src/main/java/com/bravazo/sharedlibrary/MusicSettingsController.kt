package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * The music rows of the music settings screen: source, folder per source, and the pickers they
 * open. Writes the settings MusicUtils reads.
 */
// SKELETON: the rows and pickers.
class MusicSettingsController(private val activity: Activity, private val host: ProviderHost) {

    /**
     * The screen opens the folder picker of a service source; its result comes back through
     * handleProviderResult.
     */
    interface ProviderHost {
        fun launchProviderFolderPicker(serviceName: String)
    }

    /** Wires the music rows of the screen. */
    fun bind() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Shows the current settings in the rows again. */
    fun refresh() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Handles the result of a picker this controller started; false for any other request. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // SKELETON
        TODO("SKELETON")
    }

    /** Stores the folder picked for serviceName (data null: the picker was cancelled). */
    fun handleProviderResult(serviceName: String, data: Intent?) {
        // SKELETON
        TODO("SKELETON")
    }

    companion object {
        /** Moves music settings of older versions to the current keys before the rows read them. */
        @JvmStatic
        fun migrateBeforePreferenceInflation(context: Context) {
            // SKELETON
            TODO("SKELETON")
        }
    }
}
