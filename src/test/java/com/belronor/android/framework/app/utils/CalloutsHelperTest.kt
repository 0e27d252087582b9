package com.belronor.android.framework.app.utils

import android.text.Spanned
import android.text.style.TypefaceSpan
import com.newssynergy.wciaweather.R
import java.io.Serializable
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalloutsHelperTest {

    private val context = RuntimeEnvironment.getApplication()
    private val chicago = TimeZone.getTimeZone("America/Chicago")

    @Test
    fun timeAgoSaysHowLongAgoOrHowLongUntil() {
        val now = System.currentTimeMillis()
        fun ago(minutes: Long) = CalloutsHelper.timeAgo(context, "yyyy-MM-dd", Date(now - TimeUnit.MINUTES.toMillis(minutes)), chicago)
        // Later dates get half a minute more, for the time that passes before timeAgo reads the clock
        fun until(minutes: Long) = CalloutsHelper.timeAgo(context, "yyyy-MM-dd", Date(now + TimeUnit.SECONDS.toMillis(minutes * 60 + 30)), chicago)
        assertEquals("5 min ago", ago(5))
        assertEquals("1 hour ago", ago(119))
        assertEquals("3 hr ago", ago(180))
        assertEquals("1 day ago", ago(25 * 60))
        assertEquals("2 days ago", ago(36 * 60))
        assertEquals(CalloutsHelper.formatDate("yyyy-MM-dd", Date(now - TimeUnit.DAYS.toMillis(8)), chicago), ago(8 * 24 * 60))
        assertEquals("30 minutes", until(30))
        assertEquals("1 hour", until(90))
        assertEquals("5 hours", until(300))
        assertEquals(CalloutsHelper.formatDate("yyyy-MM-dd", Date(now + TimeUnit.DAYS.toMillis(2)), chicago), until(2 * 24 * 60))
        assertEquals("", CalloutsHelper.timeAgo(context, "yyyy-MM-dd", null, chicago))
    }

    @Test
    fun colorizeSetsEachHeadlineRunInSemiBold() {
        fun runs(txt: String) = (CalloutsHelper.colorize(context, txt) as Spanned).let { text ->
            text.getSpans(0, text.length, TypefaceSpan::class.java).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
        }
        assertEquals(listOf("FLOOD WATCH", ". HEAVY RAIN"), runs("FLOOD WATCH in effect. HEAVY RAIN expected"))
        assertEquals(listOf("FLOOD WATCH"), runs("FLOOD WATCH in effect"))
        assertFalse(CalloutsHelper.colorize(context, "Flood watch in effect") is Spanned)
        assertEquals("A b\n\nC d", CalloutsHelper.colorize(context, "A\nb\r\n\r\nC\$\$d").toString())
    }

    @Test
    fun tropicalTypesAndIcons() {
        fun type(type: String, sub: String, id: String = "AL05") = CalloutsHelper.getTropicalType(context, type, sub, id)
        assertEquals("Category 3 Hurricane", type("HU", "3"))
        assertEquals("Hurricane", type("HU", "0"))
        assertEquals("Category 5 Hurricane", type("HU", "9"))
        assertEquals("Severe Cyclonic Storm", type("TC", "2", "IO01"))
        assertEquals("Tropical Cyclone", type("TC", "2"))
        assertEquals("Remnant", type("RO", "x"))
        assertEquals("", type("ZZ", "1"))

        assertEquals(
            listOf(0, 1, 5, 2, 1, 7, -1),
            listOf("TD" to "0", "TS" to "0", "HU" to "3", "TY" to null, "TC" to "TC.IO.1", "TC" to "8", "ZZ" to "1")
                .map { (type, sub) -> CalloutsHelper.getTropicalIconIdx(type, sub) }
        )
        assertEquals(8, CalloutsHelper.TROPICAL_PAST_ICONS.size)
        assertEquals(8, CalloutsHelper.TROPICAL_FUTURE_ICONS.size)
    }

    @Test
    fun stormCellTypesAndImpacts() {
        fun info(type: Serializable?) = CalloutsHelper.getStormCellIconAndNameFromType(type).let { it.iconRes to it.typeRes }
        assertEquals(R.drawable.map_stormcell_type5 to R.string.geo_callout_storm_type_tornadic_debris_storm, info(5))
        assertEquals(R.drawable.map_stormcell_type4 to R.string.geo_callout_storm_type_tornadic_storm, info(4.7))
        assertEquals(R.drawable.map_stormcell_type3 to R.string.geo_callout_storm_type_rotating_storm, info(3))
        assertEquals(info(2), info(1))
        assertEquals(R.drawable.map_stormcell_type2 to R.string.geo_callout_storm_type_hail_storm, info(1))
        assertEquals(R.drawable.map_stormcell_type0 to R.string.geo_callout_storm_type_strong_storm, info(0))
        assertEquals(info(0), info("4"))
        assertEquals(info(0), info(9))

        assertEquals(listOf("None", "Low", "Moderate", "High", ""), (0..4).map { CalloutsHelper.getImpactValue(it, context) })
    }

    @Test
    fun dateParsersAndFormats() {
        val properties = mapOf<String, Serializable>(
            "iso" to "2026-12-16T08:00:00-06:00", "utc" to "2026-12-16T14:00:00Z", "millis" to 1797429600000L,
            "none" to "null", "bad" to "yesterday"
        )
        val expected = Date(1797429600000L)
        assertEquals(expected, CalloutsHelper.getDateFromISO8601(properties, "iso"))
        assertEquals(expected, CalloutsHelper.getDateFromISO8601(properties, "utc"))
        assertEquals(expected, CalloutsHelper.getDateFromMilli(properties, "millis"))
        assertEquals(expected, CalloutsHelper.getDateFromMilli(properties, "iso"))
        assertNull(CalloutsHelper.getDateFromISO8601(properties, "none"))
        assertNull(CalloutsHelper.getDateFromISO8601(properties, "bad"))
        assertNull(CalloutsHelper.getDateFromISO8601(properties, "missing"))

        assertEquals("8:00AM CST Wed Dec 16, 2026", CalloutsHelper.formatDate(expected, chicago))
        assertEquals("8:00 AM CST", CalloutsHelper.formatDate("h:mm a z", expected, chicago))
        assertEquals("9:00 AM ", CalloutsHelper.formatDate("h:mm a z", expected, TimeZone.getTimeZone("GMT-05:00")))
        assertEquals("", CalloutsHelper.formatDate("h:mm a", null, chicago))
    }

    @Test
    fun readerUtilsSpeakUnitsAndCompassPoints() {
        assertEquals("5 kilometers and 3 miles, not mild", ReaderUtils.fixUnits("5 km and 3 mi, not mild"))
        assertEquals("12 km north northeast of North Town, NEW", ReaderUtils.fixCardinalDir("12 km NNE of North Town, NEW"))
        assertEquals("west southwest", ReaderUtils.fixCardinalDir("WSW"))
        assertEquals("northeast 25 mph", ReaderUtils.fixWindDir("NE 25 mph"))
        assertEquals("north 5 N", ReaderUtils.fixWindDir("N 5 N"))
        assertTrue(ReaderUtils.fixWindDir("").isEmpty())
    }
}
