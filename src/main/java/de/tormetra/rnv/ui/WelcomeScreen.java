/*
 * Shows a splash layout, waits two seconds on a background thread and then routes, on the UI
 * thread, by two flag files in internal storage. When "agbs.dat" and "configured.dat" both contain
 * "true", a TabBarActivity intent is handed to initUpdateServerTask. When only the terms are
 * accepted, Configuration opens; in every other case AGBScreen opens. Leaving the screen cancels
 * the update server task.
 */
package de.tormetra.rnv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;

import de.tormetra.rnv.R;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.LogUtil;
import de.tormetra.tafdroid.file.InternalFile;

import java.io.IOException;

public class WelcomeScreen extends RNVBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_screen);
		
		// Created in onCreate on the UI thread, so the posted runnable runs there, where starting
		// activities is allowed.
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			@Override
			public void run() {
				// The user may have left during the two-second wait; routing then would open a
				// screen nobody is looking at.
				if (isFinishing()) {
					Log.i("RNV", "splash screen has been canceled");
					return;
				}
				String agbs_accepted = null;
				String configured = null;
				// A failed read leaves the value null, which the checks below treat like any value
				// other than "true".
				try {
					agbs_accepted = new InternalFile(getApplicationContext()).readFile("agbs.dat");
					configured = new InternalFile(getApplicationContext()).readFile("configured.dat");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (agbs_accepted != null && agbs_accepted.equals("true")) {
					if (configured != null && configured.equals("true")) {
						Intent intentNoUpdate = new Intent(WelcomeScreen.this, TabBarActivity.class);
						intentNoUpdate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						initUpdateServerTask(intentNoUpdate);
					} else {
						
						if (this != null) {
							Intent intent = new Intent(WelcomeScreen.this, Configuration.class);
							startActivity(intent);
						}
						finish();
					}
				} else {
					if (this != null) {
						
						Intent intent = new Intent(WelcomeScreen.this, AGBScreen.class);
						startActivity(intent);
					}
					finish();
				}
			}
		};
		
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					uiThreadCallback.post(runInUIThread);
				} catch (Exception e) {
					LogUtil.log(WelcomeScreen.this, "EXCEPTION", "Sollte nicht vorkommen", e);
				}
			}
		}.start();
	}
	
	@Override
	protected void showCustomTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_title2);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the server task started when both flags are set, in case the screen goes away
		// before it ends.
		cancelUpdateServerTask();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
}
