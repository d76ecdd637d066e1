/*
 * Robolectric tests for push subscription and for incoming push messages on the main screen. The
 * subscribe tests open the news or ticker tab and pick its push menu item. They then choose lines
 * in the dialog and check the success or error alert, the stored registration token, the backend's
 * record of the subscription and the locally saved line list. The message tests broadcast a GCM
 * receive intent and run the app's services so a notification is posted. They then start the
 * activity from that notification's saved intent and check which fragment fills the tab's frame.
 * One backend is started for the class and shared by every test.
 */
package de.tormetra.rnv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.news.NewsDetailFragment;
import de.tormetra.rnv.ui.fragment.news.LiveTickerFragment;
import de.tormetra.rnv.ui.fragment.news.NewsListFragment;
import standin.backend.BackendServer;

/** Push subscribe from the news and ticker menus, and push messages through to the screen their notification opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Shared by all tests: set once in backend(), then queried for recorded subscriptions or
	 * switched into failure mode.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void backend() throws Exception {
		backend = AppHost.startBackend();
	}

	/**
	 * Returns whichever fragment the support fragment manager currently holds in the given
	 * container id; the tests pass tab frame ids, so this is the screen that tab now shows.
	 */
	private static Fragment top(Activity main, int frame) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(frame);
	}

	/**
	 * Returns the latest dialog's line list only while that dialog is showing, and null otherwise,
	 * so it also serves as the wait condition for the line dialog appearing; the cast requires the
	 * latest dialog to be an AlertDialog.
	 */
	private static ListView lineDialogList() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? (ListView) d.findViewById(R.id.lineFilterListView) : null;
	}

	/**
	 * Yields an empty string rather than null when no alert is showing or the alert has no
	 * message, so callers can call startsWith on the result directly and can assert that no alert
	 * appeared.
	 */
	private static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && shadowOf(d).getMessage() != null ? shadowOf(d).getMessage().toString() : "";
	}

	/** Opens the tab and chooses its menu's push item; returns once the line dialog shows. */
	private static Fragment openPushDialog(Activity main, int selector, int frame, int menuItem) {
		main.findViewById(selector).performClick();
		Fragment tab = top(main, frame);
		// The menu item goes straight to the fragment's handler rather than through an inflated
		// options menu, so only the fragment's own item handling is exercised.
		tab.onOptionsItemSelected(new RoboMenuItem(menuItem));
		AppHost.idleUntil(() -> lineDialogList() != null, 20000);
		return tab;
	}

	@Test
	public void newsSubscribeRegistersWithGcmSubscribesAndReadsTheLinesBack() throws Exception {
		Activity main = AppHost.firstRun();
		Fragment news = openPushDialog(main, R.id.newsIconIncludeItem, R.id.newsIncludeItem, R.id.menue_register_push);
		AppHost.chooseLines("1", "5");
		// The success alert marks the end of registration and subscription, so the token and the
		// backend record are read only after it shows.
		AppHost.idleUntil(() -> alertMessage().startsWith("Sie haben sich erfolgreich registriert"), 20000);
		// The empty default makes the prefix check below fail if no registration id was stored.
		String token = main.getSharedPreferences("PushServiceRegisterHelper", Context.MODE_PRIVATE).getString("REG_ID", "");
		assertTrue(token.startsWith("standin-gcm-"));
		assertEquals(List.of("1", "5"), backend.subscription(token, "NEWS"));

		// Dismissing the success alert means the next wait can only be satisfied by the reopened
		// line dialog.
		ShadowDialog.getLatestDialog().dismiss();
		news.onOptionsItemSelected(new RoboMenuItem(R.id.menue_register_push));
		AppHost.idleUntil(() -> lineDialogList() != null, 20000);
		// The chosen lines are also kept in the app's preferences, joined by ';'.
		assertEquals("1;5", main.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE).getString("subscribeNews", ""));
		ListView lines = lineDialogList();
		// The dialog's rows may not be laid out as soon as it shows, so the test waits for child
		// views before reading checkboxes.
		AppHost.idleUntil(() -> lines.getChildCount() > 0, 2000);
		for (int i = 0; i < lines.getChildCount(); i++) {
			CheckBox box = lines.getChildAt(i).findViewById(R.id.checkBox);
			// Each row's box must be ticked exactly when its label is a chosen line; the label is
			// the failure message, so a mismatch names the row.
			assertEquals(box.getText().toString(), List.of("1", "5").contains(box.getText().toString()), box.isChecked());
		}
	}

	@Test
	public void tickerSubscribeReportsAFailedSubscription() throws Exception {
		Activity main = AppHost.firstRun();
		openPushDialog(main, R.id.tickerIconIncludeItem, R.id.tickerIncludeItem, R.id.push_register);
		// Failure is switched on only after the dialog has opened, so the failing server meets the
		// request triggered by choosing a line, not the loading of the dialog.
		backend.setFailing(true);
		try {
			AppHost.chooseLines("60");
			AppHost.idleUntil(() -> alertMessage().startsWith("Es gab einen Fehler bei der Abonnierung"), 20000);
		} finally {
			// Reset in finally so that a timed-out wait does not leave the shared server failing
			// for later tests.
			backend.setFailing(false);
		}
	}

	/** Delivers a push message as GCM does, lets the service post it and returns the notification. */
	private static Notification push(String type, String id, String title, String message) {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage makes the broadcast explicit to this app, so only its own receiver for the
		// GCM receive action gets it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		push.putExtra("message", message).putExtra("type", type).putExtra("id", id).putExtra("title", title);
		app.sendBroadcast(push);
		AppHost.idleUntil(() -> true, 0);
		// The receiver runs first, then the services it started are run; the notification is only
		// posted after both steps.
		AppHost.runServices();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait requires exactly one notification, so an extra notification posted for the same
		// message would also time out here.
		AppHost.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(title, shadowOf(n).getContentTitle().toString());
		assertEquals(message, shadowOf(n).getContentText().toString());
		return n;
	}

	@Test
	public void newsMessageNotificationOpensTheNewsDetail() throws Exception {
		AppHost.firstRun();
		Notification n = push("NEWS", "103", "Neue Meldung", "Fahrplanwechsel im Dezember");
		// The pending intent is unwrapped to the Intent it would fire, and the activity is started
		// with it, as a tap on the notification would do.
		Activity main = AppHost.start(shadowOf(n.contentIntent).getSavedIntent());
		// Both conditions are needed because the detail fragment can be on top before its title
		// view has been filled.
		AppHost.idleUntil(() -> top(main, R.id.newsIncludeItem) instanceof NewsDetailFragment
				&& ((TextView) main.findViewById(R.id.news_detail_hdr_title)).length() > 0, 20000);
		assertEquals("Fahrplanwechsel im Dezember", ((TextView) main.findViewById(R.id.news_detail_hdr_title)).getText().toString());
	}

	@Test
	public void tickerMessageNotificationOpensTheLiveTicker() throws Exception {
		AppHost.firstRun();
		Notification n = push("TICKER", "202", "Live-Ticker", "Linie 60: Umleitung");
		Activity main = AppHost.start(shadowOf(n.contentIntent).getSavedIntent());
		ListView list = main.findViewById(R.id.listview);
		AppHost.idleUntil(() -> list.isShown() && list.getChildCount() > 0, 20000);
		assertTrue(top(main, R.id.tickerIncludeItem) instanceof LiveTickerFragment);
		// An empty message means no alert is showing, so the ticker message led to no error
		// dialog.
		assertEquals("", alertMessage());
		// The row at position 1 must carry the selected background and the row at position 0 the
		// normal selector.
		assertEquals(R.drawable.selected_custom_button, shadowOf(list.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.selector_custombutton, shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void newsMessageForARemovedItemLeadsBackToTheNewsList() throws Exception {
		AppHost.firstRun();
		// Id 99 leads to the not-found alert instead of a detail screen.
		Notification n = push("NEWS", "99", "Neue Meldung", "Nicht mehr da");
		Activity main = AppHost.start(shadowOf(n.contentIntent).getSavedIntent());
		AppHost.idleUntil(() -> alertMessage().startsWith("Die angefragte News konnte leider nicht mehr gefunden werden"), 20000);
		// The neutral button of that alert leads to the news list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Waiting for list rows as well as the fragment type ensures the list has loaded before it
		// is checked.
		AppHost.idleUntil(() -> top(main, R.id.newsIncludeItem) instanceof NewsListFragment
				&& ((ListView) top(main, R.id.newsIncludeItem).getView().findViewById(R.id.infoList)).getChildCount() > 0, 20000);
		Fragment list = top(main, R.id.newsIncludeItem);
		assertTrue(list.getView().isShown());

		main.onBackPressed();
		// Back must replace the list fragment with another NewsListFragment instance, not close
		// the activity.
		AppHost.idleUntil(() -> top(main, R.id.newsIncludeItem) != list, 5000);
		assertTrue(top(main, R.id.newsIncludeItem) instanceof NewsListFragment);
		assertTrue(top(main, R.id.newsIncludeItem).getView().isShown());
		assertFalse(main.isFinishing());
	}
}
