/*
 * Robolectric tests that drive the big and small home-screen widgets from setup to rendered rows
 * against one backend server started for the whole class. Each test adds widgets through
 * WidgetHost and configures them, either through the configuration screens or directly with
 * saveConfig. It then fires alarms, clicks or broadcasts and asserts on the widget views, the
 * saved widget state, the scheduled alarms and the backend's request log. Where a test must see
 * the loading state, it holds AsyncTask work on a PausedExecutorService and only then lets the
 * request run.
 */
package de.tormetra.rnv.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.widget.objects.WidgetState;
import de.tormetra.rnv.widget.objects.WidgetStateSmall;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Static and started once in backend(), so its request log and failing flag carry over from
	 * one test to the next.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void backend() throws Exception {
		backend = AppHost.startBackend();
	}

	@After
	public void serverBack() {
		// refreshScreenStateConfigurationChangeAndDelete switches failure on and back off itself,
		// but if an assertion fails in between, this reset keeps the next test from starting
		// against a failing server.
		backend.setFailing(false);
	}

	@Test
	public void bigWidgetConfiguredShowsStationDepartures() throws Exception {
		AppHost.firstRun();
		int id = WidgetHost.add(WidgetProvider.class, R.xml.rnv_widget_big_info);
		Activity config = WidgetHost.configure(id, R.xml.rnv_widget_big_info);
		// A fresh configuration screen must not allow saving; the test clicks save only after a
		// station and a line have been picked.
		assertFalse(config.findViewById(R.id.saveButton).isEnabled());

		Activity selector = WidgetHost.pick(config, R.id.stationButton);
		ListView stations = selector.findViewById(R.id.listView);
		// The counts before and after typing "turm" show that pickStation's query narrows the
		// selector's list to the one match.
		assertEquals(12, stations.getCount());
		WidgetHost.pickStation(config, selector, "turm", "Wasserturm");
		assertEquals(1, stations.getCount());

		Activity lines = WidgetHost.pick(config, R.id.lineButton);
		// The line picker shows the station name, then "Alle Linien", then one "Linie" entry per
		// line serving the station.
		assertEquals("Wasserturm\nAlle Linien\nLinie 1\nLinie 5\nLinie 63\n", AppHost.texts(lines.findViewById(android.R.id.content)));
		WidgetHost.pickLine(config, lines, "Linie 5");
		// After a pick, the line button shows only the line id ("5"), not the entry's "Linie 5"
		// label.
		assertEquals("5", ((TextView) config.findViewById(R.id.lineButton)).getText().toString());

		config.findViewById(R.id.saveButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		WidgetState state = WidgetState.getState(config, id);
		// The saved state joins station id, station name and line id, so one comparison checks all
		// three values the UI choices produced.
		assertEquals("2090/Wasserturm/5", state.getStationId() + "/" + state.getStationName() + "/" + state.getLineId());

		// the departures request is held back while the loading state is looked at
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		WidgetHost.fireAlarms();
		View widget = WidgetHost.view(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetProgressBar).getVisibility());
		// The override is cleared before the held tasks run, so AsyncTasks started from here on
		// run normally instead of being queued on held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		ViewGroup rows = WidgetHost.loaded(id, R.id.widgetContent);
		assertEquals(View.GONE, widget.findViewById(R.id.widgetProgressBar).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetUpdateButton).getVisibility());
		assertEquals("Wasserturm", ((TextView) widget.findViewById(R.id.widgetStationName)).getText().toString());
		// 10 rows in portrait (departures, padded with empty rows) and the ticker row last
		assertEquals(11, rows.getChildCount());
		for (int i = 0; i < 10; i++) {
			CharSequence line = ((TextView) rows.getChildAt(i).findViewById(R.id.widgetLineLabel)).getText();
			assertTrue(line.length() == 0 || line.toString().equals("5"));
		}
		assertEquals("5", ((TextView) rows.getChildAt(0).findViewById(R.id.widgetLineLabel)).getText().toString());
		// The ticker row is itself a TextView, unlike the departure rows, whose label sits in a
		// child view.
		assertTrue(((TextView) rows.getChildAt(10)).getText().toString().startsWith("Linie 5: Wegen eines Rettungseinsatzes"));
		// Shows that the widget's request carried the saved station (hafasID), the saved line as
		// transportFilter and the widget as its source.
		assertTrue(backend.requestLog().stream().anyMatch(r -> r.contains("hafasID=2090") && r.contains("transportFilter=5")
				&& r.contains("uiSource=WIDGET")));
	}

	@Test
	public void smallWidgetConfiguredShowsStationDepartures() throws Exception {
		AppHost.firstRun();
		int id = WidgetHost.add(WidgetProviderSmall.class, R.xml.rnv_widget_small_info);
		Activity config = WidgetHost.configure(id, R.xml.rnv_widget_small_info);
		WidgetHost.pickStation(config, WidgetHost.pick(config, R.id.stationButton), "national", "Nationaltheater");
		Activity lines = WidgetHost.pick(config, R.id.lineButton);
		assertEquals("Nationaltheater\nAlle Linien\nLinie 5\nLinie 60\nLinie 63\n", AppHost.texts(lines.findViewById(android.R.id.content)));
		// a line picked, then all lines again
		WidgetHost.pickLine(config, lines, "Linie 60");
		WidgetHost.pickLine(config, WidgetHost.pick(config, R.id.lineButton), "Alle Linien");
		// in a short window (split screen) three of the four rows fit; scrolled to the end, "Linie 63"
		// gets the view of the checked "Alle Linien" row and still takes the tap
		RuntimeEnvironment.setQualifiers("+h280dp");
		lines = WidgetHost.pick(config, R.id.lineButton);
		ListView list = lines.findViewById(R.id.list_lines);
		list.scrollListBy(100);
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.rbLineSpinner).performClick();
		assertTrue(lines.isFinishing());
		assertEquals("63", shadowOf(lines).getResultIntent().getStringExtra("line_id"));
		// Restores the taller window so the rest of the test gets the portrait row count of four.
		RuntimeEnvironment.setQualifiers("+h470dp");
		config.findViewById(R.id.saveButton).performClick();
		// Saving keeps the earlier "Alle Linien" choice, so the small state has a null line id,
		// while the big widget's state store holds nothing under the small widget's id.
		assertNull(WidgetStateSmall.getState(config, id).getLineId());
		assertNull(WidgetState.getState(config, id).getStationId());

		WidgetHost.fireAlarms();
		View widget = WidgetHost.view(id);
		// loading: the progress view in place of the refresh button
		assertEquals(View.VISIBLE, widget.findViewById(R.id.id_widget_refresh_progress).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.id_widget_refresh).getVisibility());
		ViewGroup rows = WidgetHost.loaded(id, R.id.id_list);
		assertEquals(View.GONE, widget.findViewById(R.id.id_widget_refresh_progress).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.id_widget_refresh).getVisibility());
		assertEquals("Nationaltheater", ((TextView) widget.findViewById(R.id.id_widget_station_name)).getText().toString());
		// 4 departure rows in portrait and the ticker row
		assertEquals(5, rows.getChildCount());
		for (int i = 0; i < 4; i++) {
			// Unlike the big widget, no row here is padding: each of the four rows has a line
			// label.
			assertTrue(((TextView) rows.getChildAt(i).findViewById(R.id.id_widget_small_line)).getText().length() > 0);
		}
		assertTrue(((TextView) rows.getChildAt(4)).getText().toString().startsWith("Linie 5:"));
	}

	@Test
	public void bigWidgetUpdateServiceStopsAfterItsLastRequest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int first = WidgetHost.add(WidgetProvider.class, R.xml.rnv_widget_big_info);
		int second = WidgetHost.add(WidgetProvider.class, R.xml.rnv_widget_big_info);
		// Both configurations are written directly, without the configure screens; the null line
		// on the first means all lines.
		WidgetState.saveConfig(app, first, "1146", "Marktplatz", null, 0);
		WidgetState.saveConfig(app, second, "2090", "Wasserturm", "5", 0);
		// both widgets' updates start at once on the one service, their requests held
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		// One service instance takes both start commands, as the system would deliver them to a
		// running service.
		ServiceController<WidgetUpdateService> service = Robolectric.buildService(WidgetUpdateService.class).create();
		for (int id : new int[] {first, second}) {
			// Each widget id doubles as the start id, so both requests are open on the service
			// before either finishes.
			service.withIntent(new Intent(app, WidgetUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
					.startCommand(0, id);
		}
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// the first request's end leaves the service running for the second; the second's end stops it
		held.runNext();
		WidgetHost.loaded(first, R.id.widgetContent);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		held.runNext();
		WidgetHost.loaded(second, R.id.widgetContent);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void refreshScreenStateConfigurationChangeAndDelete() throws Exception {
		int big = WidgetHost.add(WidgetProvider.class, R.xml.rnv_widget_big_info);
		int small = WidgetHost.add(WidgetProviderSmall.class, R.xml.rnv_widget_small_info);
		Application app = RuntimeEnvironment.getApplication();
		// both configured before; the configure screens open with the saved station and save it again
		WidgetState.saveConfig(app, big, "1146", "Marktplatz", null, 0);
		WidgetStateSmall.saveConfig(app, small, "3001", "Berliner Platz", "1", 0);
		WidgetHost.configure(big, R.xml.rnv_widget_big_info).findViewById(R.id.saveButton).performClick();
		WidgetHost.configure(small, R.xml.rnv_widget_small_info).findViewById(R.id.saveButton).performClick();
		// The configure screens' saves leave both widgets due for an update; firing the alarms
		// loads them from the working server.
		WidgetHost.fireAlarms();
		WidgetHost.loaded(big, R.id.widgetContent);
		WidgetHost.loaded(small, R.id.id_list);

		// the refresh button reloads; with the server down, the message row
		backend.setFailing(true);
		WidgetHost.view(big).findViewById(R.id.widgetUpdateButton).performClick();
		WidgetHost.broadcast(null);
		ViewGroup rows = WidgetHost.loaded(big, R.id.widgetContent);
		// A failed load replaces all rows with a single row holding the server_error text.
		assertEquals(1, rows.getChildCount());
		assertEquals(app.getString(R.string.server_error), ((TextView) rows.getChildAt(0)).getText().toString());
		backend.setFailing(false);
		WidgetHost.view(small).findViewById(R.id.id_widget_refresh).performClick();
		WidgetHost.broadcast(null);
		assertEquals(4, WidgetHost.loaded(small, R.id.id_list).getChildCount());

		// each load sets the next update (the stand-in's updateTime, 1 min); screen off stops the
		// alarms, user present sets them for now
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// One alarm per widget, two in all.
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Worked number: the backend's updateTime "1" minute times 60,000 ms gives the 60000 added
		// to elapsedRealtime. The exact equality holds because Robolectric's clock does not
		// advance between the load and this check.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		WidgetHost.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(0, alarms.getScheduledAlarms().size());
		WidgetHost.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(2, alarms.getScheduledAlarms().size());
		// A trigger time equal to now makes both alarms due at once, so the fireAlarms call below
		// reloads both widgets.
		assertEquals(SystemClock.elapsedRealtime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		WidgetHost.fireAlarms();
		WidgetHost.loaded(big, R.id.widgetContent);
		WidgetHost.loaded(small, R.id.id_list);

		// configuration change: every widget reloads with the row count of the new orientation
		RuntimeEnvironment.setQualifiers("+land");
		WidgetHost.broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		// Landscape gives the big widget four departure rows plus the ticker row, down from ten
		// plus one in portrait.
		assertEquals(4 + 1, WidgetHost.loaded(big, R.id.widgetContent).getChildCount());
		assertEquals(2, WidgetHost.loaded(small, R.id.id_list).getChildCount());

		// deleting a widget drops its state and alarm; the last one stops the screen receiver
		WidgetHost.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, big));
		// Only the deleted big widget's state is cleared; the small widget keeps its station 3001
		// and its alarm, leaving one alarm.
		assertNull(WidgetState.getState(app, big).getStationId());
		assertEquals("3001", WidgetStateSmall.getState(app, small).getStationId());
		assertEquals(1, alarms.getScheduledAlarms().size());
		WidgetHost.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.idleUntil(() -> true, 0);
		// After the big provider is disabled, a screen-off broadcast starts only the small
		// widget's screen service.
		assertEquals(ScreenStatusServiceSmall.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// No second started service follows, so nothing answers the screen-off broadcast for the
		// big widget.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
