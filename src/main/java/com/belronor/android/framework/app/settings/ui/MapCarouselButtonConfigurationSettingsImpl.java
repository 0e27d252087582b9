package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

/**
 * One map layer of a custom map button, or of a config group that a button is built from.
 */
public class MapCarouselButtonConfigurationSettingsImpl {

    private String name;
    private String layerId;
    private String iconName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /** The string resource that the name names, else the name itself. */
    public String getTitle(Context context) {
        return stringNamed(context, name);
    }

    static String stringNamed(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }
}
