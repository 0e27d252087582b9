// Stand-in for the map SDK (com.weather.mapsdk), which no registry serves: a local radar site.
package com.weather.mapsdk.models.radar

data class LocalRadarSiteInfo(val siteId: String, val name: String, val status: String)
