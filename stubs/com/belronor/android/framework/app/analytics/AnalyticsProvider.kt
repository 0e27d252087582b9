// Stand-in for the analytics service, which is not brought in: it logs each event with its
// parameters.
package com.belronor.android.framework.app.analytics

import android.util.Log

class AnalyticsProvider {

    fun onEvent(event: AnalyticEvent, params: Array<String>) {
        Log.i(TAG, event.name + " " + params.joinToString(","))
    }

    companion object {
        const val TAG = "Analytics"
    }
}
