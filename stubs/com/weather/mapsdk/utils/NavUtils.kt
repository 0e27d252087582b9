// Stand-in for the map SDK (com.weather.mapsdk), which no registry serves: navigation math.
package com.weather.mapsdk.utils

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object NavUtils {
    private const val EARTH_RADIUS_KM = 6371.0

    /** Great-circle (haversine) distance between two points, in kilometers. */
    fun kilometersBetweenLatLng(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }
}
