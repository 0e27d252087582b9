package com.belronor.android.weather.ui.fragment.mapfragments

import android.location.Location
import java.util.TimeZone

/**
 * How callouts are shown: dates in [timeZone], and tropical distances from [currentCity] at
 * [currentPos] in miles or kilometers by [units].
 */
data class CalloutPresentation(
    val timeZone: TimeZone,
    val currentCity: String?,
    val currentPos: Location?,
    val units: Units
) {
    data class Units(val mph: Boolean)
}
