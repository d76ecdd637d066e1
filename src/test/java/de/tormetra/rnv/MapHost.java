package de.tormetra.rnv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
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

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;

/**
 * Test helpers for the screens with a map or a location (map, nearby list, journey, footpath):
 * the device's location through Robolectric's location manager, taps on map items, and a clock
 * that runs on (the app's location task waits for a fix by reading the clock).
 */
public final class MapHost {

	private MapHost() {
	}

	/** Runs the main looper and its clock (50 ms a step) while the app's background tasks work, until cond holds. */
	public static void run(BooleanSupplier cond, long timeoutMs) {
		AppHost.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.getAsBoolean();
		}, timeoutMs);
	}

	/** A GPS fix of 10 m, delivered to the location listeners registered now. */
	public static void fix(Activity activity, double lat, double lon) {
		AppHost.idleUntil(() -> true, 0);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	public static <T> T overlay(MapView map, Class<T> type) {
		for (Overlay o : map.getOverlays()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/**
	 * Taps the map item whose title starts so, as a finger does, and waits for its bubble. Each try
	 * first draws a frame of the map, which places the markers (a refreshed item has none until drawn).
	 */
	public static void tap(MapView map, ItemizedIconOverlay<?> items, String title) {
		for (int tries = 0; map.getChildCount() == 0; tries++) {
			if (tries == 5) {
				throw new AssertionError("no bubble for " + title);
			}
			map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
			Point p = null;
			for (int i = 0; i < items.size(); i++) {
				if (items.getItem(i).getTitle().startsWith(title)) {
					p = map.getProjection().toMapPixels(items.getItem(i).getPoint(), null);
				}
			}
			p.offset(map.getWidth() / 2 - map.getScrollX(), map.getHeight() / 2 - map.getScrollY());
			long t = SystemClock.uptimeMillis();
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
			long until = t + 1000;
			run(() -> map.getChildCount() > 0 || SystemClock.uptimeMillis() > until, 5000);
		}
	}

	/** The fragment on top of a tab's frame. */
	public static Fragment top(Activity main, int frame) {
		run(() -> true, 0);
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(frame);
	}

	/**
	 * Leaves the screen as leaving the app does (pause, stop: the fragments cancel their tasks) and
	 * runs the clock past the 15 s a location task waits, so no task of this test is left waiting.
	 */
	public static void leave(Activity activity) throws InterruptedException {
		if (activity == null) {
			return;
		}
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
