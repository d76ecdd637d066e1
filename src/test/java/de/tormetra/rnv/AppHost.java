package de.tormetra.rnv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.widget2.StationApi;
import com.example.p83.BusStopActivity;
import com.example.p83.StopFilterAdapter;
import com.example.p83.StopListAdapter;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import de.ixrolor.baselib.logic.BaseApp;
import de.ixrolor.baselib.util.BasePreferencesUtility;
import de.tormetra.rnv.ui.fragment.departure.DepartureStationsFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.db.DBHelper;
import de.tormetra.rnv.widget.ScreenStatusReceiver;
import de.tormetra.rnv.widget.ScreenStatusReceiverSmall;
import de.tormetra.rnv.widget.ui.WidgetStationSelector;
import de.tormetra.tafdroid.file.InternalFile;
import standin.backend.BackendServer;

/**
 * Test host: starts the backend stand-in on this machine and points the app's server setting at it
 * (call {@link #startBackend()} from @BeforeClass, before the application is created), launches
 * activities the way a launcher does and runs the main looper while the app works.
 */
public final class AppHost {
	private static BackendServer backend;
	private static final Map<String, ServiceController<?>> services = new HashMap<>();
	private static Object servicesOf;

	private AppHost() {
	}

	/**
	 * Gives the next application the statics of a new process: Robolectric keeps the app's classes
	 * loaded from test to test, so whatever the last test's process left in them (the database
	 * handle and preference helper bound to its dead context, the event bus with its fragments'
	 * subscribers, singletons, cached lists) is reset to what class loading gives.
	 */
	public static void newProcess() {
		Object[][] fresh = {{DBHelper.class, "instance", null}, {DBHelper.class, "myDB", null},
				{BasePreferencesUtility.class, "instance", null}, {BaseApp.class, "instance", null},
				{BaseApp.class, "sharedPrefsUtility", null}, {DIObjectTree.class, "instance", null},
				{RESTUtil.class, "basisUrl", null},
				{ScreenStatusReceiver.class, "screenOn", true}, {ScreenStatusReceiverSmall.class, "screenOn", true},
				{DepartureStationsFragment.class, "sideIndexX", 0f}, {DepartureStationsFragment.class, "sideIndexY", 0f},
				{WidgetStationSelector.class, "sideIndexX", 0f}, {WidgetStationSelector.class, "sideIndexY", 0f},
				{GoogleCloudMessaging.class, "instance", null}, {StationApi.class, "tokenExpiry", null},
				{StationApi.class, "accessToken", null}, {BusStopActivity.class, "currentStation", null},
				{StopListAdapter.class, "filteredStations", new ArrayList<>()},
				{StopListAdapter.class, "filteredPlatforms", new ArrayList<>()},
				{StopFilterAdapter.class, "visibleItems", new ArrayList<>()},
				{StopFilterAdapter.class, "selectedNames", new ArrayList<>()}};
		for (Object[] f : fresh) {
			ReflectionHelpers.setStaticField((Class<?>) f[0], (String) f[1], f[2]);
		}
		for (String list : new String[] {"stations", "vrnStations", "lines", "lineData", "selectedLines", "selectedPlatforms"}) {
			ReflectionHelpers.<Collection<?>>getStaticField(BusStopActivity.class, list).clear();
		}
	}

	/** Robolectric calls this plugin before it creates each test's application (META-INF/services). */
	public static final class NewProcess implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			newProcess();
		}
	}

	public static synchronized BackendServer startBackend() throws IOException {
		if (backend == null) {
			backend = BackendServer.start(0);
		}
		System.setProperty("rnv.serverURL", backend.url());
		return backend;
	}

	/**
	 * The state after a first start: terms accepted and the stand-in's data loaded by the app's own
	 * Configuration screen, whose result dialog is confirmed. Returns the activity that follows (the
	 * main screen).
	 */
	public static Activity firstRun() throws IOException {
		new InternalFile(RuntimeEnvironment.getApplication()).writeFile("agbs.dat", "true");
		start(new Intent(RuntimeEnvironment.getApplication(), de.tormetra.rnv.ui.Configuration.class));
		idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return follow(10000);
	}

	/** Runs the main looper until cond holds; fails after timeoutMs. */
	public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the manifest's launcher activity. */
	public static Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/** Waits for the next activity the app starts and starts it. */
	public static Activity follow(long timeoutMs) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				timeoutMs);
		return start(next[0]);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the services the app started or stopped, as the system would: one live instance per
	 * class gets onStartCommand for each start and is destroyed when stopped or after stopSelf.
	 */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		if (servicesOf != app) {
			services.clear();
			servicesOf = app;
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<?> live = services.remove(intent.getComponent().getClassName());
			if (live != null) {
				live.destroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<?> live = services.get(name);
			try {
				if (live == null) {
					live = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					services.put(name, live);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			live.withIntent(intent).startCommand(0, 1);
			if (shadowOf(live.get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
	}

	/**
	 * In the open line selection dialog (SelectLinesDialog): unticks "all lines", ticks the given
	 * line ids and submits.
	 */
	public static void chooseLines(String... lines) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		android.widget.CheckBox all = dialog.findViewById(R.id.allEntryFilterCheckBox);
		if (all.isChecked()) {
			all.performClick();
		}
		android.widget.ListView list = dialog.findViewById(R.id.lineFilterListView);
		idleUntil(() -> list.getChildCount() > 0, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			android.widget.CheckBox box = list.getChildAt(i).findViewById(R.id.checkBox);
			if (java.util.Arrays.asList(lines).contains(box.getText().toString()) != box.isChecked()) {
				box.performClick();
			}
		}
		dialog.findViewById(R.id.submitFilterButton).performClick();
		idleUntil(() -> true, 0);
	}

	/** All texts shown in the view tree, depth first. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		dump(view, 0, out, true);
		return out.toString();
	}

	private static void dump(View view, int depth, StringBuilder out, boolean textsOnly) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (!textsOnly) {
			out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
			if (view.getId() > 0) {
				try {
					out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
				} catch (RuntimeException ignored) {
					// a view id that is no resource
				}
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(textsOnly ? "" : " \"").append(((TextView) view).getText()).append(textsOnly ? "\n" : "\"");
		}
		if (!textsOnly) {
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), depth + 1, out, textsOnly);
			}
		}
	}

	/** Writes the activity's view tree as text, and as a PNG where native graphics runs, under target/start. */
	public static void writeScreen(Activity activity, String name) throws IOException {
		File dir = new File(System.getProperty("start.dir", "target/start"));
		dir.mkdirs();
		View decor = activity.getWindow().getDecorView();
		StringBuilder tree = new StringBuilder(activity.getClass().getName()).append('\n');
		dump(decor, 0, tree, false);
		Files.write(new File(dir, name + ".txt").toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		}
	}
}
