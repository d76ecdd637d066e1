/*
 * Robolectric tests of the bus stop and favourites widgets and of MainActivity's sound channel.
 * Widgets are added through P83WidgetHost, set up in their configure activity by way of the search
 * screen, saved, and then read after a refresh. Tests seed data by writing files under the
 * app_flutter data directory, and count loads through the GraphQL server's request log. Row taps
 * are replayed into MainActivity to check the channel call it sends.
 */
package com.example.p83;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.example.p83.widgets.BusStopWidget;
import com.example.p83.widgets.FavouriteWidget;
import de.tormetra.rnv.AppHost;
import k6.j_2;
import standin.graphql.GraphQLServer;
import standin.location.ShadowFusedLocationProviderClient;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { P83WidgetHost.Notify.class, ShadowFusedLocationProviderClient.class, ShadowFusedLocationProviderClient.NoConnect.class })
public class P83WidgetsTest {

	@BeforeClass
	public static void graphql() throws Exception {
		P83WidgetHost.startGraphQL();
	}

	@After
	public void removeWidgets() {
		P83WidgetHost.clear();
	}

	private static Activity setup(int id) {
		Activity setup = P83WidgetHost.configure(id);
		// Searching only works after the setup screen has loaded its data, which is signalled by
		// the progress bar going GONE (timeout 10 s).
		AppHost.idleUntil(() -> setup.findViewById(R.id.loadingProgressBar).getVisibility() == View.GONE, 10000);
		return setup;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types into the search screen's field; returns the number of rows then listed. */
	private static int type(Activity search, String text) {
		((EditText) search.findViewById(R.id.search_input)).setText(text);
		// The count includes header rows.
		return ((ListView) search.findViewById(R.id.station_list)).getCount();
	}

	private static void click(Activity search, int position) {
		((ListView) search.findViewById(R.id.station_list)).performItemClick(null, position, position);
	}

	@Test
	public void busStopSetupPicksStopLinesPlatformsAndWidgetShowsItsDepartures() throws Exception {
		int id = P83WidgetHost.add(BusStopWidget.class, 400);
		Activity setup = setup(id);
		Activity search = P83WidgetHost.open(setup, R.id.station_layout);
		int all = type(search, "");
		assertEquals(6 + 3 + 2, all); // two headers
		// Matching ignores case. Both headers stay listed even when nothing matches, as "xyz"
		// shows.
		assertEquals(2 + 2, type(search, "PLATZ"));
		assertEquals(2, type(search, "xyz"));
		assertEquals(all, type(search, ""));
		assertEquals(3, type(search, "parade"));
		// "parade" leaves two headers and one stop; position 1 is that stop.
		click(search, 1);
		// back() requires the search screen to have finished, then passes its result to setup with
		// request code 1.
		P83WidgetHost.back(setup);
		assertEquals("Paradeplatz (Mannheim)", text(setup, R.id.station_text_view));

		search = P83WidgetHost.open(setup, R.id.line_layout);
		assertEquals(2, type(search, "")); // lines 1 and 4 serve Paradeplatz
		assertEquals(0, type(search, "7"));
		assertEquals(1, type(search, "4"));
		click(search, 0);
		// Line choice needs confirm_search to finish the search screen; a click alone does not.
		search.findViewById(R.id.confirm_search).performClick();
		P83WidgetHost.back(setup);
		assertEquals("4", text(setup, R.id.line_text_view));

		search = P83WidgetHost.open(setup, R.id.platform_layout);
		assertEquals(1, type(search, "2"));
		assertEquals(2, type(search, ""));
		click(search, 0);
		search.findViewById(R.id.confirm_search).performClick();
		P83WidgetHost.back(setup);
		assertEquals("1", text(setup, R.id.platform_text_view));

		setup.findViewById(R.id.saveButton).performClick();
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(setup).getResultCode());
		// Saving returns RESULT_OK with the widget id under "appWidgetId".
		assertEquals(id, org.robolectric.Shadows.shadowOf(setup).getResultIntent().getIntExtra("appWidgetId", -1));
		String[] rows = P83WidgetHost.rows(P83WidgetHost.refreshed(id)).split("\n");
		assertTrue(rows[0], rows[0].startsWith("Paradeplatz (Mannheim)|4|"));
		// 368 / 64 = 5.75 rows, which rounds down to 5. Only the first row carries the station
		// name, so the pattern's prefix is optional. The time is minutes, "jetzt", a clock time,
		// or "fällt aus".
		assertEquals(5, rows.length); // (400 - 32) / 64 rows
		for (String row : rows) {
			assertTrue(row, row.matches("(.*\\|)?4\\|[^|]+\\|Steig 1\\|(\\d+ Min\\.|jetzt|\\d\\d:\\d\\d.*|fällt aus)"));
		}

		// a VRN stop for a second widget
		int vrn = P83WidgetHost.add(BusStopWidget.class, 400);
		setup = setup(vrn);
		search = P83WidgetHost.open(setup, R.id.station_layout);
		assertEquals(3, type(search, "schloss"));
		click(search, 2);
		P83WidgetHost.back(setup);
		// For this stop, picked at position 2, the line choice is hidden.
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.line_layout).getVisibility());
		setup.findViewById(R.id.saveButton).performClick();
		assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(setup).getResultCode());
		String shown = P83WidgetHost.rows(P83WidgetHost.refreshed(vrn));
		assertTrue(shown, shown.startsWith("Schloss (Mannheim)") && shown.contains("|710|Schwetzingen Bahnhof|"));

		// a third widget's setup saved without a station is cancelled
		setup = setup(P83WidgetHost.add(BusStopWidget.class, 400));
		// A new setup shows "Keine" as its station, and saving it cancels the widget.
		assertEquals("Keine", text(setup, R.id.station_text_view));
		setup.findViewById(R.id.saveButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(setup).getResultCode());
	}

	@Test
	public void busStopSetupOpenedAgainShowsTheChosenLines() throws Exception {
		// downloaded lines: "1" is now "14", and 60 also serves Paradeplatz
		String raw;
		try (InputStream in = P83WidgetHost.app().getResources().openRawResource(R.raw.lines)) {
			raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		File lines = new File(P83WidgetHost.app().getApplicationInfo().dataDir, "app_flutter/lines.json");
		lines.getParentFile().mkdirs();
		// The replacements match the raw file's exact spacing. If that spacing changes, nothing is
		// replaced and the count of 3 below fails.
		Files.writeString(lines.toPath(), raw.replace("\"label\": \"1\"", "\"label\": \"14\"")
				.replace("\"label\": \"60\", \"stations\": {\"elements\": [", "\"label\": \"60\", \"stations\": {\"elements\": [{\"id\": \"2451\"}, "));
		int id = P83WidgetHost.add(BusStopWidget.class, 400);
		Activity setup = setup(id);
		Activity search = P83WidgetHost.open(setup, R.id.station_layout);
		type(search, "parade");
		click(search, 1);
		P83WidgetHost.back(setup);
		search = P83WidgetHost.open(setup, R.id.line_layout);
		assertEquals(3, type(search, ""));
		click(search, 0);
		click(search, 1);
		search.findViewById(R.id.confirm_search).performClick();
		P83WidgetHost.back(setup);
		// Chosen lines are joined with ", " in list order.
		assertEquals("14, 4", text(setup, R.id.line_text_view));
		setup.findViewById(R.id.saveButton).performClick();

		// Opening setup again for the same widget shows the saved choice.
		assertEquals("14, 4", text(setup(id), R.id.line_text_view));
	}

	@Test
	public void favouritesWidgetShowsEachFavouriteWithItsNextDeparture() throws Exception {
		File data = new File(P83WidgetHost.app().getApplicationInfo().dataDir, "app_flutter");
		data.mkdirs();
		// The second id has no built-in name, so vrnNames supplies its name and place. Rows follow
		// the order of "selected".
		Files.writeString(new File(data, "localStationData.json").toPath(), "{\"selected\": [\"1146\", \"de:08222:5210\"],"
				+ " \"vrnNames\": [{\"id\": \"de:08222:5210\", \"name\": \"Schloss\", \"place\": \"Mannheim\"}]}");
		int id = P83WidgetHost.add(FavouriteWidget.class, 400);
		String[] rows = P83WidgetHost.rows(P83WidgetHost.refreshed(id)).split("\n");
		assertEquals(2, rows.length);
		assertTrue(rows[0], rows[0].matches("Marktplatz \\(Mannheim\\)\\|\\d+\\|[^|]+\\|Steig \\d\\|.+"));
		assertTrue(rows[1], rows[1].matches("Schloss \\(Mannheim\\)\\|710\\|Schwetzingen Bahnhof\\|.+"));
	}

	@Test
	public void twoFavouritesWidgetsLoadOnceEachUntilTheNextMinute() throws Exception {
		GraphQLServer graphql = P83WidgetHost.startGraphQL();
		int first = P83WidgetHost.add(FavouriteWidget.class, 400); // no favourites file: the default three
		int second = P83WidgetHost.add(FavouriteWidget.class, 400);
		assertEquals(3, P83WidgetHost.refreshed(first).getChildCount());
		assertEquals(3, P83WidgetHost.refreshed(second).getChildCount());
		// Both widgets have loaded by now; any further request within 3 s would be a repeated
		// load.
		int settled = graphql.requestLog().size();
		long end = System.currentTimeMillis() + 3000; // the next poll is 60 s away
		// The condition becomes true after 3 s; the 10 s timeout is only a bound.
		AppHost.idleUntil(() -> System.currentTimeMillis() > end, 10000);
		assertEquals(settled, graphql.requestLog().size());
	}

	@Test
	public void widgetRowTapOpensMainActivityWhichTellsDart() throws Exception {
		int fav = P83WidgetHost.add(FavouriteWidget.class, 400); // no favourites file: the default three
		// Row 1 of the favourites list.
		Intent tap = P83WidgetHost.tap(P83WidgetHost.refreshed(fav), 1);
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		String favourite = "com.credeo.p83 open_from_favourite(1)\n";
		assertArrayEquals(new String[] { favourite, favourite }, P83WidgetHost.opened(tap));

		int bus = P83WidgetHost.add(BusStopWidget.class, 400);
		Activity setup = setup(bus);
		Activity search = P83WidgetHost.open(setup, R.id.station_layout);
		type(search, "strohmarkt");
		click(search, 1);
		P83WidgetHost.back(setup);
		setup.findViewById(R.id.saveButton).performClick();
		// Row 2 of the bus stop widget's list leads to the station monitor for stop 2080.
		tap = P83WidgetHost.tap(P83WidgetHost.refreshed(bus), 2);
		String monitor = "com.credeo.p83 open_from_station_monitor(2080)\n";
		assertArrayEquals(new String[] { monitor, monitor }, P83WidgetHost.opened(tap));
	}

	@Test
	public void soundChannelBeepsOnPlaySoundOnly() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<Object> answers = new ArrayList<>();
		// Each callback is recorded: a adds its value, c adds the marker text.
		j_2.Result result = new j_2.Result() {
			@Override
			public void a(Object value) {
				answers.add(value);
			}

			@Override
			public void c() {
				answers.add("not implemented");
			}
		};
		main.P().l().k().dispatch("com.credeo.p83.sound", "playSound", null, result);
		main.P().l().k().dispatch("com.credeo.p83.sound", "stopSound", null, result);
		// playSound answers true; stopSound reaches c.
		assertEquals(List.of(true, "not implemented"), answers);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
		// Exactly one 200 ms beep was played, so stopSound played nothing.
		assertEquals(Duration.ofMillis(200), ShadowToneGenerator.getPlayedTones().get(0).duration());
	}
}
