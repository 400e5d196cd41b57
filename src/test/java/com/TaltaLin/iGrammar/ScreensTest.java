/*
 * Tests Subjects, the screen listing stored wrong or favourite questions, along with the database
 * upgrade and the Feedbacks page. open stores which set to show in preferences and inserts
 * synthetic rows through the app's own dbHelper. It then starts Subjects, which reads them when it
 * is created.
 */
package com.TaltaLin.iGrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListView;

import com.TaltaLin.dbHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends AppTest {
	Subjects open(String stype, String... rows) {
		// Subjects reads stype from these "taltalin" preferences on start: "e" for the error set,
		// "f" for favourites.
		context().getSharedPreferences("taltalin", 0).edit().putString("stype", stype).commit();
		dbHelper db = new dbHelper(context(), "igrammar", null, 1);
		// Each row string is a set type plus a suffix: "e4" stores stype e, with question4, a4, b4
		// and so on in every other column.
		for (String row : rows) {
			Map<String, String> q = new HashMap<String, String>();
			for (String column : new String[] { "question", "a", "b", "c", "d", "answer", "explanation", "selected" }) {
				q.put(column, column + row.substring(1));
			}
			q.put("stype", row.substring(0, 1));
			db.insert("igrammars", q);
		}
		db.close();
		return Robolectric.setupActivity(Subjects.class);
	}

	/**
	 * The list adapter's items are maps whose ItemTitle is the shown number and question.
	 */
	static String title(ListView list, int position) {
		return ((Map) list.getAdapter().getItem(position)).get("ItemTitle").toString();
	}

	@Test
	public void errorSetListsNewestFirstAndDeletesOnLongPress() {
		// Three e rows and one f row; the count ignores the f row.
		Subjects s = open("e", "e1", "e2", "f3", "e4");
		assertEquals("您一共做错了3道题", text(s, R.id.textView1));
		ListView list = s.findViewById(R.id.listView1);
		// Newest first, with numbers counting down: question4 is shown as 3 and question1 as 1.
		assertEquals("3.question4", title(list, 0));
		assertEquals("1.question1", title(list, 2));
		list.showContextMenuForChild(list.getChildAt(0));
		idle();
		// The first context menu item deletes the long-pressed question, which is the newest.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("您一共做错了2道题", text(s, R.id.textView1));
		// After question4 is deleted, the top entry is question2, renumbered 2.
		assertEquals("2.question2", title(list, 0));
	}

	@Test
	public void clearAllAfterConfirmingKeepsOtherSet() {
		Subjects s = open("f", "e1", "f2", "f3");
		// radio_button2 asks to clear the shown set and asks for confirmation first.
		s.findViewById(R.id.radio_button2).performClick();
		assertEquals("确认清除所有收藏题?", shadowOf(dialog()).getMessage().toString());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("您一共收藏了0道题", text(s, R.id.textView1));
		// Switching to the error set shows its e row untouched, stores stype e and relabels the
		// button for favourites.
		s.findViewById(R.id.radio_button1).performClick();
		assertEquals("您一共做错了1道题", text(s, R.id.textView1));
		assertEquals("e", s.getprefer("stype"));
		assertEquals("切换到收藏题集", text(s, R.id.radio_button1));
	}

	@Test
	public void upgradeRemakesTestsAndKeepsStoredQuestions() {
		Subjects s = open("f", "e1", "f2");
		dbHelper db = new dbHelper(context(), "igrammar", null, 1);
		// Calls the upgrade from version 1 to 2 directly on the live database.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		Cursor tests = db.select("itests", null);
		// The test table is rebuilt with 88 rows, while igrammars keeps its stored questions.
		assertEquals(88, tests.getCount());
		tests.close();
		db.close();
		s.findViewById(R.id.radio_button1).performClick();
		assertEquals("您一共做错了1道题", text(s, R.id.textView1));
	}

	@Test
	public void feedbacksShowsPageForThisPhoneAndCloses() {
		Feedbacks f = Robolectric.setupActivity(Feedbacks.class);
		WebView page = f.findViewById(R.id.webview3);
		// The page address carries the device id that AppTest gave TelephonyManager.
		assertEquals("http://s.example/igrammar/feedbacks.php?imei=" + IMEI, shadowOf(page).getLastLoadedUrl());
		press(f, "返回");
		assertTrue(f.isFinishing());
	}
}
