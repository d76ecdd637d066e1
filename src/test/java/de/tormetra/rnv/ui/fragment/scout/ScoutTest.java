/*
 * Robolectric tests of the scout report forms: vehicle, station, punctuality, information and
 * other. FORMS gives each form's view ids with 0 for a field it lacks, and MESSAGES gives the
 * first message group and entry the backend serves for the first four forms, indexed the same way.
 * Each test reaches the scout tab through scoutTab or scoutApp, opens a form with open, fills it
 * through pick and the message tree, and reads the mail chooser with sentMail. settle advances the
 * main looper after each click so dialogs and fragment changes take effect. Further tests cover
 * empty forms, photos from gallery and camera across pause and recreation, input saved per form,
 * and the one-time hint.
 */
package de.tormetra.rnv.ui.fragment.scout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.ui.TabBarActivity;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ScoutTest {
	/**
	 * Shared by every test; realClock resets its clock after each.
	 */
	private static BackendServer backend;

	/** Per form: open button, line, station, message, direction, vehicle number, free text, send. */
	private static final int[][] FORMS = {
		{R.id.btn_rnv_scout_vehicle, R.id.scoutvehicle_button_line, 0, R.id.scoutvehicle_button_message,
			R.id.scoutvehicle_edit_direction, R.id.scoutvehicle_edit_vehicleno, R.id.scoutvehicle_edit_freetext, R.id.scoutvehicle_button_submit},
		{R.id.btn_rnv_scout_station, 0, R.id.station, R.id.scout_message_text,
			R.id.station_direction_edit, 0, R.id.station_freetext_edit, R.id.station_submit},
		{R.id.btn_rnv_scout_punctuality, R.id.punctuality_line_edit, R.id.punctuality_station_edit, R.id.scout_message_text,
			R.id.punctuality_direction_edit, 0, R.id.punctuality_freetext_edit, R.id.punctuality_submit},
		{R.id.btn_rnv_scout_info, R.id.btn_scout_information_line, R.id.btn_scout_information_station, R.id.btn_scout_information_message,
			0, R.id.edit_scout_vehicle_number, R.id.edit_scout_free_text, R.id.btn_scout_information_send},
		{R.id.btn_rnv_scout_other, 0, 0, 0, 0, 0, R.id.edit_other_text, R.id.btn_other_send}};
	/** The first message group and its first entry the stand-in serves for each form. */
	private static final String[][] MESSAGES = {{"Fahrzeug verschmutzt", "Sitze"}, {"Haltestelle verschmutzt", "Wartehalle"},
		{"Fahrt verspätet", "bis 5 Minuten"}, {"Fahrplanauskunft falsch", "App"}};

	@BeforeClass
	public static void backend() throws Exception {
		backend = AppHost.startBackend();
	}

	@After
	public void realClock() {
		// Undoes the fixed clock from formsLoadFromStandInAndDatabaseAndSendMail.
		backend.setClock(Clock.systemDefaultZone());
	}

	@Test
	public void formsLoadFromStandInAndDatabaseAndSendMail() throws Exception {
		Instant serverNow = Instant.parse("2030-01-02T03:04:00Z");
		// The backend reports this fixed instant as its time.
		backend.setClock(Clock.fixed(serverNow, ZoneId.systemDefault()));
		// Formatted in the JVM's default zone, the form the mail body is expected to use.
		String serverTime = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date.from(serverNow));
		TabBarActivity main = scoutTab();
		// f indexes FORMS and MESSAGES together; the "other" form at index 4 has no message
		// button, so MESSAGES is never read for it.
		for (int f = 0; f < FORMS.length; f++) {
			int[] ids = FORMS[f];
			View form = open(main, ids[0]);
			if (ids[2] != 0) {
				form.findViewById(ids[2]).performClick();
				// The station picker holds 12 entries; Paradeplatz is picked.
				assertEquals(12, pick("Paradeplatz"));
			}
			if (ids[1] != 0) {
				form.findViewById(ids[1]).performClick();
				// all lines, or those serving the station and "Sonstige"
				assertEquals(ids[2] == 0 ? 6 : 3, pick("4"));
			}
			// The message tree is a dialog; clicking group 0 expands it, so child 1 is that
			// group's first entry.
			if (ids[3] != 0) {
				form.findViewById(ids[3]).performClick();
				settle();
				ExpandableListView tree = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list_items);
				assertTrue(AppHost.texts(tree).startsWith(MESSAGES[f][0] + "\n"));
				tree.getChildAt(0).performClick();
				settle();
				tree.getChildAt(1).performClick();
			}
			// Direction and vehicle number, where a form has them, get the same text.
			for (int edit : new int[] {ids[4], ids[5]}) {
				if (edit != 0) {
					((TextView) form.findViewById(edit)).setText("Hauptbahnhof");
				}
			}
			((TextView) form.findViewById(ids[6])).setText("Bitte prüfen.");
			form.findViewById(ids[7]).performClick();
			Intent mail = sentMail();
			// The chooser's SEND intent goes to the address from the scout_address resource.
			assertEquals(main.getString(R.string.scout_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			String text = mail.getStringExtra(Intent.EXTRA_TEXT);
			// The free text is the last part of the body.
			assertTrue(text, text.endsWith("Bitte prüfen."));
			if (ids[3] != 0) {
				// The chosen entry appears after its label in the body and in the subject.
				assertTrue(text, text.contains(main.getString(R.string.scout_mailbody_message) + MESSAGES[f][1]));
				assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(MESSAGES[f][1]));
			}
			if (ids[1] != 0) {
				// Each labelled body line ends with a newline, so "4\n" cannot match a longer line
				// number.
				assertTrue(text, text.contains(main.getString(R.string.scout_mailbody_line_number) + "4\n"));
			}
			if (ids[2] != 0) {
				assertTrue(text, text.contains(main.getString(R.string.scout_mailbody_station) + "Paradeplatz\n"));
			}
			if (f == 0 || f == 2) {
				// vehicle and punctuality reports carry the server's time
				assertTrue(text, text.contains(main.getString(R.string.scout_mailbody_time) + serverTime + "\n"));
			}
			if (f == 0) {
				// a time the user picks replaces the server's
				form.findViewById(R.id.scoutvehicle_button_date).performClick();
				AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
				((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2031, 4, 6);
				((TimePicker) picker.findViewById(R.id.timePicker)).setHour(7);
				((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(8);
				// Confirming the picker sets the form's time; the form is then sent again.
				picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				settle();
				form.findViewById(ids[7]).performClick();
				text = sentMail().getStringExtra(Intent.EXTRA_TEXT);
				assertTrue(text, text.contains(main.getString(R.string.scout_mailbody_time) + "06.05.2031 07:08\n"));
			}
			// leaving the filled form asks first
			main.onBackPressed();
			// A filled form asks before closing; confirming returns to the scout start screen.
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.scout_close_screen), shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			assertEquals(ScoutMain.class, top(main).getClass());
		}
	}

	@Test
	public void emptyFormGetsMessageAndIsNotSent() throws Exception {
		TabBarActivity main = scoutTab();
		// Each form is sent empty: a dialog with scout_infill_fields appears and no activity is
		// started.
		for (int[] ids : FORMS) {
			View form = open(main, ids[0]);
			form.findViewById(ids[7]).performClick();
			settle();
			assertEquals(main.getString(R.string.scout_infill_fields), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			ShadowDialog.getLatestDialog().dismiss();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// The scout tab icon leads back to the start screen, so the next form can be opened.
			main.findViewById(R.id.scoutIconIncludeItem).performClick(); // back to the scout start screen
			settle();
		}
		// an untouched form closes without asking
		View form = open(main, R.id.btn_rnv_scout_station);
		// The latest dialog before back; if it is still the latest afterwards, closing showed no
		// dialog.
		Dialog last = ShadowDialog.getLatestDialog();
		main.onBackPressed();
		settle();
		assertEquals(last, ShadowDialog.getLatestDialog());
		assertEquals(ScoutMain.class, top(main).getClass());
	}

	@Test
	public void photoFromGalleryAndCameraIsAttached() throws Exception {
		ActivityController<TabBarActivity> app = scoutApp();
		TabBarActivity main = app.get();
		View form = open(main, R.id.btn_rnv_scout_other);
		View preview = form.findViewById(R.id.message_photo_preview_wrapper);

		form.findViewById(R.id.btn_other_gallery).performClick();
		// The gallery request is a chooser wrapping a GET_CONTENT intent for any image type.
		IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File picked = png(new File(main.getCacheDir(), "picked.png"));
		// The file written below is returned as the picked image.
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		assertEquals(View.VISIBLE, preview.getVisibility());

		form.findViewById(R.id.btn_other_camera).performClick();
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes to the EXTRA_OUTPUT uri; the test writes a PNG there in its place.
		Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(new File(target.getPath()));
		app.pause().stop(); // the camera covers the main screen
		app.restart();
		// The result arrives between restart and resume, as when the camera activity closes.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		app.resume();
		settle();
		assertSame(form, top(main).getView()); // the open form got the picture, no second copy opened
		assertEquals(View.VISIBLE, preview.getVisibility());

		((TextView) form.findViewById(R.id.edit_other_text)).setText("Foto anbei.");
		form.findViewById(R.id.btn_other_send).performClick();
		// The mail attaches the camera's target uri as its stream.
		assertEquals(target, sentMail().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cameraPictureReachesFormAfterMainScreenWasRecreated() throws Exception {
		ActivityController<TabBarActivity> app = scoutApp();
		View form = open(app.get(), R.id.btn_rnv_scout_other);
		((TextView) form.findViewById(R.id.edit_other_text)).setText("Foto anbei.");
		form.findViewById(R.id.btn_other_camera).performClick();
		IntentForResult camera = shadowOf(app.get()).getNextStartedActivityForResult();
		Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(new File(target.getPath()));
		// the system reclaims the main screen while the camera runs; the result goes to the new one
		app.pause().stop().recreate().restart();
		TabBarActivity main = app.get();
		// Delivered with the original request code, as the system would do for the new activity.
		shadowOf(main).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		app.resume();
		settle();
		// After resume the restored scout frame shows the other form again, and its send button
		// attaches the camera file.
		assertEquals(ScoutOther.class, top(main).getClass());
		top(main).getView().findViewById(R.id.btn_other_send).performClick();
		assertEquals(target, sentMail().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void informationAndPunctualityKeepTheirOwnInput() throws Exception {
		TabBarActivity main = scoutTab();
		// Punctuality and information forms get different stations so a shared key would show.
		int[][] forms = {FORMS[2], FORMS[3]};
		String[] stations = {"Paradeplatz", "Marktplatz"};
		for (int i = 0; i < 2; i++) {
			View form = open(main, forms[i][0]);
			form.findViewById(forms[i][2]).performClick();
			pick(stations[i]);
			// The two forms use different gallery button ids.
			form.findViewById(forms[i][0] == R.id.btn_rnv_scout_info ? R.id.btn_scout_from_gallery : R.id.gallery_button).performClick();
			// Takes the gallery request off the queue; no result is ever returned for it.
			shadowOf(main).getNextStartedActivityForResult();
			main.onBackPressed();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		}
		// each form's input, saved when the picture was requested, stays apart from the other's
		android.content.SharedPreferences saved = main.getSharedPreferences("scout.prefs", Context.MODE_PRIVATE);
		// Separate keys in scout.prefs hold each form's station.
		assertEquals("Paradeplatz", saved.getString("punctualityStation", null));
		assertEquals("Marktplatz", saved.getString("informationStation", null));
	}

	@Test
	public void hintShowsOnce() throws Exception {
		// No hint flag is set here, so the first visit to the scout tab shows the hint.
		TabBarActivity main = (TabBarActivity) AppHost.firstRun();
		main.findViewById(R.id.scoutIconIncludeItem).performClick();
		settle();
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_scout_hint), shadowOf(hint).getMessage().toString());
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		open(main, R.id.btn_rnv_scout_vehicle);
		// Leaving and returning to the scout tab must show no new dialog.
		main.findViewById(R.id.departureIconIncludeItem).performClick();
		main.findViewById(R.id.scoutIconIncludeItem).performClick();
		settle();
		assertEquals(hint, ShadowDialog.getLatestDialog());
		// Confirming the hint stores scoutHint as true.
		assertTrue(main.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE).getBoolean("scoutHint", false));
	}

	/** The main screen on the scout tab, its hint confirmed. */
	private static TabBarActivity scoutTab() throws Exception {
		TabBarActivity main = (TabBarActivity) AppHost.firstRun();
		// commit writes the flag synchronously, before the tab is opened, so the hint dialog never
		// appears.
		main.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE).edit().putBoolean("scoutHint", true).commit();
		main.findViewById(R.id.scoutIconIncludeItem).performClick();
		settle();
		return main;
	}

	/** Like scoutTab, with the controller that drives the main screen's lifecycle. */
	private static ActivityController<TabBarActivity> scoutApp() throws Exception {
		// A second activity built from the same intent; scoutTab is called here for the hint flag
		// it writes.
		ActivityController<TabBarActivity> app = Robolectric.buildActivity(TabBarActivity.class, scoutTab().getIntent()).setup();
		app.get().findViewById(R.id.scoutIconIncludeItem).performClick();
		settle();
		return app;
	}

	/** Opens a form from the scout start screen and waits for its message tree. */
	private static View open(TabBarActivity main, int button) {
		// The button lives on the start screen in the scout frame; after settle the new form is
		// the frame's top view.
		top(main).getView().findViewById(button).performClick();
		settle();
		View form = top(main).getView();
		View messages = form.findViewById(R.id.scout_button_wrapper);
		// Forms without scout_button_wrapper do not wait; the others wait up to 10000 ms until the
		// message tree's buttons are visible.
		AppHost.idleUntil(() -> messages == null || messages.getVisibility() == View.VISIBLE, 10000);
		return form;
	}

	/** Picks the entry with the text in the open station or line picker; returns the number of entries. */
	private static int pick(String text) {
		settle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list_items);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Line entries match on their ID, station entries on the second column of their
			// String[].
			if (text.equals(item instanceof Line ? ((Line) item).getID() : ((String[]) item)[1])) {
				// performItemClick needs a row view; one is built fresh from the adapter for that
				// position.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				settle();
				// The entry count is read after the pick, from the same adapter.
				return list.getAdapter().getCount();
			}
		}
		// An absent entry fails the test with the text searched for.
		throw new AssertionError(text);
	}

	/** The SEND intent inside the chooser the app started. */
	private static Intent sentMail() {
		settle();
		// Read from the application's queue of started activities, which holds the chooser the app
		// started.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private static File png(File file) throws Exception {
		// The camera target's directory may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 40 by 30 bitmap is enough for a valid PNG.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static Fragment top(TabBarActivity main) {
		// The fragment shown in the scout tab's frame: the start screen or an open form.
		return main.getSupportFragmentManager().findFragmentById(R.id.scoutIncludeItem);
	}

	private static void settle() {
		// Advances the main looper by 100 ms, running due tasks and short delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
