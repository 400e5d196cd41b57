/*
 * Tests Land's options menu. Each case opens the menu as a user would, through the 更多 button,
 * picks an item by title and checks what was started, stored in preferences or shown. The upgrade
 * cases pay with points. With no points the purchase fails and its dialog leads to the 积分墙暂不可用
 * toast. With 100 points the app registers, and a fresh Land no longer shows the banner.
 */
package com.TaltaLin.iGrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.waps.AppConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {
	/** Presses 更多, then builds the options menu and picks the item whose title holds the given text. */
	static void menu(Activity activity, String title) {
		press(activity, "更多");
		// A fresh RoboMenu is filled by the activity itself, so the titles come from Land's real
		// menu code.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first title containing the text wins, so a shorter text such as 升级注册版 matches
			// whichever item lists it first.
			if (menu.getItem(i).getTitle().toString().contains(title)) {
				activity.onOptionsItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void menuStartsItsScreens() {
		Land land = Robolectric.setupActivity(Land.class);
		menu(land, "交流区");
		// getNextStartedActivity removes the intent it returns, so each check sees only the latest
		// menu pick.
		assertEquals(Feedbacks.class.getName(), shadowOf(land).getNextStartedActivity().getComponent().getClassName());
		menu(land, "错题集");
		assertEquals(Subjects.class.getName(), shadowOf(land).getNextStartedActivity().getComponent().getClassName());
		// Picking the error set stores "e" under stype; the favourites item stores "f".
		assertEquals("e", land.getprefer("stype"));
		menu(land, "收藏题集");
		assertEquals("f", land.getprefer("stype"));
		menu(land, "去评分");
		Intent market = shadowOf(land).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Rating opens the store page for the app's package through a VIEW intent.
		assertEquals("market://details?id=com.TaltaLin.iGrammar", market.getDataString());
	}

	@Test
	public void upgradeWithTooFewPointsFailsAndOpensOffers() {
		Land land = Robolectric.setupActivity(Land.class);
		menu(land, "100积分升级注册版");
		// No points were given, so the default balance of 0 is reported.
		assertEquals("积分消费失败", title(dialog()));
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("当前账户积分余额为:0"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("积分墙暂不可用"));
		// A failed purchase leaves the registered flag at its default "nil".
		assertEquals("nil", land.getprefer("registed"));
	}

	@Test
	public void upgradeWithPricePointsRegistersAndHidesBanner() {
		ActivityController<Land> controller = Robolectric.buildActivity(Land.class).setup();
		Land land = controller.get();
		assertEquals(View.VISIBLE, land.findViewById(R.id.ymadl).getVisibility());
		// 100 points, the price named in the item title, is enough to pay.
		AppConnect.getInstance(land).setPoints(100);
		menu(land, "升级注册版");
		assertEquals("注册成功", title(dialog()));
		assertEquals("true", land.getprefer("registed"));
		// Destroying the activity and creating a new Land shows that the banner state is read from
		// the stored flag, not carried by the old activity.
		controller.destroy();
		Land again = Robolectric.setupActivity(Land.class);
		assertEquals(View.GONE, again.findViewById(R.id.ymadl).getVisibility());
	}
}
