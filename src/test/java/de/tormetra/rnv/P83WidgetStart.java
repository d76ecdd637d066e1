package de.tormetra.rnv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.example.p83.P83WidgetHost;
import com.example.p83.widgets.BusStopWidget;
import com.example.p83.widgets.FavouriteWidget;
import com.example.p83.widgets.NearbyWidget;
import standin.location.ShadowFusedLocationProviderClient;

/**
 * The README's start of the p83 widgets: a launcher adds the three widgets through AppWidgetManager
 * (the bus-stop one through its setup screen), with the GraphQL stand-in on this machine and the
 * device's location at Mannheim's centre. What each shows is written under target/start.
 * Run: mvn -q test -Dtest=P83WidgetStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { P83WidgetHost.Notify.class, ShadowFusedLocationProviderClient.class, ShadowFusedLocationProviderClient.NoConnect.class })
public class P83WidgetStart {

	@Test
	public void start() throws Exception {
		// Started inside the test because this class has no @BeforeClass.
		P83WidgetHost.startGraphQL();
		Context app = RuntimeEnvironment.getApplication();
		// Background location is granted before any widget exists.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.4871708);
		fix.setLongitude(8.4656558);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through Robolectric's location manager before the widgets that might read
		// it are added.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		// add returns the widget id that every later host call for this widget uses.
		int favourites = P83WidgetHost.add(FavouriteWidget.class, 400);
		P83WidgetHost.refreshed(favourites);
		P83WidgetHost.write(favourites, "p83-1-favourites-widget");

		int busStop = P83WidgetHost.add(BusStopWidget.class, 400);
		Activity setup = P83WidgetHost.configure(busStop);
		// The setup screen loads its data first, and the station row is opened only after the
		// progress bar is GONE, with a 10 s limit.
		AppHost.idleUntil(() -> setup.findViewById(com.example.p83.R.id.loadingProgressBar).getVisibility() == View.GONE, 10000);
		Activity search = P83WidgetHost.open(setup, com.example.p83.R.id.station_layout);
		((EditText) search.findViewById(com.example.p83.R.id.search_input)).setText("platz");
		// Runs the main looper so the typed filter text is applied to the list before the screen
		// is written.
		AppHost.idleUntil(() -> true, 0);
		AppHost.writeScreen(search, "p83-2-bus-stop-search");
		((ListView) search.findViewById(com.example.p83.R.id.station_list)).performItemClick(null, 2, 2);
		// Back from the search screen to the setup screen, which now shows the picked station.
		P83WidgetHost.back(setup);
		AppHost.idleUntil(() -> true, 0);
		AppHost.writeScreen(setup, "p83-3-bus-stop-setup");
		// Saving is what starts the bus-stop widget's refresh that the next line waits for.
		setup.findViewById(com.example.p83.R.id.saveButton).performClick();
		P83WidgetHost.refreshed(busStop);
		P83WidgetHost.write(busStop, "p83-4-bus-stop-widget");

		int nearby = P83WidgetHost.add(NearbyWidget.class, 400);
		P83WidgetHost.refreshed(nearby);
		P83WidgetHost.write(nearby, "p83-5-nearby-widget");
		// Called only after the last widget has been written.
		P83WidgetHost.clear();
		System.out.println("start: p83 widgets written to target/start");
	}
}
