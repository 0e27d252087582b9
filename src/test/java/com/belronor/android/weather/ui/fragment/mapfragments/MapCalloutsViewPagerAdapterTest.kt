/*
 * Binds single map features into pages of the callout pager adapter and checks what each kind of
 * page shows: alerts, storm cells and tropical tracks. page builds an adapter around one feature
 * with a Chicago time zone, a city and a Champaign location, then creates and binds the holder for
 * position 0 as the pager would and returns its view. The expected dates use the same
 * CalloutsHelper calls, so the assertions check which times appear, not how they are formatted.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.belronor.android.framework.app.utils.CalloutsHelper
import com.belronor.android.weather.ui.MainActivity
import com.belronor.android.weather.ui.idle
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.TWCMapSDKAlertFeature
import com.weather.mapsdk.TWCMapSDKFeature
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapCalloutsViewPagerAdapterTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own freshly
     * started screen, which supplies the context for page parents.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val zone = TimeZone.getTimeZone("America/Chicago")
    private val champaign = Location("test").apply { latitude = 40.1164; longitude = -88.2434 }

    /**
     * The FrameLayout gives the holder a parent to inflate against, and idle runs anything the
     * bind posted before the view is read.
     */
    private fun page(feature: TWCMapSDKFeature, city: String? = "Champaign", mph: Boolean = true): View {
        val adapter = MapCalloutsViewPagerAdapter(listOf(feature), CalloutPresentation(zone, city, champaign, CalloutPresentation.Units(mph)))
        val holder = adapter.createViewHolder(FrameLayout(activity), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        idle()
        return holder.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Every alert shares the title Flood Watch and one start time; only the colour and the detail
     * JSON vary.
     */
    private fun alert(color: String, detail: String) = TWCMapSDKAlertFeature(
        mapOf("feature_type" to "Alerts Layer", "event_description" to "Flood Watch", "alert_color" to color,
            "effective_time_local" to "2030-06-01T08:00:00-05:00"),
        detail
    )

    @Test
    fun alertPageShowsTheDetailsEndTimeAndDescriptionInTheBestLanguage() {
        val description = "FLOOD WATCH in effect. HEAVY RAIN expected"
        // Of the two details, the one tagged en under description_language_code is chosen over the
        // fr-FR one.
        val english = alert("#FFFF00", """{"end_time_local": "2030-06-02T18:00:00-05:00", "details": [
            {"languageCode": "fr-FR", "description": "VEILLE in effet"},
            {"description_language_code": "en", "description": "$description"}]}""")
        val view = page(english)
        assertEquals("Flood Watch", view.text(R.id.title))
        assertEquals("Starts " + CalloutsHelper.formatDate(CalloutsHelper.getDateFromISO8601("2030-06-01T08:00:00-05:00"), zone), view.text(R.id.date))
        assertEquals("Ends " + CalloutsHelper.formatDate(CalloutsHelper.getDateFromISO8601("2030-06-02T18:00:00-05:00"), zone), view.text(R.id.endDate))
        assertEquals(description, view.text(R.id.description))
        // On the yellow title band the end date is black, while on red the title turns white, as
        // in the list rows.
        assertEquals(Color.BLACK, view.findViewById<TextView>(R.id.endDate).currentTextColor)
        assertEquals(Color.YELLOW, (view.findViewById<View>(R.id.titleLayout).background as ColorDrawable).color)

        val local = Locale.getDefault().toLanguageTag()
        // A detail whose languageCode equals the default locale's tag wins over an English one
        // listed first, and a null end time hides the end date.
        val ownLanguage = page(alert("#FF0000", """{"end_time_local": null, "details": [
            {"description_language_code": "en", "description": "other"},
            {"languageCode": "$local", "description": "own"}]}"""))
        assertEquals("own", ownLanguage.text(R.id.description))
        assertEquals(View.GONE, ownLanguage.findViewById<View>(R.id.endDate).visibility)
        assertEquals(Color.WHITE, ownLanguage.findViewById<TextView>(R.id.title).currentTextColor)

        // When no detail's language matches, the description stays empty instead of falling back
        // to the only detail.
        val none = page(alert("#FF0000", """{"end_time_local": null, "details": [{"languageCode": "xx", "description": "no"}]}"""))
        assertEquals("", none.text(R.id.description))
    }

    @Test
    fun stormCellPageShowsTypeImpactsOnTheirColoursAndMovement() {
        val properties = mutableMapOf<String, Serializable>(
            "feature_type" to "StormCells", "storm_type" to 5, "storm_id" to "ILX-12",
            "storm_dir" to "NNE", "storm_speed" to 25, "storm_speed_unit" to "mph",
            "precip_rate" to 2.1, "precip_rate_unit" to "in/hr", "max_hail_size" to 1.25,
            "max_hail_size_units" to "in", "hail_probability" to 40
        )
        // Potentials run 3 - i % 4, so overall 3, tornado 2, hail 1, wind 0 and flood 3 again,
        // read as High, Moderate, Low, None, High; the colours go from #000000 to #000004, so
        // flood's is #000004.
        listOf("overall", "tornado", "hail", "wind", "flood").forEachIndexed { i, name ->
            properties[name + "_potential"] = (3 - i % 4).toString()
            properties[name + "_potential_color"] = "#00000$i"
        }
        val view = page(TWCMapSDKFeature(properties))
        assertEquals("Tornadic Debris Storm", view.text(R.id.map_callout_stormcell_type))
        assertEquals(
            listOf("High", "Moderate", "Low", "None", "High"),
            listOf(R.id.map_callout_overall, R.id.map_callout_timpact, R.id.map_callout_himpact, R.id.map_callout_wimpact, R.id.map_callout_fimpact)
                .map { view.text(it) }
        )
        assertEquals(Color.parseColor("#000004"), (view.findViewById<View>(R.id.map_callout_fimpact).background as ColorDrawable).color)
        val movement = view.findViewById<TextView>(R.id.map_callout_movement)
        // Direction, speed and unit are joined for display and spelled out in full words for the
        // content description.
        assertEquals("NNE 25 mph", movement.text)
        assertEquals("north northeast 25 miles per hour", movement.contentDescription)
        assertEquals(listOf("1.25 in", "40 %", "2.1 in/hr"), listOf(R.id.map_callout_mhail, R.id.map_callout_phail, R.id.map_callout_prate).map { view.text(it) })
    }

    @Test
    fun tropicalPageShowsTheDistanceFromTheCurrentCityInMilesOrKilometers() {
        val track = TWCMapSDKFeature(mapOf(
            "feature_type" to "TropicalTracks", "storm_id" to "AL052026", "track_name" to "Delta",
            "track_point_type" to "HU", "track_point_sub_type" to "3", "track_point" to "observed",
            "track_point_dir_cardinal" to "NW", "track_point_speed" to 12, "track_point_speed_units" to "mph",
            "track_point_datetime" to "2026-12-17T06:00:00Z", "track_point_max_wind" to 115,
            "track_point_max_wind_units" to "mph", "track_point_wind_gust" to 140, "track_point_wind_gust_units" to "mph",
            "track_point_location" to linkedMapOf<String, Serializable>("latitude" to 27.5, "longitude" to -88.25)
        ))
        val miles = page(track)
        assertEquals("Category 3 Hurricane Delta", miles.text(R.id.map_callout_tropical_type))
        assertEquals("NW 12 mph", miles.text(R.id.map_callout_direction))
        // CST is six hours behind UTC, so the track point's 06:00 UTC shows as 12:00 AM CST.
        assertEquals("Dec 17, 12:00 AM CST", miles.text(R.id.map_callout_date))
        assertEquals(listOf("115 mph", "140 mph"), listOf(R.id.map_callout_mwind, R.id.map_callout_gust).map { miles.text(it) })
        // The distance from the Champaign location is the same in both units, since 872 mi × 1.609
        // ≈ 1403 km; without a city the field turns invisible but keeps its space.
        assertEquals(" Champaign 872 mi", miles.text(R.id.map_callout_distCity))
        assertEquals(" Champaign 1403 km", page(track, mph = false).text(R.id.map_callout_distCity))
        assertEquals(View.INVISIBLE, page(track, city = null).findViewById<View>(R.id.map_callout_distCity).visibility)
    }
}
