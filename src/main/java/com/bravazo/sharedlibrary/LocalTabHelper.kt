package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import com.google.android.material.tabs.TabLayout

/**
 * The source tabs of the album screen: the online service, this device and a network share.
 * The companion holds the active tab and the per-tab preference keys and file names; an instance
 * is the tab bar itself, shown while "enable_local_photos" is on: a bar floating over the bottom
 * of the screen's content, which slides away while the list scrolls.
 */
class LocalTabHelper(private val activity: Activity, private val callback: Callback) {

    /** What the tab bar asks its screen to do. */
    interface Callback {
        fun showDLNA()
        fun showLocal()
        fun showNetwork()
        fun showService()
        fun refresh()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val bar = TabLayout(activity)
    private val margin = dp(16)
    private var dispatching = false
    private val expand = Runnable { bar.animate().translationY(0f).setDuration(200).start() }

    init {
        bar.tag = TAB_BAR_TAG
        bar.tabMode = TabLayout.MODE_FIXED
        bar.tabGravity = TabLayout.GRAVITY_CENTER
        bar.elevation = dp(6).toFloat()
        val value = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.colorBackground, value, true)
        bar.background = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            setColor(if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) value.data else 0xFF202020.toInt())
        }
        addTab(TYPE_SERVICE, R.string.tab_service, R.drawable.ic_person)
        addTab(TYPE_LOCAL, R.string.tab_this_device, R.drawable.ic_phone_android_white_24dp)
        if (networkTabEnabled(activity))
            addTab(TYPE_NETWORK, R.string.tab_network, R.drawable.ic_wifi_white_24dp)
        bar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (!dispatching)
                    choose(tab.tag as Int)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {
                if (!dispatching)
                    callback.refresh()
            }
        })
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        params.bottomMargin = margin
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(bar, params)
        selectTab(activeTab(activity))
    }

    private fun dp(value: Int): Int = Math.round(value * activity.resources.displayMetrics.density)

    private fun addTab(type: Int, text: Int, icon: Int) {
        val tab = bar.newTab().setText(text).setIcon(icon).setTag(type)
        var index = 0
        while (index < bar.tabCount && (bar.getTabAt(index)!!.tag as Int) < type)
            index++
        bar.addTab(tab, index, false)
    }

    private fun tabOf(type: Int): TabLayout.Tab? {
        for (i in 0 until bar.tabCount)
            if (bar.getTabAt(i)!!.tag == type)
                return bar.getTabAt(i)
        return null
    }

    /** Marks type as the selected tab without telling anyone. */
    private fun mark(type: Int) {
        dispatching = true
        try {
            tabOf(type)?.select()
        } finally {
            dispatching = false
        }
    }

    /**
     * The user picked a tab. The device tab first needs the permission to read photos: Android is
     * asked (request 2, whose grant makes the screen call selectTab) and the bar stays where it
     * was meanwhile.
     */
    private fun choose(type: Int) {
        if (type == TYPE_LOCAL && !LoadLocalPhotos.hasLocalPhotosPermission(activity)) {
            mark(activeTab(activity))
            ActivityCompat.requestPermissions(activity, LoadLocalPhotos.permissions(), REQUEST_LOCAL_PERMISSION)
            return
        }
        selectTab(type)
    }

    /** Pads the list so its content can scroll clear of the floating tab bar. */
    fun applyFloatingContentPadding(listView: AbsListView?) {
        if (listView == null)
            return
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        listView.clipToPadding = false
        listView.setPadding(listView.paddingLeft, listView.paddingTop, listView.paddingRight, bar.measuredHeight + 2 * margin)
    }

    /** Slides the floating tab bar away while the list scrolls; it comes back once scrolling stops for a moment. */
    fun collapseForScroll() {
        handler.removeCallbacks(expand)
        if (bar.translationY == 0f)
            bar.animate().translationY((bar.height + margin).toFloat()).setDuration(200).start()
        handler.postDelayed(expand, EXPAND_DELAY)
    }

    /**
     * Shows the network tab, or takes it away when the user turned it off ("show_network_tab")
     * and no share was added; the service tab is selected then if the network tab was.
     */
    fun enableNetworkTab() {
        val enabled = networkTabEnabled(activity)
        val tab = tabOf(TYPE_NETWORK)
        if (enabled && tab == null) {
            addTab(TYPE_NETWORK, R.string.tab_network, R.drawable.ic_wifi_white_24dp)
            mark(activeTab(activity))
        } else if (!enabled && tab != null) {
            dispatching = true
            try {
                bar.removeTab(tab)
            } finally {
                dispatching = false
            }
            if (activeTab(activity) == TYPE_NETWORK)
                selectTab(TYPE_SERVICE)
            else
                mark(activeTab(activity))
        }
    }

    /** Takes the tab bar out of the screen. */
    fun remove() {
        handler.removeCallbacks(expand)
        (bar.parent as? ViewGroup)?.removeView(bar)
    }

    /** Makes type the active tab, marks it in the bar and has the screen show that source. */
    fun selectTab(type: Int) {
        setActiveTab(activity, type)
        mark(type)
        when (type) {
            TYPE_LOCAL -> callback.showLocal()
            TYPE_NETWORK -> callback.showNetwork()
            else -> callback.showService()
        }
    }

    companion object {
        const val TYPE_SERVICE = PhotoUtils.TYPE_SERVICE
        const val TYPE_LOCAL = PhotoUtils.TYPE_LOCAL
        const val TYPE_NETWORK = PhotoUtils.TYPE_NETWORK

        /** Request code of the photo permission asked when the device tab is picked. */
        const val REQUEST_LOCAL_PERMISSION = 2

        /** Tag of the tab bar view. */
        const val TAB_BAR_TAG = "local_tab_bar"

        private const val EXPAND_DELAY = 1500L

        private const val PREF_ACTIVE_TAB = "local_tab"
        private const val PREF_ENABLE_LOCAL = "enable_local_photos"
        private const val PREF_SHOW_NETWORK_TAB = "show_network_tab"

        /** Key suffix of a tab: the service tab keeps the plain keys. */
        private fun suffix(type: Int): String = when (type) {
            TYPE_LOCAL -> "_local"
            TYPE_NETWORK -> "_network"
            else -> ""
        }

        /** The network tab is there unless turned off, and always once a share was added. */
        private fun networkTabEnabled(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SHOW_NETWORK_TAB, true) ||
                LoadSMBPhotos.activeConnection(context) != null

        /** The active tab; always the service while local photos are off. */
        @JvmStatic
        fun activeTab(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (!prefs.getBoolean(PREF_ENABLE_LOCAL, false))
                return TYPE_SERVICE
            return when (val tab = prefs.getInt(PREF_ACTIVE_TAB, TYPE_SERVICE)) {
                TYPE_LOCAL, TYPE_NETWORK -> tab
                else -> TYPE_SERVICE
            }
        }

        @JvmStatic
        internal fun setActiveTab(context: Context, type: Int) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_ACTIVE_TAB, type).apply()
        }

        @JvmStatic
        fun isLocalPhotos(context: Context): Boolean = activeTab(context) == TYPE_LOCAL

        @JvmStatic
        fun isNetworkPhotos(context: Context): Boolean = activeTab(context) == TYPE_NETWORK

        @JvmStatic
        fun isServicePhotos(context: Context): Boolean = activeTab(context) == TYPE_SERVICE

        /** The source picker sits in a header row under the toolbar (TV) rather than inside the toolbar. */
        @JvmStatic
        fun isTopTabLayout(context: Context): Boolean = SharedConstants.isTV(context)

        /**
         * File holding the album list of a tab; the service list is "ALBUMS". The network list is
         * kept per share, so switching shares never shows another share's folders.
         */
        @JvmStatic
        fun albumFileVariable(context: Context, type: Int): String {
            val name = "ALBUMS" + suffix(type).uppercase()
            if (type != TYPE_NETWORK)
                return name
            val connection = LoadSMBPhotos.activeConnection(context) ?: return name
            return name + "_" + Integer.toHexString(connection.key.hashCode())
        }

        /** Preference key of the last refresh of a tab's album list. */
        @JvmStatic
        fun refreshVariable(context: Context, type: Int): String = "refreshAlbums" + suffix(type)

        /** Int preference: 0 shows every album of the tab, otherwise only the selected ones. */
        @JvmStatic
        fun selectAlbumVariable(context: Context, type: Int): String = "selectAlbum" + suffix(type)

        /** String preference (the user name is appended) listing the selected albums of the tab. */
        @JvmStatic
        fun selectedAlbumVariable(context: Context, type: Int): String = "selectedAlbums" + suffix(type)

        @JvmStatic
        fun sortAlbumsVariable(context: Context, type: Int): String = "sortAlbums" + suffix(type)

        @JvmStatic
        fun reverseSortAlbumsVariable(context: Context, type: Int): String = "reverseSortAlbums" + suffix(type)

        /** Thumbnail sort of a tab; an album id appended gives that album's own sort. */
        @JvmStatic
        fun sortThumbnailsVariable(context: Context, type: Int): String = "sortThumbnails" + suffix(type)

        @JvmStatic
        fun reverseSortThumbnailsVariable(context: Context, type: Int): String = "reverseSortThumbnails" + suffix(type)

        /**
         * Preference keys of a local or network tab's starting folder: its id, and its label
         * (as the folder picker stores them).
         */
        internal fun startingLocationKey(type: Int): String = "startingLocation" + suffix(type)

        internal fun startingLocationLabelKey(type: Int): String = "startingLocationLabel" + suffix(type)

        /** The starting folder id of a local or network tab, defaultValue when none is set. */
        @JvmStatic
        fun getLocalStartingLocation(context: Context, type: Int, defaultValue: String?): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(startingLocationKey(type), defaultValue)

        /** The starting folder id of the active tab. */
        @JvmStatic
        fun getLocalStartingLocation(context: Context, defaultValue: String?): String? =
            getLocalStartingLocation(context, activeTab(context), defaultValue)

        /** The starting folder's label for the active tab. */
        @JvmStatic
        fun getLocalStartingLocationTitle(context: Context, defaultValue: String?): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(startingLocationLabelKey(activeTab(context)), defaultValue)

        /** List (true) or grid layout of the active tab. */
        @JvmStatic
        fun isList(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isList" + suffix(activeTab(context)), false)

        @JvmStatic
        fun setList(context: Context, list: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isList" + suffix(activeTab(context)), list).apply()
        }
    }
}
