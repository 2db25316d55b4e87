package com.bravazo.sharedlibrary

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticUtils {
    /**
     * Turns crash reporting on for application and tags reports with the app's letter (e.g. "D").
     */
    @JvmStatic
    fun start(application: Application, app: String) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(!SharedConstants.DEBUG_BUILD)
            crashlytics.setCustomKey("app", app)
            crashlytics.setCustomKey("package", application.packageName)
        } catch (t: Throwable) {
            Logger.log("Crashlytics", t)
        }
    }
}
