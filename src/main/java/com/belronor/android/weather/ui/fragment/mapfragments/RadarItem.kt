/*
 * Online and offline rows carry their site info; the divider and offline header are singletons
 * with no data.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import com.weather.mapsdk.models.radar.LocalRadarSiteInfo

/** A row of the local radar list. */
sealed class RadarItem {
    data class OnlineRadar(val info: LocalRadarSiteInfo) : RadarItem()
    data class OfflineRadar(val info: LocalRadarSiteInfo) : RadarItem()
    object Divider : RadarItem()
    object OfflineHeader : RadarItem()
}
