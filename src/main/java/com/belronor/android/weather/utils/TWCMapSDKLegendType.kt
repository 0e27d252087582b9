/*
 * Maps each map layer to a drawable base name and builds the resource name for the chosen unit
 * system. Base names ending in "_" get the metric or English suffix appended, while the others are
 * returned as they stand.
 */
package com.belronor.android.weather.utils

import com.newssynergy.wciaweather.R

enum class TWCMapSDKLegendType(private val legendName: String, private val metric: String = "", private val english: String = "") {

    LOCALRADAR("legendsrain"),
    RADAR("legendsrainsnow"),
    TEMP("legendstemp_", "c","f"),
    WIND("legendswindspeed_","kph","mph"),
    SNOW("legendssnow_","cm","in"),
    ROAD("legendsroadindex"),
    NONE("");

    private val legendImagesArray = intArrayOf(
        R.drawable.legendsrain, R.drawable.legendsrainsnow, R.drawable.legendstemp_c,
        R.drawable.legendstemp_f, R.drawable.legendswindspeed_kph, R.drawable.legendswindspeed_mph,
        R.drawable.legendssnow_cm, R.drawable.legendssnow_in, R.drawable.legendsroadindex
    )

    fun resourceNameForUnit(isEnglishUnits: Boolean): String? {
        when {
            legendImagesArray.isEmpty() -> {
                return null
            }
            else -> {
                // The metric suffix is the default and is replaced by the English one only when
                // isEnglishUnits is true.
                var unit = metric
                if(isEnglishUnits)
                  unit  = english

                return when {
                      // For example, TEMP with English units gives "legendstemp_" + "f" =
                      // "legendstemp_f", while RADAR has no underscore and returns
                      // "legendsrainsnow".
                      legendName.contains("_") ->{
                          legendName + unit
                      }
                    else -> {
                        legendName
                    }
                }
             }
        }
    }
}
