/*
 * Robolectric tests for the tabbed main activity, with one container frame per tab switched by the
 * tab buttons, plus badges, back handling and a what's-new dialog. TABS and FRAMES are parallel
 * arrays indexed by tab number 0 to 5, and the helpers top and tap take that index. Tests start
 * from AppHost.firstRun and drive the screen with clicks and onBackPressed. They check which
 * fragment class sits in each frame, which frames are visible and what text is shown.
 */
package de.tormetra.rnv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.departure.DepartureMainFragment;
import de.tormetra.rnv.ui.fragment.departure.DepartureTimesFragment;
import de.tormetra.rnv.ui.fragment.news.LiveTickerFragment;
import de.tormetra.rnv.ui.fragment.news.NewsListFragment;
import de.tormetra.rnv.ui.fragment.scout.ScoutMain;
import de.tormetra.rnv.ui.fragment.service.Imprint;
import de.tormetra.rnv.ui.fragment.service.ServiceMain;
import de.tormetra.rnv.ui.fragment.top50.Top50Main;

/** The main screen: six tabs, each with its own back stack, and the what's-new dialog. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

	/**
	 * Tab buttons in bar order; TABS[i] is the button for the tab whose container is FRAMES[i].
	 */
	private static final int[] TABS = {R.id.departureIconIncludeItem, R.id.top50IconIncludeItem,
			R.id.scoutIconIncludeItem, R.id.tickerIconIncludeItem, R.id.newsIconIncludeItem, R.id.serviceIconIncludeItem};
	private static final int[] FRAMES = {R.id.departureIncludeItem, R.id.top50IncludeItem, R.id.scoutIncludeItem,
			R.id.tickerIncludeItem, R.id.newsIncludeItem, R.id.serviceIncludeItem};

	@BeforeClass
	public static void backend() throws Exception {
		AppHost.startBackend();
	}

	private static Fragment top(Activity main, int tab) {
		// Idles before the lookup so fragment changes queued by a preceding click are already in
		// place.
		AppHost.idleUntil(() -> true, 0);
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(FRAMES[tab]);
	}

	private static String shown(Activity main) {
		return AppHost.texts(main.getWindow().getDecorView());
	}

	private static void tap(Activity main, int tab) {
		main.findViewById(TABS[tab]).performClick();
		AppHost.idleUntil(() -> true, 0);
	}

	/** Opens the departure board of Paradeplatz from the departure tab's station list. */
	private static void openBoard(Activity main) {
		ListView list = main.findViewById(R.id.list_items);
		// Rows with fewer than two strings are padding and are skipped; a real row holds the
		// station name at index 1.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String[] s = (String[]) list.getAdapter().getItem(i);
			if (s.length > 1 && s[1].equals("Paradeplatz")) {
				list.performItemClick(null, i, 0);
			}
		}
		AppHost.idleUntil(() -> shown(main).contains("Abfahrtszeiten ab"), 20000);
	}

	@Test
	public void sixTabsEachShowTheirStartScreen() throws Exception {
		Activity main = AppHost.firstRun();
		assertTrue(main instanceof TabBarActivity);
		// The news badge only becomes visible after its count is known, so badge texts are read
		// after this wait.
		AppHost.idleUntil(() -> ((TextView) main.findViewById(R.id.newsBadge)).getVisibility() == View.VISIBLE, 10000);
		String bar = AppHost.texts(main.findViewById(R.id.tab_bar_scroll_view));
		for (String title : new String[] {"Abfahrt", "Favoriten", "Scout", "Ticker", "News", "Service"}) {
			assertTrue(title, bar.contains(title));
		}
		// the badges count the stand-in's news and ticker items; the active tab shows none
		assertEquals("4", ((TextView) main.findViewById(R.id.newsBadge)).getText().toString());
		// The departure tab is active at start, so its own badge is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.departureBadge).getVisibility());

		Class<?>[] start = {DepartureMainFragment.class, Top50Main.class, ScoutMain.class, LiveTickerFragment.class,
				NewsListFragment.class, ServiceMain.class};
		// Text expected on each tab's start screen, in TABS order; each must appear after that tab
		// is tapped.
		String[] text = {"Abendakademie", "Noch keine Favoriten", "Pünktlichkeit", "Linie 60: Umleitung",
				"Fahrplanwechsel im Dezember", "Impressum"};
		for (int tab = 0; tab < 6; tab++) {
			tap(main, tab);
			assertSame(start[tab], top(main, tab).getClass());
			final String expected = text[tab];
			AppHost.idleUntil(() -> shown(main).contains(expected), 20000);
			// Exactly the tapped tab's frame is VISIBLE, and every other frame is GONE.
			for (int other = 0; other < 6; other++) {
				assertEquals(other == tab ? View.VISIBLE : View.GONE, main.findViewById(FRAMES[other]).getVisibility());
			}
		}
		// Once the news tab has been visited, its badge is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.newsBadge).getVisibility());
	}

	@Test
	public void eachTabKeepsItsOwnBackStack() throws Exception {
		Activity main = AppHost.firstRun();
		openBoard(main);
		assertSame(DepartureTimesFragment.class, top(main, 0).getClass());

		// a screen opened in the service tab leaves the departure tab's board in place
		tap(main, 5);
		main.findViewById(R.id.btn_impressum).performClick();
		assertSame(Imprint.class, top(main, 5).getClass());
		// Back pops only the service tab's stack, back to its root.
		main.onBackPressed();
		assertSame(ServiceMain.class, top(main, 5).getClass());
		tap(main, 0);
		assertSame(DepartureTimesFragment.class, top(main, 0).getClass());

		// back pops the board; tapping the active tab returns it to its root
		main.onBackPressed();
		assertSame(DepartureMainFragment.class, top(main, 0).getClass());
		openBoard(main);
		Fragment board = top(main, 0);
		// Tapping the tab that is already active pops it to its root and removes the board
		// fragment.
		tap(main, 0);
		assertSame(DepartureMainFragment.class, top(main, 0).getClass());
		assertFalse(board.isAdded());
		assertTrue(shown(main).contains("Abendakademie"));
	}

	@Test
	public void backAtTheRootAsksForASecondPress() throws Exception {
		Activity main = AppHost.firstRun();
		main.onBackPressed();
		// A first back at the root only shows the toast and keeps the activity open.
		assertEquals(main.getString(R.string.press_back_to_enter), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// a tab switch in between cancels the pending exit
		tap(main, 1);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// Two toasts show that the press after the tab switch was treated as a first press again.
		assertEquals(2, ShadowToast.shownToastCount());
		main.onBackPressed();
		// A second press with no tab switch in between finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void whatsNewShowsOncePerVersionUntilOk() throws Exception {
		Activity main = AppHost.firstRun();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Neu in Version 4.1"));

		// closed without OK: shown again by the next start
		dialog.dismiss();
		// A new TabBarActivity stands for the next app start.
		AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class));
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());

		((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(() -> true, 0);
		AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TabBarActivity.class));
		// After OK, a further start shows no dialog, so the latest dialog is still the one that
		// was confirmed.
		assertSame(again, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aRecreatedMainScreenShowsTheDepartureTabHighlighted() throws Exception {
		AppHost.firstRun();
		// The activity is built through a controller because recreate() is only available on the
		// ActivityController.
		ActivityController<TabBarActivity> screen = Robolectric.buildActivity(TabBarActivity.class).setup();
		// recreated (as on rotation) while the departure tab is current, then while the scout tab is
		for (int tab : new int[] {0, 2}) {
			tap(screen.get(), tab);
			screen.recreate();
			Activity main = screen.get();
			AppHost.idleUntil(() -> true, 0);
			for (int other = 0; other < 6; other++) {
				// Only the departure tab may be highlighted after a recreate, even when the scout
				// tab was active before it.
				assertEquals("tab " + other + " highlighted after a recreate on tab " + tab, other == 0,
						main.findViewById(TABS[other]).isSelected());
			}
			assertEquals(View.VISIBLE, main.findViewById(FRAMES[0]).getVisibility());
			assertSame(DepartureMainFragment.class, top(main, 0).getClass());
		}
	}
}
