/*
 * Robolectric tests of the favourites and last-requests tabs seed entries straight into the
 * favourite and history databases. They then check the lists, filter them, reorder them by
 * dragging and empty them through the long-click dialog. Opening an entry is checked in the
 * departures container that top reads. Assertions compare AppHost.texts output, where each row
 * adds its lines to one newline-joined string.
 */
package de.tormetra.rnv.ui.fragment.top50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.fragment.journey.JourneyMainFragment;
import de.tormetra.rnv.util.db.FavoriteDBHelper;
import de.tormetra.rnv.util.db.JourneyHistoryDBHelper;
import de.tormetra.rnv.util.db.StationHistoryDBHelper;

@RunWith(RobolectricTestRunner.class)
public class Top50Test {

	@BeforeClass
	public static void backend() throws Exception {
		AppHost.startBackend();
	}

	@Test
	public void favouritesFilterReorderDelete() throws Exception {
		TabBarActivity main = (TabBarActivity) AppHost.firstRun();
		FavoriteDBHelper db = new FavoriteDBHelper(main);
		for (String id : new String[] {"2451", "1146", "2080"}) {
			db.addFavoriteEntry(id);
		}
		main.findViewById(R.id.top50IconIncludeItem).performClick();
		AppHost.idleUntil(() -> true, 0);
		ListView list = main.findViewById(R.id.dragDrop_listview);
		assertEquals("Strohmarkt\nMarktplatz\nParadeplatz\n", AppHost.texts(list));

		EditText filter = main.findViewById(R.id.dragDropItem_filter);
		// The filter ignores case: "Marktplatz" with a capital M stays for the lowercase text
		// "markt", while Paradeplatz is hidden.
		filter.setText("markt");
		settle();
		assertEquals("Strohmarkt\nMarktplatz\n", AppHost.texts(list));
		// a drag in the filtered list keeps the favourite the filter hides
		drag(list, 0, 1);
		assertEquals("Marktplatz\nStrohmarkt\n", AppHost.texts(list));
		filter.setText("");
		settle();
		// Clearing the filter shows the hidden favourite again at its old place after the swapped
		// pair.
		assertEquals("Marktplatz\nStrohmarkt\nParadeplatz\n", AppHost.texts(list));
		drag(list, 2, 0);
		assertEquals("Paradeplatz\nMarktplatz\nStrohmarkt\n", AppHost.texts(list));
		// The new order is written back to the database, not only shown.
		assertEquals("Paradeplatz", db.getFavorites("").get(0).getStationName());

		// Long-clicking row 1 (Marktplatz) opens a dialog whose first item deletes the favourite
		// from both the list and the database.
		list.getChildAt(1).findViewById(R.id.clicklayout).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		settle();
		assertEquals("Paradeplatz\nStrohmarkt\n", AppHost.texts(list));
		assertEquals(2, db.getFavorites("").size());
	}

	@Test
	public void lastRequests() throws Exception {
		TabBarActivity main = (TabBarActivity) AppHost.firstRun();
		new FavoriteDBHelper(main).addFavoriteEntry("1146");
		main.findViewById(R.id.top50IconIncludeItem).performClick();
		settle();
		// a favourite opens its board in the departures tab; a departure there opens its journey
		((ListView) main.findViewById(R.id.dragDrop_listview)).getChildAt(0).findViewById(R.id.clicklayout).performClick();
		RecyclerView board = boardRows(main);
		// The board was opened with the favourite's station id as its argument.
		assertEquals("1146", top(main).getArguments().getString("station_id"));
		assertTrue(board.isShown());
		// Starts at child 1 and clicks down the board until a row opens a JourneyMainFragment;
		// settling after each click lets the transaction commit before the check.
		for (int i = 1; !(top(main) instanceof JourneyMainFragment); i++) {
			board.getChildAt(i).performClick();
			settle();
		}
		// Opening the journey records it in the journey history asynchronously, so the test waits
		// until one entry exists.
		AppHost.idleUntil(() -> new JourneyHistoryDBHelper(main).getHistoryJourneys("").size() == 1, 10000);
		new StationHistoryDBHelper(main).addStationHistoryEntry("2451", null);

		main.findViewById(R.id.top50IconIncludeItem).performClick();
		main.findViewById(R.id.tab2).performClick();
		settle();
		View tab = main.findViewById(R.id.top50IncludeItem);
		ListView list = tab.findViewById(R.id.items_list);
		// The texts are split by line, not by row, so these indices count the lines each row
		// contributes.
		String[] rows = AppHost.texts(list).split("\n");
		assertEquals("Paradeplatz", rows[0]);
		assertTrue(rows[2], rows[2].endsWith(", Marktplatz"));
		assertEquals("Marktplatz", rows[4]);
		EditText filter = tab.findViewById(R.id.item_filter);
		filter.setText("markt");
		settle();
		// Only the two entries containing "markt" remain.
		assertEquals(2, list.getChildCount());
		filter.setText("");
		settle();

		// The journey entry reopens the journey screen for its station, 1146.
		row(list, rows[2]).performClick();
		settle();
		Fragment journey = top(main);
		assertEquals(JourneyMainFragment.class, journey.getClass());
		assertEquals("1146", journey.getArguments().getString("station_id"));
		main.findViewById(R.id.top50IconIncludeItem).performClick();
		settle();
		row(list, "Paradeplatz").performClick();
		boardRows(main);
		assertEquals("Paradeplatz", ((TextView) top(main).getView().findViewById(R.id.text_station_name)).getText().toString());

		main.findViewById(R.id.top50IconIncludeItem).performClick();
		settle();
		// Each pass deletes whatever row is first through the dialog's first item, removing the
		// three entries one by one.
		for (int i = 0; i < 3; i++) {
			list.getChildAt(0).performLongClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			settle();
		}
		assertEquals("", AppHost.texts(list));
		assertEquals(0, new StationHistoryDBHelper(main).getHistoryStations("").size());
	}

	/**
	 * Matches by prefix and returns the first match; when nothing matches, the error lists every
	 * row's text.
	 */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.texts(list.getChildAt(i)).startsWith(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + AppHost.texts(list));
	}

	private static Fragment top(TabBarActivity main) {
		// Favourites and history open their screens in the departures tab's container.
		return main.getSupportFragmentManager().findFragmentById(R.id.departureIncludeItem);
	}

	private static RecyclerView boardRows(TabBarActivity main) {
		// A one-slot array lets the lambda hand back the view. The view is null until the fragment
		// has created it, and more than one child is required before the board counts as loaded.
		RecyclerView[] rows = new RecyclerView[1];
		AppHost.idleUntil(() -> {
			Fragment f = top(main);
			rows[0] = f.getView() == null ? null : f.getView().findViewById(R.id.recyclerViewJourneyAdapter);
			return rows[0] != null && rows[0].getChildCount() > 1;
		}, 10000);
		return rows[0];
	}

	/** Drags a row by its grab handle (left edge) onto the row at position to. */
	private static void drag(ListView list, int from, int to) {
		// All events share down time t. y0 and y1 are the vertical centres of the two rows and x =
		// 5 stays on the handle; the move and the release follow 50 and 100 ms later.
		long t = SystemClock.uptimeMillis();
		View a = list.getChildAt(from), b = list.getChildAt(to);
		float y0 = (a.getTop() + a.getBottom()) / 2f, y1 = (b.getTop() + b.getBottom()) / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, y1, 0));
		settle();
	}

	/** Runs the main looper long enough for layout passes. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
