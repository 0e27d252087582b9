/*
 * Builds the map screen from the map_data raw JSON and app resources. It picks the first online
 * radar site and wires buttons that open bottom sheets for choosing a radar, listing callouts and
 * editing custom maps. It also shows the radar legend for the unit setting, positions the
 * timeline's now divider and adds the traffic fragment once. Custom buttons come from the
 * "custom_button_list" preference via MapCarouselCustomButtonParser, and the row is rebuilt
 * whenever the layer configuration sheet reports a save through onCustomMapSaved. Layer groups for
 * that sheet are read again from the custom_map_configs raw resource each time it opens.
 */
package com.belronor.android.weather.ui

import android.location.Location
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonConfigurationSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomButtonParser
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigValueSettings
import com.belronor.android.framework.app.utils.CalloutsHelper
import com.belronor.android.weather.ui.fragment.mapfragments.CalloutPresentation
import com.belronor.android.weather.ui.fragment.mapfragments.LayerConfigurationBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.LocalRadarOptionsBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.MapCalloutsListBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.MaxMobileSeekBar
import com.belronor.android.weather.ui.fragment.mapfragments.TrafficWebFragment
import com.belronor.android.weather.utils.TWCMapSDKLegendType
import com.newssynergy.wciaweather.R
import com.weather.mapsdk.TWCMapSDKAlertFeature
import com.weather.mapsdk.TWCMapSDKFeature
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import java.io.Serializable
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The map screen: local radar, callouts and custom map buttons, the radar legend, the timeline and
 * the traffic map, fed by what the map SDK hands over (res/raw/map_data.json) and the settings.
 */
class MainActivity : AppCompatActivity(), LayerConfigurationBottomSheet.OnCustomMapSaveEvent {

    /**
     * Parsed once in onCreate. The radar sites, features and timeline all read from it, so it must
     * be assigned before those run.
     */
    private lateinit var mapData: JSONObject
    private lateinit var radarSites: List<LocalRadarSiteInfo>
    private lateinit var currentSite: LocalRadarSiteInfo
    private lateinit var localRadarButton: Button
    private lateinit var customButtonRow: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mapData = JSONObject(readRaw(R.raw.map_data))
        radarSites = mapData.getJSONArray("local_radar_sites").objects().map {
            LocalRadarSiteInfo(it.getString("siteId"), it.getString("name"), it.getString("status"))
        }
        // first throws NoSuchElementException when no site has status "online", so the data must
        // hold at least one.
        currentSite = radarSites.first { it.status == "online" }
        localRadarButton = findViewById(R.id.local_radar_button)
        localRadarButton.text = currentSite.name
        localRadarButton.setOnClickListener {
            // The sheet's callback replaces the current site and relabels the button, so the next
            // opening starts from the new choice.
            LocalRadarOptionsBottomSheet(currentSite.name, currentSite.siteId, radarSites) {
                currentSite = it
                localRadarButton.text = it.name
            }.show(supportFragmentManager, "localRadar")
        }
        findViewById<Button>(R.id.callouts_button).setOnClickListener {
            MapCalloutsListBottomSheet(features(), presentation()).show(supportFragmentManager, "callouts")
        }
        findViewById<Button>(R.id.new_custom_map_button).setOnClickListener {
            // An empty id and name with "ADD" open the sheet for a new button; stored buttons open
            // with their id and "UPDATE".
            openLayerConfiguration("", "", "ADD")
        }
        customButtonRow = findViewById(R.id.custom_buttons)
        showCustomButtons()

