package com.bravazo.sharedlibrary

import android.app.Activity
import android.os.AsyncTask
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import org.json.JSONObject
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * A network share the user added: where it is and how to sign in. The share's address is what
 * the user typed: host is a name or address, with ":port" when the server does not listen on
 * 445; user may be "DOMAIN\user". Paths are share-relative with '/' ("/" is the share's root).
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

    /** The share without its password, "smb://user@host/share": names it in item maps and file names. */
    internal val key: String
        get() {
            val who = if (user.isNullOrEmpty()) "" else (if (domain.isNullOrEmpty()) "" else "$domain;") + user + "@"
            return "smb://$who$host/$share"
        }

    /** "smb://host/share" followed by path: the address of an entry, without the sign-in. */
    internal fun url(path: String): String = "smb://$host/$share" + normalize(path)

    internal fun toJSON(): JSONObject = JSONObject().apply {
        put("host", host)
        put("share", share)
        putOpt("user", user)
        putOpt("password", password)
        putOpt("domain", domain)
    }

    /** The entries of the folder at path, without "." and "..". */
    fun list(path: String): List<SMBFile> = call { disk ->
        val folder = normalize(path)
        disk.list(smbPath(folder)).filter { it.fileName != "." && it.fileName != ".." }.map {
            val directory = it.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L
            SMBFile((if (folder == "/") "" else folder) + "/" + it.fileName, directory, it.endOfFile, it.lastWriteTime.toEpochMillis())
        }
    }

    /** Opens the file at path for reading; the caller closes it. */
    fun openFile(path: String): File = call { disk ->
        disk.openFile(smbPath(path), EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)
    }

    /** The content of the file at path; closing the stream closes the file. */
    fun openInputStream(path: String): InputStream {
        val file = openFile(path)
        return object : FilterInputStream(file.inputStream) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    file.close()
                }
            }
        }
    }

    /** Deletes the file at path. */
    fun delete(path: String) {
        call { disk -> disk.rm(smbPath(path)) }
    }

    /** Moves the file at path to newPath (same share). */
    fun rename(path: String, newPath: String) {
        call { disk ->
            disk.openFile(smbPath(path), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).use {
                it.rename(smbPath(newPath))
            }
        }
    }

    /** Signs out of the share; the next call signs in again. */
    fun disconnect() {
        val open = synchronized(sessions) { sessions.remove(this) } ?: return
        close(open)
    }

    /**
     * Runs block on the signed-in share. A session that broke since its last use (server restart,
     * network change) is dropped and the block tried once more on a new one. Failures come out as
     * SMBException.
     */
    private fun <T> call(block: (DiskShare) -> T): T {
        try {
            return block(diskShare())
        } catch (e: Exception) {
            if (e is SMBApiException || e is SMBException || rootCause(e) is UnknownHostException || rootCause(e) is ConnectException)
                throw failure(e)
            Logger.log("SMB session lost, reconnecting to $this", e)
            disconnect()
            try {
                return block(diskShare())
            } catch (again: Exception) {
                throw failure(again)
            }
        }
    }

    private fun diskShare(): DiskShare {
        synchronized(sessions) {
            val open = sessions[this]
            if (open != null) {
                if (open.share.isConnected)
                    return open.share
                sessions.remove(this)
                close(open)
            }
            val port = hostPort()
            val connection = client.connect(port.first, port.second)
            try {
                val auth = if (user.isNullOrEmpty()) AuthenticationContext.guest()
                    else AuthenticationContext(user, (password ?: "").toCharArray(), domain)
                val session = connection.authenticate(auth)
                val disk = try {
                    session.connectShare(share) as? DiskShare
                } catch (t: Throwable) {
                    runCatching { session.close() }
                    throw t
                }
                if (disk == null) {
                    session.close()
                    throw SMBException(R.string.network_share_not_found, share, null)
                }
                sessions[this] = Open(connection, session, disk)
                return disk
            } catch (t: Throwable) {
                if (sessions.values.none { it.connection === connection })
                    runCatching { connection.close() }
                throw t
            }
        }
    }

    /** host split into name and port: "nas", "nas:1445", "[fe80::1]:1445". */
    private fun hostPort(): Pair<String, Int> {
        val text = host.trim()
        if (text.startsWith("[")) {
            val end = text.indexOf(']')
            val port = text.substring(end + 1).removePrefix(":").toIntOrNull() ?: SMBClient.DEFAULT_PORT
            return Pair(text.substring(1, end), port)
        }
        val colon = text.lastIndexOf(':')
        if (colon > 0 && text.indexOf(':') == colon)
            return Pair(text.substring(0, colon), text.substring(colon + 1).toIntOrNull() ?: SMBClient.DEFAULT_PORT)
        return Pair(text, SMBClient.DEFAULT_PORT)
    }

    /** The library's error turned into one the user can act on. */
    internal fun failure(e: Throwable): SMBException {
        if (e is SMBException)
            return e
        var cause: Throwable? = e
        while (cause != null) {
            when (cause) {
                is SMBException -> return cause
                is SMBApiException -> return when (cause.status) {
                    NtStatus.STATUS_LOGON_FAILURE, NtStatus.STATUS_PASSWORD_EXPIRED, NtStatus.STATUS_ACCOUNT_DISABLED,
                    NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED -> SMBException(R.string.network_share_logon_failed, null, e)
                    NtStatus.STATUS_BAD_NETWORK_NAME, NtStatus.STATUS_BAD_NETWORK_PATH -> SMBException(R.string.network_share_not_found, share, e)
                    NtStatus.STATUS_ACCESS_DENIED -> SMBException(R.string.network_share_access_denied, toString(), e)
                    else -> SMBException(R.string.network_share_error, cause.status?.name ?: cause.message, e)
                }
                is UnknownHostException, is ConnectException, is NoRouteToHostException, is SocketTimeoutException ->
                    return SMBException(R.string.network_share_unreachable, host, e)
            }
            cause = if (cause.cause === cause) null else cause.cause
        }
        return SMBException(R.string.network_share_error, e.message ?: e.toString(), e)
    }

    private class Open(val connection: Connection, val session: Session, val share: DiskShare)

    companion object {
        private val sessions = HashMap<SMBConnection, Open>()

        private val client: SMBClient by lazy {
            // The JCE of Android and of most JVMs lacks MD4, which NTLM needs: Bouncy Castle has it.
            SMBClient(SmbConfig.builder()
                .withSecurityProvider(BCSecurityProvider())
                .withTimeout(30, TimeUnit.SECONDS)
                .withSoTimeout(30, TimeUnit.SECONDS)
                .build())
        }

        private fun close(open: Open) {
            runCatching { open.share.close() }
            runCatching { open.session.close() }
            val shared = synchronized(sessions) { sessions.values.any { it.connection === open.connection } }
            if (!shared)
                runCatching { open.connection.close() }
        }

        private fun rootCause(t: Throwable): Throwable {
            var cause = t
            while (cause.cause != null && cause.cause !== cause)
                cause = cause.cause!!
            return cause
        }

        /** "/Photos//2024/" gives "/Photos/2024"; "" gives "/". */
        internal fun normalize(path: String?): String {
            val parts = (path ?: "").replace('\\', '/').split('/').filter { it.isNotEmpty() }
            return "/" + parts.joinToString("/")
        }

        /** The library's form of a path: relative to the share, with backslashes. */
        private fun smbPath(path: String): String = normalize(path).substring(1).replace('/', '\\')

        internal fun fromJSON(json: JSONObject): SMBConnection = SMBConnection(
            json.getString("host"),
            json.getString("share"),
            json.optString("user").takeIf { json.has("user") },
            json.optString("password").takeIf { json.has("password") },
            json.optString("domain").takeIf { json.has("domain") },
        )

        /**
         * Asks for a share's address and sign-in (prefilled from existing when editing it),
         * checks it can be opened, stores it as the active share (in place of existing) and shows
         * the network tab. A share that can't be opened is not stored: the error is shown and the
         * form opens again with what was typed.
         */
        @JvmStatic
        fun addNetwork(activity: Activity, tabHelper: LocalTabHelper?, existing: SMBConnection?) {
            showForm(activity, tabHelper, existing, existing)
        }

        private fun showForm(activity: Activity, tabHelper: LocalTabHelper?, existing: SMBConnection?, typed: SMBConnection?) {
            val form = activity.layoutInflater.inflate(R.layout.network_share, null)
            val hostField = form.findViewById<EditText>(R.id.network_host)!!
            val shareField = form.findViewById<EditText>(R.id.network_share)!!
            val userField = form.findViewById<EditText>(R.id.network_user)!!
            val passwordField = form.findViewById<EditText>(R.id.network_password)!!
            if (typed != null) {
                hostField.setText(typed.host)
                shareField.setText(typed.share)
                userField.setText(if (typed.domain.isNullOrEmpty()) typed.user else typed.domain + "\\" + typed.user)
                passwordField.setText(typed.password)
            }
            val dialog = MaterialDialog.Builder(activity)
                .title(if (existing == null) R.string.network_share_add else R.string.edit_network_share)
                .customView(form, true)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive { _, _ ->
                    val connection = fromForm(hostField, shareField, userField, passwordField)
                    if (connection.host.isEmpty() || connection.share.isEmpty())
                        showError(activity, activity.getString(R.string.network_share_missing)) { showForm(activity, tabHelper, existing, connection) }
                    else
                        check(activity, tabHelper, existing, connection)
                }
                .autoDismiss(true)
                .build()
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_corners)
            dialog.show()
            (if (hostField.text.isEmpty()) hostField else passwordField as View).requestFocus()
        }

        private fun fromForm(hostField: EditText, shareField: EditText, userField: EditText, passwordField: EditText): SMBConnection {
            val host = hostField.text.toString().trim().trim('\\', '/')
            val share = shareField.text.toString().trim().trim('\\', '/')
            var user: String? = userField.text.toString().trim()
            var domain: String? = null
            val slash = user!!.indexOf('\\')
            if (slash > 0) {
                domain = user.substring(0, slash)
                user = user.substring(slash + 1)
            }
            if (user.isEmpty())
                user = null
            val password = passwordField.text.toString().takeIf { user != null }
            return SMBConnection(host, share, user, password, domain)
        }

        /** Opens the share off the main thread, then stores it or shows why it failed. */
        @Suppress("DEPRECATION")
        private fun check(activity: Activity, tabHelper: LocalTabHelper?, existing: SMBConnection?, connection: SMBConnection) {
            val progress = MaterialDialog.Builder(activity)
                .content(activity.getString(R.string.network_share_connecting, connection.toString()))
                .progress(true, 0)
                .cancelable(false)
                .build()
            progress.show()
            object : AsyncTask<Void, Void, Throwable?>() {
                override fun doInBackground(vararg params: Void?): Throwable? = try {
                    connection.list("/")
                    null
                } catch (t: Throwable) {
                    Logger.log("addNetwork", t)
                    t
                }

                override fun onPostExecute(result: Throwable?) {
                    runCatching { progress.dismiss() }
                    if (activity.isFinishing)
                        return
                    if (result != null) {
                        showError(activity, PhotoUtils.exceptionMessage(activity, result, result.toString())) {
                            showForm(activity, tabHelper, existing, connection)
                        }
                        return
                    }
                    if (existing != null && existing != connection) {
                        existing.disconnect()
                        LoadSMBPhotos.removeConnection(activity, existing)
                    }
                    LoadSMBPhotos.makeActiveConnection(activity, connection)
                    if (tabHelper != null) {
                        tabHelper.enableNetworkTab()
                        tabHelper.selectTab(LocalTabHelper.TYPE_NETWORK)
                    }
                }
            }.execute()
        }

        private fun showError(activity: Activity, message: String?, retry: () -> Unit) {
            val dialog = MaterialDialog.Builder(activity)
                .title(R.string.dialog_error)
                .content(message ?: "")
                .positiveText(R.string.dialog_ok)
                .onPositive { _, _ -> retry() }
                .build()
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_corners)
            dialog.show()
        }
    }
}

/** A network share failure, with the string resource (and its argument) that tells the user about it. */
class SMBException(val resourceText: Int, val argument: String?, cause: Throwable?) : IOException(cause?.message ?: argument, cause)
