// Stand-in for the map SDK (com.weather.mapsdk), which no registry serves: distance units.
package com.weather.mapsdk.utils

enum class DistanceUnit(private val kilometers: Double) {
    KILOMETER(1.0);

    fun toMiles(value: Double): Double = value * kilometers / KILOMETERS_PER_MILE

    private companion object {
        const val KILOMETERS_PER_MILE = 1.609344
    }
}
