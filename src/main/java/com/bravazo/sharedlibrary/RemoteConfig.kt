package com.bravazo.sharedlibrary

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Remote flags and numbers. Defaults come from the app's remote_config_defaults, which the app
 * installs at startup.
 */
object RemoteConfig {
    @JvmStatic
    fun remoteConfig(): FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    @JvmStatic
    fun bool(key: String): Boolean = remoteConfig().getBoolean(key)

    @JvmStatic
    fun number(key: String): Long = remoteConfig().getLong(key)

    /** The "startup_message" text to show once at launch, or null when it is empty. */
    @JvmStatic
    fun startupMessage(): String? {
        val message = remoteConfig().getString("startup_message")
        return if (message.isNullOrBlank()) null else message
    }
}
