package com.belronor.android.framework.app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.belronor.android.framework.log.ALog
import com.belronor.android.weather.utils.TWCMapSDKLegendType
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Callout helper base
 */
abstract class CalloutsHelper {

    companion object {
        private val layerTypeToLegendMapping = mapOf(
            TWCMapSDKRasterLayerType.Temperature to TWCMapSDKLegendType.TEMP,
            TWCMapSDKRasterLayerType.Radar to TWCMapSDKLegendType.RADAR,
            TWCMapSDKRasterLayerType.RadarOverSatellite to TWCMapSDKLegendType.RADAR,
            TWCMapSDKRasterLayerType.RoadWeather to TWCMapSDKLegendType.ROAD,
            TWCMapSDKRasterLayerType.Satellite to TWCMapSDKLegendType.NONE,
            TWCMapSDKRasterLayerType.Snowfall to TWCMapSDKLegendType.SNOW,
            TWCMapSDKRasterLayerType.WindSpeed to TWCMapSDKLegendType.WIND,
            TWCMapSDKRasterLayerType.RadarFcst24hr to TWCMapSDKLegendType.RADAR
        )

        /**
         * Order is depression, storm, then hurricane categories 0..5 at indices 2..7, matching
         * getTropicalIconIdx. TROPICAL_PAST_ICONS keeps the same order.
         */
        val TROPICAL_FUTURE_ICONS = intArrayOf(
            R.drawable.map_trop_depression,
            R.drawable.map_trop_tropical,
            R.drawable.map_trop_hurricane,
            R.drawable.map_trop_hurricane1,
            R.drawable.map_trop_hurricane2,
            R.drawable.map_trop_hurricane3,
            R.drawable.map_trop_hurricane4,
            R.drawable.map_trop_hurricane5
        )

        val TROPICAL_PAST_ICONS = intArrayOf(
            R.drawable.map_trop_depression_past,
            R.drawable.map_trop_tropical_past,
            R.drawable.map_trop_hurricane_past,
            R.drawable.map_trop_hurricane_past1,
            R.drawable.map_trop_hurricane_past2,
            R.drawable.map_trop_hurricane_past3,
            R.drawable.map_trop_hurricane_past4,
            R.drawable.map_trop_hurricane_past5
        )

        /**
         * Locale.US keeps parsing independent of the device language. A new formatter per call is
         * used because SimpleDateFormat is not thread-safe. Parse failures are logged and give
         * null.
         */
        fun parseISO8601(dateIso8601: Any?, dateFmtStr: String): Date? {
            return dateIso8601?.let {
                try {

                    val sdf = SimpleDateFormat(dateFmtStr, Locale.US)
                    sdf.parse(dateIso8601.toString().trim { it <= ' ' })
                } catch (e: Exception) {
                    ALog.e.tagMsg("parse date failed ", e)
                    null
                }
            }
        }

        fun getStormCellIconAndNameFromType(stormType: Serializable?): FeatureInfo {
            // Non-numbers and values outside 0..5 fall back to the strong-storm entry. Fractions
            // truncate, so 4.7 is treated as 4. Types 1 and 2 share the hail icon and name.
            return when ((stormType as? Number)?.toInt()) {
                5 -> FeatureInfo(
                    R.drawable.map_stormcell_type5,
                    R.string.geo_callout_storm_type_tornadic_debris_storm
                )
                4 -> FeatureInfo(
                    R.drawable.map_stormcell_type4,
                    R.string.geo_callout_storm_type_tornadic_storm
                )
                3 -> FeatureInfo(
                    R.drawable.map_stormcell_type3,
                    R.string.geo_callout_storm_type_rotating_storm
                )
                2 -> FeatureInfo(
                    R.drawable.map_stormcell_type2,
                    R.string.geo_callout_storm_type_hail_storm
                )
                1 -> FeatureInfo(
                    R.drawable.map_stormcell_type2,
                    R.string.geo_callout_storm_type_hail_storm
                )
                0 -> FeatureInfo(
                    R.drawable.map_stormcell_type0,
                    R.string.geo_callout_storm_type_strong_storm
                )
                else -> FeatureInfo(
                    R.drawable.map_stormcell_type0,
                    R.string.geo_callout_storm_type_strong_storm
                )
            }
        }

        fun replaceSpecialChar(desc: String): String {
            if (TextUtils.isEmpty(desc)) {
                return ""
            }
            // Double line breaks are kept as paragraph breaks, single ones become spaces
            return desc.replace("\$\$", " ")
                .replace("&&", " ")
                .replace("\r\n", "\n")
                .replace("\n\n", "\u000c")
                .replace("\n", " ")
                .replace("\u000c", "\n\n")
        }

        /**
         * Styles runs of headline-like capitals in semi-bold; for example, in "FLOOD WATCH in
         * effect" the run "FLOOD WATCH" gets the font. Returns the plain text when no run was
         * styled.
         */
        fun colorize(context: Context, txt: String): CharSequence {
            if (TextUtils.isEmpty(txt)) {
                return txt
            }
            val text = replaceSpecialChar(txt)
            val spannable = SpannableString(text)
            val typeface = Typeface.createFromAsset(
                context.assets,
                "fonts/" + context.resources.getString(R.string.font_figtree_semi_bold) + ".ttf"
            )
            spannable.setSpan(ForegroundColorSpan(Color.BLACK), 0, text.length, 0)
            var start = -1
            var end = -1
            var spanCount = 0
            var upperCount = 0
            // A run is any stretch of non-lower-case characters, so digits, spaces and punctuation
            // join it. A run is only closed by a lower-case character, so a run reaching the end
            // of the text is not styled.
            for (i in 0 until text.length) {
                val c = text[i]
                if (!Character.isLowerCase(c)) {
                    if (start == -1) {
                        start = i
                    }
                    if (Character.isUpperCase(c)) {
                        upperCount++
                    }
                    end = i
                } else {
                    // Needs at least three upper-case letters in the run. In "FLOOD WATCH i", end
                    // first sits on the space at 11, then backs up to 'H' at 10 because 'C'
                    // precedes it.
                    if (upperCount > 2) {
                        // Move back to the last pair of consecutive upper-case letters
                        while (end > start &&
                            (!Character.isUpperCase(text[end]) || !Character.isUpperCase(text[end - 1]))
                        ) {
                            end--
                        }
                        // After trimming, the run must span at least four characters (end is
                        // inclusive until the increment below turns it into the exclusive span
                        // end).
                        if (end > start + 2) {
                            val span = ForegroundColorSpan(Color.BLACK)
                            end++
                            spannable.setSpan(span, start, end, 0)
                            spannable.setSpan(TypefaceSpan(typeface), start, end, 0)
                            spanCount++
                        }
                    }
                    start = -1
                    end = -1
                    upperCount = 0
                }
            }
            return if (spanCount > 0) spannable else text
        }

        @Throws(JSONException::class)
        fun textForCurrentLanguage(texts: JSONArray): JSONObject? {
            // Matches the full tag only, so a device tag of "en-US" does not match an entry of
            // "en". Returns null when nothing matches. Throws if an element is not a JSON object.
            val languageTag = Locale.getDefault().toLanguageTag()
            return (0 until texts.length())
                .map { texts.getJSONObject(it) }
                .firstOrNull { it.optString("languageCode") == languageTag }
        }

        fun getDateFromMilli(
            properties: Map<String, Serializable>,
            epochMilliSecKey: String
        ): Date? {
            val epochMillisec = properties[epochMilliSecKey]
            // Numbers are taken as epoch milliseconds. Anything else under the same key is tried
            // as an ISO-8601 string.
            return if (epochMillisec is Number)
                Date(epochMillisec.toLong())
            else
                getDateFromISO8601(properties, epochMilliSecKey)
        }

        fun getDateFromISO8601(
            properties: Map<String, Serializable>,
            datetimeKey: String
        ): Date? {
            val validtime: Any = properties[datetimeKey] ?: return null
            // The literal text "null" is treated the same as a missing key.
            return if (validtime.toString() != "null")
                // "X" accepts "Z", "+05", "+0530" and "+05:30" as the zone.
                parseISO8601(validtime, "yyyy-MM-dd'T'HH:mm:ssX")
            else
                null
        }

        fun getDateFromISO8601(
            dateIso8601: Any?
        ): Date? {
            val validTime: Any = dateIso8601 ?: return null
            return parseISO8601(validTime, "yyyy-MM-dd'T'HH:mm:ssX")
        }

        fun timeAgo(
            context: Context,
            dateFmt: String,
            date: Date?,
            timeZone: TimeZone
        ): String {
            if (date == null) {
                return ""
            }
            try {
                val now = System.currentTimeMillis();
                val diff = now - date.time
                // Despite the name, this is true when the date is now or earlier, and those dates
                // get the "ago" strings. Later dates get plain "N minutes" or "N hours".
                val future = diff >= 0;
                val abs = Math.abs(diff)
                // Whole hours, truncated: 119 minutes gives 1.
                val hours = TimeUnit.MILLISECONDS.toHours(abs).toDouble()
                return when {
                    future && hours < 24 ->
                        when {
                            hours < 1.0 -> context.getString(
                                R.string.timeago_n_minutes_ago_compact,
                                TimeUnit.MILLISECONDS.toMinutes(abs).toInt()
                            )
                            hours < 2.0 -> context.getString(R.string.timeago_one_hour_ago_long)
                            else -> context.getString(
                                R.string.timeago_n_hours_ago_compact,
                                hours.toInt()
                            )
                        }

                    !future && hours < 24 -> when {
                        hours < 1.0 ->
                            String.format(Locale.US, "%d ", TimeUnit.MILLISECONDS
                                .toMinutes(abs).toInt()) + context.getString(R.string.timeago_minutes_long)
                        hours < 2.0 -> "1 " + context.getString(R.string.timeago_hour_long)
                        else ->
                            String.format(Locale.US, "%d ", hours.toInt()) + context.getString(
                                R.string.timeago_hours_long
                            )
                    }

                    // Only earlier dates under a week get a day count. The count rounds, so 36
                    // hours gives 2 days. Everything else falls through to the absolute date in
                    // the given zone.
                    future && hours < 7 * 24 -> {
                        val days = Math.round(hours / 24f).toInt()
                        when (days) {
                            1 -> context.getString(R.string.timeago_one_day_ago_long)
                            else -> context.getString(R.string.timeago_n_days_ago_long, days)
                        }
                    }

                    else -> {
                        val sdf = SimpleDateFormat(dateFmt, Locale.getDefault())
                        sdf.timeZone = timeZone
                        sdf.format(date)
                    }
                }
            } catch (e: Exception) {
                ALog.e.tagMsg("CalloutInfoGroup", "Format callout date ", e)
                return ""
            }
        }

        fun parseInt(s: Any?, def: Int): Int {
            return if (s == null) def
            else
                try {
                    // Decimal text such as "3.0" is not accepted and gives def.
                    s.toString().toInt()
                } catch (e: NumberFormatException) {
                    def
                }
        }

        fun getString(properties: Map<String, Serializable>, key: String?, def: String?): String {
            val v = properties[key]
            return if (v is String)
                v
            else
                def!!
        }

        fun formatDate(date: Date?, timeZone: TimeZone): String {
            if (date == null)
                return ""

            val sdf = SimpleDateFormat("h:mma z EEE MMM d, yyyy", Locale.getDefault())
            sdf.timeZone = timeZone
            return sdf.format(date)
        }

        fun formatDate(dateFormat: String?, date: Date?, timeZone: TimeZone): String {
            return try {
                val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
                sdf.timeZone = timeZone
                val s = sdf.format(date)
                // When the zone has no short name, "z" prints an offset such as "GMT-05:00", which
                // is removed here. A null format or date throws inside the try and yields "".
                s.replace("GMT[+-][0-9:]*".toRegex(), "")
            } catch (e: Exception) {
                ALog.e.tagMsg(this, "Format callout date ", e)
                ""
            }
        }

        fun getImpactValue(value: Int, context: Context): String {
            // Values outside 0..3 give an empty string.
            return when (value) {
                3 -> context.getString(R.string.geo_callout_high_impact)
                2 -> context.getString(R.string.geo_callout_moderate_impact)
                1 -> context.getString(R.string.geo_callout_low_impact)
                0 -> context.getString(R.string.geo_callout_none_impact)
                else -> ""
            }
        }

        fun getTropicalType(
            context: Context,
            type: String,
            subType: String,
            id: String
        ): String {
            // Out-of-range or unparsable subtypes are clamped into 0..5.
            val cat = Math.min(5, Math.max(0, parseInt(subType, 0)))

            return when (type) {
                "EX" /*EXTRATROPICAL*/ ->
                        context.resources.getString(R.string.map_trop_type_extra_tropical)

                "PT" /*Post-tropical*/ ->
                        context.resources.getString(R.string.map_trop_type_pt_trop_cyclone)

                "RO" /*Remnant*/ ->
                        context.resources.getString(R.string.map_trop_type_remnant)

                "SD" /*Subtropical Depression*/ ->
                        context.resources.getString(R.string.map_trop_type_subtropical_depression)

                "SS" /*Subtropical Storm*/ ->
                        context.resources.getString(R.string.map_trop_type_subtropical_storm)

                "TD" /*Tropical Depression*/ ->
                        context.resources.getString(R.string.map_trop_type_tropical_depression)

                "PTC" /*Post-Tropical Cyclone*/ ->
                        context.resources.getString(R.string.map_trop_type_ptc_trop_cyclone)

                "TC" /*TropicalCyclone*/ ->
                    when (if (id.startsWith("IO")) cat else -1) {
                        1 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone1)
                        2 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone2)
                        3 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone3)
                        4 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone4)
                        5 -> context.resources.getString(R.string.map_trop_type_tropical_cyclone5)
                        else ->
                            context.resources.getString(R.string.map_trop_type_tropical_cyclone)
                    }

                "TS" /*TropicalStorm*/ ->
                        context.resources.getString(R.string.map_trop_type_tropical_storm)

                "ST" /*Super Typhoon*/ ->
                        context.resources.getString(R.string.map_trop_type_super_typhoon)

                "TY" /*Typhoon*/ ->
                        context.resources.getString(R.string.map_trop_type_typhoon)

                "HU" /*Hurricane*/ ->

                    context.resources.getString(R.string.map_trop_type_hurricane).let {
                        // Category 0 gives the bare hurricane name. For example, category 3
                        // produces the category label, then "3", then the hurricane name.
                        if (cat > 0) (context.resources.getString(R.string.map_trop_type_category) + " " + cat + " " + it) else it
                    }

                else -> ""
            }
        }

        /**
         * Result 0..7 lines up with the eight entries of TROPICAL_FUTURE_ICONS and
         * TROPICAL_PAST_ICONS. An unknown type gives -1, which must not be used as an index.
         */
        fun getTropicalIconIdx(
            type: String,
            subType: String?
        ): Int {
            val depression = 0
            val storm = 1
            // under hurricane
            val cat = Math.min(5, Math.max(0, parseInt(subType, 0)))
            val offset = 2
            return when (type) {
                "TD", "SD", "ET", "IN", "PT", "WV", "EX", "DB", "DS", "LO",
                "RO", "SS", "PTC" -> depression

                "TS" -> storm
                "HU", "TY", "ST" -> offset + cat

                "TC" -> when (subType ?: "") { // Cyclone
                    "TC.IO.1", "TC.IO.2" -> storm
                    else -> offset + cat
                }
                else -> -1
            }
        }

        data class FeatureInfo(val iconRes: Int, val typeRes: Int)
    }
}
