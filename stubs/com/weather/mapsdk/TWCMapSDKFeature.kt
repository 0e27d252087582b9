// Stand-in for the map SDK (com.weather.mapsdk), which no registry serves: a map feature at a tap,
// holding the properties it was made with.
package com.weather.mapsdk

import java.io.Serializable

open class TWCMapSDKFeature(val properties: Map<String, Serializable>)
