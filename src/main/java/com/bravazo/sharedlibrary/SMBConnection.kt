package com.bravazo.sharedlibrary

import android.app.Activity
import org.json.JSONObject

/**
 * A network share the user added: where it is and how to sign in. The share's address is what
 * the user typed.
 */
data class SMBConnection(
    val host: String,
    val share: String,
    val user: String?,
    val password: String?,
    val domain: String?,
) {
    /** "share (host)", as listed in the account sheet. */
    fun toDisplayName(): String = "$share ($host)"

    /** The share's address, "\\host\share". */
    override fun toString(): String = "\\\\$host\\$share"

    internal fun toJSON(): JSONObject = JSONObject().apply {
        put("host", host)
        put("share", share)
        putOpt("user", user)
        putOpt("password", password)
        putOpt("domain", domain)
    }

    companion object {
        internal fun fromJSON(json: JSONObject): SMBConnection = SMBConnection(
            json.getString("host"),
            json.getString("share"),
            json.optString("user").takeIf { json.has("user") },
            json.optString("password").takeIf { json.has("password") },
            json.optString("domain").takeIf { json.has("domain") },
        )

        /**
         * Asks for a share's address and sign-in (prefilled from existing when editing it),
         * checks it can be opened, stores it as the active share and shows the network tab.
         */
        @JvmStatic
        fun addNetwork(activity: Activity, tabHelper: LocalTabHelper?, existing: SMBConnection?) {
            // SKELETON: the share dialog and a test connection through the SMB client.
            TODO("SKELETON")
        }
    }
}
