// Stand-in for the map SDK (com.weather.mapsdk), which no registry serves: the raster layer types
// that the app maps to legends.
package com.weather.mapsdk.enums

enum class TWCMapSDKRasterLayerType {
    Temperature, Radar, RadarOverSatellite, RoadWeather, Satellite, Snowfall, WindSpeed, RadarFcst24hr
}
