package com.bravazo.sharedlibrary

import android.content.Intent
import android.os.Bundle
import android.os.Handler as LooperHandler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * The onboarding wizard: connecting the account (extra CONNECT), then the start pages (extra
 * JOBS): trial or paywall ("paywall" extra), what to show first, and the first folder pick. The
 * app fills in each step through sHandler, set before the wizard starts.
 */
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

    private val handler: Handler? get() = sHandler
    private val main = LooperHandler(Looper.getMainLooper())
    private val pages = ArrayList<String>()
    private var page = 0
    private var method = METHOD.DEVICE

    /** Looks again whether the folders are listed while the starting-folder page waits for them. */
    private val waitForFolders = object : Runnable {
        override fun run() {
            if (!isFinishing && pages.getOrNull(page) == PAGE_LIMIT)
                showLimit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (handler == null) {
            // The app's side is gone (the process was restarted): nothing to go on with.
            finish()
            return
        }
        setContentView(R.layout.wizard)
        if (intent.getBooleanExtra(CONNECT, false)) {
            pages.add(PAGE_CONNECT)
        } else if (intent.getBooleanExtra(JOBS, false)) {
            if (intent.getBooleanExtra(PAYWALL, false))
                pages.add(PAGE_TRIAL)
            pages.add(PAGE_LIMIT)
        }
        if (pages.isEmpty()) {
            finish()
            return
        }
        page = savedInstanceState?.getInt(STATE_PAGE, 0)?.coerceIn(0, pages.size - 1) ?: 0
        showPage()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PAGE, page)
    }

    override fun onDestroy() {
        main.removeCallbacks(waitForFolders)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (page > 0) {
            page--
            showPage()
        } else {
            handler?.onBack()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_FOLDER_REQUEST && resultCode == RESULT_OK) {
            handler?.pickCompleted()
            done()
        }
    }

    private fun showPage() {
        main.removeCallbacks(waitForFolders)
        val name = pages[page]
        handler?.showPage(name)
        when (name) {
            PAGE_CONNECT -> showConnect()
            PAGE_TRIAL -> showTrial()
            else -> showLimit()
        }
    }

    private fun showConnect() {
        val h = handler ?: return
        setPage(h.connectBackground(), h.connectDescription(), false)
        button(R.id.wizard_button1, R.string.wizard_connect_device) { connectWith(METHOD.DEVICE) }
        button(R.id.wizard_button2, R.string.wizard_connect_computer) { connectWith(METHOD.COMPUTER) }
    }

    private fun connectWith(inMethod: METHOD) {
        method = inMethod
        // The app may ask something first and then call doConnect itself.
        if (handler?.showTip(this) != true)
            doConnect()
    }

    /** Goes on with connecting the account after the app's tip (see Handler.showTip). */
    fun doConnect() {
        handler?.connect(method)
        finish()
    }

    private fun showTrial() {
        val h = handler ?: return
        Analytics.logEvent("onboard_trial")
        setPage(h.trialBackground(), h.trialDescription(), false)
        button(R.id.wizard_button1, R.string.wizard_next) {
            page++
            showPage()
        }
    }

    /** The starting-folder choice, once the app has listed the folders. */
    private fun showLimit() {
        val h = handler ?: return
        when (h.limitIsLoaded()) {
            0 -> {
                setPage(h.limitBackground(), getString(R.string.wizard_limit_loading), true)
                main.postDelayed(waitForFolders, FOLDER_POLL_MS)
            }
            -1 -> {
                // Nothing to choose from: everything it is.
                h.pickEverything()
                done()
            }
            else -> {
                setPage(h.limitBackground(), getString(R.string.wizard_limit_title), false)
                val choices = view<View>(R.id.wizard_choices)
                h.limitChoices(choices)
                button(R.id.wizard_button1, R.string.wizard_pick_everything) { h.pickEverything(); done() }
                button(R.id.wizard_button2, R.string.welcome_starting_folder_photos) { h.pickPhotos(); done() }
                button(R.id.wizard_button3, R.string.welcome_starting_folder_pictures) { h.pickPictures(); done() }
                button(R.id.wizard_button4, R.string.wizard_pick_folder) { h.pickFolder(this) }
            }
        }
    }

    /** The starting folder is chosen: the app goes on (prefetch), and the wizard ends. */
    private fun done() {
        handler?.pickNext()
        setResult(RESULT_OK)
        finish()
    }

    private fun <T : View> view(id: Int): T = ActivityCompat.requireViewById(this, id)

    private fun setPage(background: Int, text: String?, waiting: Boolean) {
        val image = view<ImageView>(R.id.wizard_background)
        if (background != 0)
            image.setImageResource(background)
        else
            image.setImageDrawable(null)
        view<TextView>(R.id.wizard_text).text = text ?: ""
        view<View>(R.id.wizard_progress).visibility = if (waiting) View.VISIBLE else View.GONE
        for (id in intArrayOf(R.id.wizard_button1, R.id.wizard_button2, R.id.wizard_button3, R.id.wizard_button4)) {
            val button = view<View>(id)
            button.visibility = View.GONE
            button.setOnClickListener(null)
        }
    }

    private fun button(id: Int, text: Int, onClick: () -> Unit) {
        val button = view<Button>(id)
        button.setText(text)
        button.visibility = View.VISIBLE
        button.setOnClickListener { onClick() }
    }

    companion object {
        const val CONNECT = "connect"
        const val JOBS = "jobs"

        /** Extra of JOBS: the trial page comes first, and the app opens its paywall after. */
        const val PAYWALL = "paywall"

        /** Request code of the wizard started as paywall. */
        const val PAYWALL_FINISH = 7001

        /** Request code of the wizard started for its start pages. */
        const val START_REQUEST = 7002

        /** Request code the app's folder picker (Handler.pickFolder) is started with. */
        const val PICK_FOLDER_REQUEST = 33

        private const val PAGE_CONNECT = "connect"
        private const val PAGE_TRIAL = "trial"
        private const val PAGE_LIMIT = "limit"
        private const val STATE_PAGE = "page"
        private const val FOLDER_POLL_MS = 500L

        @JvmField
        var sHandler: Handler? = null
    }
}
