/*
 * Tests the local radar picker sheet: how sites are grouped and shown, and what a tap on a row
 * picks. rows turns each laid-out row of the sheet's list into a string, so a whole screen is
 * compared in one assertion. open shows a sheet on given sites with the first site as the current
 * one and records every picked site id.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belronor.android.weather.ui.MainActivity
import com.belronor.android.weather.ui.idle
import com.belronor.android.weather.ui.launchMain
import com.belronor.android.weather.ui.shown
import com.belronor.android.weather.ui.tap
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRadarOptionsBottomSheetTest {

    /** Each row as the user reads it: its text, and whether its radio button shows and is checked. */
    private fun rows(sheet: LocalRadarOptionsBottomSheet): List<String> {
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val radio = row.findViewById<RadioButton>(R.id.radioButton)
            // The header check must come first: a header is a bare TextView with no radio button
            // and would otherwise read as a divider.
            when {
                row is TextView -> "header:" + row.text
                radio == null -> "divider"
                radio.visibility != View.VISIBLE -> "offline:" + row.findViewById<TextView>(R.id.textView).text
                else -> (if (radio.isChecked) "(x) " else "( ) ") + row.findViewById<TextView>(R.id.textView).text
            }
        }
    }

    private fun open(activity: MainActivity, sites: List<LocalRadarSiteInfo>, picked: MutableList<String>): LocalRadarOptionsBottomSheet {
        // The lambda collects each picked site id, so a test can check whether a tap picked
        // anything.
        LocalRadarOptionsBottomSheet(sites[0].name, sites[0].siteId, sites) { picked += it.siteId }
            .show(activity.supportFragmentManager, "test")
        idle()
        // The type for shown comes from the return type, and the !! fails the test if no sheet
        // appeared.
        return activity.shown()!!
    }

    @Test
    fun picksAnotherOnlineRadarFromTheMapScreen() {
        val activity = launchMain()
        val button = activity.findViewById<Button>(R.id.local_radar_button)
        button.tap()
        val sheet = activity.shown<LocalRadarOptionsBottomSheet>()!!
        val bottomSheet = sheet.requireDialog().findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(bottomSheet).state)
        val title = sheet.requireView().findViewById<AppCompatTextView>(R.id.titleTextView).text as Spanned
        assertEquals("Local Radars (Pick One)", title.toString())
        // The title's spans must carry two different foreground colours, not one.
        assertEquals(2, title.getSpans(0, title.length, ForegroundColorSpan::class.java).map { it.foregroundColor }.distinct().size)
        assertEquals(
            listOf("(x) Lincoln, IL", "( ) Chicago, IL", "( ) Indianapolis, IN", "divider",
                "header:Offline radars", "offline:St. Louis, MO", "offline:Quad Cities, IA"),
            rows(sheet)
        )

        // Child 1 is Chicago, the first site that is not current; picking it renames the map's
        // button and closes the sheet.
        sheet.requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).tap()
        assertEquals("Chicago, IL", button.text)
        assertNull(activity.shown<LocalRadarOptionsBottomSheet>())
    }

    @Test
    fun groupsSitesByStatusWithTheDividerOnlyBetweenTwoGroups() {
        val activity = launchMain()
        val picked = mutableListOf<String>()
        val sheet = open(activity, listOf(
            LocalRadarSiteInfo("B", "Bravo", "ONLINE"),
            LocalRadarSiteInfo("A", "Alpha", "online"),
            LocalRadarSiteInfo("X", "Xray", "maintenance"),
            LocalRadarSiteInfo("O", "Oscar", "offline")
        ), picked)
        // Status is matched regardless of case, so ONLINE and online both land in the online group
        // in the given order; the maintenance site appears nowhere, and the divider and header sit
        // between the two groups.
        assertEquals(listOf("(x) Bravo", "( ) Alpha", "divider", "header:Offline radars", "offline:Oscar"), rows(sheet))

        sheet.requireView().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
            .findViewById<RadioButton>(R.id.radioButton).tap()
        // Tapping the radio of the site that is already checked must not call the pick callback.
        assertTrue("tapping the checked site picks nothing", picked.isEmpty())
        sheet.dismiss()
        idle()

        val offlineOnly = open(activity, listOf(
            LocalRadarSiteInfo("O", "Oscar", "offline"),
            LocalRadarSiteInfo("P", "Papa", "offline")
        ), picked)
        // With only offline sites there is no divider and no header, just the offline rows.
        assertEquals(listOf("offline:Oscar", "offline:Papa"), rows(offlineOnly))
    }
}
