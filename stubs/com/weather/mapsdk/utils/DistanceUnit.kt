// Stand-in for the map SDK (com.weather.mapsdk), which no registry serves: distance units.
package com.weather.mapsdk.utils

enum class DistanceUnit {
    KILOMETER;

    fun toMiles(value: Double): Double = value / KILOMETERS_PER_MILE

    private companion object {
        const val KILOMETERS_PER_MILE = 1.609344
    }
}
