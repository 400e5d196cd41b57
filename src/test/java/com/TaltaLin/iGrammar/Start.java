/*
 * Opens Land against the stub server's real data and prints the first screen to standard output.
 * It prints a greeting toast if one appears, the selector's title, the names in its level and type
 * spinners, the topics for every type after the first, and the two button labels. The server is
 * stopped even if a step fails.
 */
package com.TaltaLin.iGrammar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.Spinner;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AppServer;

/**
 * The app's start, not a test: runs the server stand-in and the launcher activity Land under
 * Robolectric, and prints what its opening screen shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Uses stubs/data in place, not a copy, so the output reflects whatever that folder holds.
		AppServer server = new AppServer(new File("stubs/data"));
		try {
			Robolectric.setupActivity(Land.class);
			// Waits up to 100 rounds of 20 ms for the first toast, idling the main looper so the
			// server's answer is handled.
			for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (ShadowToast.shownToastCount() > 0) {
				System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
			}
			AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println(shadowOf(selector).getTitle());
			Spinner type = selector.findViewById(R.id.spinner2);
			System.out.println("等级: " + items(selector.findViewById(R.id.spinner1)));
			System.out.println("题型: " + items(type));
			// Starts at 1, skipping the first type; idling after each selection lets the topic
			// spinner refill before it is read.
			for (int i = 1; i < type.getCount(); i++) {
				type.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				// Takes the i-th name by splitting the joined list on spaces, which assumes the
				// names contain none.
				System.out.println("考点(" + items(type).split(" ")[i] + "): " + items(selector.findViewById(R.id.spinner3)));
			}
			System.out.println(selector.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / "
					+ selector.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		} finally {
			server.stop();
		}
	}

	/**
	 * Joins the name value of each adapter item, each of which must be a map, with single spaces.
	 */
	private static String items(Spinner spinner) {
		Adapter adapter = spinner.getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.append(i == 0 ? "" : " ").append(((Map) adapter.getItem(i)).get("name"));
		}
		return names.toString();
	}
}
