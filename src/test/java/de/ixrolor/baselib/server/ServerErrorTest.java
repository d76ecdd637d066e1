package de.ixrolor.baselib.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.fragment.service.Imprint;
import de.tormetra.rnv.util.RESTUtil;
import standin.backend.BackendServer;

/**
 * A failed server request shows the message IxroLorRest.getErrorMessage picks on the screen that
 * asked: the imprint (service tab), whose task goes through RNVBaseServerTask.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

	private static BackendServer backend;

	@BeforeClass
	public static void backend() throws Exception {
		// Must run before Robolectric creates the application, because startBackend sets the
		// server URL property the app reads.
		backend = AppHost.startBackend();
	}

	@After
	public void serverBack() {
		backend.setFailing(false);
	}

	/** Opens the imprint from the service tab and returns the error text it shows. */
	private static String imprintMessage(TabBarActivity main, long timeoutMs) {
		main.findViewById(R.id.serviceIconIncludeItem).performClick();
		AppHost.idleUntil(() -> main.findViewById(R.id.btn_impressum) != null, 5000);
		main.findViewById(R.id.btn_impressum).performClick();
		// One-slot array, because the lambda below can only assign to an element and not to a
		// local.
		final TextView[] shown = new TextView[1];
		AppHost.idleUntil(() -> {
			Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.serviceIncludeItem);
			// The imprint is only ready once the fragment transaction has committed and its view
			// has been created; until then the condition keeps idling.
			if (!(top instanceof Imprint) || top.getView() == null) {
				return false;
			}
			shown[0] = top.getView().findViewById(R.id.no_entries);
			// The wait ends only when the error view is visible, so a request that is still
			// running keeps this polling up to timeoutMs.
			return shown[0].getVisibility() == View.VISIBLE;
		}, timeoutMs);
		return shown[0].getText().toString();
	}

	private static String serverOn(ServerSocket socket) {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/ixrolor2/rest";
	}

	@Test
	public void failureShowsServerTextTimeoutNoConnectionOrGenericMessage() throws Exception {
		TabBarActivity main = (TabBarActivity) AppHost.firstRun();

		backend.setFailing(true);
		assertEquals("Der Server ist vorübergehend nicht erreichbar.", imprintMessage(main, 10000));
		backend.setFailing(false);

		// a server that takes the connection and never answers: the app's 20 s read timeout
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The backlog of 5 lets the loopback stack complete the connection without accept()
			// ever being called, so the request connects and then waits for a reply; the 30 s wait
			// is longer than the 20 s read timeout.
			RESTUtil.setBasisUrl(serverOn(silent));
			assertEquals(main.getString(R.string.id_3022), imprintMessage(main, 30000));
		}

		// nobody listening on the port
		ServerSocket gone = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Closing frees the port before it is used, so connecting to it is refused.
		gone.close();
		RESTUtil.setBasisUrl(serverOn(gone));
		assertEquals(main.getString(R.string.id_3210), imprintMessage(main, 10000));

		// A null active network makes the app see no connection at all; the base URL still points
		// at the closed port.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(main.getString(R.string.id_3135), imprintMessage(main, 10000));
	}
}
