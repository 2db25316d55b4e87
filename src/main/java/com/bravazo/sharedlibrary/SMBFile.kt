package com.bravazo.sharedlibrary

/** A file or folder on a network share, as stored in item maps. */
object SMBFile {
    /** Key of the item's path within its share ("/Photos/2024"). */
    const val PROP_PATH = "smbPath"
}
