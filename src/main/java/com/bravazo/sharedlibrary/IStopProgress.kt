package com.bravazo.sharedlibrary

/** A screen showing a progress dialog that library code may close when its work is done. */
interface IStopProgress {
    fun stopProgress()
}
