package com.bravazo.sharedlibrary

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * The onboarding wizard: connecting the account (extra CONNECT), then the start pages (extra
 * JOBS): trial or paywall ("paywall" extra), what to show first, and the first folder pick. The
 * app fills in each step through sHandler, set before the wizard starts.
 */
// SKELETON: the wizard pages.
class WizardActivity : AppCompatActivity() {

    /** How the user connects the account. */
    enum class METHOD {
        /** Signs in on this device. */
        DEVICE,
        /** Signs in on a computer or another device. */
        COMPUTER,
    }

    /**
     * The app's side of the wizard. Every step has a default, so the app overrides only the
     * steps of the pages it shows.
     */
    abstract class Handler {
        /** Back was pressed on the first page. */
        open fun onBack() {}
        open fun connect(inMethod: METHOD) {}
        /** Drawable of the connect page. */
        open fun connectBackground(): Int = 0
        open fun connectDescription(): String? = null
        /** True when the app shows its own tip and then calls doConnect itself. */
        open fun showTip(wizard: WizardActivity): Boolean = false
        open fun trialBackground(): Int = 0
        open fun trialDescription(): String? = null
        open fun limitBackground(): Int = 0
        /** -1 nothing found, 0 not loaded yet, 1 albums listed. */
        open fun limitIsLoaded(): Int = 0
        open fun limitChoices(setGridView: View) {}
        open fun pickEverything() {}
        open fun pickPhotos() {}
        open fun pickPictures() {}
        /** Opens the folder picker for a result in activity. */
        open fun pickFolder(activity: WizardActivity) {}
        open fun pickCompleted() {}
        open fun pickNext() {}
        open fun showPage(page: String) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SKELETON: the pages of CONNECT or JOBS.
    }

    /** Goes on with connecting the account after the app's tip (see Handler.showTip). */
    fun doConnect() {
        // SKELETON
        TODO("SKELETON")
    }

    companion object {
        const val CONNECT = "connect"
        const val JOBS = "jobs"

        /** Request code of the wizard started as paywall. */
        const val PAYWALL_FINISH = 7001

        /** Request code of the wizard started for its start pages. */
        const val START_REQUEST = 7002

        @JvmField
        var sHandler: Handler? = null
    }
}
