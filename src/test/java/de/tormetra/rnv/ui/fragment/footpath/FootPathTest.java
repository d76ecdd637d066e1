/*
 * Tests the footpath from the device's location to a station, routed by a local directions server
 * that logs each request. openFootpath walks from the stations list to the station's board and
 * then to the footpath fragment, confirming the hint dialog. A fix is then given, the app requests
 * a pedestrian route, and the test checks the map overlays and the step list against the same
 * route fetched again with route(). The directions server is shared, so leave() resets its failing
 * flag.
 */
package de.tormetra.rnv.ui.fragment.footpath;

import static de.tormetra.rnv.MapHost.fix;
import static de.tormetra.rnv.MapHost.run;
import static de.tormetra.rnv.MapHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.MapHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ShadowMapZoomButtons;
import de.tormetra.rnv.ui.fragment.departure.DepartureTimesFragment;
import de.ixrolor.baselib.ui.routing.RouteStepOverlay;
import standin.mapquest.DirectionsServer;

/** The footpath from the device's location to a station, routed by the MapQuest directions stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class, qualifiers = "h1000dp")
public class FootPathTest {
	/**
	 * Static so the server started in servers() survives across tests; it is only started while
	 * still null.
	 */
	private static DirectionsServer directions;
	private Activity main;

	@BeforeClass
	public static void servers() throws Exception {
		// The returned server is not kept here; starting it gives the station boards their
		// departure data.
		AppHost.startBackend();
		if (directions == null) {
			directions = DirectionsServer.start(0);
		}
		// Publishes the directions server's URL under the system property mapquest.url, from which
		// the app builds its route requests.
		System.setProperty("mapquest.url", directions.url());
	}

	@After
	public void leave() throws Exception {
		// Without this, a test that set the server failing would break every later test's route.
		directions.setFailing(false);
		MapHost.leave(main);
	}

	/** Opens the station's board from the stations sub-tab and its footpath from there. */
	private FootPathMain openFootpath(String name) throws Exception {
		main = AppHost.firstRun();
		ListView stations = main.findViewById(R.id.list_items);
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			// Station rows are String arrays with the name at index 1; shorter rows are skipped.
			// The loop clicks every row whose name matches.
			String[] s = (String[]) stations.getAdapter().getItem(i);
			if (s.length > 1 && s[1].equals(name)) {
				stations.performItemClick(null, i, 0);
			}
		}
		// Waits until the board's journey list has more than one child, meaning the departures
		// have loaded, before its footpath menu item is used.
		run(() -> main.findViewById(R.id.recyclerViewJourneyAdapter) != null
				&& ((RecyclerView) main.findViewById(R.id.recyclerViewJourneyAdapter)).getChildCount() > 1, 20000);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.iv_footpath_route));
		run(() -> top(main, R.id.departureIncludeItem) instanceof FootPathMain, 5000);
		// The footpath opens with a hint dialog, and it must be confirmed before the fragment is
		// used.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_footpath_hint), shadowOf(hint).getMessage().toString());
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return (FootPathMain) top(main, R.id.departureIncludeItem);
	}

	/** The route the stand-in gave the app. */
	private static JSONObject route() throws Exception {
		List<String> log = directions.requestLog();
		// Log entries start with "GET ", e.g. "GET /path?query" becomes "/path?query". Replaying
		// that request returns the same route the app received.
		String request = log.get(log.size() - 1).substring("GET ".length());
		try (InputStream in = new URL(directions.url() + request).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("route");
		}
	}

	@Test
	public void walkFromHereToAStationAsStepsAndNumberedMarkers() throws Exception {
		FootPathMain footpath = openFootpath("Paradeplatz");
		fix(main, 49.4894, 8.4671);
		ViewGroup mapFrame = footpath.getView().findViewById(R.id.details_frame_2);
		// Waits until the map exists and has more than four overlays, which shows the route has
		// been drawn.
		run(() -> mapFrame.findViewById(R.id.relative_layout) != null
				&& ((ViewGroup) mapFrame.findViewById(R.id.relative_layout)).getChildCount() > 0
				&& ((MapView) ((ViewGroup) mapFrame.findViewById(R.id.relative_layout)).getChildAt(0)).getOverlays().size() > 4, 20000);
		JSONObject route = route();
		assertTrue(directions.requestLog().get(0).contains("routeType=pedestrian"));
		// The from point is the fix, and the to point is Paradeplatz's coordinates.
		assertTrue(directions.requestLog().get(0).endsWith("&from=49.4894,8.4671&to=49.48736,8.46631"));
		JSONArray maneuvers = route.getJSONArray("legs").getJSONObject(0).getJSONArray("maneuvers");
		int n = maneuvers.length() - 1; // the last maneuver, the arrival, is no step
		assertTrue(n > 1);
		List<String> narratives = new ArrayList<>(), markers = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			narratives.add(maneuvers.getJSONObject(i).getString("narrative"));
		}

		// the map: one line and one numbered marker per step
		MapView map = (MapView) ((ViewGroup) mapFrame.findViewById(R.id.relative_layout)).getChildAt(0);
		int lines = 0;
		for (Overlay o : map.getOverlays()) {
			lines += o instanceof RouteStepOverlay ? 1 : 0;
			// The marker overlay is told apart from other icon overlays by having exactly n items.
			if (o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) o).size() == n) {
				for (int i = 0; i < n; i++) {
					markers.add(((ItemizedIconOverlay<?>) o).getItem(i).getTitle());
				}
			}
		}
		assertEquals(n, lines);
		assertEquals(narratives, markers);

		// the list: from here, each step with its number and distance, to the station
		footpath.getView().findViewById(R.id.header_list).performClick();
		ViewGroup listFrame = footpath.getView().findViewById(R.id.details_frame_1);
		run(() -> listFrame.findViewById(R.id.list_items) != null
				&& ((ListView) listFrame.findViewById(R.id.list_items)).getChildCount() == n + 2, 20000);
		ListView steps = listFrame.findViewById(R.id.list_items);
		assertEquals("Aktueller Standort\n", AppHost.texts(steps.getChildAt(0)));
		int total = 0;
		for (int i = 0; i < n; i++) {
			// Distances come in km and are truncated to metres, e.g. 0.1237 becomes 123. The shown
			// total is the sum of these truncated values, not the truncated sum.
			int m = (int) (maneuvers.getJSONObject(i).getDouble("distance") * 1000);
			total += m;
			assertEquals((i + 1) + "\n" + narratives.get(i) + "\n" + m + " m\n", AppHost.texts(steps.getChildAt(i + 1)));
		}
		assertEquals("Paradeplatz\n", AppHost.texts(steps.getChildAt(n + 1)));
		assertEquals("Entfernung: " + total + " m", ((TextView) listFrame.findViewById(R.id.distance)).getText().toString());

		int last = steps.getCount() - 1;
		// The last row is the station, and clicking it opens board 2451.
		steps.getChildAt(last).performClick();
		assertSame(DepartureTimesFragment.class, top(main, R.id.departureIncludeItem).getClass());
		assertEquals("2451", top(main, R.id.departureIncludeItem).getArguments().getString("station_id"));
	}

	@Test
	public void withoutRouteItGoesBackAndOutsideTheAreaItStillRoutes() throws Exception {
		directions.setFailing(true);
		openFootpath("Paradeplatz");
		fix(main, 49.4894, 8.4671);
		// With routing failing, the app must show an error dialog; confirming it returns to the
		// station's board.
		run(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_server_problem_footpath), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertSame(DepartureTimesFragment.class, top(main, R.id.departureIncludeItem).getClass());

		// 45 km away: told so, and routed anyway
		directions.setFailing(false);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.iv_footpath_route));
		FootPathMain footpath = (FootPathMain) top(main, R.id.departureIncludeItem);
		// 45 / 111.2 ≈ 0.4047° north of the earlier fix puts it outside the area, yet the route is
		// still requested.
		fix(main, 49.4894 + 45 / 111.2, 8.4671);
		run(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		assertEquals(main.getString(R.string.msg_location_not_in_rnv_footpath), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		run(() -> footpath.getView().findViewById(R.id.main_gui).getVisibility() == View.VISIBLE, 20000);
		// The expected from value is Java's default formatting of the double, so the app must
		// format the latitude the same way.
		assertTrue(directions.requestLog().get(directions.requestLog().size() - 1).endsWith("&from=" + (49.4894 + 45 / 111.2) + ",8.4671&to=49.48736,8.46631"));
	}
}
