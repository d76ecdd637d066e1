/*
 * Robolectric tests of departure alarms set from a board row. Each alarm is stored in preferences
 * and scheduled with the AlarmManager at its departure time minus the lead time, which is 5
 * minutes unless changed. The tray edits that lead time and cancels alarms. Firing the pending
 * intent refetches the departure, posts a notification and starts a hint activity. After each
 * change the earliest stored alarm is the one checked as armed. The helpers read the stored list
 * back from preferences and the scheduled alarms from the shadow AlarmManager.
 */
package de.tormetra.rnv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.ixrolor.baselib.logic.BaseApp;
import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.util.db.FavoriteDBHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // the board shows departures far enough ahead for an alarm
public class AlarmTest {

	@BeforeClass
	public static void backend() throws Exception {
		AppHost.startBackend();
	}

	@Test
	public void alarmFromBoardFiresWithDelay() throws Exception {
		TabBarActivity main = board();
		List<View> icons = alarmIcons(main);
		icons.get(icons.size() - 1).performClick(); // the latest shown, so a longer lead time still fits
		assertEquals(main.getString(R.string.text_alarm_set), ShadowToast.getTextOfLatestToast());
		View tray = top(main).getView();
		assertEquals("1", ((TextView) tray.findViewById(R.id.alarm_counter)).getText().toString());
		assertEquals(1, ((LinearLayout) tray.findViewById(R.id.alarm_list)).getChildCount());
		RNVAlarm.AlarmDeparture stored = alarms().get(0);
		// With the default lead time of 5 minutes the trigger is 300000 ms before departure, e.g.
		// a 10:00 departure triggers at 9:55.
		assertEquals(stored.getWhen() - 5 * 60000, scheduled().get(0).getTriggerAtMs());

		// the tray edits the lead time; the armed alarm moves with it
		((View) tray.findViewById(R.id.alarm_counter).getParent()).performClick();
		EditText lead = tray.findViewById(R.id.approach_time_text);
		lead.setText("10");
		// The Done action commits the field: the value is saved under alarmApproachTime and the
		// armed alarm moves to 600000 ms before departure.
		lead.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals(10, main.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE).getInt("alarmApproachTime", 5));
		assertEquals(stored.getWhen() - 10 * 60000, scheduled().get(0).getTriggerAtMs());
		// an invalid value is refused and the field returns to the stored 10, which closing keeps
		View handle = (View) tray.findViewById(R.id.alarm_counter).getParent();
		handle.performClick();
		settle();
		lead.setText("abc");
		lead.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A non-numeric value raises a dialog; once it is dismissed the field shows the stored
		// value again.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("10", lead.getText().toString());
		lead.onEditorAction(EditorInfo.IME_ACTION_NEXT); // keyboard's Next: no key event
		handle.performClick();
		settle();
		// Closing the tray after the Next action leaves the saved lead time at 10.
		assertEquals(10, main.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE).getInt("alarmApproachTime", 5));

		// at alarm time the stand-in is asked again for the departure
		scheduled().get(0).operation.send();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The departure is fetched again before the notification is posted, so the test polls for
		// up to 10000 ms.
		AppHost.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		String delay = stored.getDeparture().getDelay();
		// No delay, an empty one or "+0" gives empty content text; "+1" uses the one-minute
		// string; any other delay, e.g. "+3", is formatted into the general delay string.
		String expected = delay == null || delay.isEmpty() || delay.equals("+0") ? ""
				: main.getString(delay.equals("+1") ? R.string.text_alarm_notification_delay_one_minute : R.string.text_alarm_notification_delay, delay);
		String info = main.getString(R.string.text_alarm_departure, stored.getDeparture().getTime(), stored.getDeparture().getLineLabel(), "Paradeplatz");
		assertEquals(info, shadowOf(n).getContentTitle().toString());
		assertEquals(expected, shadowOf(n).getContentText().toString());
		// Firing removes the alarm from the stored list.
		assertEquals(0, alarms().size());

		Intent hint = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The same title and delay text travel as the "info" and "delay" extras of the started
		// activity.
		assertEquals(info + "\n" + expected, hint.getStringExtra("info") + "\n" + hint.getStringExtra("delay"));
		AppHost.start(hint);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the dialog's negative button, AppHost.follow waits up to 2000 ms for the main
		// screen, which must show the board of the alarm's station.
		TabBarActivity opened = (TabBarActivity) AppHost.follow(2000);
		settle();
		Fragment board = top(opened);
		assertEquals("2451", board.getArguments().getString("station_id"));
		assertNotNull(board.getView().findViewById(R.id.recyclerViewJourneyAdapter));
	}

	@Test
	public void cancellingRemovesAlarmFromListAndSystem() throws Exception {
		TabBarActivity main = board();
		// the latest two shown: an icon near the lead-time cutoff hides on a rebind as minutes pass
		List<View> icons = alarmIcons(main);
		// alarmIcons lists visible icons from top to bottom, so these are the last two rows with
		// an icon.
		View first = icons.get(icons.size() - 2);
		View second = icons.get(icons.size() - 1);
		first.performClick();
		second.performClick();
		assertEquals(2, alarms().size());
		assertEquals(alarms().get(0).getWhen() - 5 * 60000, scheduled().get(0).getTriggerAtMs());

		// the earlier alarm is cancelled in the tray, so the later one is armed
		View tray = top(main).getView();
		LinearLayout list = tray.findViewById(R.id.alarm_list);
		// Row 0 of the tray is the earlier alarm; its icon cancels it.
		list.getChildAt(0).findViewById(R.id.icon).performClick();
		settle();
		assertEquals(main.getString(R.string.text_alarm_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(1, alarms().size());
		assertEquals("1", ((TextView) top(main).getView().findViewById(R.id.alarm_counter)).getText().toString());
		// Exactly one alarm stays scheduled, now for the later departure.
		assertEquals(1, scheduled().size());
		assertEquals(alarms().get(0).getWhen() - 5 * 60000, scheduled().get(0).getTriggerAtMs());
		// the board reloads and shows only the remaining alarm as set
		AppHost.idleUntil(() -> setIcons(main).size() == 1, 10000);

		// its icon on the board
		setIcons(main).get(0).performClick();
		settle();
		assertEquals(0, alarms().size());
		assertEquals(0, scheduled().size());
	}

	@Test
	public void alarmListKeepsOrderAndAnyText() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Tomorrow's date, in the dd.MM.yyyy form the departure time uses, keeps both alarms in
		// the future; 86400000 ms is one day.
		String tomorrow = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
		RNVAlarm alarm = new RNVAlarm();
		// Notes containing '#', commas and quotes check that the stored text survives intact; the
		// 10:00 alarm is added before the 09:00 one.
		alarm.setAlarm(ctx, "2451", "Paradeplatz", departure(tomorrow + " 10:00", "Hinweis #1, \"Ersatz\""));
		alarm.setAlarm(ctx, "2451", "Paradeplatz", departure(tomorrow + " 09:00", "a#b#c"));
		List<RNVAlarm.AlarmDeparture> list = alarms();
		// The stored list is ordered by time, not by insertion, so the 09:00 alarm comes first and
		// is the one armed.
		assertEquals("a#b#c", list.get(0).getDeparture().getStatusNote());
		assertEquals("Hinweis #1, \"Ersatz\"", list.get(1).getDeparture().getStatusNote());
		assertEquals(list.get(0).getWhen() - 5 * 60000, scheduled().get(0).getTriggerAtMs());
		assertEquals(true, alarm.isAlarm(ctx, "2451", "Paradeplatz", list.get(1).getDeparture()));
	}

	private static Departure departure(String time, String note) throws Exception {
		// Every field is fixed except the time and the status note.
		return new Departure(new JSONObject().put("time", time).put("direction", "Hauptbahnhof").put("tourId", "4-0-1-1")
				.put("kindOfTour", "454SOLL").put("positionInTour", "2").put("lineId", "4").put("lineLabel", "4")
				.put("differenceTime", "60").put("foreignLine", "false").put("newsAvailable", "false").put("statusNote", note));
	}

	/** The main screen showing Paradeplatz's board, opened from the favourites. */
	private static TabBarActivity board() throws Exception {
		TabBarActivity main = (TabBarActivity) AppHost.firstRun();
		new FavoriteDBHelper(main).addFavoriteEntry("2451");
		main.findViewById(R.id.top50IconIncludeItem).performClick();
		settle();
		((ListView) main.findViewById(R.id.dragDrop_listview)).getChildAt(0).findViewById(R.id.clicklayout).performClick();
		// Waits until at least two visible alarm icons exist, since the tests pick the last one or
		// two.
		AppHost.idleUntil(() -> alarmIcons(main).size() > 1, 10000);
		return main;
	}

	private static List<View> alarmIcons(TabBarActivity main) {
		// Settling first lets the board rebind; rows whose layout lacks an alarm icon, or whose
		// icon is hidden, are skipped.
		settle();
		RecyclerView rows = top(main).getView().findViewById(R.id.recyclerViewJourneyAdapter);
		List<View> icons = new java.util.ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View icon = rows.getChildAt(i).findViewById(R.id.imageAlarmIcon);
			if (icon != null && icon.getVisibility() == View.VISIBLE) {
				icons.add(icon);
			}
		}
		return icons;
	}

	private static List<View> setIcons(TabBarActivity main) {
		List<View> set = alarmIcons(main);
		// Keeps only icons drawn from alarm_selected, which the board shows for alarms already
		// set.
		set.removeIf(v -> shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() != R.drawable.alarm_selected);
		return set;
	}

	private static List<RNVAlarm.AlarmDeparture> alarms() {
		List<RNVAlarm.AlarmDeparture> list = new java.util.ArrayList<>();
		List<String> stored = BaseApp.getInstance().getPrefUtility().getStringArrayFromPreferences("ixrolor_prefs", "listOfAlarms");
		for (String s : stored) {
			// Each stored string has two '#'-separated prefixes before the JSON, and the substring
			// starts after the second '#'. For example, "x#y#{...}" gives "{...}", so a '#' inside
			// the JSON, such as in the note "a#b#c", is left intact.
			list.add(new Gson().fromJson(s.substring(s.indexOf('#', s.indexOf('#') + 1) + 1), RNVAlarm.AlarmDeparture.class));
		}
		return list;
	}

	private static List<ScheduledAlarm> scheduled() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).getScheduledAlarms();
	}

	private static Fragment top(TabBarActivity main) {
		// The departures tab's container, which holds the board and its alarm tray.
		return main.getSupportFragmentManager().findFragmentById(R.id.departureIncludeItem);
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
