/*
 * Robolectric tests for the news and live ticker tabs against the test backend: the list,
 * thumbnails and the preview WebView, the line filter, the detail screen, the unread badges and a
 * server error. Each test starts a fresh app with AppHost.firstRun and waits with
 * AppHost.idleUntil for views to fill from the backend. The helpers find the fragment in a frame,
 * open a tab and wait for rows, read the HTML last loaded into a preview and read a row's title.
 * The files last_news_id.dat and last_ticker_id.dat and the newsFilter preference link the list
 * tests to the badge test. Two tests switch the backend to failing and reset it in a finally
 * block.
 */
package de.tormetra.rnv.ui.fragment.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.tafdroid.file.InternalFile;
import standin.backend.BackendServer;

/** News and live ticker tabs against the backend stand-in: list, preview, line filter, details, badges. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * The returned server is not kept; tests that need it call startBackend again.
	 */
	@BeforeClass
	public static void backend() throws Exception {
		AppHost.startBackend();
	}

	private static Fragment top(Activity main, int frame) {
		// The fragment currently shown in the given frame of the support fragment manager.
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(frame);
	}

	/** Opens a tab and waits until its list (ListView id) shows rows. */
	private static ListView open(Activity main, int selector, int list) {
		// Clicking the tab selector shows the tab; the wait allows up to 20000 ms for the list to
		// be shown with at least one child row.
		main.findViewById(selector).performClick();
		AppHost.idleUntil(() -> main.findViewById(list).isShown() && ((ListView) main.findViewById(list)).getChildCount() > 0, 20000);
		return (ListView) main.findViewById(list);
	}

	private static String preview(Activity main, int container) {
		LinearLayout ll = (LinearLayout) main.findViewById(container);
		// The preview WebView is the container's last child; the shadow records the HTML last
		// passed to loadDataWithBaseURL.
		return shadowOf((WebView) ll.getChildAt(ll.getChildCount() - 1)).getLastLoadDataWithBaseURL().data;
	}

	private static String rowTitle(ListView list, int row, int titleId) {
		return ((TextView) list.getChildAt(row).findViewById(titleId)).getText().toString();
	}

	@Test
	public void newsListShowsThumbnailsPreviewAndOpensDetailWithImage() throws Exception {
		Activity main = AppHost.firstRun();
		ListView list = open(main, R.id.newsIconIncludeItem, R.id.infoList);

		// Four news items from the backend.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(rowTitle(list, 0, R.id.news_item_title).startsWith("Neue Haltestelle Abendakademie barrierefrei"));
		// Only rows with child views are checked; each must show a thumbnail that has a drawable.
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView thumb = (ImageView) list.getChildAt(i).findViewById(R.id.news_item_thumbnail);
			assertEquals(View.VISIBLE, thumb.getVisibility());
			assertNotNull(thumb.getDrawable());
		}
		// Without any click the preview shows the first item.
		assertTrue(preview(main, R.id.newsTextImage).contains("Abendakademie ist ab sofort barrierefrei"));
		// After the list loads, the newest news id seen is stored; the badge test counts new items
		// against this file.
		assertEquals("104", new InternalFile(RuntimeEnvironment.getApplication()).readFile("last_news_id.dat"));

		// Clicking a row changes the preview to that item.
		list.getChildAt(1).performClick();
		assertTrue(preview(main, R.id.newsTextImage).contains("Linien 1 und 4 abends"));

		// The time view opens the detail screen for the item shown in the preview.
		main.findViewById(R.id.time).performClick();
		// The detail counts as loaded only once its image view is visible as well.
		AppHost.idleUntil(() -> top(main, R.id.newsIncludeItem) instanceof NewsDetailFragment
				&& main.findViewById(R.id.news_detail_image).getVisibility() == View.VISIBLE, 20000);
		assertEquals("Fahrplanwechsel im Dezember", ((TextView) main.findViewById(R.id.news_detail_hdr_title)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.news_detail_post_body)).getText().toString().contains("abends häufiger"));
		assertNotNull(((ImageView) main.findViewById(R.id.news_detail_image)).getDrawable());
	}

	@Test
	public void newsLineFilterKeepsItemsOfChosenLinesAndItemsWithoutLines() throws Exception {
		Activity main = AppHost.firstRun();
		open(main, R.id.newsIconIncludeItem, R.id.infoList);
		top(main, R.id.newsIncludeItem).onOptionsItemSelected(new RoboMenuItem(R.id.menue_select_lines));
		AppHost.chooseLines("5");
		ListView list = (ListView) main.findViewById(R.id.infoList);
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
		assertTrue(rowTitle(list, 0, R.id.news_item_title).startsWith("Baustelle Wasserturm"));
		assertTrue(rowTitle(list, 1, R.id.news_item_title).startsWith("Neue App-Version"));
	}

	@Test
	public void tickerListFilterAndDetailsOfAnItem() throws Exception {
		Activity main = AppHost.firstRun();
		ListView list = open(main, R.id.tickerIconIncludeItem, R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		// The newest ticker id seen is stored, as for news.
		assertEquals("203", new InternalFile(RuntimeEnvironment.getApplication()).readFile("last_ticker_id.dat"));
		assertTrue(preview(main, R.id.webview_container).contains("Rettungseinsatzes in Seckenheim"));

		top(main, R.id.tickerIncludeItem).onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_lines));
		AppHost.chooseLines("60");
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
		assertTrue(rowTitle(list, 0, R.id.title).startsWith("Linie 60: Umleitung"));

		// The row click selects the item; clicking main_gui opens its detail.
		list.getChildAt(0).performClick();
		main.findViewById(R.id.main_gui).performClick();
		AppHost.idleUntil(() -> top(main, R.id.tickerIncludeItem) instanceof NewsDetailFragment, 5000);
		// The header holds more lines after the title, so only the first line is compared.
		assertEquals("Linie 60: Umleitung", ((TextView) main.findViewById(R.id.news_detail_hdr_title)).getText().toString().split("\n")[0]);
		assertTrue(((TextView) main.findViewById(R.id.news_detail_post_body)).getText().toString().contains("Nationaltheater"));
	}

	@Test
	public void badgesCountNewEntriesSinceStoredIdsWithinTheLineFilterAndClearWhenOpened() throws Exception {
		InternalFile files = new InternalFile(RuntimeEnvironment.getApplication());
		// Stored ids that are older than the newest ones served, written before the app starts so
		// the badges count the items after them.
		files.writeFile("last_news_id.dat", "100");
		files.writeFile("last_ticker_id.dat", "201");
		// commit writes synchronously, so the line filter "5" is in place when firstRun starts the
		// app.
		RuntimeEnvironment.getApplication().getSharedPreferences("rnv_prefs", 0).edit().putString("newsFilter", "5").commit();
		Activity main = AppHost.firstRun();
		TextView news = main.findViewById(R.id.newsBadge);
		TextView ticker = main.findViewById(R.id.tickerBadge);
		AppHost.idleUntil(() -> news.isShown() && ticker.isShown(), 20000);
		assertEquals("2", news.getText().toString());
		assertEquals("2", ticker.getText().toString());

		main.findViewById(R.id.newsIconIncludeItem).performClick();
		// Opening a tab hides its badge at once, without waiting for its list.
		assertEquals(View.GONE, news.getVisibility());
		main.findViewById(R.id.tickerIconIncludeItem).performClick();
		assertEquals(View.GONE, ticker.getVisibility());
	}

	@Test
	public void newsTabShowsTheServersErrorMessage() throws Exception {
		Activity main = AppHost.firstRun();
		// Failing is switched on only after the launch, so the launch's own requests are answered;
		// finally switches it back off for the other tests.
		AppHost.startBackend().setFailing(true);
		try {
			main.findViewById(R.id.newsIconIncludeItem).performClick();
			// The error text goes to the news fragment's no_entries view.
			TextView message = top(main, R.id.newsIncludeItem).getView().findViewById(R.id.no_entries);
			AppHost.idleUntil(message::isShown, 20000);
			assertEquals("Der Server ist vorübergehend nicht erreichbar.", message.getText().toString());
		} finally {
			AppHost.startBackend().setFailing(false);
		}
	}

	@Test
	public void newsDetailShowsItsTextWhenTheImageCannotBeLoaded() throws Exception {
		Activity main = AppHost.firstRun();
		open(main, R.id.newsIconIncludeItem, R.id.infoList);
		BackendServer backend = AppHost.startBackend();
		// Log entries before this index belong to earlier requests; the searches below skip them.
		int requests = backend.requestLog().size();
		main.findViewById(R.id.time).performClick();
		// Runs one main-looper task at a time and stops as soon as the detail is on top, before
		// further work such as the image request is run.
		while (!(top(main, R.id.newsIncludeItem) instanceof NewsDetailFragment)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// the detail's news request is answered while the main looper waits; its image request fails
		for (int i = 0; i < 100 && backend.requestLog().stream().skip(requests).noneMatch(r -> r.contains("/modules/news")); i++) {
			Thread.sleep(50);
		}
		// Gives that request time to be answered before the server starts failing.
		Thread.sleep(500);
		backend.setFailing(true);
		try {
			// The image request arrives while the server fails, so it gets an error.
			AppHost.idleUntil(() -> backend.requestLog().stream().skip(requests).anyMatch(r -> r.contains("/img/")), 10000);
			// Lets the failed answer arrive, then one idle pass with a condition that always holds
			// runs what was posted.
			Thread.sleep(500);
			AppHost.idleUntil(() -> true, 0);
		} finally {
			backend.setFailing(false);
		}
		assertEquals("Neue Haltestelle Abendakademie barrierefrei", ((TextView) main.findViewById(R.id.news_detail_hdr_title)).getText().toString());
		// The title still shows; the image view is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.news_detail_image).getVisibility());
	}

	@Test
	public void newsDetailShowsTheSameItemAfterARotation() throws Exception {
		AppHost.firstRun();
		// A controller is built so the activity can be recreated; firstRun before it prepares the
		// app.
		ActivityController<TabBarActivity> screen = Robolectric.buildActivity(TabBarActivity.class).setup();
		open(screen.get(), R.id.newsIconIncludeItem, R.id.infoList).getChildAt(1).performClick();
		screen.get().findViewById(R.id.time).performClick();
		AppHost.idleUntil(() -> top(screen.get(), R.id.newsIncludeItem) instanceof NewsDetailFragment
				&& ((TextView) screen.get().findViewById(R.id.news_detail_hdr_title)).length() > 0, 20000);

		// recreate stands for a rotation: a new activity restores the open detail.
		screen.recreate();
		TextView title = screen.get().findViewById(R.id.news_detail_hdr_title);
		// the restored detail asks for its item again: shown, or reported as not found in a dialog
		AppHost.idleUntil(() -> title.length() > 0 || ShadowDialog.getLatestDialog() != null
				&& AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("nicht mehr gefunden"), 20000);
		// If the not-found dialog ends the wait instead, this assertion fails because the title is
		// still empty.
		assertEquals("Fahrplanwechsel im Dezember", title.getText().toString());
	}
}
