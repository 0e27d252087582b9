package com.belronor.android.framework.app

import android.app.Application
import android.content.Context
import com.belronor.android.framework.app.analytics.AnalyticsProvider
import com.newssynergy.wciaweather.R
import java.net.URLEncoder

/**
 * The application: hands out the analytics provider and holds the station's traffic data, read
 * from its settings when the app is created.
 */
class WSIApp : Application() {

    val analyticsProvider = AnalyticsProvider()

    /** True once the traffic settings have been read. */
    var isTrafficDataFetched = false

    /** The traffic map's query, "key=<key>&city=<city>", or "" when a setting is empty. */
    var trafficKeyAndCityValue = ""

    /** The text shown under the traffic error: which setting is empty. */
    var trafficErrorCode = ""

    override fun onCreate() {
        super.onCreate()
        val key = getString(R.string.traffic_key)
        val city = getString(R.string.traffic_city)
        trafficKeyAndCityValue = if (key.isEmpty() || city.isEmpty()) "" else
            "key=" + URLEncoder.encode(key, "UTF-8") + "&city=" + URLEncoder.encode(city, "UTF-8")
        trafficErrorCode = when {
            key.isEmpty() -> getString(R.string.traffic_error_no_key)
            city.isEmpty() -> getString(R.string.traffic_error_no_city)
            else -> ""
        }
        isTrafficDataFetched = true
    }

    companion object {
        @JvmStatic
        fun from(context: Context): WSIApp = context.applicationContext as WSIApp
    }
}
