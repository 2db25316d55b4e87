package com.bravazo.sharedlibrary

import android.app.Application
import android.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.UUID

object CrashlyticUtils {
    /**
     * Sets up crash reporting for application and tags its reports with the app's letter (e.g.
     * "D"). The default FirebaseApp is made here from the app's resources (google_app_id…) when no
     * init provider made it before; whether reports are sent is the manifest's
     * firebase_crashlytics_collection_enabled. The reports carry this install's user id, made
     * once and kept as "crashlyticsUserId": the support id the help screen and its e-mail show.
     */
    @JvmStatic
    fun start(application: Application, app: String) {
        try {
            FirebaseApp.initializeApp(application)
            FirebaseCrashlytics.getInstance().setCustomKey("app", app)
            val prefs = PreferenceManager.getDefaultSharedPreferences(application)
            val user = prefs.getString("crashlyticsUserId", null) ?: UUID.randomUUID().toString()
            prefs.edit().putString("crashlyticsUserId", user).apply()
            FirebaseCrashlytics.getInstance().setUserId(user)
        } catch (t: Throwable) {
            Logger.log("Crashlytics", t)
        }
    }
}
