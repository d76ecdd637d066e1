/*
 * Robolectric tests of the nearby widget. Each test pushes a GPS fix through the shadowed
 * LocationManager, adds the widget 400 dp tall through P83WidgetHost, waits for the refresh its
 * list factory asks for, and reads the rows as '|'-joined lines. Taps are replayed into
 * MainActivity, both cold and warm, to see what it sends to Dart. Whether background location is
 * granted decides between the permission row and a station list.
 */
package app.nearby.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.example.p83.P83WidgetHost;
import com.example.p83.widgets.NearbyWidget;
import standin.graphql.GraphQLServer;
import standin.location.ShadowFusedLocationProviderClient;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { P83WidgetHost.Notify.class, ShadowFusedLocationProviderClient.class, ShadowFusedLocationProviderClient.NoConnect.class })
public class NearbyWidgetTest {
	// Set before each test; fixes given to fix() go through its shadow, which also lists the
	// registered update listeners.
	private LocationManager locations;

	@BeforeClass
	public static void graphql() throws Exception {
		// The host starts the server only once and points the URL system properties at it, so
		// every widget request in this class goes there.
		P83WidgetHost.startGraphQL();
	}

	@Before
	public void device() {
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void removeWidgets() {
		// Destroys each widget's list factory and forgets the lists, so the next test's widget
		// gets a new adapter.
		P83WidgetHost.clear();
	}

	private void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation stores the fix as the last known location and hands it to any listener
		// already registered.
		shadowOf(locations).simulateLocation(fix);
	}

	private static void allow() {
		// Only background location is granted; tests that skip this call see the permission row
		// instead of stations.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
	}

	@Test
	public void nearbyStationsOfTheFixNearestFirstWithNextDeparture() throws Exception {
		allow();
		int id = P83WidgetHost.add(NearbyWidget.class, 400);
		P83WidgetHost.view(id, 800, 1200);
		// no fix yet: the widget asks for updates and gets the next fix
		de.tormetra.rnv.AppHost.idleUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 10000);
		fix(49.4871708, 8.4656558);
		ListView list = P83WidgetHost.refreshed(id);
		// Once the fix has been handled, no listener is left registered.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		String[] rows = P83WidgetHost.rows(list).split("\n");
		assertEquals(4, rows.length); // 400 / 96 rows
		assertTrue(rows[0], rows[0].matches("Paradeplatz \\(Mannheim\\)\\|5\\d m\\|\\d+\\|[^|]+\\|Steig \\d\\|.+"));
		assertTrue(rows[3], rows[3].matches("Schloss \\(Mannheim\\)\\|49\\d m\\|710\\|Schwetzingen Bahnhof\\|.+"));
		int last = 0;
		for (String row : rows) {
			// The second field is the distance, e.g. "52 m" becomes 52; each must be at least the
			// one before it.
			int metres = Integer.parseInt(row.split("\\|")[1].replace(" m", ""));
			assertTrue(row, metres >= last);
			last = metres;
		}
		String nearby = "com.credeo.p83 open_from_nearby(2451)\n";
		assertArrayEquals(new String[] { nearby, nearby }, P83WidgetHost.opened(P83WidgetHost.tap(list, 0)));
	}

	@Test
	public void withoutPermissionTheRowOpensLocationSettings() throws Exception {
		fix(49.4871708, 8.4656558);
		int id = P83WidgetHost.add(NearbyWidget.class, 400);
		ListView list = P83WidgetHost.view(id, 800, 1200).findViewById(com.example.p83.R.id.station_list);
		// The condition holds at once, so this runs pending work without waiting for a refresh.
		de.tormetra.rnv.AppHost.idleUntil(() -> true, 0);
		assertEquals("Standortzugriff erlauben\n", P83WidgetHost.rows(list));
		Intent tap = P83WidgetHost.tap(list, 0);
		assertArrayEquals(new String[] { "", "" }, P83WidgetHost.opened(tap));
		// Each of the two MainActivity runs inside opened() starts the location settings screen,
		// so two such starts are queued.
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutATokenTheRowTellsOfTheFailure() throws Exception {
		allow();
		fix(49.4871708, 8.4656558);
		GraphQLServer graphql = P83WidgetHost.startGraphQL();
		// The server is shared by every test in the JVM, so failing mode is switched off again in
		// finally.
		graphql.setFailing(true);
		try {
			int id = P83WidgetHost.add(NearbyWidget.class, 400);
			assertEquals("Haltestelle konnte nicht geladen werden\n", P83WidgetHost.rows(P83WidgetHost.refreshed(id)));
		} finally {
			graphql.setFailing(false);
		}
	}

	@Test
	public void nothingNearbyThenOnlyAMoveOfOver20mLooksAgain() throws Exception {
		allow();
		fix(49.4773, 8.4110); // 2.016 km west of Berliner Platz, the nearest stop
		int id = P83WidgetHost.add(NearbyWidget.class, 400);
		ListView list = P83WidgetHost.refreshed(id);
		// The fix is about 2.0 km from the nearest stop, so the list is empty.
		assertEquals("Keine Haltestellen in der Nähe\n", P83WidgetHost.rows(list));
		String favourite = "com.credeo.p83 open_from_favourite(-1)\n";
		assertArrayEquals(new String[] { favourite, favourite }, P83WidgetHost.opened(P83WidgetHost.tap(list, 0)));
		SharedPreferences looked = RuntimeEnvironment.getApplication().getSharedPreferences("com.credeo.p83", Context.MODE_PRIVATE);
		// The widget records the position it searched from in the package's SharedPreferences; the
		// delta of 0 requires an exact float match.
		assertEquals(8.4110f, looked.getFloat("long", 0), 0);

		fix(49.47739, 8.4110); // 10 m north
		P83WidgetHost.resize(id, 400);
		assertEquals("Keine Haltestellen in der Nähe\n", P83WidgetHost.rows(P83WidgetHost.refreshed(id)));
		// About 10 m of latitude is under the 20 m threshold, so the stored position stays the
		// first fix.
		assertEquals(49.4773f, looked.getFloat("lat", 0), 0);

		// The 0.00041° of longitude is about 0.00041 × 111320 m × cos(49.48°) ≈ 30 m, which is
		// over 20 m, so the widget searches again and stores the new longitude.
		fix(49.4773, 8.41141); // 30 m east of the first fix: 1.986 km from Berliner Platz
		P83WidgetHost.resize(id, 400);
		String shown = P83WidgetHost.rows(P83WidgetHost.refreshed(id));
		assertTrue(shown, shown.startsWith("Berliner Platz (Ludwigshafen)|19"));
		assertEquals(8.41141f, looked.getFloat("long", 0), 0);
	}
}
