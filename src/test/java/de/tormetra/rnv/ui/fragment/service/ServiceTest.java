/*
 * Robolectric tests drive the service tab of TabBarActivity against a local backend server started
 * once for the class. They check the FAQ and ticket-type lists, the legal texts, the network-plan
 * downloads with and without the server, and the share, info and social-link actions. Every test
 * starts a fresh activity through serviceTab and navigates by clicking views in the fragment that
 * top reads from the service container. Clicking the service tab icon again brings the menu back
 * for the next step. settle advances the main looper between steps so fragment transactions and
 * posted UI work are done before a view is looked up.
 */
package de.tormetra.rnv.ui.fragment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.TabBarActivity;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Shared by all tests; setFailing switches the server between answering and failing, which the
	 * net-plan test uses to run without a working server.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void backend() throws Exception {
		backend = AppHost.startBackend();
	}

	@After
	public void serverUp() {
		// Runs after every test, because the net-plan test ends with the server failing and the
		// next test would otherwise start offline.
		backend.setFailing(false);
	}

	@Test
	public void faqAndTicketTypesListAndOpenDetails() throws Exception {
		TabBarActivity main = serviceTab();
		String[][] expected = {{"Wie finde ich die nächste Haltestelle?", "Öffnen Sie die Karte"}, {"Einzelfahrschein", "Gültig für eine Fahrt"}};
		int[] buttons = {R.id.btn_faq, R.id.btn_ticket_types};
		// Index 0 checks the FAQ list (4 entries), index 1 the ticket types (3 entries), each
		// against its first row's title and a phrase from that row's details.
		for (int i = 0; i < 2; i++) {
			ListView list = list(main, buttons[i], R.id.info_item_list);
			assertEquals(i == 0 ? 4 : 3, list.getAdapter().getCount());
			assertEquals(expected[i][0], AppHost.texts(list.getChildAt(0)).trim());
			list.getChildAt(0).performClick();
			settle();
			assertEquals(FAQTicketsDetails.class, top(main).getClass());
			String details = AppHost.texts(top(main).getView());
			assertTrue(details, details.contains(expected[i][0]) && details.contains(expected[i][1]));
			// Returns to the menu; without this the next iteration's button lookup in top(main)
			// would not find the menu button.
			main.findViewById(R.id.serviceIconIncludeItem).performClick();
			settle();
		}
	}

	@Test
	public void imprintTermsAndPrivacyShowTheirText() throws Exception {
		TabBarActivity main = serviceTab();
		open(main, R.id.btn_impressum);
		// The imprint text comes from the server, so the test polls for up to 10000 ms until the
		// fragment shows it.
		AppHost.idleUntil(() -> AppHost.texts(top(main).getView()).contains("Stand-in-Verkehrsbetrieb\nMusterstraße 1"), 10000);
		main.findViewById(R.id.serviceIconIncludeItem).performClick();
		open(main, R.id.btn_agb);
		assertEquals(AGBFragment.class, top(main).getClass());
		assertEquals(main.getString(R.string.agb_text), ((TextView) top(main).getView().findViewById(R.id.agb_fragment_text)).getText().toString());
		main.findViewById(R.id.serviceIconIncludeItem).performClick();
		open(main, R.id.btn_privacy);
		// The privacy text is an HTML string resource, so the expected value is its rendered plain
		// text rather than the markup.
		assertEquals(Html.fromHtml(main.getString(R.string.text_privacy)).toString(),
				((TextView) top(main).getView().findViewById(R.id.privacy_text)).getText().toString());
	}

	@Test
	public void netPlansDownloadOpenAndStayOffline() throws Exception {
		TabBarActivity main = serviceTab();
		ListView list = list(main, R.id.btn_net_plans, R.id.list_netplan_items);
		assertEquals("Liniennetzplan Gesamtnetz\n15.12.2024\nStand-in\n", AppHost.texts(list.getChildAt(0)));
		assertEquals(3, list.getAdapter().getCount());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.row_map_thumbnail)).getDrawable());

		list.getChildAt(0).performClick();
		File pdf = new File(Environment.getExternalStorageDirectory(), "Download/1netplan-1.pdf");
		// peek leaves the intent queued, so the next line still receives the same viewer intent.
		AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(pdf), view.getData());
		// ISO-8859-1 maps each byte to one char, so this checks that the file really begins with
		// the PDF header bytes.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF-"));
		settle();
		View status = list.getChildAt(0).findViewById(R.id.row_map_download_status);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.row_map_download_status).getVisibility());

		// without the server the downloaded plan is still listed and opens
		backend.setFailing(true);
		main.findViewById(R.id.serviceIconIncludeItem).performClick();
		list = list(main, R.id.btn_net_plans, R.id.list_netplan_items);
		// With the server failing, the screen shows the offline notice and lists only plans
		// already on disk, here the one downloaded above.
		assertEquals(main.getString(R.string.text_netplan_show_offline), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(1, list.getAdapter().getCount());
		list.getChildAt(0).performClick();
		settle();
		assertEquals(Uri.fromFile(pdf), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

		// next visit the server goes down after the list, before the thumbnails: the second plan's
		// failed download leaves its row tappable, and with the server back it downloads
		backend.setFailing(false);
		main.findViewById(R.id.serviceIconIncludeItem).performClick();
		// The paused executor holds the AsyncTasks so the test chooses what runs while the server
		// is still up: runNext runs only the first queued task, which loads the list.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		open(main, R.id.btn_net_plans);
		held.runNext();
		settle();
		backend.setFailing(true);
		// Restoring the default executor first means tasks started later, such as the download on
		// click, run normally; the held tasks then run against the failing server.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		// Looked up afresh because opening the entry again created a new list fragment.
		ListView plans = top(main).getView().findViewById(R.id.list_netplan_items);
		AppHost.idleUntil(() -> plans.getChildCount() > 0, 10000);
		plans.getChildAt(1).performClick();
		AppHost.idleUntil(() -> main.getString(R.string.text_netplan_load_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
		settle();
		// A failed download leaves the row enabled, so it can be tapped again.
		assertTrue(plans.getChildAt(1).isEnabled());
		backend.setFailing(false);
		plans.getChildAt(1).performClick();
		AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 10000);

		// the first plan's stored thumbnail is kept; without the server both downloaded plans are
		// listed, the second without a thumbnail
		assertTrue(new File(main.getFilesDir(), "thumb_1netplan-1.pdf").length() > 0);
		backend.setFailing(true);
		main.findViewById(R.id.serviceIconIncludeItem).performClick();
		assertEquals(2, list(main, R.id.btn_net_plans, R.id.list_netplan_items).getAdapter().getCount());
	}

	@Test
	public void tellAFriendAppInfoAndSocialLinks() throws Exception {
		TabBarActivity main = serviceTab();
		View menu = top(main).getView();
		menu.findViewById(R.id.btn_tell_a_friend).performClick();
		// The share button starts a chooser wrapping an ACTION_SEND with the plain-text body from
		// resources.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.msg_tell_a_friend_body), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", send.getType());

		menu.findViewById(R.id.btn_info).performClick();
		settle();
		String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(info, info.contains("Version " + main.getString(R.string.version_name)));

		// Icons and URLs are paired by index; each click must start ACTION_VIEW on its URL.
		int[] links = {R.id.main_imageView_facebook, R.id.main_imageView_twitter, R.id.main_imageView_youtube};
		String[] urls = {"https://www.facebook.com/100000000000000", "https://www.twitter.com/ExampleTransit", "https://www.youtube.com/user/exampleTransit"};
		for (int i = 0; i < 3; i++) {
			menu.findViewById(links[i]).performClick();
			Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(urls[i], link.getDataString());
		}
	}

	/**
	 * After the tab click and a settle, top(main) returns the service menu.
	 */
	private static TabBarActivity serviceTab() throws Exception {
		TabBarActivity main = (TabBarActivity) AppHost.firstRun();
		main.findViewById(R.id.serviceIconIncludeItem).performClick();
		settle();
		return main;
	}

	private static void open(TabBarActivity main, int button) {
		// Settling first commits pending transactions so top(main) is the current screen before
		// the button is looked up; settling after lets the opened screen attach.
		settle();
		top(main).getView().findViewById(button).performClick();
		settle();
	}

	/** Opens a list screen from the service menu and waits until its list is filled. */
	private static ListView list(TabBarActivity main, int button, int listId) {
		open(main, button);
		ListView list = top(main).getView().findViewById(listId);
		// The predicate settles on every poll, so the looper keeps advancing while the list waits
		// for server data; a child count above zero means rows are laid out.
		AppHost.idleUntil(() -> {
			settle();
			return list.getChildCount() > 0;
		}, 10000);
		return list;
	}

	private static Fragment top(TabBarActivity main) {
		// Changes with every screen opened, so callers read it again after each navigation.
		return main.getSupportFragmentManager().findFragmentById(R.id.serviceIncludeItem);
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
