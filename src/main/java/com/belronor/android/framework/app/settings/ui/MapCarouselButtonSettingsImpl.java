package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A map carousel button: its id, name, type, the opacity of its weather layer (0..100) and its
 * layers.
 */
public class MapCarouselButtonSettingsImpl {

    private String buttonId;
    private String name;
    private String type;
    private double opacity;
    private List<MapCarouselButtonConfigurationSettingsImpl> configuration = new ArrayList<>();

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }

    /** The name; with a context, the string resource that it names, if any. */
    public String getName(Context context) {
        return context == null ? name : MapCarouselButtonConfigurationSettingsImpl.stringNamed(context, name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public List<MapCarouselButtonConfigurationSettingsImpl> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(List<MapCarouselButtonConfigurationSettingsImpl> configuration) {
        this.configuration = configuration;
    }
}
