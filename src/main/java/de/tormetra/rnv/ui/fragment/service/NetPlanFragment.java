/*
 * Shows a map image from the app's private files directory in a WebView and opens a separate
 * landscape activity when the device is held sideways. The map's relative path comes from the
 * "mapUrl" argument or from saved state. initWebView resolves it to a canonical path, and that
 * path is passed on under the same key when state is saved or the landscape activity starts. An
 * orientation listener is created in onActivityCreated and switched off and on in onPause and
 * onResume. It uses lastTime to require a steady sideways hold before switching.
 */
package de.tormetra.rnv.ui.fragment.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.NetPlanLandscapeActivity;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.tafdroid.Log;

import java.io.File;
import java.io.IOException;

public class NetPlanFragment extends RNVBaseFragment
{
    /**
     * Relative path until initWebView runs, then the canonical absolute path, or null if resolving
     * it failed.
     */
    private String mapPath;

    OrientationEventListener rotationListener;

    /**
     * Time of the latest non-sideways reading; starting at 0 lets a sideways reading right after
     * creation launch at once.
     */
    private long lastTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Context appContext = getActivity().getApplicationContext();
        // Removes the WebView database files through the application context each time the
        // fragment is created.
        appContext.deleteDatabase("webview.db");
        appContext.deleteDatabase("webviewCache.db");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2130903090, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        setCustomTitle(getString(R.string.activity_netplan));
        super.onActivityCreated(savedInstanceState);

        // init data on creation time of activity
        if(getArguments() != null)
        {
            // Arguments take precedence over saved state; with neither, mapPath stays null.
            mapPath = getArguments().getString("mapUrl");
        }
        else if(savedInstanceState != null)
        {
            mapPath = savedInstanceState.getString("mapUrl");
        }
        // Runs after mapPath is set because initWebView reads it, and after onCreateView because
        // it looks up the WebView in getView().
        initWebView();

        rotationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.i("NetPlan", String.valueOf(orientation));
                if(getIsVisibleToUser()) {
                    // Readings strictly between 60 and 120 or 240 and 300 degrees count as
                    // sideways; anything else, including the value reported when the device lies
                    // flat, falls to the else branch and restarts the timer.
                    if((orientation > 60 && orientation < 120) || (orientation > 240 && orientation < 300)) {
                        // Needs more than one second since the last non-sideways reading: with the
                        // last upright reading at t=5000, a sideways reading at 5800 does nothing
                        // and one at 6100 launches.
                        if( System.currentTimeMillis() - 1000 > lastTime){
                            startLandscapeMode();
                        }

                    } else {
                        lastTime = System.currentTimeMillis();
                    }
                }
            }
        };
        // enable rotation listener
        rotationListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the listener from launching the activity while the fragment is paused; onResume
        // enables it again only when the fragment is visible.
        rotationListener.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getIsVisibleToUser()) {
            rotationListener.enable();
        }
    }

    private void startLandscapeMode() {
        Intent landscapeModeIntent = new Intent(getActivity(), NetPlanLandscapeActivity.class);
        landscapeModeIntent.putExtra("mapUrl", mapPath);
        // Stopping the listener after the launch keeps later sideways readings from starting the
        // activity again.
        getActivity().startActivity(landscapeModeIntent);
        // disable rotation listener
        rotationListener.disable();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // After initWebView this is the resolved absolute path, not the original relative one.
        savedInstanceState.putString("mapUrl", mapPath);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initWebView() {
        WebView mapWebView = (WebView) getView().findViewById(R.id.wv_map);

        WebSettings webSettings = mapWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // wide view port and zoom controls from API 11 on
        if (Build.VERSION.SDK_INT >= 11) {
            mapWebView.getSettings().setUseWideViewPort(true);
            mapWebView.getSettings().setDisplayZoomControls(true);
        }
        // show zoom widget on touch from API 11 on
        mapWebView.setOnTouchListener(new View.OnTouchListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Controls are turned on again at every touch-down; returning false lets the
                // WebView still handle the touch for scrolling and zooming.
                if (Build.VERSION.SDK_INT >= 11) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v instanceof WebView) {
                            ((WebView) v).getSettings().setDisplayZoomControls(true);
                        }
                    }
                }
                return false;
            }
        });

        final Activity activity = getActivity();

        // The relative path is resolved against the app's files directory.
        File mapFile = new File(activity.getFilesDir(), mapPath);
        try {
            // resolve relative path of the image to an absolute file path
            mapPath = mapFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            // A null path skips loading the page entirely.
            mapPath = null;
        }

        if (mapPath != null) {
            WebSettings settings = mapWebView.getSettings();
            // first zoom density value
            WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.values()[0];
            // set default zoom
            settings.setDefaultZoom(zoomDensity);

            // html with the image file
            String htmlFile = "<html><img src=\"file://" + mapPath + "\"></html>";

            // insert html without using base URL
            mapWebView.loadDataWithBaseURL(null, htmlFile, "text/html", "utf-8", null);
            // be sure image loads automatically
            mapWebView.getSettings().setLoadsImagesAutomatically(true);

            // catch error and show
            mapWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    // Shows the WebView's error description through the base fragment's no-entries
                    // view.
                    showNoEntries(de.ixrolor.baselib.R.id.no_entries, description);
                }
            });
        }
    }
}
