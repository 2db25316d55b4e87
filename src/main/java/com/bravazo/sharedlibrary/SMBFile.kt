package com.bravazo.sharedlibrary

/**
 * A file or folder on a network share, as listed by SMBConnection.list: its path within the share
 * ("/Photos/2024/a.jpg"), size in bytes and last write time in epoch milliseconds.
 */
class SMBFile(val path: String, val isDirectory: Boolean, val size: Long, val lastModified: Long) {
    /** The last path segment ("a.jpg"). */
    val name: String
        get() = path.substringAfterLast('/')

    companion object {
        /** Key of an item's path within its share ("/Photos/2024") in item maps. */
        const val PROP_PATH = "smbPath"
    }
}
