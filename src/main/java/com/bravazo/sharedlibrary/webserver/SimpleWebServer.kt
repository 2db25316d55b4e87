package com.bravazo.sharedlibrary.webserver

import android.net.Uri
import com.bravazo.sharedlibrary.Logger
import com.bravazo.sharedlibrary.SharedConstants
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.io.File

/**
 * The small HTTP server a cast receiver (or VLC) fetches from: it serves the files below roots
 * (the photo cache and the offline downloads) on host:port, and a local item by its content URI
 * ("/" + the encoded URI, as CastActivity.getVideoURL builds it), with byte ranges so videos can
 * seek. Only the item being cast, castUri, is served so; other content URIs are not found. Port
 * 0 picks a free port, which getListeningPort tells once started. Roots that are no folder
 * (offline downloads never made) are left out: NanoHTTPD answers 500 to all while one is.
 */
class SimpleWebServer(host: String?, port: Int, roots: List<File>, quiet: Boolean) :
    fi.iki.elonen.SimpleWebServer(host, port, roots.filter { it.isDirectory }, quiet) {

    var castUri: String? = null

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri ?: return super.serve(session)
        if (path.startsWith("/content:"))
            return if (path.substring(1) == castUri) serveContent(Uri.parse(castUri), session.headers["range"]) else notFoundResponse
        return super.serve(session)
    }

    private fun serveContent(uri: Uri, range: String?): Response {
        val resolver = SharedConstants.APPLICATION_CONTEXT?.contentResolver ?: return notFoundResponse
        val file = try {
            resolver.openAssetFileDescriptor(uri, "r")
        } catch (t: Throwable) {
            Logger.log("web server: $uri", t)
            null
        } ?: return notFoundResponse
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val length = file.length
        val input = file.createInputStream()
        val bytes = Regex("bytes=(\\d+)-(\\d*)").find(range ?: "")
        if (bytes != null && length > 0) {
            val start = bytes.groupValues[1].toLong()
            val end = bytes.groupValues[2].toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
            if (start > end) {
                input.close()
                return NanoHTTPD.newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "")
                    .apply { addHeader("Content-Range", "bytes */$length") }
            }
            var skipped = 0L
            while (skipped < start) {
                val n = input.skip(start - skipped)
                if (n <= 0)
                    break
                skipped += n
            }
            return NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, input, end - start + 1).apply {
                addHeader("Content-Range", "bytes $start-$end/$length")
                addHeader("Accept-Ranges", "bytes")
            }
        }
        return if (length >= 0)
            NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, input, length).apply { addHeader("Accept-Ranges", "bytes") }
        else
            NanoHTTPD.newChunkedResponse(Response.Status.OK, mime, input)
    }
}
