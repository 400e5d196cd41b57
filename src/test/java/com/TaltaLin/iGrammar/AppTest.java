/*
 * Base for the app's Robolectric tests. Before each test it copies the stub server's data into a
 * fresh temporary folder, starts the server on that copy and gives the telephony service a fixed
 * device id; after each test it stops the server. Subclasses drive activities through helpers that
 * run the main looper, poll for background answers, find buttons by label and click dialog
 * buttons. Along the way they check that each pressed button is fully on screen.
 */
package com.TaltaLin.iGrammar;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.AppServer;

/** Runs the server stand-in on a copy of its data, and waits for the app's answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Fixed device id the app reads from TelephonyManager; ScreensTest expects it in the feedback
	 * page address.
	 */
	static final String IMEI = "860000000000001";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File data;
	AppServer server;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder();
		// A per-test copy lets one test rewrite release.json without changing stubs/data for the
		// others.
		for (String name : new String[] { "release.json", "questions.json" }) {
			Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
		}
		server = new AppServer(data);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs every task posted to the main looper so far, so UI work handed back from other
		// threads takes effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper before
	 * each check so posted results can satisfy the condition. Fails the test if the condition
	 * never holds.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("no answer in time");
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the screen's button that has no id, found by its label; it must show whole. */
	static void press(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text holds the label; with no match, get(0) throws and the
		// test ends.
		assertWhole(activity, (TextView) found.get(0));
		found.get(0).performClick();
	}

	/** The button is shown whole inside the window. */
	static void assertWhole(Activity activity, TextView button) {
		View window = activity.getWindow().getDecorView();
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// Fails unless the view is shown, has width, and both its top-left corner and far edges
		// lie within the decor view. For example, a 100 px wide button at x 300 in a 360 px window
		// fails because 400 > 360. The message gives the text, position and size.
		assertTrue(button.getText() + " at " + at[0] + "," + at[1] + " " + button.getWidth() + "x" + button.getHeight(),
				button.isShown() && at[0] >= 0 && at[1] >= 0 && button.getWidth() > 0
						&& at[0] + button.getWidth() <= window.getWidth() && at[1] + button.getHeight() <= window.getHeight());
	}

	static AlertDialog dialog() {
		// The most recent AlertDialog created, whether or not it is still showing.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles so that work posted by the click handler runs before the caller checks the result.
		idle();
	}
}
