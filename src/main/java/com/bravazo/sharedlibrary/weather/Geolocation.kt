package com.bravazo.sharedlibrary.weather

/** A place found by name for the weather overlay. */
data class Geolocation(
    val name: String,
    val state: String?,
    val country: String?,
    val lat: Double,
    val lon: Double,
) {
    /** What the result list shows for the place. */
    override fun toString(): String = listOfNotNull(name, state?.takeIf { it.isNotEmpty() }, country?.takeIf { it.isNotEmpty() }).joinToString(", ")
}
