/*
 * Formats a weather reading as short, locale-aware text with its unit, mapping each supported unit
 * to its ICU unit and capping fraction digits at the caller's limit.
 */
package com.bravazo.sharedlibrary.weather

import android.icu.text.MeasureFormat
import android.icu.text.NumberFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.util.Locale

internal object CurrentConditionsMeasureFormatter {
    fun format(
        value: Float,
        unit: CurrentConditionsMeasureUnit,
        locale: Locale,
        maximumFractionDigits: Int,
    ): String {
        // With no else branch, this when expression fails to compile until every new unit gets a
        // branch.
        val measureUnit = when (unit) {
            CurrentConditionsMeasureUnit.CELSIUS -> MeasureUnit.CELSIUS
            CurrentConditionsMeasureUnit.FAHRENHEIT -> MeasureUnit.FAHRENHEIT
            CurrentConditionsMeasureUnit.MILES_PER_HOUR -> MeasureUnit.MILE_PER_HOUR
            CurrentConditionsMeasureUnit.KILOMETERS_PER_HOUR -> MeasureUnit.KILOMETER_PER_HOUR
        }

        val numberFormat = NumberFormat.getNumberInstance(locale)
        // Trailing zeros are dropped: with a maximum of 1, 21.0 formats as 21 and 21.46 as 21.5.
        numberFormat.minimumFractionDigits = 0
        numberFormat.maximumFractionDigits = maximumFractionDigits

        // Passing numberFormat makes the measure use the precision set above.
        val measureFormat = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT, numberFormat)
        val measure = Measure(value, measureUnit)
        return measureFormat.formatMeasures(measure)
    }
}
