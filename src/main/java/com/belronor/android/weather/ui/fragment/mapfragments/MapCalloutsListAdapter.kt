/*
 * Lists map features as tappable rows and reports the tapped row's adapter position to the
 * caller's onClick callback. onCreateViewHolder inflates the row layout, and onBindViewHolder
 * casts the item to TWCMapSDKFeature and passes it to ViewHolder.bind. bind branches on the
 * feature's "feature_type" property to fill the title and date and to post an analytics event
 * keyed by type. For alerts it chooses a title by device language, falling back to a string
 * resource found by name. It also paints the row in the alert's own color, switching text and
 * arrow between white and black so they stay readable.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.newssynergy.wciaweather.R
import com.weather.mapsdk.TWCMapSDKFeature
import com.belronor.android.framework.app.WSIApp
import com.belronor.android.framework.app.analytics.AnalyticEvent
import com.belronor.android.framework.app.utils.CalloutsHelper

import java.util.Date

/**
 * Every element of items must be a TWCMapSDKFeature, since onBindViewHolder casts it. presentation
 * supplies the time zone used to format alert start times.
 */
class MapCalloutsListAdapter(
    private val items: List<Any>,
    val presentation: CalloutPresentation,
    private val onClick: (position: Int) -> Unit
) : RecyclerView.Adapter<MapCalloutsListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.bottom_sheet_alerts_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The unchecked cast throws ClassCastException for any other element type.
        holder.bind(items[position] as TWCMapSDKFeature)
    }

    override fun getItemCount() = items.size

    private fun adjustTextColorBasedOnBackground(
        titleView: AppCompatTextView, dateView: AppCompatTextView,
        arrowView: AppCompatImageView, color: Int
    ) {
        // calculateLuminance returns 0 to 1, and values under 0.5 count as a dark background that
        // gets white text and a white arrow. For example, pure red #FF0000 gives about 0.21, so it
        // gets white.
        val luminance = ColorUtils.calculateLuminance(color)
        if (luminance < 0.5) {
            titleView.setTextColor(Color.WHITE)
            dateView.setTextColor(Color.WHITE)
            arrowView.setImageResource(R.drawable.white_arrow_right)
        } else {
            titleView.setTextColor(Color.BLACK)
            dateView.setTextColor(Color.BLACK)
            arrowView.setImageResource(R.drawable.black_arrow_right)
        }
    }

    /**
     * bind calls this, so an event is posted each time a row is bound, including when a recycled
     * row is rebound during scrolling.
     */
    private fun callAnalyticEvent(context: Context, eventKey: String) {
        val analyticsProvider = WSIApp.from(context).analyticsProvider
        analyticsProvider.onEvent(AnalyticEvent.OVERLAY_OPEN_CALLOUT, arrayOf(eventKey))
    }

    /**
     * It is an inner class so it can reach the adapter's onClick, presentation and private
     * helpers.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val itemLayout: RelativeLayout = view.findViewById(R.id.alert_item_layout)
        private val title: AppCompatTextView = view.findViewById(R.id.title)
        private val date: AppCompatTextView = view.findViewById(R.id.date)
        private val arrowImage: AppCompatImageView = view.findViewById(R.id.imgArrow)

        init {
            view.setOnClickListener {
                // The position is read at click time rather than captured in bind, so it follows
                // later moves of the row. It can be RecyclerView.NO_POSITION (-1) while the row is
                // being removed.
                onClick(absoluteAdapterPosition)
            }
        }

        fun bind(item: TWCMapSDKFeature) {
            // A missing key becomes "". On an empty type, or a type other than the four handled
            // below, bind sets nothing and the views keep their earlier content.
            val type = item.properties["feature_type"] ?: ""
            if (type.toString().isEmpty()) return
            // when compares the Any value to the string literals with equals, so only String
            // values with exactly these texts match.
            when (type) {
                "Alerts Layer" -> {
                    date.visibility = View.VISIBLE
                    val currentTime = Date()
                    val beginUtcDate = CalloutsHelper.getDateFromISO8601(
                        item.properties, "effective_time_local"
                    )
                    val text =
                        if (beginUtcDate != null && currentTime.after(beginUtcDate).not()) {
                            title.context.getString(R.string.geo_callout_ww_time_starts) +
                                    " " +
                                    CalloutsHelper.formatDate(beginUtcDate, presentation.timeZone)
                        } else {
                            title.context.getString(R.string.geo_callout_ww_time_active_now)
                        }
                    date.text = text

                    val severity = item.properties["category"].toString()
                    // Resources.getSystem() reads the device-wide locale, not any locale set on
                    // the view's own context.
                    val currentLanguage = Resources.getSystem().configuration.locales[0].language

                    when {
                        // Check if current language is Spanish and event_description_es exists
                        currentLanguage == "es" && item.properties.containsKey("event_description_es") -> {
                            title.text = item.properties["event_description_es"].toString()
                        }
                        // Check if current language is English and event_description exists
                        currentLanguage == "en" && item.properties.containsKey("event_description") -> {
                            title.text = item.properties["event_description"].toString()
                        }
                        else -> {
                            // Resource names cannot contain '-' or '+', so both become '_'. For
                            // example, phenomena "TO" and significance "W" give
                            // "alert_title_TO_W". getIdentifier returns 0 when no string with that
                            // name exists.
                            @SuppressLint("DiscouragedApi", "LocalSuppress")
                            val typeRes = title.context.resources.getIdentifier(
                                "alert_title_${item.properties["phenomena"].toString().replace("-", "_").replace("+", "_")}_${item.properties["significance"]}",
                                "string", title.context.packageName
                            )
                            if (typeRes > 0) {
                                title.text = title.context.getString(typeRes)
                            } else {
                                title.text = item.properties["event_description"].toString()
                            }
                        }
                    }

                    // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on anything else, including "null" from a missing
                    // key.
                    val alertColor: Int = Color.parseColor(item.properties["alert_color"].toString())
                    adjustTextColorBasedOnBackground(title, date, arrowImage, alertColor)
                    itemLayout.setBackgroundColor(alertColor)
                    callAnalyticEvent(title.context, "nws_alert")
                }

                "Earthquakes" -> {
                    title.text = title.context.getString(R.string.geo_callout_earthquake_title2)
                    // Non-alert rows hide the date. Alert rows set it VISIBLE again, because
                    // holders are reused across feature types.
                    date.visibility = View.GONE
                    callAnalyticEvent(title.context, "earthquake")
                }

                "StormCells" -> {
                    // The helper maps storm_type to a result whose typeRes is a string resource id
                    // for the title.
                    val res = CalloutsHelper.getStormCellIconAndNameFromType(item.properties["storm_type"])
                    title.text = title.context.getString(res.typeRes)
                    date.visibility = View.GONE
                    callAnalyticEvent(title.context, "storm_track")
                }

                "TropicalTracks" -> {
                    val tropicalType = CalloutsHelper.getTropicalType(title.context,
                        item.properties["track_point_type"].toString(),
                        item.properties["track_point_sub_type"].toString(),
                        item.properties["storm_id"].toString()
                    )
                    // A missing track_name defaults to "", which leaves the tropical type followed
                    // by a space.
                    title.text = "$tropicalType ${CalloutsHelper.getString(item.properties, "track_name", "")}"
                    date.visibility = View.GONE
                    callAnalyticEvent(title.context, "tropical_track")
                }
            }
        }
    }

}
