// Stand-in for the map SDK (com.weather.mapsdk), which no registry serves: an alert feature whose
// detail is the alert's detail JSON text that it was made with.
package com.weather.mapsdk

import java.io.Serializable

class TWCMapSDKAlertFeature(
    properties: Map<String, Serializable>,
    private val alertDetail: String?
) : TWCMapSDKFeature(properties) {

    fun getAlertDetail(): String? = alertDetail
}
