package com.belronor.android.framework.app.ui.adapter;

/**
 * Adapter that feeds weather data to a fragment's views; a fragment without weather views has
 * none.
 */
public interface WeatherViewAdapter {
}
