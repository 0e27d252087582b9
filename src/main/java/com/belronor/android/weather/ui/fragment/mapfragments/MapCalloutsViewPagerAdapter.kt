/*
 * Turns a list of map features into paged callout cards, choosing one of four layouts from each
 * feature's "feature_type" property. getItemViewType maps that property to an integer,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands the
 * feature to that holder's bind, which reads its values from the feature's properties map. The
 * shared presentation supplies the time zone, units, current city and current position used in
 * formatting. Alert cards set the title, start time and colors at once, then fill in the end time
 * and description later from a coroutine.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.TWCMapSDKAlertFeature
import com.weather.mapsdk.TWCMapSDKFeature
import com.weather.mapsdk.utils.DistanceUnit
import com.weather.mapsdk.utils.NavUtils
import com.belronor.android.framework.app.utils.CalloutsHelper
import com.belronor.android.framework.app.utils.ReaderUtils
import com.belronor.customfonts.CustomFontTextView
import java.io.Serializable
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * items is typed List<*>, but every element must be a TWCMapSDKFeature, because each use casts it
 * and a different element throws ClassCastException. The holders are inner classes so their bind
 * methods can read presentation.
 */
class MapCalloutsViewPagerAdapter(private val items: List<*>, val presentation: CalloutPresentation) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Different Callouts in one ViewPager
    override fun getItemViewType(position: Int): Int {
        // The cast is the precondition on items noted on the class.
        val item = items[position] as TWCMapSDKFeature
        val type = item.properties["feature_type"] ?: ""
        // A missing key becomes "" and skips the when. The when compares the raw property value
        // with each string by equals, so "StormCells" gives 2, and any unmatched value falls
        // through to -1.
        if (type.toString().isNotEmpty()) {
            when (type) {
                "Alerts Layer" -> {
                    return 0
                }
                "Earthquakes" -> {
                    return 1
                }
                "StormCells" -> {
                    return 2
                }
                "TropicalTracks" -> {
                    return 3
                }
            }
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Types 1 (Earthquakes) and -1 (unrecognized) both reach the final else, so an unknown
        // feature is shown with the earthquake layout.
        if (viewType == 0) {
            val view = inflater.inflate(R.layout.map_callouts_alert_item_type, parent, false)
            return AlertViewHolder(view)
        } else if (viewType == 2) {
            val view = inflater.inflate(R.layout.map_callouts_storm_cell_item_type, parent, false)
            return StormCellsViewHolder(view)
        } else if (viewType == 3) {
            val view = inflater.inflate(R.layout.map_callouts_tropical_tracks_item_type, parent, false)
            return TropicalTracksViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.map_callouts_earthquake_item_type, parent, false)
            return EarthquakeViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position] as TWCMapSDKFeature
        // Dispatch goes by holder class, not by view type. RecyclerView reuses holders only within
        // a view type, so the holder always matches the type this position reported.
        if (holder is AlertViewHolder) {
            holder.bind(item)
        } else if (holder is EarthquakeViewHolder) {
            holder.bind(item)
        } else if (holder is StormCellsViewHolder) {
            holder.bind(item)
        } else if (holder is TropicalTracksViewHolder) {
            holder.bind(item)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class AlertViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.title)
        private val date: TextView = view.findViewById(R.id.date)
        private val endDate: TextView = view.findViewById(R.id.endDate)
        private val description: TextView = view.findViewById(R.id.description)
        private val titleLayout: LinearLayoutCompat = view.findViewById(R.id.titleLayout)
        private var detailJob: Job? = null

        fun bind(feature: TWCMapSDKFeature) {
            val properties: Map<String, Serializable> = feature.properties
            // Resources.getSystem() gives the device-wide configuration, so the first device
            // locale decides the language, not any locale set on the app's own context.
            val language = Resources.getSystem().configuration.locales[0].language
            // The order of preference is the Spanish description on a Spanish device, then the
            // English description on an English device, then a string resource found by name.
            if (language == "es" && properties.containsKey("event_description_es"))
                title.text = properties["event_description_es"].toString()
            else if (language == "en" && properties.containsKey("event_description")) {
                title.text = properties["event_description"].toString()
            } else {
                // Resource names only allow letters, digits and underscores, so "-" and "+" become
                // "_". For example, phenomena "A-B" with significance "W" gives the key
                // "alert_title_A_B_W".
                val key =
                    "alert_title_" + properties["phenomena"].toString().replace("-", "_").replace("+", "_") + "_" + properties["significance"]
                val res = title.context.resources
                // getIdentifier returns 0 when no resource has that name. The title then falls
                // back to event_description, and toString on a missing value yields the text
                // "null".
                val id = res.getIdentifier(key, "string", title.context.packageName)
                if (id > 0)
                    title.text = title.context.getString(id)
                else
                    title.text = properties["event_description"].toString()
            }
            val now = Date()

            /**GetDates**/
            val effectiveDate: Date? = CalloutsHelper.getDateFromISO8601(properties, "effective_time_local")
            // A missing effective time, or one already passed, counts as active now. A future one
            // shows the "starts" label followed by the date in the presentation time zone.
            if (effectiveDate == null || now.after(effectiveDate)) {
                date.text = title.context.getString(R.string.geo_callout_ww_time_active_now)
            } else {
                val effStartsMsg = title.context.getString(R.string.geo_callout_ww_time_starts) + " "
                date.text = effStartsMsg + CalloutsHelper.formatDate(effectiveDate, presentation.timeZone)
            }

            /**GetColors of alerts**/
            // alert_color must be a string Color.parseColor accepts, such as "#RRGGBB". Otherwise
            // it throws IllegalArgumentException.
            val alertColor = Color.parseColor(properties["alert_color"].toString())
            // The text color is chosen from the same parsed alert color that fills the title
            // background, so the text contrasts with it.
            adjustTextColorBasedOnBackground(title, date, endDate, alertColor)
            titleLayout.setBackgroundColor(alertColor)
            // The detail lookup runs in a coroutine on the main dispatcher, so the end date and
            // description are set on the UI thread after the title and colors. A rebind cancels the
            // lookup of the earlier bind.
            detailJob?.cancel()
            detailJob = CoroutineScope(Dispatchers.Main).launch {
                /**Get Alert description**/
                val alertDetail = (feature as TWCMapSDKAlertFeature).getAlertDetail()
                var descriptionText: String = ""
                // A null or empty detail leaves descriptionText as "", so the description is
                // cleared rather than left unset, and hides the end date.
                if (alertDetail?.isNotEmpty() == true) {
                    val obj = JSONObject(alertDetail)

                    /**GetEndTime**/
                    val expires = obj["end_time_local"]
                    // obj[...] is JSONObject.get, which throws JSONException when "end_time_local"
                    // is absent. An explicit JSON null hides the end date.
                    if (expires == JSONObject.NULL) {
                        endDate.visibility = View.GONE
                    } else {
                        // A value that does not parse as a date also hides the end date, so the
                        // end date is shown only when a date was parsed.
                        val expirationDate: Date? = CalloutsHelper.getDateFromISO8601(expires)
                        if (expirationDate != null) {


                            endDate.visibility = View.VISIBLE
                            val effEndsMsg = endDate.context.getString(R.string.geo_callout_ww_time_ends) + " "
                            endDate.text = effEndsMsg + CalloutsHelper.formatDate(expirationDate, presentation.timeZone)
                        } else {
                            endDate.visibility = View.GONE
                        }
                    }
                    // The "details" value is turned back into text and parsed again as a
                    // JSONArray. Empty text skips the lookup and keeps the description empty.
                    val summary = obj["details"].toString()
                    if (summary.isNotEmpty()) {
                        val summaryArray = JSONArray(summary)

                        // textForCurrentLanguage picks the entry for the current language. When it
                        // returns null, the first entry whose description_language_code contains
                        // "en" (e.g. "en" or "en-US") is used instead, and if none matches the
                        // description stays "".
                        var summText = CalloutsHelper.textForCurrentLanguage(summaryArray)

                        if (summText == null) {
                            val summaryObjects = ArrayList<JSONObject>()
                            for (i in 0 until summaryArray.length())
                                summaryObjects.add(summaryArray.getJSONObject(i))
                            summText =
                                summaryObjects.find { it.optString("description_language_code").contains("en") }
                        }
                        descriptionText = summText?.optString("description", "") ?: ""
                    }
                } else {
                    endDate.visibility = View.GONE
                }
                // colorize runs on every result, including the empty text, so the description view
                // is always overwritten on each bind.
                description.text = CalloutsHelper.colorize(description.context, descriptionText)
            }
        }
    }

    inner class EarthquakeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val region: CustomFontTextView = view.findViewById(R.id.map_callout_region)
        private val mag: CustomFontTextView = view.findViewById(R.id.map_callout_magnitude)
        private val calloutsTime: CustomFontTextView = view.findViewById(R.id.map_callout_time)

        fun bind(feature: TWCMapSDKFeature) {
            val properties: Map<String, Serializable> = feature.properties
            // Double quotes are stripped from place before display. The content description gets a
            // copy rewritten by ReaderUtils for screen readers.
            val place = properties["place"].toString().replace("\"", "")
            region.text = place
            region.contentDescription = ReaderUtils.fixCardinalDir(ReaderUtils.fixUnits(place))
            mag.text = properties["magnitude"].toString()
            // When valid_time is missing or cannot be read, the current time is used, so the card
            // still shows a time.
            val gmtDate = CalloutsHelper.getDateFromMilli(feature.properties, "valid_time") ?: Date()
            calloutsTime.text = CalloutsHelper.timeAgo(
                calloutsTime.context,
                "EEE h:mm a zz",
                gmtDate, presentation.timeZone
            )
        }
    }

    inner class StormCellsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: AppCompatImageView = view.findViewById(R.id.map_callout_stormcell_icon)
        private val type: CustomFontTextView = view.findViewById(R.id.map_callout_stormcell_type)
        private val stormId: CustomFontTextView = view.findViewById(R.id.map_callout_storm_id)
        private val overall: CustomFontTextView = view.findViewById(R.id.map_callout_overall)
        private val timpact: CustomFontTextView = view.findViewById(R.id.map_callout_timpact)
        private val himpact: CustomFontTextView = view.findViewById(R.id.map_callout_himpact)
        private val wimpact: CustomFontTextView = view.findViewById(R.id.map_callout_wimpact)
        private val fimpact: CustomFontTextView = view.findViewById(R.id.map_callout_fimpact)
        private val phail: CustomFontTextView = view.findViewById(R.id.map_callout_phail)
        private val timeAgo: CustomFontTextView = view.findViewById(R.id.map_callout_time)
        private val movement: CustomFontTextView = view.findViewById(R.id.map_callout_movement)
        private val mhail: CustomFontTextView = view.findViewById(R.id.map_callout_mhail)
        private val prateView: CustomFontTextView = view.findViewById(R.id.map_callout_prate)

        fun bind(feature: TWCMapSDKFeature) {
            val properties: Map<String, Serializable> = feature.properties

            //storm direction
            val direction = properties["storm_dir"]
            val speed = properties["storm_speed"]
            val unit = properties["storm_speed_unit"]
            // For example, direction "NE", speed 25 and unit "mph" give "NE 25 mph". The spoken
            // version also passes through fixWindDir and spells out "mph" as "miles per hour".
            val movementText = direction.toString() + " " + speed.toString() + " " + unit.toString()
            val movementDescription = ReaderUtils.fixWindDir(movementText)
                .replace("mph", "miles per hour")
            movement.text = movementText
            movement.contentDescription = movementDescription
            val gmtDate = CalloutsHelper.getDateFromMilli(feature.properties, "valid_time") ?: Date()
            timeAgo.text = CalloutsHelper.timeAgo(
                timeAgo.context,
                "EEE h:mm a zz",
                gmtDate, presentation.timeZone
            )
            stormId.text = properties["storm_id"].toString()
            // Integer.valueOf throws NumberFormatException unless the property text is a plain
            // integer, and a missing key gives "null", which also throws. The same holds for the
            // five potentials below, each turned into a label by getImpactValue.
            val floodPotential = Integer.valueOf(properties["flood_potential"].toString())
            fimpact.text = CalloutsHelper.getImpactValue(floodPotential, fimpact.context)
            val windPotential = Integer.valueOf(properties["wind_potential"].toString())
            wimpact.text = CalloutsHelper.getImpactValue(windPotential, wimpact.context)
            val hailPotential = Integer.valueOf(properties["hail_potential"].toString())
            himpact.text = CalloutsHelper.getImpactValue(hailPotential, himpact.context)
            val tornadoPotential = Integer.valueOf(properties["tornado_potential"].toString())
            timpact.text = CalloutsHelper.getImpactValue(tornadoPotential, timpact.context)
            val overallPotential = Integer.valueOf(properties["overall_potential"].toString())
            overall.text = CalloutsHelper.getImpactValue(overallPotential, overall.context)
            // Each *_color property must be text that Color.parseColor accepts, as with
            // alert_color.
            fimpact.setBackgroundColor(Color.parseColor(properties["flood_potential_color"].toString()))
            wimpact.setBackgroundColor(Color.parseColor(properties["wind_potential_color"].toString()))
            himpact.setBackgroundColor(Color.parseColor(properties["hail_potential_color"].toString()))
            timpact.setBackgroundColor(Color.parseColor(properties["tornado_potential_color"].toString()))
            overall.setBackgroundColor(Color.parseColor(properties["overall_potential_color"].toString()))
            val prate = properties["precip_rate"]
            val prateUnit = properties["precip_rate_unit"]
            val prateStr = prate.toString() + " " + prateUnit.toString()
            prateView.text = prateStr
            prateView.contentDescription = prateStr
            val maxHailSize = properties["max_hail_size"]
            val maxHailSizeUnit = properties["max_hail_size_units"]
            val mhailStr = maxHailSize.toString() + " " + maxHailSizeUnit.toString()
            mhail.text = mhailStr
            mhail.contentDescription = mhailStr
            val hailProbability = properties["hail_probability"]
            // A hail probability of 40 is shown as "40 %". A missing value shows "null %".
            phail.text = "$hailProbability %"

            val stormInfo =
                CalloutsHelper.getStormCellIconAndNameFromType(properties["storm_type"])
            icon.setImageResource(stormInfo.iconRes)
            type.text = type.context.getString(stormInfo.typeRes)
        }

    }

    inner class TropicalTracksViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a missing view fail when the holder is created. distCityView is the only
         * one left nullable.
         */
        private val iconView = view.findViewById<AppCompatImageView>(R.id.map_callout_tropical_icon)!!
        private val typeView = view.findViewById<CustomFontTextView>(R.id.map_callout_tropical_type)!!
        private val directionView = view.findViewById<CustomFontTextView>(R.id.map_callout_direction)!!
        private val dateView = view.findViewById<CustomFontTextView>(R.id.map_callout_date)!!
        private val maxWindView = view.findViewById<CustomFontTextView>(R.id.map_callout_mwind)!!
        private val gustView = view.findViewById<CustomFontTextView>(R.id.map_callout_gust)!!
        private val distCityView = view.findViewById<CustomFontTextView>(R.id.map_callout_distCity)

        fun bind(feature: TWCMapSDKFeature) {
            val properties: Map<String, Serializable> = feature.properties
            val stormID = properties["storm_id"].toString()
            val pointType = properties["track_point_type"].toString()
            val pointSubType = properties["track_point_sub_type"].toString()
            typeView.text = CalloutsHelper.getTropicalType(
                typeView.context,
                pointType,
                pointSubType,
                stormID
            ) + " " +
                    CalloutsHelper.getString(properties, "track_name", "")

            // The cast throws if track_point is absent or not a String. "observed" selects the
            // past icon set, and any other value selects the future set, both indexed by the same
            // iconIdx.
            val isObservedTrack = properties["track_point"] as String == "observed"
            val iconIdx =
                CalloutsHelper.getTropicalIconIdx(pointType, pointSubType)
            // An index of -1 leaves the image view's current image unchanged.
            if (iconIdx != -1) {
                iconView.setImageResource(
                    if (isObservedTrack) CalloutsHelper.TROPICAL_PAST_ICONS[iconIdx] else CalloutsHelper.TROPICAL_FUTURE_ICONS[iconIdx]
                )
            }
            // For example, "NW", 12 and "mph" give "NW 12 mph".
            directionView.text = String.format(
                "%s %s",
                properties["track_point_dir_cardinal"],
                properties["track_point_speed"].toString()
                        + " " + properties["track_point_speed_units"]
            )
            // The one parsed date is formatted twice, as "MMM d" and as "h:mm a z", and the two
            // are joined with a comma, e.g. "Sep 5, 2:00 PM EDT".
            val date: Date? = CalloutsHelper.getDateFromISO8601(properties, "track_point_datetime")
            val dayText =
                CalloutsHelper.formatDate("MMM d", date, presentation.timeZone)
            val time: String =
                CalloutsHelper.formatDate("h:mm a z", date, presentation.timeZone)
            dateView.text = "$dayText, $time"
            maxWindView.text = properties["track_point_max_wind"].toString() + " " +
                    properties["track_point_max_wind_units"]
            gustView.text = properties["track_point_wind_gust"].toString() + " " +
                    properties["track_point_wind_gust_units"]
            // A distance is computed only when there is a current city name and a current
            // position. Otherwise the view is hidden but still keeps its space in the layout.
            if (!TextUtils.isEmpty(presentation.currentCity) && presentation.currentPos != null) {
                val dist: String
                val coordinates = HashMap<String, String>()
                // The location text is expected in a form like "{latitude=25.1, longitude=-80.2}".
                // The braces are removed, the text is split on commas, and each part is split on
                // "=" into a trimmed key and value. A part without "=" throws, and a missing
                // latitude or longitude makes the !! below throw.
                val locationParts = properties["track_point_location"].toString().removeSurrounding("{", "}").split(",")
                for (part in locationParts) {
                    val keyValue = part.split("=")
                    coordinates[keyValue[0].trim()] = keyValue[1].trim()
                }
                val lat = coordinates["latitude"]?.toDouble()
                val lon = coordinates["longitude"]?.toDouble()
                // distanceKm is the distance in kilometres from the track point to the current
                // position.
                val distanceKm: Double = NavUtils.kilometersBetweenLatLng(
                    lat!!, lon!!, presentation.currentPos.latitude,
                    presentation.currentPos.longitude
                )
                //Format the distance to the feature.
                if (presentation.units.mph) {
                    // Both branches round to whole units. For example, 16.09 km converts to about
                    // 9.998 miles and is shown as " 10 mi", while the metric branch would show "
                    // 16 km".
                    val milesDistance = DistanceUnit.KILOMETER.toMiles(distanceKm).roundToInt()
                    dist = String.format(" %d mi", milesDistance)
                } else {
                    val kmDistance = distanceKm.roundToInt()
                    dist = String.format(" %d km", kmDistance)
                }
                // Because dist already begins with a space, the text reads like " City 10 mi".
                distCityView.text = " " + presentation.currentCity + dist
            } else {
                distCityView.visibility = View.INVISIBLE
            }
        }
    }

    private fun adjustTextColorBasedOnBackground(title: TextView, date: TextView, endDate: TextView, color: Int) {
        // calculateLuminance returns a value from 0 for black to 1 for white. Pure red #FF0000
        // gives about 0.21, which is below 0.5, so the text is white. Pale yellow #FFFF99 gives
        // about 0.85, so the text is black.
        val isDark = ColorUtils.calculateLuminance(color) < 0.5
        if (isDark) {
            title.setTextColor(Color.WHITE)
            date.setTextColor(Color.WHITE)
            endDate.setTextColor(Color.WHITE)
        } else {
            title.setTextColor(Color.BLACK)
            date.setTextColor(Color.BLACK)
            endDate.setTextColor(Color.BLACK)
        }
    }
}
