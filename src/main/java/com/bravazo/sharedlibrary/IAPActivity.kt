package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The purchase screen: the offers of the store, restore, and the licence-server exchanges
 * (extras: "reminder" text of a trial reminder).
 */
// SKELETON: the purchase screen.
class IAPActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SKELETON: offers, purchase flow, restore.
    }

    companion object {
        /** Sends this install's licence data to the licence server. Blocks; call off the UI thread. */
        @JvmStatic
        fun sendLicenseData(context: Context) {
            // SKELETON
            TODO("SKELETON")
        }

        /** Asks the licence server to restore purchases for user. Blocks; call off the UI thread. */
        @JvmStatic
        fun sendRestore(activity: Activity, user: String?) {
            // SKELETON
            TODO("SKELETON")
        }
    }
}
