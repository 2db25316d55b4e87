package com.bravazo.sharedlibrary

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticUtils {
    /**
     * Sets up crash reporting for application and tags its reports with the app's letter (e.g.
     * "D"). The default FirebaseApp is made here from the app's resources (google_app_id…) when no
     * init provider made it before; whether reports are sent is the manifest's
     * firebase_crashlytics_collection_enabled.
     */
    @JvmStatic
    fun start(application: Application, app: String) {
        try {
            FirebaseApp.initializeApp(application)
            FirebaseCrashlytics.getInstance().setCustomKey("app", app)
        } catch (t: Throwable) {
            Logger.log("Crashlytics", t)
        }
    }
}
