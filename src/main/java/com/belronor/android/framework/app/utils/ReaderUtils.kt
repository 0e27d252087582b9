package com.belronor.android.framework.app.utils

/**
 * Spoken forms for screen readers: short units and compass points become words.
 */
object ReaderUtils {
    private val CARDINAL_WORDS = mapOf(
        "N" to "north", "NNE" to "north northeast", "NE" to "northeast", "ENE" to "east northeast",
        "E" to "east", "ESE" to "east southeast", "SE" to "southeast", "SSE" to "south southeast",
        "S" to "south", "SSW" to "south southwest", "SW" to "southwest", "WSW" to "west southwest",
        "W" to "west", "WNW" to "west northwest", "NW" to "northwest", "NNW" to "north northwest"
    )
    private val CARDINAL_REGEX = Regex("\\b(" + CARDINAL_WORDS.keys.joinToString("|") + ")\\b")

    /** Whole-word "km" and "mi" become "kilometers" and "miles". */
    fun fixUnits(text: String): String =
        text.replace(Regex("\\bkm\\b"), "kilometers").replace(Regex("\\bmi\\b"), "miles")

    /** Whole-word compass points, such as "NNE", become words, such as "north northeast". */
    fun fixCardinalDir(text: String): String =
        CARDINAL_REGEX.replace(text) { CARDINAL_WORDS.getValue(it.value) }

    /** A motion text such as "NE 25 mph" gets its leading direction in words. */
    fun fixWindDir(text: String): String {
        val parts = text.split(" ", limit = 2)
        return fixCardinalDir(parts[0]) + text.substring(parts[0].length)
    }
}
