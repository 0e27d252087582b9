/*
 * Tests the sheet that lists the map features from one tap and pages through their details. The
 * first test opens it from the main screen's callouts button, checks the list rows, their colours,
 * dividers and analytics events, then taps a row to switch to the pager and follows the page
 * indicator. The second builds the sheet with a single earthquake, which skips the list. Events
 * are read back from the log under the tag Analytics, and dots records what the indicator paints.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belronor.android.framework.app.ui.widget.CirclePageIndicator
import com.belronor.android.weather.ui.idle
import com.belronor.android.weather.ui.launchMain
import com.belronor.android.weather.ui.shown
import com.belronor.android.weather.ui.tap
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.TWCMapSDKFeature
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapCalloutsListBottomSheetTest {

    /**
     * Chicago time, Champaign as the city and no location; only the single-feature test uses it.
     */
    private val presentation = CalloutPresentation(TimeZone.getTimeZone("America/Chicago"), "Champaign", null, CalloutPresentation.Units(true))

    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    /** The colour of each dot that the indicator draws, in order. */
    private fun dots(indicator: CirclePageIndicator): List<Int> {
        val colors = mutableListOf<Int>()
        // Only filled circles are recorded, so outline circles are ignored and the list holds one
        // colour per page dot.
        val canvas = object : Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                if (paint.style == Paint.Style.FILL) colors += paint.color
            }
        }
        // Laying out at 400 by 40 px gives the indicator a size before draw is called.
        indicator.layout(0, 0, 400, 40)
        indicator.draw(canvas)
        return colors
    }

    @Test
    fun listsTheFeaturesOfAMapTapAndOpensTheDetailsAtATappedRow() {
        val activity = launchMain()
        activity.findViewById<Button>(R.id.callouts_button).tap()
        val sheet = activity.shown<MapCalloutsListBottomSheet>()!!
        val view = sheet.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerViewList)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        fun text(row: Int, id: Int) = rows[row].findViewById<TextView>(id)
        assertEquals(
            listOf("Tornado Warning", "Flood Watch", "Earthquake", "Tornadic Storm", "Category 3 Hurricane Delta"),
            rows.indices.map { text(it, R.id.title).text.toString() }
        )
        assertEquals("Active now", text(0, R.id.date).text)
        // The second row's date begins with Starts and ends in its date, while rows 2 to 4, the
        // non-alert features, hide the date.
        assertTrue(text(1, R.id.date).text.let { it.startsWith("Starts ") && it.endsWith("Jun 1, 2030") })
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), (2..4).map { text(it, R.id.date).visibility })
        // The first two rows have red and gold backgrounds, and each title takes a contrasting
        // colour: white on red, black on gold.
        assertEquals(Color.RED, (rows[0].background as ColorDrawable).color)
        assertEquals(Color.WHITE, text(0, R.id.title).currentTextColor)
        assertEquals(Color.parseColor("#FFD700"), (rows[1].background as ColorDrawable).color)
        assertEquals(Color.BLACK, text(1, R.id.title).currentTextColor)
        assertTrue(list.getItemDecorationAt(0) is DividerItemDecoration)
        val line = activity.resources.displayMetrics.density.toInt()
        // Every row but the last gets a divider as high as the density cast to an int: at density
        // 2.0 that is 2 px, and the last row gets 0.
        assertEquals(listOf(line, line, line, line, 0), rows.map { list.layoutManager!!.getBottomDecorationHeight(it) })
        // One open-callout event per listed feature is logged before any tap, in row order.
        assertEquals(
            listOf("nws_alert", "nws_alert", "earthquake", "storm_track", "tropical_track").map { "OVERLAY_OPEN_CALLOUT $it" },
            events()
        )

        rows[4].tap()
        // Advancing the main looper's clock by 100 ms runs the delayed work the tap posted before
        // the pager is checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, view.findViewById<View>(R.id.layout_recyclerViewList).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pager_view).visibility)
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(4, pager.currentItem)
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child, so the page at
        // position 4 is found through it.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(4)!!.itemView
        assertEquals("Category 3 Hurricane Delta", page.findViewById<TextView>(R.id.map_callout_tropical_type).text)
        val bottomSheet = sheet.requireDialog().findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // The sheet is sized to 60% of the system display height; for example, a 2000 px display
        // gives 1200.
        assertEquals((Resources.getSystem().displayMetrics.heightPixels * 0.60).toInt(), bottomSheet.layoutParams.height)

        val indicator = view.findViewById<CirclePageIndicator>(R.id.circleIndicator)
        val unselected = activity.getColor(R.color.circular_page_indicator_alerts_unselected)
        val selected = activity.getColor(R.color.circular_page_indicator_alerts_selected)
        // With five pages and the last selected, the dots read four unselected colours, then the
        // selected one.
        assertEquals(List(4) { unselected } + selected, dots(indicator))
        pager.currentItem = 1
        idle()
        assertEquals(listOf(unselected, selected, unselected, unselected, unselected), dots(indicator))

        view.findViewById<View>(R.id.btnClose).tap()
        assertNull(activity.shown<MapCalloutsListBottomSheet>())
    }

    @Test
    fun oneFeatureOpensItsDetailsAtOnceAndPostsItsEvent() {
        val activity = launchMain()
        // Clearing the log after launch leaves only the event from the sheet built below.
        ShadowLog.clear()
        val earthquake = TWCMapSDKFeature(mapOf("feature_type" to "Earthquakes", "place" to "\"12 km NNE of Olney\"", "magnitude" to 3.4))
        MapCalloutsListBottomSheet(listOf(earthquake), presentation).show(activity.supportFragmentManager, "one")
        idle()
        val view = activity.shown<MapCalloutsListBottomSheet>()!!.requireView()
        assertEquals(View.GONE, view.findViewById<View>(R.id.layout_recyclerViewList).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pager_view).visibility)
        assertEquals(listOf("OVERLAY_OPEN_CALLOUT earthquake"), events())
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        val region = page.findViewById<TextView>(R.id.map_callout_region)
        // The quotes around the place are stripped for display, and the content description spells
        // out the abbreviations for speech.
        assertEquals("12 km NNE of Olney", region.text)
        assertEquals("12 kilometers north northeast of Olney", region.contentDescription)
        assertEquals(1, dots(view.findViewById(R.id.circleIndicator)).size)
    }
}
