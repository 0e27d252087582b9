/*
 * Checks the main screen under Robolectric: once launched it holds the traffic fragment, the
 * expected legend image, a timeline and the local radar button, and each of three buttons opens
 * its own bottom sheet. Both tests go through the shared launchMain, tap, idle and shown helpers,
 * so every posted task has run before anything is asserted. The second test rebuilds the screen
 * while a sheet is open and expects no sheet to remain afterwards.
 */
package com.belronor.android.weather.ui

import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.belronor.android.weather.ui.fragment.mapfragments.LayerConfigurationBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.LocalRadarOptionsBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.MapCalloutsListBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.MaxMobileSeekBar
import com.belronor.android.weather.ui.fragment.mapfragments.TrafficWebFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.newssynergy.wciaweather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithEveryPartAndEachButtonOpensItsSheet() {
        val activity = launchMain()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.traffic_container) is TrafficWebFragment)
        val legend = activity.findViewById<ImageView>(R.id.legend).drawable
        // Drawables loaded from one resource are distinct objects that share a ConstantState, so
        // the states are compared instead of the drawables.
        assertEquals(ContextCompat.getDrawable(activity, R.drawable.legendsrainsnow)!!.constantState, legend.constantState)
        assertEquals(7, activity.findViewById<MaxMobileSeekBar>(R.id.timeline).max)
        assertEquals("Lincoln, IL", activity.findViewById<Button>(R.id.local_radar_button).text)

        val sheets = mapOf(
            R.id.local_radar_button to LocalRadarOptionsBottomSheet::class.java,
            R.id.callouts_button to MapCalloutsListBottomSheet::class.java,
            R.id.new_custom_map_button to LayerConfigurationBottomSheet::class.java
        )
        for ((button, sheet) in sheets) {
            activity.findViewById<Button>(button).tap()
            val shown = activity.shown<BottomSheetDialogFragment>()
            assertNotNull(shown)
            assertEquals(sheet, shown!!.javaClass)
            // Dismissing and idling before the next button matters because shown uses
            // singleOrNull: two sheets in the manager at once would read as none.
            shown.dismiss()
            idle()
        }
    }

    @Test
    fun aSheetShownWhenTheScreenIsRecreatedClosesWithoutACrash() {
        for (button in listOf(R.id.local_radar_button, R.id.callouts_button, R.id.new_custom_map_button)) {
            // Each button gets a freshly built screen, so a sheet from one round cannot carry into
            // the next.
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            idle()
            screen.get().findViewById<Button>(button).tap()
            assertNotNull(screen.get().shown<BottomSheetDialogFragment>())
            screen.recreate()
            idle()
            assertNull(screen.get().shown<BottomSheetDialogFragment>())
        }
    }
}
