package com.belronor.android.framework.app.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.adapter.WeatherViewAdapter;
import com.belronor.android.framework.utils.DestinationEndPoint;

/**
 * Base of the map screens: inflates the screen's layout, hands it to the subclass to fill, and
 * starts and stops the screen with the fragment.
 */
public abstract class WeatherAppFragmentWithMap extends Fragment {

    protected WSIApp mWsiApp;
    protected View mFragmentView;

    protected abstract DestinationEndPoint getScreenId();

    protected abstract int getLayout();

    protected abstract WeatherViewAdapter initWeatherViewAdapter(View fragmentView);

    protected abstract boolean isWeatherUpdatesEnabled();

    protected abstract void initializeContent(LayoutInflater inflater, View view);

    protected abstract void doStartFragment();

    protected abstract void doStopFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWsiApp = WSIApp.from(requireContext());
        mFragmentView = inflater.inflate(getLayout(), container, false);
        initWeatherViewAdapter(mFragmentView);
        initializeContent(inflater, mFragmentView);
        return mFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        doStartFragment();
    }

    @Override
    public void onStop() {
        doStopFragment();
        super.onStop();
    }

    /**
     * The screen's background image; the app ships none, so the layout keeps its own.
     */
    protected Bitmap getBackgroundDrawable(int index) {
        return null;
    }
}
