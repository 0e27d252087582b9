/*
 * Turns an ordered map of custom map buttons into JSON array text, and reads such text back into a
 * LinkedHashMap keyed by button id. Writing walks the map's values in iteration order and stores
 * each button's id, raw name, type and opacity, plus each layer's name and layerId. Reading
 * rebuilds the buttons in array order. Layer icon names are neither written nor read, so a round
 * trip loses them. Text that cannot be read yields null rather than an exception.
 */
package com.belronor.android.framework.app.settings.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries custom map buttons, in order, to JSON text and back.
 */
public final class MapCarouselCustomButtonParser {

    private MapCarouselCustomButtonParser() {
    }

    public static String convertMapToJson(Map<String, MapCarouselButtonSettingsImpl> buttons) {
        JSONArray array = new JSONArray();
        try {
            for (MapCarouselButtonSettingsImpl button : buttons.values()) {
                JSONArray layers = new JSONArray();
                for (MapCarouselButtonConfigurationSettingsImpl layer : button.getConfiguration()) {
                    layers.put(new JSONObject().put("name", layer.getName()).put("layerId", layer.getLayerId()));
                }
                array.put(new JSONObject()
                        .put("id", button.getButtonId())
                        .put("name", button.getName(null))
                        .put("type", button.getType())
                        .put("opacity", button.getOpacity())
                        .put("layers", layers));
            }
        } catch (JSONException e) {
            // JSONObject.put throws for a NaN or infinite double such as the opacity; the
            // exception is rethrown unchecked so callers need no try.
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /** The buttons by id, in their stored order, or null for text that cannot be read. */
    public static LinkedHashMap<String, MapCarouselButtonSettingsImpl> parseJsonToMap(String json) {
        LinkedHashMap<String, MapCarouselButtonSettingsImpl> buttons = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                MapCarouselButtonSettingsImpl button = new MapCarouselButtonSettingsImpl();
                button.setButtonId(object.getString("id"));
                button.setName(object.getString("name"));
                button.setType(object.getString("type"));
                button.setOpacity(object.getDouble("opacity"));
                JSONArray layers = object.getJSONArray("layers");
                List<MapCarouselButtonConfigurationSettingsImpl> configuration = button.getConfiguration();
                for (int j = 0; j < layers.length(); j++) {
                    MapCarouselButtonConfigurationSettingsImpl layer = new MapCarouselButtonConfigurationSettingsImpl();
                    layer.setName(layers.getJSONObject(j).getString("name"));
                    layer.setLayerId(layers.getJSONObject(j).getString("layerId"));
                    configuration.add(layer);
                }
                // A later entry whose id was already seen replaces the earlier button. It stays in
                // the earlier slot, since LinkedHashMap keeps the first insertion order when a key
                // is put again.
                buttons.put(button.getButtonId(), button);
            }
        } catch (JSONException e) {
            // Any missing or mistyped field in any button or layer discards the whole list, not
            // just that entry.
            return null;
        }
        return buttons;
    }
}
