/*
 * Robolectric tests that open the journey of a departure at one station and check it against the
 * journey the backend serves, fetched separately over HTTP. openJourney pins the backend clock to
 * noon, opens the station's board, clicks through the departures until a journey screen appears,
 * and confirms the map hint. The tests then check the stop list, map stepping, the scout handoff,
 * a server error, and a stops load that is held over a pause and resume. The backend and the field
 * main are shared with the @After method, which resets the backend's failure flag and clock and
 * passes main to MapHost.leave.
 */
package de.tormetra.rnv.ui.fragment.journey;

import static de.tormetra.rnv.MapHost.fix;
import static de.tormetra.rnv.MapHost.overlay;
import static de.tormetra.rnv.MapHost.run;
import static de.tormetra.rnv.MapHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.MapHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ShadowMapZoomButtons;
import de.tormetra.rnv.object.HistoryJourney;
import de.tormetra.rnv.ui.fragment.departure.DepartureTimesFragment;
import de.tormetra.rnv.ui.fragment.scout.ScoutVehicle;
import de.tormetra.rnv.util.db.JourneyHistoryDBHelper;
import de.tormetra.rnv.util.map.ItemizedOverlayWithFocus_JourneyMap;
import de.ixrolor.baselib.ui.routing.RouteStepOverlay;
import standin.backend.BackendServer;

