package com.bravazo.sharedlibrary.weather

import android.app.Activity
import android.content.Context
import android.widget.ListView

/** Place lookups and weather for the slideshow's weather overlay. */
object SnapWeatherOperations {
    /** The stored name of a chosen place: "City, State" (the state only when it has one). */
    @JvmStatic
    fun cityName(geolocation: Geolocation): String {
        val state = geolocation.state
        return if (state.isNullOrEmpty()) geolocation.name else geolocation.name + ", " + state
    }

    /**
     * Looks up places named search and shows them in listView (items are Geolocation); the
     * activity's progress dialog is stopped (IStopProgress) when done.
     */
    @JvmStatic
    fun updateLocations(search: String, listView: ListView, activity: Activity) {
        // SKELETON: geocoding lookup through the weather service (host from a setting), then an
        // adapter of Geolocation on the UI thread and (activity as IStopProgress).stopProgress().
        TODO("SKELETON")
    }

    /**
     * Stores a default weather place ("weatherLocation", "weatherCountry", "weatherLat",
     * "weatherLon") from the device's rough position when none is set.
     */
    @JvmStatic
    fun loadDefaultLocation(context: Context) {
        // SKELETON: position lookup through the weather service.
        TODO("SKELETON")
    }
}
