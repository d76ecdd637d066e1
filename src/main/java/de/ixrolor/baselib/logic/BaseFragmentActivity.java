package de.ixrolor.baselib.logic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import de.ixrolor.baselib.R;

/**
 * Base of the app's activities. It lets subclasses set up the window title before their own
 * content, and writes titles into the custom title bar.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this runs ahead of the
		// setContentView in the subclasses' onCreate.
		showCustomTitle();
	}

	/**
	 * Sets up the window title (features, custom title layout). The base keeps the theme's title.
	 */
	protected void showCustomTitle() {
	}

	/**
	 * Shows the text in the custom title bar's R.id.title_text; without a custom title bar it
	 * becomes the window title.
	 */
	protected void setCustomTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		} else {
			setTitle(title);
		}
	}
}