/** A departure's journey: its stops as a list and on the map, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class, qualifiers = "h1000dp")
public class JourneyTest {
	/**
	 * Started once for the whole class; every test and the trip helper talk to this same server.
	 */
	private static BackendServer backend;
	/**
	 * Set by openJourney; leave uses it, so each test must call openJourney before anything in it
	 * can fail.
	 */
	private Activity main;

	@BeforeClass
	public static void backend() throws Exception {
		// Runs once before the first test, so backend is never null when a test or helper reaches
		// it.
		backend = AppHost.startBackend();
	}

	@After
	public void leave() throws Exception {
		// Undoes setFailing and setClock from a test so the next test gets normal answers at the
		// real time.
		backend.setFailing(false);
		backend.setClock(Clock.systemDefaultZone());
		MapHost.leave(main);
	}

	/** Opens Paradeplatz's board from the stations sub-tab and then the journey of its first departure that has one. */
	private JourneyMainFragment openJourney() throws Exception {
		// at noon the trips are within the stand-in's realtime window, so each stop has its delay
		backend.setClock(Clock.fixed(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
		// The freshly started main screen; its first list is the stations list searched below.
		main = AppHost.firstRun();
		ListView stations = main.findViewById(R.id.list_items);
		// There is no break, so every row whose second column equals the station name is clicked;
		// the length check skips rows with fewer than two columns.
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			String[] s = (String[]) stations.getAdapter().getItem(i);
			if (s.length > 1 && s[1].equals("Paradeplatz")) {
				stations.performItemClick(null, i, 0);
			}
		}
		// Waits up to 20000 ms for more than two rows: the info row plus at least two departures,
		// so the click loop below has candidates.
		run(() -> main.findViewById(R.id.recyclerViewJourneyAdapter) != null
				&& ((RecyclerView) main.findViewById(R.id.recyclerViewJourneyAdapter)).getChildCount() > 2, 20000);
		RecyclerView board = main.findViewById(R.id.recyclerViewJourneyAdapter);
		// row 0 holds the station's infos; a cancelled trip opens no journey
		for (int i = 1; !(top(main, R.id.departureIncludeItem) instanceof JourneyMainFragment); i++) {
			// Each click that opens no journey leaves the top fragment as it was, and the loop
			// moves on to the next row.
			board.getChildAt(i).performClick();
		}
		// Opening a journey shows a hint dialog first; it must be confirmed before the journey
		// screen is used.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_journey_map_hint), shadowOf(hint).getMessage().toString());
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return (JourneyMainFragment) top(main, R.id.departureIncludeItem);
	}

	/** The stand-in's own answer for the journey. */
	private static JSONObject trip(Bundle a) throws Exception {
		// The fragment's arguments are enough to build the same query the app sends: station id,
		// stop index and tour id.
		String q = "hafasID=" + a.getString("station_id") + "&stopIndex=" + a.getString("stop_index") + "&tourID=" + a.getString("tour_id");
		// Read straight from the server, not through the app, so the expected values come from the
		// server itself.
		try (InputStream in = new URL(backend.url() + "/ixrolor2/rest/regions/rnv/modules/lines?" + q).openStream()) {
			// The response is a JSON array; only its first object describes this journey.
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
		}
	}

	@Test
	public void departureShowsItsStopsWithTimesAndDelaysAndOpensAStopsBoard() throws Exception {
		Bundle args = openJourney().getArguments();
		JSONObject trip = trip(args);
		ListView stops = main.findViewById(R.id.list_journey_stations);
		// ListView only creates child views for rows that fit on screen, so childCount == count
		// means every row can be read with getChildAt; the class config asks for a tall screen.
		run(() -> stops.getChildCount() == stops.getCount() && stops.getCount() > 0, 20000);
		// One row per name in lineIDs, in the same order.
		assertEquals(trip.getJSONArray("lineIDs").length(), stops.getCount());
		int valid = trip.getInt("validFromIndex");
		// At least one stop before validFromIndex, so the blank-time branch below runs, and the
		// map test can step back one stop from validFromIndex.
		assertTrue(valid > 0);
		for (int i = 0; i < stops.getCount(); i++) {
			View row = stops.getChildAt(i);
			assertEquals(trip.getJSONArray("lineIDs").getString(i), ((TextView) row.findViewById(R.id.journey_station_entry_name)).getText().toString());
			CharSequence time = ((TextView) row.findViewById(R.id.journey_station_entry_time)).getText();
			if (i < valid) {
				// Stops before validFromIndex show no time at all.
				assertEquals("", time.toString());
				continue;
			}
			// planned "yyyy-MM-dd HH:mm" with the delay "+n": green when +0, red otherwise
			String[] planned = trip.getJSONArray("timeList").getString(i).substring(11).split("\\+");
			assertEquals(planned[0] + " +" + planned[1], time.toString());
			// Reads the colour of the first foreground span over the whole time text; 0xFFFF0000
			// is opaque red.
			int colour = ((Spanned) time).getSpans(0, time.length(), ForegroundColorSpan.class)[0].getForegroundColor();
			// A "0" delay must not be red; any other delay must be red.
			assertEquals(planned[1].equals("0"), colour != 0xFFFF0000);
		}

		int last = stops.getCount() - 1;
		// Clicking the last stop replaces the journey with that stop's departure board.
		stops.performItemClick(stops.getChildAt(last), last, 0);
		Bundle board = top(main, R.id.departureIncludeItem).getArguments();
		assertSame(DepartureTimesFragment.class, top(main, R.id.departureIncludeItem).getClass());
		// The board opens for the station and time at the same index in stationIDs and
		// predictedTimeList.
		assertEquals(trip.getJSONArray("stationIDs").getString(last), board.getString("station_id"));
		assertEquals(trip.getJSONArray("predictedTimeList").getString(last), board.getString("request_time"));

		// The first entry from the history helper, with an empty string passed, must be the
		// journey opened above, with its tour, line and direction.
		HistoryJourney h = (HistoryJourney) new JourneyHistoryDBHelper(main).getHistoryJourneys("").get(0);
		assertEquals(args.getString("tour_id"), h.getTourId());
		assertEquals(args.getString("line_id"), h.getLineId());
		assertEquals(args.getString("direction"), h.getDirection());
	}

	@Test
	public void journeyMapShowsRouteAndStopsStepsThroughThemAndReportsTheVehicle() throws Exception {
		Bundle args = openJourney().getArguments();
		JSONObject trip = trip(args);
		JSONArray names = trip.getJSONArray("lineIDs");
		int valid = trip.getInt("validFromIndex");
		// Switches to the map tab; fix then receives the coordinates passed here.
		main.findViewById(R.id.view_main_tab_2).performClick();
		fix(main, 49.4878, 8.4655);
		// The MapView is the first child of the map container.
		MapView map = (MapView) ((ViewGroup) main.findViewById(R.id.map_rl)).getChildAt(0);
		// Waits up to 20000 ms for the journey marker overlay to be added.
		run(() -> overlay(map, ItemizedOverlayWithFocus_JourneyMap.class) != null, 20000);
		// One marker and one route point per stop.
		assertEquals(names.length(), overlay(map, ItemizedOverlayWithFocus_JourneyMap.class).size());
		assertEquals(names.length(), overlay(map, RouteStepOverlay.class).getNumberOfPoints());

		TextView stop = main.findViewById(R.id.journey_station_name_text_view);
		View previous = main.findViewById(R.id.journey_layout_previous), next = main.findViewById(R.id.journey_layout_next);
		// The map starts at the stop at validFromIndex, not at the first stop.
		assertEquals(names.getString(valid), stop.getText().toString());
		previous.performClick();
		assertEquals(names.getString(valid - 1), stop.getText().toString());
		// From valid - 1, length - valid clicks reach the last stop; with 5 stops and valid 2, i
		// runs 1..3 and ends on index 4. next must stay enabled before each click.
		for (int i = valid - 1; i < names.length() - 1; i++) {
			assertTrue(next.isEnabled());
			next.performClick();
		}
		assertEquals(names.getString(names.length() - 1), stop.getText().toString());
		// On the last stop next is disabled.
		assertFalse(next.isEnabled());
		assertEquals(args.getString("line_id"), ((TextView) main.findViewById(R.id.jird_journey_nummer)).getText().toString());

		// The scout button opens the vehicle report form in the scout frame, filled with this
		// journey's line and direction.
		main.findViewById(R.id.jird_jouney_scout).performClick();
		run(() -> top(main, R.id.scoutIncludeItem) instanceof ScoutVehicle, 5000);
		assertEquals(args.getString("line_id"), ((TextView) main.findViewById(R.id.scoutvehicle_button_line)).getText().toString());
		assertEquals(args.getString("direction"), ((TextView) main.findViewById(R.id.scoutvehicle_edit_direction)).getText().toString());
	}

	@Test
	public void whenTheServerFailsTheJourneyShowsItsMessage() throws Exception {
		openJourney();
		// Set only after the journey has loaded, so only the refresh triggered below fails.
		backend.setFailing(true);
		// Sends the refresh item through the activity; true means it was handled.
		assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_refresh)));
		// The error text is the no_entries view inside the details area of the journey fragment.
		TextView message = top(main, R.id.departureIncludeItem).getView().findViewById(R.id.view_main_details_1).findViewById(R.id.no_entries);
		run(() -> message.getVisibility() == View.VISIBLE, 20000);
		assertEquals("Der Server ist vorübergehend nicht erreichbar.", message.getText().toString());
		// While the error shows, the main_ui view is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.main_ui).getVisibility());
	}

	@Test
	public void aJourneyLeftWhileItsStopsLoadLoadsThemOnReturn() throws Exception {
		openJourney();
		// Back to the departure board; its loading indicator must be gone before rows are clicked
		// again.
		main.onBackPressed();
		View board = top(main, R.id.departureIncludeItem).getView();
		run(() -> board.findViewById(R.id.progress_dialog).getVisibility() == View.GONE, 20000);
		// the journey opened again; its stops request waits until the user has left and come back
		List<Runnable> held = new ArrayList<>();
		// From here on, each AsyncTask is added to held instead of being run, so the journey's
		// stops request cannot start yet.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		RecyclerView rows = main.findViewById(R.id.recyclerViewJourneyAdapter);
		for (int i = 1; !(top(main, R.id.departureIncludeItem) instanceof JourneyMainFragment); i++) {
			rows.getChildAt(i).performClick();
		}
		// Pause and resume stand for the user leaving the app and coming back while the request is
		// held.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		// The default executor is restored, then each held task runs on the real thread pool after
		// the resume.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		ListView stops = main.findViewById(R.id.list_journey_stations);
		// The stops still load, although their request started only after the return.
		run(() -> stops.getCount() > 0, 20000);
		// Once the stops are in, the journey's progress view is hidden.
		assertEquals(View.GONE, top(main, R.id.departureIncludeItem).getView().findViewById(R.id.view_main_details_1).findViewById(R.id.progress).getVisibility());
	}
}
