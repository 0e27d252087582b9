/*
 * Launches MainActivity under Robolectric and checks the traffic fragment's three states: web
 * view, progress bar and error layout. Tests change fields on the WSIApp before launch, then
 * advance the main looper with waitFor() to drive the fragment's delayed checks for traffic data.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.belronor.android.framework.app.WSIApp
import com.belronor.android.weather.ui.MainActivity
import com.belronor.android.weather.ui.launchMain
import com.newssynergy.wciaweather.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrafficWebFragmentTest {

    /**
     * Tests write their setup onto this application object, so the writes must happen before the
     * activity is launched.
     */
    private val app get() = RuntimeEnvironment.getApplication() as WSIApp

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * Visibilities are compared in the fixed order web view, progress bar, error layout, so one
     * assertion checks that exactly the expected view shows.
     */
    private fun MainActivity.assertShows(web: Int, progress: Int, error: Int) {
        assertEquals(listOf(web, progress, error),
            listOf(R.id.traffic_webview, R.id.progress_bar, R.id.errorLayout).map { visibility(it) })
    }

    /**
     * Runs main-looper tasks posted within the next millis, which is what lets the fragment's
     * delayed checks fire.
     */
    private fun waitFor(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    @Test
    fun loadsTheTrafficMapForTheStationSettings() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Robolectric's shadow keeps the arguments of the last loadDataWithBaseURL call, or null
        // if it was never called.
        val load = shadowOf(activity.findViewById<WebView>(R.id.traffic_webview)).lastLoadDataWithBaseURL
        assertEquals("https://map.totaltraffic.com", load.baseUrl)
        assertTrue(load.data, load.data.contains("src='https://map.totaltraffic.com/map/?key=sample-traffic-key&city=Champaign'"))
        activity.assertShows(web = View.VISIBLE, progress = View.GONE, error = View.GONE)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.traffic_container)!!
        assertEquals(View.VISIBLE, fragment.requireView().visibility)
        // Pausing and stopping hides the fragment's root view, and starting again shows it.
        controller.pause().stop()
        assertEquals(View.GONE, fragment.requireView().visibility)
        controller.start()
        assertEquals(View.VISIBLE, fragment.requireView().visibility)
    }

    @Test
    fun emptyQueryShowsTheErrorWithItsCode() {
        app.trafficKeyAndCityValue = ""
        app.trafficErrorCode = "Missing setting: traffic_key"
        val activity = launchMain()
        activity.assertShows(web = View.GONE, progress = View.GONE, error = View.VISIBLE)
        assertEquals("Missing setting: traffic_key", activity.findViewById<TextView>(R.id.error_code).text)
        // A null here means the page was never loaded when the key-and-city value is empty.
        assertNull(shadowOf(activity.findViewById<WebView>(R.id.traffic_webview)).lastLoadDataWithBaseURL)
    }

    @Test
    fun waitsForTrafficDataThatComesLate() {
        app.isTrafficDataFetched = false
        val activity = launchMain()
        activity.assertShows(web = View.GONE, progress = View.VISIBLE, error = View.GONE)
        waitFor(2000)
        // At 2000 ms, with no data yet, it is still waiting rather than failing.
        activity.assertShows(web = View.GONE, progress = View.VISIBLE, error = View.GONE)
        app.isTrafficDataFetched = true
        // Once the flag is true, the next check within 500 ms loads the map.
        waitFor(500)
        activity.assertShows(web = View.VISIBLE, progress = View.GONE, error = View.GONE)
    }

    @Test
    fun showsTheErrorAfterTenChecksWithoutData() {
        app.isTrafficDataFetched = false
        val activity = launchMain()
        // The error appears between 4900 and 5000 ms, which fits ten checks 500 ms apart.
        waitFor(4900)
        activity.assertShows(web = View.GONE, progress = View.VISIBLE, error = View.GONE)
        waitFor(100)
        activity.assertShows(web = View.GONE, progress = View.GONE, error = View.VISIBLE)
    }
}
