package com.bravazo.sharedlibrary.webserver

import java.io.File

/**
 * The small HTTP server a cast receiver fetches photos from: it serves the files below roots
 * (the photo cache and the offline downloads) on host:port. Port 0 picks a free port, which
 * getListeningPort tells once started.
 */
class SimpleWebServer(host: String?, port: Int, roots: List<File>, quiet: Boolean) :
    fi.iki.elonen.SimpleWebServer(host, port, roots, quiet)
