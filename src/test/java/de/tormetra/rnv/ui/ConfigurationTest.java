package de.tormetra.rnv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.db.LineDBHelper;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.tafdroid.DateTimeUtil;
import de.tormetra.tafdroid.file.InternalFile;
import standin.backend.BackendServer;
import standin.common.Network;

/** First-run data load (Configuration) and the data update check of a configured start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	private static BackendServer backend;

	@BeforeClass
	public static void backend() throws Exception {
		backend = AppHost.startBackend();
	}

	@After
	public void restoreBackend() {
		// The update test moves these times, so each later test again sees the data timestamps
		// from the Network.
		backend.setStationPackageUpdated(epoch(Network.get().stationPackageUpdated));
		backend.setLinesUpdated(epoch(Network.get().linesUpdated));
	}

	private static long epoch(java.time.LocalDateTime t) {
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static String file(String name) throws Exception {
		// The tests expect null here for a file the app never wrote.
		return new InternalFile(RuntimeEnvironment.getApplication()).readFile(name);
	}

	/** Waits for a dialog other than previous and returns it. */
	private static AlertDialog dialogAfter(android.app.Dialog previous) {
		// Compares by identity, so a dialog left open by an earlier step does not count; pass null
		// to accept any dialog, and the wait lasts up to 30 s.
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous, 30000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		// The assignment inside the lambda keeps the intent that ended the wait.
		AppHost.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	private static Activity startConfiguration() {
		return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Configuration.class));
	}

	@Test
	public void firstRunLoadsEveryStationLineAndJourney() throws Exception {
		Activity configuration = startConfiguration();
		AlertDialog dialog = dialogAfter(null);
		assertEquals(configuration.getString(R.string.msg_configuration_completed), message(dialog));

		Network net = Network.get();
		// The empty filter and nulls are expected to return every station, since the count must
		// match the Network's.
		ArrayList<String[]> stations = new StationDBHelper(configuration).getStationList("", null, null);
		assertEquals(net.stations.size(), stations.size());
		List<String> lineIds = new ArrayList<>();
		for (Line line : new LineDBHelper(configuration).getLineList(null)) {
			lineIds.add(line.getID());
		}
		List<String> expectedLines = new ArrayList<>();
		for (Network.Line line : net.lines) {
			expectedLines.add(line.id);
			List<String> onLine = new ArrayList<>();
			for (String[] station : new StationDBHelper(configuration).getStationListForLine(line.id, "")) {
				onLine.add(station[0]);
			}
			// A list comparison, so each line's stops must be stored in the Network's order, not
			// just as the same set.
			assertEquals(line.id, line.stops, onLine);
		}
		// Containment in both directions is set equality: order and duplicates are ignored here.
		assertTrue(lineIds.containsAll(expectedLines) && expectedLines.containsAll(lineIds));

		assertEquals("true", file("configured.dat"));
		// One timestamp file per data package, and each must exist after a full load.
		for (String part : new String[] {"stations", "lines", "tickets"}) {
			assertNotNull(part, file("lastupdate_" + part + ".dat"));
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TabBarActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Confirming the dialog must both start the tab bar and finish Configuration.
		assertTrue(configuration.isFinishing());
	}

	@Test
	public void unreachableServerShowsErrorAndLeavesAppUnconfigured() throws Exception {
		// nobody listens on the server's port
		ServerSocket gone = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		gone.close();
		// The port was just closed, so the connection is refused and the load fails before
		// anything is stored.
		RESTUtil.setBasisUrl("http://127.0.0.1:" + gone.getLocalPort() + "/ixrolor2/rest");
		Activity configuration = startConfiguration();
		AlertDialog dialog = dialogAfter(null);
		assertEquals(configuration.getString(R.string.msg_configuration_failed), message(dialog));
		assertNull(file("configured.dat"));
		assertNull(file("lastupdate_stations.dat"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(configuration::isFinishing, 2000);
		// After the failure dialog is confirmed, no other activity is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Starts the configured app; when the stand-in lists an update, confirms the update dialog
	 * (which must show expected) and returns the request log of the reload that follows.
	 */
	private static List<String> updateOnStart(int expected, int completed) {
		// The dialog already on screen is kept so that only a newly shown one ends the wait.
		AlertDialog previous = (AlertDialog) ShadowDialog.getLatestDialog();
		Activity splash = AppHost.launch();
		AlertDialog dialog = dialogAfter(previous);
		assertEquals(splash.getString(expected), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The log size is taken after the update is confirmed, so the returned slice holds only
		// the reload's requests.
		int before = backend.requestLog().size();
		AppHost.follow(10000);
		dialog = dialogAfter(dialog);
		assertEquals(splash.getString(completed), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TabBarActivity.class.getName(), nextStarted().getComponent().getClassName());
		List<String> log = backend.requestLog();
		// A view of the tail of the log: with 40 entries before and 55 after, it holds the 15 new
		// requests.
		return log.subList(before, log.size());
	}

	private static boolean asked(List<String> log, String path) {
		// Substring match, so a path also matches when it carries an id or a query after it.
		for (String request : log) {
			if (request.contains(path)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void updateCheckOnConfiguredStart() throws Exception {
		AppHost.firstRun();
		// later is two minutes ahead and past is one day (86,400,000 ms) back, so an update time
		// of later is newer than the stored date old and past is not.
		long later = System.currentTimeMillis() + 120_000;
		long past = System.currentTimeMillis() - 86_400_000;

		// each package last updated a day ago: a station-only update renews only the stations' time
		String old = DateTimeUtil.getFormattedDate(new Date(past));
		for (String part : new String[] {"stations", "lines", "tickets"}) {
			new InternalFile(RuntimeEnvironment.getApplication()).writeFile("lastupdate_" + part + ".dat", old);
		}
		// Only the station package is newer than the stored dates, so only a station update is
		// offered.
		backend.setStationPackageUpdated(later);
		List<String> log = updateOnStart(R.string.msg_stationupdate_exists, R.string.msg_stationupdate_completed);
		assertTrue(log.toString(), asked(log, "/stations/packages/"));
		assertFalse(log.toString(), asked(log, "/lines/all"));
		// Only the stations' date is renewed; the lines' and tickets' dates stay at old.
		assertFalse(old.equals(file("lastupdate_stations.dat")));
		assertEquals(old, file("lastupdate_lines.dat"));
		assertEquals(old, file("lastupdate_tickets.dat"));
		assertEquals(Network.get().stations.size(),
				new StationDBHelper(RuntimeEnvironment.getApplication()).getStationList("", null, null).size());

		// Stations are set back to past so that this second start offers only the line update.
		backend.setStationPackageUpdated(past);
		backend.setLinesUpdated(later);
		log = updateOnStart(R.string.msg_lineupdate_exists, R.string.msg_lineupdate_completed);
		// A line update fetches both line data and journey data.
		assertTrue(log.toString(), asked(log, "/lines/all") && asked(log, "/lines/allJourney"));
		assertFalse(log.toString(), asked(log, "/stations/packages/"));
		assertEquals(Network.get().lines.size(), new LineDBHelper(RuntimeEnvironment.getApplication()).getLineList(null).size());

		// none listed: straight on to the tab bar, no dialog
		backend.setLinesUpdated(past);
		AlertDialog previous = (AlertDialog) ShadowDialog.getLatestDialog();
		AppHost.launch();
		assertEquals(TabBarActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The same dialog object is still the latest, so this start showed no dialog.
		assertTrue(previous == ShadowDialog.getLatestDialog());
	}
}
