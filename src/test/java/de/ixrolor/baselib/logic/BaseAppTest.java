/*
 * Tests of the application's start-up work through BaseApp. Before each test, the three preference
 * files and every internal file are deleted and the newInstallation flag is reset by reflection.
 * Each test then seeds the state it needs and calls onCreate again. Covered are the first start,
 * migration from a single-file preference layout, and keeping a pending payment activation.
 */
package de.ixrolor.baselib.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.RNVApp;
import de.tormetra.tafdroid.file.InternalFile;

/** The library's start-up state, as RNVApp's onCreate (through BaseApp) leaves it. */
@RunWith(RobolectricTestRunner.class)
public class BaseAppTest {

	private RNVApp app;

	@BeforeClass
	public static void backend() throws Exception {
		// Started once for the class, before any onCreate runs.
		AppHost.startBackend();
	}

	/**
	 * A fresh install: no prefs, no files, and the application's state as a new process has it (its
	 * onCreate already ran once for this test).
	 */
	@Before
	public void freshInstall() throws Exception {
		app = (RNVApp) RuntimeEnvironment.getApplication();
		// These are the three preference files start-up reads and writes.
		for (String name : new String[] {"ixrolor_prefs", "ixrolor_important", "ixrolor_statistics"}) {
			app.deleteSharedPreferences(name);
		}
		for (String file : app.fileList()) {
			app.deleteFile(file);
		}
		// newInstallation is private in BaseApp and is reached by name, so renaming it there makes
		// this throw NoSuchFieldException.
		Field newInstallation = BaseApp.class.getDeclaredField("newInstallation");
		newInstallation.setAccessible(true);
		newInstallation.set(app, false);
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	@Test
	public void firstStartMakesClientIdOnceAndWritesAgentAndDates() throws Exception {
		app.onCreate();
		String id = app.getClientID();
		// The id is 23 digits in all.
		assertTrue(id, id.matches("\\d{10}\\d{13}"));
		assertEquals(id, prefs("ixrolor_important").getString("ixrolor_client_id", null));
		// The id is kept twice: in the important preferences and in an internal file.
		assertEquals(id, new InternalFile(app).readFile("ixrolor_client_id"));
		String installed = app.getPrefUtility().getStringFromPreferences("install_date", null);
		assertNotNull(installed);
		assertNotNull(app.getPrefUtility().getStringFromPreferences("update_date", null));
		assertEquals("41", app.getPrefUtility().getStringFromPreferences("version_code", null));
		assertTrue(app.getUserAgent(), app.getUserAgent().startsWith("rnv Client Android v41_de.tormetra.rnv_4.1 "));

		// A second start must neither make a new id nor rewrite the install date.
		app.onCreate();
		assertEquals(id, app.getClientID());
		assertEquals(installed, app.getPrefUtility().getStringFromPreferences("install_date", null));
	}

	@Test
	public void updateFromOlderVersionMigratesPreferences() throws Exception {
		// what version 38 left: everything in one file, values untrimmed
		prefs("ixrolor_prefs").edit()
				.putString("ixrolor_client_id", " 12345678901234 ")
				.putString("version_code", "38")
				.putString("install_date", "1400000000000")
				.putString("region", " rnv ")
				.putString("login", "{}")
				.putInt("departureCounter", 7)
				.putInt("favCounter", 3)
				.commit();

		app.onCreate();
		// The stored id " 12345678901234 " is trimmed.
		assertEquals("12345678901234", app.getClientID());
		assertFalse(app.isNewInstallation());
		assertNotNull(app.getPrefUtility().getStringFromPreferences("update_date", null));
		assertEquals("41", app.getPrefUtility().getStringFromPreferences("version_code", null));

		SharedPreferences old = prefs("ixrolor_prefs");
		// region stays in the old file, trimmed, while login becomes an internal file.
		assertEquals("rnv", old.getString("region", null));
		assertEquals("{}", new InternalFile(app).readFile("login"));
		assertFalse(old.contains("login") || old.contains("departureCounter") || old.contains("install_date"));
		// The install date moves to the important file, and the counters move to statistics;
		// newsCounter, absent before, starts at 0.
		assertEquals("1400000000000", prefs("ixrolor_important").getString("install_date", null));
		assertEquals(7, prefs("ixrolor_statistics").getInt("departureCounter", -1));
		assertEquals(3, prefs("ixrolor_statistics").getInt("favCounter", -1));
		assertEquals(0, prefs("ixrolor_statistics").getInt("newsCounter", -1));
	}

	@Test
	public void restartWithAStoredLoginKeepsAPendingPaymentActivation() throws Exception {
		new InternalFile(app).writeFile("login", "{\"userID\": \"u1\"}");
		prefs("ixrolor_prefs").edit().putBoolean("paymentActivationPending", true).putString("paymentActivationCode", "4711").commit();

		// With a stored login, start-up leaves both payment activation values in place.
		app.onCreate();
		assertTrue(prefs("ixrolor_prefs").getBoolean("paymentActivationPending", false));
		assertEquals("4711", prefs("ixrolor_prefs").getString("paymentActivationCode", null));
	}
}
