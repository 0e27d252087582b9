/*
 * Checks every TWCMapSDKLegendType against the legend drawable names it gives for English and
 * metric units, and that each non-empty name resolves to a drawable in the app.
 */
package com.belronor.android.weather.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TWCMapSDKLegendTypeTest {

    @Test
    fun namesTheLegendOfEachTypeForEnglishAndMetricUnits() {
        // Each list holds the English name first and then the metric name; types without a unit
        // variant repeat one name, and NONE has none.
        val expected = mapOf(
            TWCMapSDKLegendType.LOCALRADAR to listOf("legendsrain", "legendsrain"),
            TWCMapSDKLegendType.RADAR to listOf("legendsrainsnow", "legendsrainsnow"),
            TWCMapSDKLegendType.TEMP to listOf("legendstemp_f", "legendstemp_c"),
            TWCMapSDKLegendType.WIND to listOf("legendswindspeed_mph", "legendswindspeed_kph"),
            TWCMapSDKLegendType.SNOW to listOf("legendssnow_in", "legendssnow_cm"),
            TWCMapSDKLegendType.ROAD to listOf("legendsroadindex", "legendsroadindex"),
            TWCMapSDKLegendType.NONE to listOf("", "")
        )
        // Every enum constant must be listed, so a new type fails here until an expectation is
        // added for it.
        assertEquals(TWCMapSDKLegendType.values().toSet(), expected.keys)
        val context = RuntimeEnvironment.getApplication()
        for ((type, names) in expected) {
            assertEquals(names, listOf(type.resourceNameForUnit(true), type.resourceNameForUnit(false)))
            for (name in names.filter { it.isNotEmpty() }) {
                // getIdentifier returns 0 when no drawable has that name; the name itself is the
                // failure message.
                assertNotEquals(name, 0, context.resources.getIdentifier(name, "drawable", context.packageName))
            }
        }
    }
}
