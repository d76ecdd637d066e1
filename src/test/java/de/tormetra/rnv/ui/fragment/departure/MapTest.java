/*
 * Tests the departure map and the nearby-stations list against a local backend server while the
 * Robolectric location manager supplies the device's position. Each test starts the app with
 * AppHost.firstRun, opens the map or list tab and then delivers a fix through MapHost.fix. It
 * polls with MapHost.run until asynchronous loads have shown, then compares what appears with the
 * backend's own data or with distances computed from the Network station table. The backend is
 * static and shared by all tests, so leave() must restore its failing flag and clock after each
 * one.
 */
package de.tormetra.rnv.ui.fragment.departure;

import static de.tormetra.rnv.MapHost.fix;
import static de.tormetra.rnv.MapHost.overlay;
import static de.tormetra.rnv.MapHost.run;
import static de.tormetra.rnv.MapHost.tap;
import static de.tormetra.rnv.MapHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.MapHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ShadowMapZoomButtons;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.rnv.ui.fragment.footpath.FootPathMain;
import de.tormetra.rnv.util.db.FavoriteDBHelper;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.map.ItemizedOverlayWithFocus_DepartureMap;
import de.tormetra.rnv.util.map.MyLocationOverlay_mod;
import standin.backend.BackendServer;
import standin.common.Network;

