package de.tormetra.rnv.ui.fragment.departure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import de.tormetra.rnv.util.map.MyLocationOverlay_mod;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ShadowMapZoomButtons;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.rnv.ui.fragment.footpath.FootPathMain;
import de.tormetra.rnv.util.db.FavoriteDBHelper;
import de.tormetra.rnv.util.map.ItemizedOverlayWithFocus_DepartureMap;
import standin.common.Network;

/** Departure map and nearby list: stations around the device's location, with the Robolectric location manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class)
public class MapTest {
	static final double LAT = 49.4878, LON = 8.4655; // 76 m north-west of Paradeplatz, Mannheim

	@BeforeClass
	public static void backend() throws Exception {
		AppHost.startBackend();
	}

	/** Runs the main looper, its clock and the app's background tasks until cond holds. */
	public static void run(BooleanSupplier cond, long ms) {
		AppHost.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.getAsBoolean();
		}, ms);
	}

	/** A fix from the device's GPS, as the location manager delivers it to the listeners registered now. */
	public static void fix(Activity main, double lat, double lon) {
		AppHost.idleUntil(() -> true, 0);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	public static <T> T overlay(MapView map, Class<T> type) {
		for (Overlay o : map.getOverlays()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/** Draws one frame of the map (placing the markers) and taps the item with the given title prefix. */
	public static void tap(MapView map, ItemizedIconOverlay<?> items, String title) {
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < items.size(); i++) {
			if (items.getItem(i).getTitle().startsWith(title)) {
				Point p = map.getProjection().toMapPixels(items.getItem(i).getPoint(), null);
				p.offset(map.getWidth() / 2 - map.getScrollX(), map.getHeight() / 2 - map.getScrollY());
				long t = SystemClock.uptimeMillis();
				map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
				map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
				run(() -> map.getChildCount() > 0, 5000);
				return;
			}
		}
		throw new AssertionError("no item " + title);
	}

	static Fragment top(Activity main) {
		run(() -> true, 0);
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.departureIncludeItem);
	}

	static MapView openMap(Activity main) {
		main.findViewById(R.id.layoutTabMap).performClick();
		fix(main, LAT, LON);
		MapView map = (MapView) ((ViewGroup) main.findViewById(R.id.fragment_departuremap_rl)).getChildAt(0);
		run(() -> overlay(map, ItemizedOverlayWithFocus_DepartureMap.class).size() > 0, 20000);
		return map;
	}

	@Test
	public void mapShowsStationsOfTheBoxAndTheBubbleLeadsOn() throws Exception {
		Activity main = AppHost.firstRun();
		MapView map = openMap(main);
		ItemizedOverlayWithFocus_DepartureMap<?> stations = overlay(map, ItemizedOverlayWithFocus_DepartureMap.class);
		BoundingBoxE6 box = map.getBoundingBox();
		Set<String> inBox = new TreeSet<>(), shown = new TreeSet<>();
		for (Network.Station s : Network.get().stations.values()) {
			if (box.contains(new GeoPoint(s.lat, s.lon))) {
				inBox.add(s.name + "," + s.id);
			}
		}
		for (int i = 0; i < stations.size(); i++) {
			shown.add(stations.getItem(i).getTitle());
		}
		assertTrue(inBox.size() > 1 && inBox.size() < 12);
		assertEquals(inBox, shown);

		tap(map, stations, "Paradeplatz");
		View bubble = map.getChildAt(0);
		run(() -> bubble.findViewById(R.id.bubble_departures_layout).getVisibility() == View.VISIBLE, 20000);
		String text = AppHost.texts(bubble);
		System.out.println(text);
		assertTrue(text.startsWith("Paradeplatz\nLinien: 1, 4\n"));
		assertEquals(View.VISIBLE, bubble.findViewById(R.id.bubble_title_layout).getVisibility());

		FavoriteDBHelper favorites = new FavoriteDBHelper(main);
		bubble.findViewById(R.id.iv_favorite_map).performClick();
		assertEquals(1, favorites.getFavorites("Paradeplatz").size());
		bubble.findViewById(R.id.iv_favorite_map).performClick();
		assertEquals(0, favorites.getFavorites("Paradeplatz").size());

		bubble.findViewById(R.id.iv_footpath_map).performClick();
		Fragment footpath = top(main);
		assertSame(FootPathMain.class, footpath.getClass());
		assertEquals("2451", footpath.getArguments().getString("station_id"));
		main.onBackPressed();
		assertSame(DepartureMainFragment.class, top(main).getClass());

		tap(map, stations, "Paradeplatz");
		map.getChildAt(0).performClick();
		Fragment board = top(main);
		assertSame(DepartureTimesFragment.class, board.getClass());
		assertEquals("2451", board.getArguments().getString("station_id"));
		assertEquals("MAP", board.getArguments().getString("uisource"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void nearbyListShowsNearestStationsWithDistanceAndBearing() throws Exception {
		Activity main = AppHost.firstRun();
		main.findViewById(R.id.layoutTabList).performClick();
		fix(main, LAT, LON);
		ListView list = main.findViewById(R.id.layoutContentList).findViewById(R.id.list);
		run(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 3, 20000);

		List<String> nearest = new ArrayList<>(), shown = new ArrayList<>();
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
		run(() -> list.getChildAt(2).findViewById(R.id.table_departures).getVisibility() == View.VISIBLE, 20000);
		View fourth = list.getChildAt(3);
		assertEquals(View.GONE, fourth.findViewById(R.id.table_departures).getVisibility());
		fourth.findViewById(R.id.collapse_icon).performClick();
		run(() -> list.getChildAt(3).findViewById(R.id.table_departures).getVisibility() == View.VISIBLE, 20000);
		System.out.println(AppHost.texts(list.getChildAt(3)));

		// beyond 999 m in km, truncated to 100 m: the farthest station
		float[] far = new float[1];
		Network.Station last = Network.get().stations.get("4010");
		Location.distanceBetween(LAT, LON, last.lat, last.lon, far);
		run(() -> {
			list.scrollListBy(100); // as a finger scrolls: row after row
			return list.getLastVisiblePosition() == 11;
		}, 5000);
		String farRow = AppHost.texts(list.getChildAt(list.getChildCount() - 1));
		assertTrue(farRow, farRow.startsWith("Bismarckplatz\nEntfernung: " + (int) far[0] / 1000 + "," + (int) far[0] % 1000 / 100 + " km Richtung: Osten, Südosten\n"));

		run(() -> {
			list.scrollListBy(-100);
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() == 0;
		}, 5000);
		list.getChildAt(1).performClick();
		Fragment board = top(main);
		assertSame(DepartureTimesFragment.class, board.getClass());
		assertEquals(shown.get(1), board.getArguments().getString("station_name"));
		assertEquals("NEAR", board.getArguments().getString("uisource"));
	}

	/** Waits for the dialog with the given message and returns it. */
	private static AlertDialog dialog(Activity main, int message) {
		run(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().equals(main.getString(message));
		}, 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean onStationsTab(Activity main) {
		return main.findViewById(R.id.layoutContentStop).getVisibility() == View.VISIBLE;
	}

	@Test
	public void outsideTheFortyKilometreAreaListAndMapSendBackToTheStations() throws Exception {
		Activity main = AppHost.firstRun();
		// 41 km north of the area's centre
		main.findViewById(R.id.layoutTabList).performClick();
		fix(main, 49.4871708 + 41 / 111.2, 8.4656558);
		ListView list = main.findViewById(R.id.layoutContentList).findViewById(R.id.list);
		dialog(main, R.string.msg_location_not_in_rnv).dismiss();
		assertTrue(onStationsTab(main));
		assertEquals(View.GONE, list.getVisibility());

		// 39 km: inside, the nearest stations are listed
		main.findViewById(R.id.layoutTabList).performClick();
		fix(main, 49.4871708 + 39 / 111.2, 8.4656558);
		run(() -> list.getVisibility() == View.VISIBLE, 20000);
		assertEquals("Abendakademie", ((NextStation) list.getAdapter().getItem(0)).getStationName());

		main.findViewById(R.id.layoutTabMap).performClick();
		fix(main, 52.52, 13.40);
		dialog(main, R.string.msg_location_not_in_rnv).dismiss();
		assertTrue(onStationsTab(main));
	}

	@Test
	public void withoutLocationMapAndListSayItIsUnavailable() throws Exception {
		Activity main = AppHost.firstRun();
		// no fix within the 15 s the location task waits
		main.findViewById(R.id.layoutTabMap).performClick();
		dialog(main, R.string.msg_location_unavailable).dismiss();
		assertTrue(onStationsTab(main));

		// location switched off: the app offers the settings; declined, the location is unavailable
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.layoutTabList).performClick();
		dialog(main, R.string.ask_enable_gps).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run(() -> true, 0);
		dialog(main, R.string.msg_location_unavailable).dismiss();
		assertTrue(onStationsTab(main));

		main.findViewById(R.id.layoutTabMap).performClick();
		dialog(main, R.string.ask_enable_gps).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(() -> true, 0);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(main.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void ownLocationAndCompassShowWithTheMapAndTheMenuFollowsTheLocation() throws Exception {
		Activity main = AppHost.firstRun();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		MapView map = openMap(main);
		MyLocationOverlay_mod me = overlay(map, MyLocationOverlay_mod.class);
		assertTrue(me.isMyLocationEnabled());
		assertTrue(me.isCompassEnabled());
		assertEquals(LAT, me.getLastFix().getLatitude(), 1e-9);
		assertTrue(me.isFollowLocationEnabled());

		// a tapped station stops following the location; the menu's "centre" follows it again
		tap(map, overlay(map, ItemizedOverlayWithFocus_DepartureMap.class), "Marktplatz");
		assertFalse(me.isFollowLocationEnabled());
		assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.item_centerOnMap)));
		assertTrue(me.isFollowLocationEnabled());

		main.findViewById(R.id.layoutTabStop).performClick();
		run(() -> true, 0);
		assertFalse(me.isMyLocationEnabled());
		assertFalse(me.isCompassEnabled());
		main.findViewById(R.id.layoutTabMap).performClick();
		run(() -> true, 0);
		assertTrue(me.isMyLocationEnabled());
		assertTrue(me.isCompassEnabled());
	}
}
