package com.bravazo.sharedlibrary

/** A music folder chosen on this device for one music source: its id (path) and its label. */
data class MusicLocation(val id: String, val title: String?)
