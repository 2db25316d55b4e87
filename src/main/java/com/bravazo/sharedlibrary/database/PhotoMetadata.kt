package com.bravazo.sharedlibrary.database

/**
 * What the app keeps from a photo's EXIF data: capture time, camera, exposure and position.
 * Every field is null when the photo doesn't carry it.
 */
data class PhotoMetadata(
    val id: String,
    val dateTaken: Long? = null,
    val make: String? = null,
    val model: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val orientation: Int? = null,
    val exposureTime: Double? = null,
    val fNumber: Double? = null,
    val iso: Int? = null,
    val focalLength: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
