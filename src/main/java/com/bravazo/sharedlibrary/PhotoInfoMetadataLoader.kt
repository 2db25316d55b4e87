package com.bravazo.sharedlibrary

import com.bravazo.sharedlibrary.database.PhotoMetadata

/** Loads the metadata of the photo the info panel shows; called off the UI thread. */
interface PhotoInfoMetadataLoader {
    fun load(): PhotoMetadata?
}
