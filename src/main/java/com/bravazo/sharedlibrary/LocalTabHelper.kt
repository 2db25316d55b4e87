package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.widget.AbsListView

/**
 * The source tabs of the album screen: the online service, this device and a network share.
 * The companion holds the active tab and the per-tab preference keys and file names; an instance
 * is the tab bar itself, shown while "enable_local_photos" is on.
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

    init {
        // SKELETON: inflate the tab bar into the screen's toolbar, select activeTab(activity) and
        // call the callback for the selected tab.
    }

    /** Pads the list so its content starts below the floating tab bar. */
    fun applyFloatingContentPadding(listView: AbsListView?) {
        // SKELETON
        TODO("SKELETON")
    }

    /** Collapses the floating tab bar while the list scrolls. */
    fun collapseForScroll() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Shows the network tab once a share has been added. */
    fun enableNetworkTab() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Takes the tab bar out of the screen. */
    fun remove() {
        // SKELETON
        TODO("SKELETON")
    }

    /** Makes type the active tab and tells the callback. */
    fun selectTab(type: Int) {
        // SKELETON: store the tab with setActiveTab, update the bar, call the callback.
        TODO("SKELETON")
    }

    companion object {
        const val TYPE_SERVICE = PhotoUtils.TYPE_SERVICE
        const val TYPE_LOCAL = PhotoUtils.TYPE_LOCAL
        const val TYPE_NETWORK = PhotoUtils.TYPE_NETWORK

        private const val PREF_ACTIVE_TAB = "local_tab"
        private const val PREF_ENABLE_LOCAL = "enable_local_photos"

        /** Key suffix of a tab: the service tab keeps the plain keys. */
        private fun suffix(type: Int): String = when (type) {
            TYPE_LOCAL -> "_local"
            TYPE_NETWORK -> "_network"
            else -> ""
        }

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

        /** Tabs go in the screen's header (TV) rather than in the toolbar. */
        @JvmStatic
        fun isTopTabLayout(context: Context): Boolean = SharedConstants.isTV(context)

        /** File holding the album list of a tab; the service list is "ALBUMS". */
        @JvmStatic
        fun albumFileVariable(context: Context, type: Int): String = "ALBUMS" + suffix(type).uppercase()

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

        /** The starting folder id of a local or network tab, defaultValue when none is set. */
        @JvmStatic
        fun getLocalStartingLocation(context: Context, type: Int, defaultValue: String?): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString("startingLocation" + suffix(type), defaultValue)

        /** The starting folder id of the active tab. */
        @JvmStatic
        fun getLocalStartingLocation(context: Context, defaultValue: String?): String? =
            getLocalStartingLocation(context, activeTab(context), defaultValue)

        /** The starting folder's label for the active tab. */
        @JvmStatic
        fun getLocalStartingLocationTitle(context: Context, defaultValue: String?): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString("startingLocationLabel" + suffix(activeTab(context)), defaultValue)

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
