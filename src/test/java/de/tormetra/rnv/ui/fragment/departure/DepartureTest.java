/*
 * Robolectric tests for the departure tab: the station list with its side letter index, filter and
 * favourite stars; the lines sub-tab; and the departure board with its rows, info messages,
 * request time, line filter and error state. One BackendServer is started for the class. Tests fix
 * its clock for predictable board headers or make it fail, and reset() restores both after every
 * test. Board rows are read through row(), where position 0 is the station info row and departures
 * start at position 1. Expected rows are derived by querying the same server directly through
 * standin().
 */
package de.tormetra.rnv.ui.fragment.departure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.IHistoryEntry;
import de.tormetra.rnv.object.HistoryStation;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.util.db.FavoriteDBHelper;
import de.tormetra.rnv.util.db.StationHistoryDBHelper;
import standin.backend.BackendServer;

/** The departure tab: stations and lines sub-tabs and the departure board, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DepartureTest {
	/**
	 * Shared by every test; its clock and failure mode are changed per test and restored by
	 * reset().
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void start() throws Exception {
		backend = AppHost.startBackend();
	}

	@After
	public void reset() {
		// Both settings live on the shared server and would otherwise carry over into the next
		// test.
		backend.setClock(Clock.systemDefaultZone());
		backend.setFailing(false);
	}

	/** The stand-in's clock at hh:mm today. */
	private static void clock(int hh, int mm) {
		// Fixes the server clock at today's date and the given time in the default zone; for
		// example, clock(12, 0) makes the board header read today's date with "12:00 Uhr".
		backend.setClock(Clock.fixed(LocalDate.now().atTime(hh, mm).atZone(ZoneId.systemDefault()).toInstant(),
				ZoneId.systemDefault()));
	}

	private static String shown(Activity main) {
		return AppHost.texts(main.getWindow().getDecorView());
	}

	private static void idle() {
		// Advances Robolectric's main-looper clock by 50 ms and runs every task that falls due,
		// including delayed posts shorter than that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static Fragment top(Activity main) {
		idle();
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.departureIncludeItem);
	}

	/** The names of the real (not padding) rows of a station list. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String[] s = (String[]) list.getAdapter().getItem(i);
			// Padding rows have at most one element; only longer arrays are counted as stations.
			if (s.length > 1) {
				names.add(s[1]);
			}
		}
		return names;
	}

	private static void click(ListView list, String name) {
		// The position passed is the name's index in names(), not its index in the raw adapter.
		list.performItemClick(null, names(list).indexOf(name), 0);
	}

	/** Opens a station's board from the stations sub-tab and waits for it to load. */
	private static void openBoard(Activity main, String name) {
		click((ListView) main.findViewById(R.id.list_items), name);
		waitFor(main, "Abfahrtszeiten ab");
	}

	private static void waitFor(Activity main, String text) {
		AppHost.idleUntil(() -> shown(main).contains(text), 20000);
	}

	/** The texts of one board row, scrolled into view, joined by '|'. */
	private static String row(Activity main, int position) {
		RecyclerView rv = main.findViewById(R.id.recyclerViewJourneyAdapter);
		// The RecyclerView only has holders for rows that are laid out, so the test scrolls and
		// idles first; otherwise findViewHolderForAdapterPosition can return null.
		rv.scrollToPosition(position);
		idle();
		return AppHost.texts(rv.findViewHolderForAdapterPosition(position).itemView).replace('\n', '|');
	}

	/** The stand-in's own station monitor answer. */
	private static JSONObject standin(String query) throws Exception {
		// Reads the server's station monitor answer directly; the answer is a JSON array, and its
		// first object holds the board data.
		try (InputStream in = new URL(backend.url() + "/ixrolor2/rest/regions/rnv/modules/stationmonitor/element?" + query).openStream()) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
		}
	}

	private static String lastRequest() {
		List<String> log = backend.requestLog();
		// Needs at least one logged request; an empty log throws here.
		return log.get(log.size() - 1);
	}

	@Test
	public void stationsSubTabFiltersJumpsAndStars() throws Exception {
		Activity main = AppHost.firstRun();
		ListView list = main.findViewById(R.id.list_items);
		// Twelve stations are expected, with padding rows already excluded by names().
		assertEquals(12, names(list).size());
		assertEquals("Abendakademie", names(list).get(0));

		// nine letters A B H L M N P S W; the third (H) jumps to Hauptbahnhof, row 3
		View index = main.findViewById(R.id.side_index);
		// The touch y lies in the middle of the third of nine equal bands, at 2.5/9 of the height;
		// for example, 225 px on an 810 px index.
		float y = index.getHeight() * 2.5f / 9;
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN triggers the jump; no move or up event is sent.
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		idle();
		assertEquals(3, list.getFirstVisiblePosition());
		assertEquals("Hauptbahnhof", ((TextView) list.getChildAt(0).findViewById(R.id.tv_stop)).getText().toString());

		FavoriteDBHelper favorites = new FavoriteDBHelper(main);
		View star = list.getChildAt(0).findViewById(R.id.iv_favorite_action);
		star.performClick();
		// The star toggles: the first click stores one favourite for Hauptbahnhof, and the second
		// removes it again.
		assertEquals(1, favorites.getFavorites("Hauptbahnhof").size());
		star.performClick();
		assertEquals(0, favorites.getFavorites("Hauptbahnhof").size());

		// filtering hides the index; no match leaves only blank padding rows
		EditText filter = main.findViewById(R.id.item_filter);
		filter.setText("platz");
		// The filter matches case-insensitively within names, so "platz" also finds "Berliner
		// Platz", and the results keep list order.
		assertEquals(List.of("Berliner Platz", "Bismarckplatz", "Marktplatz", "Paradeplatz"), names(list));
		assertEquals(View.GONE, main.findViewById(R.id.side_index).getVisibility());
		filter.setText("xyz");
		idle();
		assertEquals(List.of(), names(list));
		// Only padding rows remain, and none of them shows any station text.
		assertFalse(AppHost.texts(list).contains("platz"));
		filter.setText("");
		assertEquals(View.VISIBLE, main.findViewById(R.id.side_index).getVisibility());
	}

	@Test
	public void linesSubTabOpensStationsInJourneyOrderAndTheirBoard() throws Exception {
		Activity main = AppHost.firstRun();
		main.findViewById(R.id.layoutTabLine).performClick();
		idle();
		View tab = main.findViewById(R.id.layoutContentLines);
		ListView lines = tab.findViewById(R.id.list_items);
		assertTrue(shown(main).contains("63"));
		((EditText) tab.findViewById(R.id.editTextFilter)).setText("6");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			String id = ((Line) lines.getAdapter().getItem(i)).getID();
			if (id != null && !id.isEmpty()) {
				ids.add(id);
			}
		}
		assertEquals(List.of("60", "63"), ids);
		((EditText) tab.findViewById(R.id.editTextFilter)).setText("9");
		// When no line matches, the list itself becomes INVISIBLE instead of showing empty rows.
		assertEquals(View.INVISIBLE, lines.getVisibility());
		((EditText) tab.findViewById(R.id.editTextFilter)).setText("");

		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			if ("5".equals(((Line) lines.getAdapter().getItem(i)).getID())) {
				lines.performItemClick(null, i, 0);
			}
		}
		assertSame(DepartureLineStationsFragment.class, top(main).getClass());
		ListView stations = top(main).getView().findViewById(R.id.list_items);
		// The stations follow the line's journey order, not alphabetical order.
		assertEquals(List.of("Hauptbahnhof", "Wasserturm", "Nationaltheater", "Seckenheim Rathaus",
				"Heidelberg Hauptbahnhof", "Bismarckplatz"), names(stations));

		click(stations, "Wasserturm");
		waitFor(main, "Abfahrtszeiten ab");
		assertTrue(lastRequest(), lastRequest().contains("hafasID=2090&transportFilter=5&"));
		assertTrue(row(main, 1).startsWith("5|"));
		assertTrue(row(main, 2).startsWith("5|"));

		// back leaves the board and then the line's stations
		main.onBackPressed();
		assertSame(DepartureLineStationsFragment.class, top(main).getClass());
		main.onBackPressed();
		assertSame(DepartureMainFragment.class, top(main).getClass());
	}

	@Test
	public void boardShowsTheStandinsDeparturesTickerAndInfos() throws Exception {
		clock(12, 0);
		Activity main = AppHost.firstRun();
		openBoard(main, "Wasserturm");
		String board = shown(main);
		assertTrue(board.contains("Abfahrtszeiten ab " + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " 12:00 Uhr"));
		assertTrue(board.contains("Linie 5: Wegen eines Rettungseinsatzes"));
		// Position 0 is the station's info text, not a departure.
		assertEquals("Baustelle: Die Haltestelle ist in die Augustaanlage verlegt.|", row(main, 0));

		// time=null is the request for the current time, the same value the refresh check below
		// expects.
		JSONArray departures = standin("hafasID=2090&time=null").getJSONArray("listOfDepartures");
		// One extra adapter item for the info row at position 0.
		assertEquals(departures.length() + 1, ((RecyclerView) main.findViewById(R.id.recyclerViewJourneyAdapter)).getAdapter().getItemCount());
		for (int i = 0; i < departures.length(); i++) {
			JSONObject d = departures.getJSONObject(i);
			int diff = d.getInt("differenceTime");
			// Rows whose kindOfTour is not 454AUS, or that are more than 30 minutes away, show the
			// server time with a space put before any '+'. Otherwise a difference of 0 shows
			// text_now, 1 shows text_in_one_minute, and larger values use text_in_x_minutes; for
			// example, 454AUS with differenceTime 7 gives text_in_x_minutes filled with 7.
			String time = !d.getString("kindOfTour").equals("454AUS") || diff > 30 ? d.getString("time").replace("+", " +")
					: diff == 0 ? main.getString(R.string.text_now) : diff == 1 ? main.getString(R.string.text_in_one_minute)
					: String.format(main.getString(R.string.text_in_x_minutes), diff);
			String row = row(main, i + 1);
			assertTrue(row, row.startsWith(d.getString("lineLabel") + "|" + d.getString("direction") + "|" + time));
			// The "20-Minuten-Takt" text appears exactly when the server sent journeyInfos, and
			// "Fahrt fällt aus" exactly when the status is not OK.
			assertEquals(row, d.has("journeyInfos"), row.contains("20-Minuten-Takt"));
			assertEquals(row, !d.getString("status").equals("OK"), row.contains("Fahrt fällt aus"));
		}

		// every opened board is written to the station history
		boolean inHistory = false;
		// An empty query string is passed so that all history entries are scanned.
		for (IHistoryEntry e : new StationHistoryDBHelper(main).getHistoryStations("")) {
			inHistory |= e instanceof HistoryStation && "Wasserturm".equals(((HistoryStation) e).getStationName());
		}
		assertTrue(inHistory);
	}

	@Test
	public void infoMessagesFoldUnfoldAndKeepTheirStateWhenRebound() throws Exception {
		clock(12, 0);
		Activity main = AppHost.firstRun();
		openBoard(main, "Wasserturm");
		assertTrue(row(main, 1).startsWith("5|"));
		RecyclerView rv = main.findViewById(R.id.recyclerViewJourneyAdapter);
		// Position 1 is the first departure, whose row carries info messages.
		View infos = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.infoMessages);
		assertEquals(1, ((TextView) infos.findViewById(R.id.messageText)).getMaxLines());
		infos.performClick();
		assertTrue(((TextView) infos.findViewById(R.id.messageText)).getMaxLines() > 1);
		infos.performClick();
		assertEquals(1, ((TextView) infos.findViewById(R.id.messageText)).getMaxLines());

		// unfolded, then the row is bound again (the next row has no infos): it stays unfolded
		infos.performClick();
		// Forces a rebind of position 1; row() then lays the row out again, so the info view is
		// looked up anew from the new holder.
		rv.getAdapter().notifyItemChanged(1);
		row(main, 1);
		infos = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.infoMessages);
		assertTrue(((TextView) infos.findViewById(R.id.messageText)).getMaxLines() > 1);
	}

	@Test
	public void requestTimeFromTheDialogPastHintAndRefresh() throws Exception {
		clock(12, 0);
		Activity main = AppHost.firstRun();
		openBoard(main, "Wasserturm");
		String today = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));

		pickTime(main, 12, 40);
		waitFor(main, "Abfahrtszeiten ab " + today + " 12:40 Uhr");
		// The request carries the ISO date, then '+' and the encoded time, where %3A is the
		// encoded colon.
		assertTrue(lastRequest(), lastRequest().contains("&time=" + LocalDate.now() + "+12%3A40&"));

		// 11:00 lies before the server clock of 12:00, so the board falls back to 12:00 and the
		// server's past-request text appears in a dialog.
		pickTime(main, 11, 0);
		waitFor(main, "Abfahrtszeiten ab " + today + " 12:00 Uhr");
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(BackendServer.PAST_REQUEST_TEXT));

		// refresh asks again for "now" (the past time was dropped)
		clock(12, 5);
		top(main).onOptionsItemSelected(new RoboMenuItem(R.id.iv_refresh));
		waitFor(main, "Abfahrtszeiten ab " + today + " 12:05 Uhr");
		assertTrue(lastRequest(), lastRequest().contains("&time=null&"));
	}

	private static void pickTime(Activity main, int hh, int mm) {
		main.findViewById(R.id.headerRequestTime).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// LocalDate months run from 1 to 12 while DatePicker.updateDate takes 0 to 11, hence the
		// minus one below; hour and minute are set separately on the TimePicker.
		LocalDate today = LocalDate.now();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
		((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(hh);
		((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(mm);
		// The positive button applies the chosen date and time and starts a new request.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void lineFilterDialogLimitsTheBoard() throws Exception {
		Activity main = AppHost.firstRun();
		openBoard(main, "Wasserturm");
		top(main).onOptionsItemSelected(new RoboMenuItem(R.id.iv_filter));
		ListView lines = ShadowDialog.getLatestDialog().findViewById(R.id.lineFilterListView);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			offered.add(((Line) lines.getAdapter().getItem(i)).getID());
		}
		// The filter offers exactly the lines on the current board, in this order.
		assertEquals(List.of("1", "5", "63"), offered);
		AppHost.chooseLines("Linie 63");
		// Waits for a request carrying the filter first, because the header text from the first
		// load is already shown and would satisfy waitFor at once.
		AppHost.idleUntil(() -> lastRequest().contains("transportFilter=63&"), 20000);
		waitFor(main, "Abfahrtszeiten ab");
		assertTrue(row(main, 1).startsWith("63|"));
		assertTrue(row(main, 2).startsWith("63|"));
	}

	@Test
	public void boardStarAddsAndRemovesTheFavourite() throws Exception {
		Activity main = AppHost.firstRun();
		openBoard(main, "Wasserturm");
		FavoriteDBHelper favorites = new FavoriteDBHelper(main);
		main.findViewById(R.id.iv_favorite_star).performClick();
		assertEquals(1, favorites.getFavorites("Wasserturm").size());
		main.findViewById(R.id.iv_favorite_star).performClick();
		assertEquals(0, favorites.getFavorites("Wasserturm").size());
	}

	@Test
	public void boardShowsTheServersErrorInsteadOfDepartures() throws Exception {
		Activity main = AppHost.firstRun();
		// Failure is switched on before the station is clicked, so the very first board request
		// fails.
		backend.setFailing(true);
		click((ListView) main.findViewById(R.id.list_items), "Wasserturm");
		// The null check is needed because no_entries may not exist until the board has been
		// inflated.
		AppHost.idleUntil(() -> main.findViewById(R.id.no_entries) != null
				&& main.findViewById(R.id.no_entries).getVisibility() == View.VISIBLE, 20000);
		assertFalse(((TextView) main.findViewById(R.id.no_entries)).getText().toString().isEmpty());
		assertEquals(View.GONE, main.findViewById(R.id.recyclerViewJourneyAdapter).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.text_news_ticker).getVisibility());

		// the server is back: a refresh shows the departures and the message is gone
		backend.setFailing(false);
		top(main).onOptionsItemSelected(new RoboMenuItem(R.id.iv_refresh));
		AppHost.idleUntil(() -> main.findViewById(R.id.recyclerViewJourneyAdapter).getVisibility() == View.VISIBLE, 20000);
		assertEquals(View.GONE, main.findViewById(R.id.no_entries).getVisibility());
		// Row 1 must start with one of the board's lines, without fixing which one.
		assertTrue(row(main, 1), row(main, 1).matches("(1|5|63)\\|.*"));
	}
}
