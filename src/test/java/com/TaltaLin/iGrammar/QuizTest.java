/*
 * Plays Land's quiz against the stub questions. choose opens Land and confirms a level in the
 * start selector; each case then waits for the questions to load before answering, moving on,
 * asking for the report, storing a favourite or returning. Results are checked on screen, in the
 * score preference and in the app's own database. There, count reads how many stored questions
 * have a given set type and chosen option letter.
 */
package com.TaltaLin.iGrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.TaltaLin.dbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class QuizTest extends AppTest {
	/**
	 * Set by choose or by the test itself; the helpers below read from it.
	 */
	Land land;

	/** Opens Land, picks the level at levelPosition in the selector and presses 确定. */
	AlertDialog choose(int levelPosition) {
		land = Robolectric.setupActivity(Land.class);
		// The selector is the dialog Land shows on start.
		AlertDialog selector = dialog();
		((Spinner) selector.findViewById(R.id.spinner1)).setSelection(levelPosition);
		// Idles so the spinner's selection listener runs before the confirm button reads it.
		idle();
		click(selector, AlertDialog.BUTTON_POSITIVE);
		return selector;
	}

	String text(int id) {
		return text(land, id);
	}

	/**
	 * Chooses an option, then presses radio_button1, which submits it.
	 */
	void answer(int radioButton) {
		land.findViewById(radioButton).performClick();
		land.findViewById(R.id.radio_button1).performClick();
	}

	int count(String stype, String selected) {
		// Opens the same database name and version as the app, so the rows the app wrote are read
		// directly.
		dbHelper db = new dbHelper(land, "igrammar", null, 1);
		// selected holds the chosen option's letter: an answer given with radioButton1 is stored
		// as "a", one with radioButton3 as "c".
		Cursor c = db.getReadableDatabase().query("igrammars", null, "stype=? and selected=?", new String[] { stype, selected }, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void choosingQuizLoadsTenQuestionsAndShowsFirst() throws Exception {
		choose(0);
		// The first question text appears only after the questions have loaded in the background.
		await(() -> text(R.id.tv).length() > 0);
		assertEquals("There is ___ apple on the table.", text(R.id.tv));
		assertEquals("1.", text(R.id.textView5));
		// 10% means question 1 of 10.
		assertEquals("10%", text(R.id.tvprogress));
		assertEquals("B.an", text(R.id.radioButton2));
		assertEquals(View.VISIBLE, land.findViewById(R.id.radio_button1).getVisibility());
		int height = land.getResources().getDisplayMetrics().heightPixels;
		// Integer division: for example, a heightPixels of 470 gives a minimum height of 58.
		assertEquals(height / 8, ((TextView) land.findViewById(R.id.radio_button1)).getMinHeight());
	}

	@Test
	public void fewerThanTenToastsAndReopensSelector() throws Exception {
		// The second level has fewer than ten stub questions.
		AlertDialog first = choose(1);
		await(() -> ShadowToast.showedToast("此类题型正在紧张制作中，请先换个考点选择其他题型做做!"));
		// A new selector replaces the one just confirmed, and no question is shown.
		assertNotSame(first, dialog());
		assertEquals("请选择题型", title(dialog()));
		assertEquals("", text(R.id.tv));
	}

	@Test
	public void cancelBeforeAnySetReopensSelector() {
		land = Robolectric.setupActivity(Land.class);
		AlertDialog first = dialog();
		// Cancelling the first selector before any set was chosen is refused with a toast and a
		// new selector.
		click(first, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.showedToast("尚未选择任何题型，请重新选择"));
		assertNotSame(first, dialog());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void middleClosesSelector() {
		land = Robolectric.setupActivity(Land.class);
		// Called directly with a null view, as an onClick handler would be; the open selector is
		// dismissed.
		land.middle(null);
		assertTrue(!dialog().isShowing());
	}

	@Test
	public void answeringCountsRightAndStoresWrong() throws Exception {
		choose(0);
		await(() -> text(R.id.tv).length() > 0);
		// Submitting with nothing chosen only toasts; no score or row is written.
		land.findViewById(R.id.radio_button1).performClick();
		assertTrue(ShadowToast.showedToast("请选择答案后再提交"));

		answer(R.id.radioButton2);
		assertEquals("恭喜你，答对了！ ", text(R.id.textView4));
		assertEquals("【B】apple 以元音音素开头，用 an。", text(R.id.tvexplanation));
		// B is right for the first question, so the score preference becomes 1.
		assertEquals("1", land.getprefer("score"));
		// radio_button2 moves to the next question.
		land.findViewById(R.id.radio_button2).performClick();

		assertEquals("2.", text(R.id.textView5));
		answer(R.id.radioButton1);
		// A is wrong for the second question: the score stays at 1 and one row with set type e and
		// letter a is stored.
		assertTrue(text(R.id.textView4).startsWith("哎，太可惜了，你答错了哦~"));
		assertEquals("1", land.getprefer("score"));
		assertEquals(1, count("e", "a"));
	}

	@Test
	public void afterTenthReportShowsScore() throws Exception {
		choose(0);
		await(() -> text(R.id.tv).length() > 0);
		// Answers A to all ten questions; two are right, giving 正确:2, 错误:8 and 20%, and eight
		// error rows.
		for (int i = 1; i <= 10; i++) {
			assertEquals(i + ".", text(R.id.textView5));
			answer(R.id.radioButton1);
			if (i < 10) {
				// After the tenth answer there is no next question, so the next button is hidden
				// instead.
				land.findViewById(R.id.radio_button2).performClick();
			}
		}
		assertEquals(View.GONE, land.findViewById(R.id.radio_button2).getVisibility());
		// radio_button3 asks for the report dialog.
		land.findViewById(R.id.radio_button3).performClick();
		idle();
		assertEquals("报告", title(dialog()));
		assertEquals("题型:初中 不限 nolimit\n题目数:10\n正确:2\n错误:8\n正确率:20%",
				shadowOf(dialog()).getMessage().toString());
		assertEquals(8, count("e", "a"));
	}

	@Test
	public void favouriteStoresQuestion() throws Exception {
		choose(0);
		await(() -> text(R.id.tv).length() > 0);
		answer(R.id.radioButton3);
		// Stores the current question as a favourite after answering C; the test expects it under
		// type f only, with no error row for letter c.
		land.fav(null);
		assertTrue(ShadowToast.showedToast("收藏本题成功"));
		assertEquals(1, count("f", "c"));
		assertEquals(0, count("e", "c"));
	}

	@Test
	public void buttonsShowWholeAndMoreOpensMenuOnSmallAndPhoneScreens() throws Exception {
		// Runs the same checks on a small mdpi screen and on a common phone screen.
		for (String screen : new String[] { "w320dp-h470dp-mdpi", "w360dp-h640dp-xxhdpi" }) {
			// Set before choose so the new Land is created with these qualifiers.
			RuntimeEnvironment.setQualifiers(screen);
			choose(0);
			await(() -> text(R.id.tv).length() > 0);
			assertWhole(land, (TextView) land.findViewById(R.id.radio_button1));
			answer(R.id.radioButton2);
			idle();
			assertWhole(land, (TextView) land.findViewById(R.id.radio_button2));
			assertWhole(land, (TextView) land.findViewById(R.id.radio_button4));
			// press itself asserts that the 收藏 button is whole before clicking it.
			press(land, "收藏");
			// Opens the menu through 更多 and checks that 交流区 still starts Feedbacks at this screen
			// size.
			MenuTest.menu(land, "交流区");
			assertEquals(Feedbacks.class.getName(), shadowOf(land).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void returnReopensSelector() throws Exception {
		AlertDialog first = choose(0);
		await(() -> text(R.id.tv).length() > 0);
		// radio_button4 leaves the quiz and brings back a new selector.
		land.findViewById(R.id.radio_button4).performClick();
		assertNotSame(first, dialog());
		assertEquals("请选择题型", title(dialog()));
	}

	@Test
	public void wakeLockHeldWhileInFront() {
		ActivityController<Land> controller = Robolectric.buildActivity(Land.class).setup();
		// The wake lock is held once Land is set up and released when it pauses.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
