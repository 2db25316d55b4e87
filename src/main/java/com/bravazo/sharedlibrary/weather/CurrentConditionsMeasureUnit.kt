package com.bravazo.sharedlibrary.weather

/** Units of the current-conditions overlay: temperatures and wind speeds. */
internal enum class CurrentConditionsMeasureUnit {
    CELSIUS,
    FAHRENHEIT,
    MILES_PER_HOUR,
    KILOMETERS_PER_HOUR,
}
