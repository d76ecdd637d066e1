package de.tormetra.rnv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: the app as a launcher starts it, under Robolectric, with the backend
 * stand-in on this machine. Each screen it reaches is written under target/start.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@BeforeClass
	public static void backend() throws Exception {
		AppHost.startBackend();
	}

	@Test
	public void start() throws Exception {
		Activity splash = AppHost.launch();
		AppHost.writeScreen(splash, "1-splash");

		Activity terms = AppHost.follow(10000);
		AppHost.writeScreen(terms, "2-terms");
		((Button) terms.findViewById(R.id.layout_accept_button)).performClick();

		Activity configuration = AppHost.follow(10000);
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30000);
		AppHost.writeScreen(configuration, "3-configuration");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Activity main = AppHost.follow(10000);
		AppHost.idleUntil(() -> true, 0);
		AppHost.writeScreen(main, "4-main");
		System.out.println("start: screens written to target/start: " + main.getClass().getName());
	}
}
