/*
 * Shows a network map image full screen in landscape and closes once the device is held near
 * portrait. onCreate reads a file path from the "mapUrl" extra and wraps it in an HTML img tag. It
 * loads that tag into a zoomable WebView. An orientation listener is enabled in onCreate and
 * onResume and disabled in onPause; it finishes the activity after more than a second without a
 * landscape reading.
 */
package de.tormetra.rnv.ui;

import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.Window;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tormetra.rnv.R;
import de.tormetra.tafdroid.Log;

public class NetPlanLandscapeActivity extends RNVBaseActivity {

	@Override
	protected void showCustomTitle() {
		// Window features must be requested before any content is set, so the title bar is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_title);
	}

	OrientationEventListener listener;
	private String mapPath;
	
	/**
	 * Time of the last landscape reading; it starts at 0, so a first reading near portrait
	 * finishes the activity at once.
	 */
	long lastTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netplan_landscape);
		
		if (getIntent().getExtras() != null) {
			this.mapPath = getIntent().getExtras().getString("mapUrl");
		}

		this.initWebView();
		
		// finish this activity when the device is turned back to portrait
		listener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				Log.i("NetPlan", String.valueOf(orientation));
				// Angles between 15 and 345 that lie outside 166–194 count as landscape; readings
				// within 15° of 0 or 180, and -1 for an unknown orientation, fall to the else
				// branch.
				if (orientation <= 345 && orientation >= 15
						&& (orientation <= 165 || orientation >= 195)) {
					// remember the last landscape state
					lastTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - 1000 > lastTime) {
					finish();
				}
			}
		};
		listener.enable();
	}

	

	@Override
	public void onPause() {
		super.onPause();
		listener.disable();
	}

	@Override
	public void onResume() {
		super.onResume();
		listener.enable();
	}

	private void initWebView() {
		WebView wv = (WebView) findViewById(R.id.netplan_webview);
		wv.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wv.getSettings()
					.setUseWideViewPort(true);
		}

		// Without a path, the WebView is left empty.
		if (this.mapPath != null) {

			wv.getSettings().setDefaultZoom(ZoomDensity.values()[0]);
			String data = "<html><img src=\"file://" + mapPath + "\"></html>";
			wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			// Load errors are ignored, so a missing file simply shows no image.
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}
			});
		}
	}

}
