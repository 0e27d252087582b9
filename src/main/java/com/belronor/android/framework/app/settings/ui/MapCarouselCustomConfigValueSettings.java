package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of layers that a custom map button is built from: its type ("WeatherConditions",
 * "Overlays" or "Alerts"), the string resource names of its title, info and opacity title, and its
 * layers.
 */
public class MapCarouselCustomConfigValueSettings {

    private String type;
    private String groupName;
    private String groupNameInfo;
    private String opacityTitle;
    private List<MapCarouselButtonConfigurationSettingsImpl> layerList = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupName(Context context) {
        return MapCarouselButtonConfigurationSettingsImpl.stringNamed(context, groupName);
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupNameInfo(Context context) {
        return MapCarouselButtonConfigurationSettingsImpl.stringNamed(context, groupNameInfo);
    }

    public void setGroupNameInfo(String groupNameInfo) {
        this.groupNameInfo = groupNameInfo;
    }

    public String getOpacityTitle(Context context) {
        return MapCarouselButtonConfigurationSettingsImpl.stringNamed(context, opacityTitle);
    }

    public void setOpacityTitle(String opacityTitle) {
        this.opacityTitle = opacityTitle;
    }

    public List<MapCarouselButtonConfigurationSettingsImpl> getLayerList() {
        return layerList;
    }

    public void setLayerList(List<MapCarouselButtonConfigurationSettingsImpl> layerList) {
        this.layerList = layerList;
    }
}
