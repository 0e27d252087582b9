/*
 * Shows a traffic map inside a WebView on a map screen. Once the content is initialized, it finds
 * its views and configures the WebView. If mWsiApp already reports traffic data as fetched, it
 * loads the map at once; otherwise it shows a spinner and polls on the main thread until the data
 * arrives or the attempts run out. The map page is wrapped in a full-size iframe built from a
 * query string that mWsiApp supplies. An empty query or a timeout switches to an error layout
 * showing the app's traffic error code.
 */
package com.belronor.android.weather.ui.fragment.mapfragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.newssynergy.wciaweather.R;
import com.belronor.android.framework.app.ui.adapter.WeatherViewAdapter;
import com.belronor.android.framework.app.ui.fragment.WeatherAppFragmentWithMap;
import com.belronor.android.framework.utils.DestinationEndPoint;

public class TrafficWebFragment extends WeatherAppFragmentWithMap {

    /**
     * These view fields are assigned in initializeContent and stay null before it runs, so every
     * helper below depends on it having run first.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorMessage;
    private TextView errorCode;
    private FrameLayout mainLayout;

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.TRAFFIC;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_traffic_web;
    }

    @Override
    protected WeatherViewAdapter initWeatherViewAdapter(View fragmentView) {
        // Returns no adapter; this screen's content comes only from the WebView.
        return null;
    }

    @Override
    protected boolean isWeatherUpdatesEnabled() {
        return false;
    }

    private void setBackground() {
        // The bitmap is applied only when one is returned; a null leaves the layout's own
        // background in place.
        Bitmap background = getBackgroundDrawable(2);
        if (background != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), background);
            mainLayout.setBackground(drawable);
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Every load goes to the network rather than the cache, so the map is fetched fresh each
        // time.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner stays visible for any progress below 100 and hides at completion;
                // for example, 60 keeps it shown and 100 hides it.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // A transparent background lets the bitmap set on mainLayout show around the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void showLoading() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.GONE);
    }

    // Polls every 500 ms, up to 10 attempts, until the traffic data is fetched; shows the error otherwise.
    private void waitForTrafficData() {
        // Posting to the main looper keeps every check, and the view changes it triggers, on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable checkData = new Runnable() {
            // The counter lives in the Runnable, so it persists across reposts. Because of the
            // pre-increment, the tenth unsuccessful check makes attempts equal 10 and ends in
            // showError, roughly five seconds after the first post.
            private int attempts = 0;

            @Override
            public void run() {
                if (mWsiApp.isTrafficDataFetched()) {
                    handleTrafficData();
                } else if (++attempts < 10) {
                    handler.postDelayed(this, 500);
                } else {
                    showError();
                }
            }
        };
        handler.postDelayed(checkData, 500);
    }

    private void handleTrafficData() {
        String  query = mWsiApp.getTrafficKeyAndCityValue();
        // An empty query shows the error layout instead of loading the map without parameters.
        if (query.isEmpty()) {
            showError();
            return;
        }
        loadTrafficMap(query);
    }

    private void loadTrafficMap(String query) {

        // The query is appended unchanged after the question mark, so it must already be encoded
        // as URL parameters.
        String mapUrl = "https://map.totaltraffic.com/map/?" + query;

        // Zero margins, hidden overflow and a 100% iframe make the map fill the whole WebView.
        String html = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0'></head>" +
                "<body style='margin:0;padding:0;overflow:hidden;background-color:transparent;'>" +
                "<iframe width='100%' height='100%' src='" + mapUrl + "' frameborder='0' style='border:0;' allowfullscreen></iframe>" +
                "</body></html>";

        // Passing the map's host as the base URL gives the inline HTML that origin instead of a
        // blank one.
        webView.loadDataWithBaseURL("https://map.totaltraffic.com", html, "text/html", "UTF-8", null);
        // The WebView is shown immediately rather than waiting for onPageFinished, and the error
        // layout is cleared in case an earlier attempt showed it.
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorMessage.setVisibility(View.GONE);
    }

    private void showError() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        errorCode.setText(mWsiApp.getTrafficErrorCode());
        errorMessage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View view) {
        mainLayout = view.findViewById(R.id.mainLayout);
        // setBackground needs mainLayout, so mainLayout is looked up before the other views.
        setBackground();
        webView = view.findViewById(R.id.traffic_webview);
        progressBar = view.findViewById(R.id.progress_bar);
        errorMessage = view.findViewById(R.id.errorLayout);
        errorCode = view.findViewById(R.id.error_code);

        // Setup must follow the WebView lookup and precede any load, so that the clients are
        // attached before handleTrafficData runs.
        setupWebView();

        if (mWsiApp.isTrafficDataFetched()) {
            handleTrafficData();
        } else {
            showLoading();
            waitForTrafficData();
        }
    }

    @Override
    protected void doStartFragment() {
        // The view may not exist yet when the fragment starts, hence the null check.
        if (mFragmentView != null) {
            mFragmentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void doStopFragment() {
        if (mFragmentView != null) {
            mFragmentView.setVisibility(View.GONE);
        }
    }
}
