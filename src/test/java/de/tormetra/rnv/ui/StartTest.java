/*
 * Robolectric tests for the app's start sequence: splash, terms screen, and what accepting or
 * aborting stores. Each test launches the splash through AppHost, captures the next activity
 * intent it starts, then starts that activity and clicks its buttons. The answer is read back from
 * the internal file agbs.dat, whose content decides whether the next launch shows the terms again
 * or goes straight to configuration.
 */
package de.tormetra.rnv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;
import de.tormetra.tafdroid.file.InternalFile;

/** The app's start: splash, terms (AGB), accept or abort. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void backend() throws Exception {
		// Started once for the class; the returned server is not kept because no test here queries
		// it.
		AppHost.startBackend();
	}

	/** Launches the app and returns the intent the splash starts. */
	private static Intent splashNext() {
		Activity splash = AppHost.launch();
		assertTrue(splash instanceof WelcomeScreen);
		assertTrue(AppHost.texts(splash.getWindow().getDecorView()).contains(splash.getString(R.string.app_name)));
		return nextStarted();
	}

	private static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, because
		// getNextStartedActivity removes the intent it returns, so the non-null result must be
		// saved from the same call.
		AppHost.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	private static String agbs() throws Exception {
		return new InternalFile(RuntimeEnvironment.getApplication()).readFile("agbs.dat");
	}

	@Test
	public void firstStartShowsSplashThenTerms() {
		Intent next = splashNext();
		assertEquals(AGBScreen.class.getName(), next.getComponent().getClassName());
		Activity terms = AppHost.start(next);
		String shown = AppHost.texts(terms.getWindow().getDecorView());
		assertTrue(shown, shown.contains(terms.getString(R.string.agb_text)));
		assertTrue(shown.contains(terms.getString(R.string.agb_accept)));
	}

	@Test
	public void acceptOpensConfigurationAndIsNotAskedAgain() throws Exception {
		Activity terms = AppHost.start(splashNext());
		terms.findViewById(R.id.layout_accept_button).performClick();
		assertEquals("true", agbs());
		assertEquals(Configuration.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(terms.isFinishing());

		// A fresh launch now skips the terms because agbs.dat holds "true".
		assertEquals(Configuration.class.getName(), splashNext().getComponent().getClassName());
	}

	@Test
	public void abortClosesAndAsksAgain() throws Exception {
		Activity terms = AppHost.start(splashNext());
		terms.findViewById(R.id.layout_abort_button).performClick();
		assertTrue(terms.isFinishing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Any content other than "true" counts as not accepted, so the check holds whether abort
		// writes the file or not.
		assertFalse("true".equals(agbs()));

		assertEquals(AGBScreen.class.getName(), splashNext().getComponent().getClassName());
	}
}