/** Departure map and nearby list: stations around the device's location, with the Robolectric location manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class)
public class MapTest {
	/**
	 * The position every map and list test reports; the list test expects Paradeplatz first, at 76
	 * m to the south-east.
	 */
	static final double LAT = 49.4878, LON = 8.4655; // 76 m north-west of Paradeplatz, Mannheim

	/**
	 * Started once for the class and shared by every test, so per-test changes to it must be
	 * undone in leave().
	 */
	private static BackendServer backend;
	private Activity main;

	@BeforeClass
	public static void backend() throws Exception {
		// AppHost.startBackend presumably also points the app at this server, since the tests
		// compare its answers with what the app shows.
		backend = AppHost.startBackend();
	}

	/** The stand-in's own next departures at a station. */
	static JSONArray departures(String station) throws Exception {
		// Requests the same station-monitor endpoint the app uses, with time=null, so the test
		// compares against the departures the server gives for its current clock.
		try (InputStream in = new URL(backend.url() + "/ixrolor2/rest/regions/rnv/modules/stationmonitor/element?time=null&hafasID=" + station).openStream()) {
			// The reply is an array whose first object holds listOfDepartures; element 0 of that
			// is the next departure.
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getJSONArray("listOfDepartures");
		}
	}

	/**
	 * Opens the map tab, delivers the fix at LAT/LON, then waits up to 20000 until the station
	 * overlay has at least one item. Callers can tap stations as soon as this returns.
	 */
	static MapView openMap(Activity main) {
		main.findViewById(R.id.layoutTabMap).performClick();
		fix(main, LAT, LON);
		// The map view is the first child of the map fragment's layout.
		MapView map = (MapView) ((ViewGroup) main.findViewById(R.id.fragment_departuremap_rl)).getChildAt(0);
		run(() -> overlay(map, ItemizedOverlayWithFocus_DepartureMap.class).size() > 0, 20000);
		return map;
	}

	@After
	public void leave() throws Exception {
		// Without these resets, a test that set the server failing or froze its clock would change
		// the answers every later test receives.
		backend.setFailing(false);
		backend.setClock(Clock.systemDefaultZone());
		MapHost.leave(main);
	}

	@Test
	public void mapShowsStationsOfTheBoxAndTheBubbleLeadsOn() throws Exception {
		main = AppHost.firstRun();
		MapView map = openMap(main);
		ItemizedOverlayWithFocus_DepartureMap<?> stations = overlay(map, ItemizedOverlayWithFocus_DepartureMap.class);
		BoundingBoxE6 box = map.getBoundingBox();
		// Both sets are sorted, so the equality check ignores drawing order and duplicates.
		Set<String> inBox = new TreeSet<>(), shown = new TreeSet<>();
		for (Network.Station s : Network.get().stations.values()) {
			if (box.contains(new GeoPoint(s.lat, s.lon))) {
				// The key "name,id" matches the format of the overlay item titles compared below.
				inBox.add(s.name + "," + s.id);
			}
		}
		for (int i = 0; i < stations.size(); i++) {
			shown.add(stations.getItem(i).getTitle());
		}
		// Requires 2 to 11 stations inside the visible box, so the box test is neither trivial nor
		// the whole network.
		assertTrue(inBox.size() > 1 && inBox.size() < 12);
		assertEquals(inBox, shown);

		tap(map, stations, "Paradeplatz");
		// After a tap, the map's first child is the bubble for the tapped station.
		View bubble = map.getChildAt(0);
		run(() -> bubble.findViewById(R.id.bubble_departures_layout).getVisibility() == View.VISIBLE, 20000);
		assertTrue(AppHost.texts(bubble).startsWith("Paradeplatz\nLinien: 1, 4\n"));
		// 2451 is Paradeplatz's id, which the footpath below also receives as station_id.
		JSONObject next = departures("2451").getJSONObject(0);
		assertEquals(next.getString("lineLabel"), ((TextView) bubble.findViewById(R.id.bubble_line)).getText().toString());
		assertEquals(next.getString("direction"), ((TextView) bubble.findViewById(R.id.bubble_direction)).getText().toString());
		// no ticker item for lines 1 and 4: three departures and no ticker line
		assertEquals(View.VISIBLE, bubble.findViewById(R.id.bubble_title3_layout).getVisibility());
		assertEquals(View.GONE, bubble.findViewById(R.id.tv_ticker).getVisibility());

		FavoriteDBHelper favorites = new FavoriteDBHelper(main);
		// The favourite icon toggles: the first click stores Paradeplatz (count 1), and the second
		// removes it (count 0).
		bubble.findViewById(R.id.iv_favorite_map).performClick();
		assertEquals(1, favorites.getFavorites("Paradeplatz").size());
		bubble.findViewById(R.id.iv_favorite_map).performClick();
		assertEquals(0, favorites.getFavorites("Paradeplatz").size());

		bubble.findViewById(R.id.iv_footpath_map).performClick();
		Fragment footpath = top(main, R.id.departureIncludeItem);
		assertSame(FootPathMain.class, footpath.getClass());
		assertEquals("2451", footpath.getArguments().getString("station_id"));
		// Back must pop the footpath and return to the departure main fragment that hosts the map.
		main.onBackPressed();
		assertSame(DepartureMainFragment.class, top(main, R.id.departureIncludeItem).getClass());

		// Marktplatz's line 60 has a ticker item: it shows in the bubble
		tap(map, stations, "Marktplatz");
		View tickerBubble = map.getChildAt(0);
		run(() -> tickerBubble.findViewById(R.id.tv_ticker).getVisibility() == View.VISIBLE, 20000);
		assertTrue(((TextView) tickerBubble.findViewById(R.id.tv_ticker)).getText().toString().startsWith("Linie 60:"));
		// A click on the bubble itself opens the station's board, tagged with uisource MAP.
		tickerBubble.performClick();
		Fragment board = top(main, R.id.departureIncludeItem);
		assertSame(DepartureTimesFragment.class, board.getClass());
		assertEquals("1146", board.getArguments().getString("station_id"));
		assertEquals("MAP", board.getArguments().getString("uisource"));
	}

	@Test
	public void bubbleShowsTheServersMessageWhenItFails() throws Exception {
		main = AppHost.firstRun();
		MapView map = openMap(main);
		// The server is set to fail only after openMap, so the stations still load and only the
		// bubble's departure request fails.
		backend.setFailing(true);
		tap(map, overlay(map, ItemizedOverlayWithFocus_DepartureMap.class), "Marktplatz");
		View bubble = map.getChildAt(0);
		run(() -> bubble.findViewById(R.id.bubble_departures_layout).getVisibility() == View.VISIBLE, 20000);
		assertEquals("Der Server ist vorübergehend nicht erreichbar.", ((TextView) bubble.findViewById(R.id.bubble_tv_error)).getText().toString());
		assertEquals(View.GONE, bubble.findViewById(R.id.bubble_title_layout).getVisibility());
	}

	@Test
	public void bubbleShowsDatedDeparturesWithTheirDate() throws Exception {
		main = AppHost.firstRun();
		MapView map = openMap(main);
		// at 23:59 the next departures are tomorrow's: their times carry the date
		backend.setClock(Clock.fixed(LocalDate.now().atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
		tap(map, overlay(map, ItemizedOverlayWithFocus_DepartureMap.class), "Paradeplatz");
		View bubble = map.getChildAt(0);
		run(() -> bubble.findViewById(R.id.bubble_departures_layout).getVisibility() == View.VISIBLE, 20000);
		// Dated departures show bubble_tv_time and hide bubble_ll_time.
		assertEquals(View.VISIBLE, bubble.findViewById(R.id.bubble_tv_time).getVisibility());
		assertEquals(View.GONE, bubble.findViewById(R.id.bubble_ll_time).getVisibility());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void nearbyListShowsNearestStationsWithDistanceAndBearing() throws Exception {
		main = AppHost.firstRun();
		main.findViewById(R.id.layoutTabList).performClick();
		fix(main, LAT, LON);
		ListView list = main.findViewById(R.id.layoutContentList).findViewById(R.id.list);
		run(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 3, 20000);

		List<String> nearest = new ArrayList<>(), shown = new ArrayList<>();
		// Sorting every station by Network.km from LAT/LON gives the expected order. Because the
		// whole list is compared, the adapter must hold every station in that order.
		Network.get().stations.values().stream()
				.sorted(Comparator.comparingDouble(s -> Network.km(LAT, LON, s.lat, s.lon)))
				.forEach(s -> nearest.add(s.name));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(((NextStation) list.getAdapter().getItem(i)).getStationName());
		}
		assertEquals(nearest, shown);
		String first = AppHost.texts(list.getChildAt(0));
		assertTrue(first, first.startsWith("Paradeplatz\nEntfernung: 76 m Richtung: Südosten\nLinien: 1, 4\n"));

		// the three nearest rows load their departures at once; the fourth on expanding
		run(() -> list.getChildAt(0).findViewById(R.id.table_departures).getVisibility() == View.VISIBLE
				&& list.getChildAt(1).findViewById(R.id.table_departures).getVisibility() == View.VISIBLE
				&& list.getChildAt(2).findViewById(R.id.table_departures).getVisibility() == View.VISIBLE, 20000);
		// Paradeplatz (no ticker item) shows three departures; Marktplatz's ticker takes its third row
		assertEquals(3, ((TableLayout) list.getChildAt(0).findViewById(R.id.table_departures)).getChildCount());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.text_ticker).getVisibility());
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.text_ticker)).getText().toString().startsWith("Linie 60:"));
		View fourth = list.getChildAt(3);
		// The fourth row starts collapsed; clicking its collapse icon loads its departures.
		assertEquals(View.GONE, fourth.findViewById(R.id.table_departures).getVisibility());
		fourth.findViewById(R.id.collapse_icon).performClick();
		run(() -> list.getChildAt(3).findViewById(R.id.table_departures).getVisibility() == View.VISIBLE, 20000);
		assertTrue(((TableLayout) list.getChildAt(3).findViewById(R.id.table_departures)).getChildCount() > 0);

		// beyond 999 m in km, truncated to 100 m: the farthest station
		float[] far = new float[1];
		// Station 4010 is the farthest, expected at position 11 and shown as Bismarckplatz.
		Network.Station last = Network.get().stations.get("4010");
		Location.distanceBetween(LAT, LON, last.lat, last.lon, far);
		run(() -> {
			list.scrollListBy(100); // as a finger scrolls: row after row
			return list.getLastVisiblePosition() == 11;
		}, 5000);
		String farRow = AppHost.texts(list.getChildAt(list.getChildCount() - 1));
		// (int) binds to far[0] before the division, so 18734.6 m gives 18734 / 1000 = 18 and
		// 18734 % 1000 / 100 = 7, which is "18,7 km". The hundreds are truncated, not rounded.
		assertTrue(farRow, farRow.startsWith("Bismarckplatz\nEntfernung: " + (int) far[0] / 1000 + "," + (int) far[0] % 1000 / 100 + " km Richtung: Osten, Südosten\n"));

		run(() -> {
			// Scrolls back until row 0 is fully at the top, so child 1 is again the second-nearest
			// station before it is clicked.
			list.scrollListBy(-100);
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() == 0;
		}, 5000);
		list.getChildAt(1).performClick();
		Fragment board = top(main, R.id.departureIncludeItem);
		assertSame(DepartureTimesFragment.class, board.getClass());
		assertEquals(shown.get(1), board.getArguments().getString("station_name"));
		// A row click opens the board with the row's station name and uisource NEAR.
		assertEquals("NEAR", board.getArguments().getString("uisource"));
	}

	/** Waits for the dialog with the given message and returns it. */
	private static AlertDialog dialog(Activity main, int message) {
		// The message is matched, not just the presence of a dialog, because an earlier dialog may
		// still be the latest while the awaited one is pending.
		run(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().equals(main.getString(message));
		}, 20000);
		// Returns the latest dialog again after the wait, which is the one that matched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean onStationsTab(Activity main) {
		// The stations tab counts as active when its content layout is visible; the location
		// errors fall back to it.
		return main.findViewById(R.id.layoutContentStop).getVisibility() == View.VISIBLE;
	}

	@Test
	public void outsideTheFortyKilometreAreaListAndMapSendBackToTheStations() throws Exception {
		main = AppHost.firstRun();
		// 41 km north of the area's centre
		main.findViewById(R.id.layoutTabList).performClick();
		// Latitude degrees are about 111.2 km, so 41 / 111.2 ≈ 0.3687° puts the fix 41 km north of
		// 49.4871708, just outside 40 km.
		fix(main, 49.4871708 + 41 / 111.2, 8.4656558);
		ListView list = main.findViewById(R.id.layoutContentList).findViewById(R.id.list);
		dialog(main, R.string.msg_location_not_in_rnv).dismiss();
		assertTrue(onStationsTab(main));
		assertEquals(View.GONE, list.getVisibility());

		// 39 km: inside, the nearest stations are listed
		main.findViewById(R.id.layoutTabList).performClick();
		// 39 / 111.2 ≈ 0.3507° is just inside, and the nearest station there is Abendakademie.
		fix(main, 49.4871708 + 39 / 111.2, 8.4656558);
		run(() -> list.getVisibility() == View.VISIBLE, 20000);
		assertEquals("Abendakademie", ((NextStation) list.getAdapter().getItem(0)).getStationName());

		main.findViewById(R.id.layoutTabMap).performClick();
		// A fix far outside the area on the map tab must give the same dialog and return to the
		// stations tab.
		fix(main, 52.52, 13.40);
		dialog(main, R.string.msg_location_not_in_rnv).dismiss();
		assertTrue(onStationsTab(main));
	}

	@Test
	public void withoutLocationMapAndListSayItIsUnavailable() throws Exception {
		main = AppHost.firstRun();
		// no fix within the 15 s the location task waits
		main.findViewById(R.id.layoutTabMap).performClick();
		dialog(main, R.string.msg_location_unavailable).dismiss();
		assertTrue(onStationsTab(main));

		// location switched off: the app offers the settings; declined, the location is unavailable
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.layoutTabList).performClick();
		dialog(main, R.string.ask_enable_gps).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A condition that is already true with zero timeout, so only what run does before its
		// first check happens; the next dialog check relies on it.
		run(() -> true, 0);
		dialog(main, R.string.msg_location_unavailable).dismiss();
		assertTrue(onStationsTab(main));

		main.findViewById(R.id.layoutTabMap).performClick();
		dialog(main, R.string.ask_enable_gps).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(() -> true, 0);
		// The positive button must start the system location-settings activity, which the shadow
		// application records.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(main.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void ownLocationAndCompassShowWithTheMapAndTheMenuFollowsTheLocation() throws Exception {
		main = AppHost.firstRun();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before the map opens, so the compass can be enabled when
		// the overlay starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		MapView map = openMap(main);
		MyLocationOverlay_mod me = overlay(map, MyLocationOverlay_mod.class);
		assertTrue(me.isMyLocationEnabled());
		assertTrue(me.isCompassEnabled());
		// The overlay's last fix must be the one delivered by openMap, within 1e-9 degrees.
		assertEquals(LAT, me.getLastFix().getLatitude(), 1e-9);
		assertTrue(me.isFollowLocationEnabled());

		// a tapped station stops following the location; the menu's "centre" follows it again
		tap(map, overlay(map, ItemizedOverlayWithFocus_DepartureMap.class), "Marktplatz");
		assertFalse(me.isFollowLocationEnabled());
		// onMenuItemSelected returns true when the activity handles the "centre" item.
		assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.item_centerOnMap)));
		assertTrue(me.isFollowLocationEnabled());

		// Leaving the map tab must stop location and compass on the same overlay instance, and
		// returning must restart them.
		main.findViewById(R.id.layoutTabStop).performClick();
		run(() -> true, 0);
		assertFalse(me.isMyLocationEnabled());
		assertFalse(me.isCompassEnabled());
		main.findViewById(R.id.layoutTabMap).performClick();
		run(() -> true, 0);
		assertTrue(me.isMyLocationEnabled());
		assertTrue(me.isCompassEnabled());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void nearbyListShowsTheNewTimesDeparturesAndScrolledRowsTheirOwnState() throws Exception {
		main = AppHost.firstRun();
		// The server clock is fixed at 12:00 today, so answers for "now" differ from answers for
		// the 20:00 picked later.
		backend.setClock(Clock.fixed(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
		main.findViewById(R.id.layoutTabList).performClick();
		ListView list;
		// Port 0 gives a free loopback port with a backlog of 5. Connections queue there but get
		// no reply until accept below, so the nearest rows' first requests stay pending.
		try (ServerSocket late = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// the nearest rows wait for a server that answers only after 20:00 was picked
			late.setSoTimeout(10000);
			RESTUtil.setBasisUrl("http://127.0.0.1:" + late.getLocalPort() + "/ixrolor2/rest");
			fix(main, LAT, LON);
			list = main.findViewById(R.id.layoutContentList).findViewById(R.id.list);
			run(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 3, 20000);
			// Once the rows have issued their requests, the base URL goes back to the backend, so
			// requests after the time change are answered at once.
			RESTUtil.setBasisUrl(backend.url() + "/ixrolor2/rest");
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_change_departure_time));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			LocalDate today = LocalDate.now();
			((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
			((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(20);
			((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(0);
			// Picking today 20:00 reloads the rows, and row 2's table shows when the 20:00 answers
			// arrive.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run(() -> list.getChildAt(2).findViewById(R.id.table_departures).getVisibility() == View.VISIBLE, 20000);
			// now the three 12:00 requests are answered, as the stand-in answers them
			for (int i = 0; i < 3; i++) {
				try (Socket request = late.accept()) {
					// The request line reads like "GET /ixrolor2/rest/... HTTP/1.1"; field 1 is
					// the path, which already includes the base prefix.
					String path = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().split(" ")[1];
					byte[] body;
					try (InputStream in = new URL(backend.url() + path).openStream()) {
						body = in.readAllBytes();
					}
					// Connection: close with an exact Content-Length lets the client read the body
					// and finish; closing the socket ends the reply.
					request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					request.getOutputStream().write(body);
				}
			}
		}
		// Gives the app's background requests time to receive the late 12:00 answers before the UI
		// is checked. The rows must still show 20:00 times, so the stale answers must not
		// overwrite the new ones.
		Thread.sleep(500);
		run(() -> true, 0);
		for (int i = 0; i < 3; i++) {
			TableLayout table = list.getChildAt(i).findViewById(R.id.table_departures);
			assertEquals(View.VISIBLE, table.getVisibility());
			String time = ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(1)).getText().toString();
			assertTrue(i + ": " + time, time.startsWith("20:"));
		}

		// rows of a failing server show its message; rows scrolled into their views stay expandable
		backend.setFailing(true);
		// The refresh menu reloads the list; a fix is then given again so the reload has a
		// location.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_departure_list_refresh));
		fix(main, LAT, LON);
		run(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 3
				&& list.getChildAt(2).findViewById(R.id.text_error).getVisibility() == View.VISIBLE, 20000);
		// A row whose load failed hides its collapse icon.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.collapse_icon).getVisibility());
		run(() -> {
			list.scrollListBy(100);
			return list.getLastVisiblePosition() == 11;
		}, 5000);
		// Rows laid out after scrolling must not carry a failed row's error state: each shows no
		// error and an expandable collapse icon.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			assertEquals(View.GONE, row.findViewById(R.id.text_error).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.collapse_icon).getVisibility());
		}
	}
}