        // The legend drawable is found by name at run time, so a name with no matching drawable
        // gives id 0.
        val legendName = TWCMapSDKLegendType.RADAR.resourceNameForUnit(resources.getBoolean(R.bool.english_units))
        findViewById<ImageView>(R.id.legend)
            .setImageResource(resources.getIdentifier(legendName, "drawable", packageName))
        setUpTimeline(findViewById(R.id.timeline))

        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the traffic fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.traffic_container, TrafficWebFragment())
                .commit()
        }
    }

    override fun onCustomMapSaved(
        operationType: String,
        buttonName: String,
        buttonId: String,
        setting: MapCarouselButtonSettingsImpl?,
    ) {
        // Rebuilds the whole row from the stored list, whatever the operation was.
        showCustomButtons()
    }

    /** The divider marks the last observed frame among the frame times, with its time. */
    private fun setUpTimeline(timeline: MaxMobileSeekBar) {
        val data = mapData.getJSONObject("timeline")
        val frames = data.getJSONArray("frames")
        val lastObserved = data.getString("last_observed")
        // indexOfFirst returns -1 when no frame string equals last_observed exactly.
        val index = (0 until frames.length()).indexOfFirst { frames.getString(it) == lastObserved }
        // The seekbar runs from 0 to frames - 1, one step for each frame.
        timeline.max = frames.length() - 1
        timeline.setNowTimeText(
            CalloutsHelper.formatDate("h:mm a", CalloutsHelper.getDateFromISO8601(lastObserved), TimeZone.getDefault())
        )
        // The divider position is a percentage of the track. With 11 frames and the match at index
        // 8, it is 8*100/10 = 80. With one frame the float division is 0/0, giving NaN.
        timeline.setDividerPosition(index * 100f / (frames.length() - 1))
    }

    private fun showCustomButtons() {
        // Cleared first so that rebuilding after a save does not duplicate buttons.
        customButtonRow.removeAllViews()
        val json = PreferenceManager.getDefaultSharedPreferences(this).getString("custom_button_list", null)
        // With no stored list, or text the parser cannot read, the row is left empty.
        val buttons = json?.let { MapCarouselCustomButtonParser.parseJsonToMap(it) } ?: return
        for (button in buttons.values) {
            customButtonRow.addView(Button(this).apply {
                // The label resolves a matching string resource name, while the sheet receives the
                // raw name.
                text = button.getName(this@MainActivity)
                setOnClickListener { openLayerConfiguration(button.buttonId, button.getName(null), "UPDATE") }
            })
        }
    }

    private fun openLayerConfiguration(buttonId: String, buttonName: String, operationType: String) {
        LayerConfigurationBottomSheet(customConfigs(), buttonId, buttonName, operationType, this)
            .show(supportFragmentManager, "layerConfiguration")
    }

    private fun customConfigs(): List<MapCarouselCustomConfigValueSettings> =
        JSONArray(readRaw(R.raw.custom_map_configs)).objects().map { group ->
            MapCarouselCustomConfigValueSettings().apply {
                type = group.getString("type")
                setGroupName(group.getString("groupName"))
                setGroupNameInfo(group.getString("groupNameInfo"))
                // optString lets a group omit opacityTitle; the other fields are required, and
                // getString throws if they are absent.
                setOpacityTitle(group.optString("opacityTitle"))
                layerList = group.getJSONArray("layers").objects().map { layer ->
                    MapCarouselButtonConfigurationSettingsImpl().apply {
                        name = layer.getString("name")
                        layerId = layer.getString("layerId")
                        iconName = layer.getString("iconName")
                    }
                }
            }
        }

    /** The features of a map tap; one with an alert detail is an alert feature. */
    private fun features(): List<TWCMapSDKFeature> =
        mapData.getJSONArray("features").objects().map {
            val properties = propertiesOf(it.getJSONObject("properties"))
            // The presence of alert_detail alone decides which feature class is built.
            if (it.has("alert_detail")) TWCMapSDKAlertFeature(properties, it.getString("alert_detail"))
            else TWCMapSDKFeature(properties)
        }

    /** A JSON object inside the properties becomes a map. */
    private fun propertiesOf(json: JSONObject): LinkedHashMap<String, Serializable> =
        json.keys().asSequence().associateWithTo(LinkedHashMap()) {
            val value = json.get(it)
            // Nested objects recurse into maps; every other value must be Serializable, or the
            // cast throws.
            if (value is JSONObject) propertiesOf(value) else value as Serializable
        }

    private fun presentation(): CalloutPresentation {
        val position = Location("settings").apply {
            latitude = getString(R.string.current_city_latitude).toDouble()
            longitude = getString(R.string.current_city_longitude).toDouble()
        }
        return CalloutPresentation(
            TimeZone.getDefault(),
            getString(R.string.current_city_name),
            position,
            CalloutPresentation.Units(resources.getBoolean(R.bool.english_units))
        )
    }

    /**
     * use closes the stream after the whole resource has been read as UTF-8 text.
     */
    private fun readRaw(id: Int): String = resources.openRawResource(id).bufferedReader().use { it.readText() }

    /**
     * Each element must be a JSON object, or getJSONObject throws.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
