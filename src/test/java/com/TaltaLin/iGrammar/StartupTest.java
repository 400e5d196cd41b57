/*
 * Checks what Land does at start in response to the stub server's release answer. It covers the
 * greeting toasts, the registered greeting, the update prompt with its download and package check,
 * and storing a user id. release rewrites the per-test copy of release.json before Land is
 * created, so each case controls that answer.
 */
package com.TaltaLin.iGrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTest {
	void release(String json) throws Exception {
		Files.write(new File(data, "release.json").toPath(), json.getBytes("UTF-8"));
	}

	@Test
	public void sameVersionToastsGreetingIcountTimes() throws Exception {
		// icount 2 makes the isay greeting toast twice, and the await waits for exactly two
		// toasts.
		release("{\"cur\":\"1.0\",\"updatenow\":\"no\",\"msg\":\"m\",\"isay\":\"你好\",\"isayr\":\"谢谢\",\"icount\":\"2\"}");
		Robolectric.setupActivity(Land.class);
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registeredUserGetsRegisteredGreeting() throws Exception {
		// Marks the user as registered before start, which replaces the greeting with a single
		// 感谢您的支持 toast.
		context().getSharedPreferences("taltalin", 0).edit().putString("registed", "true").commit();
		Robolectric.setupActivity(Land.class);
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("感谢您的支持", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newVersionDownloadsPackageAndRejectsForeignSignature() throws Exception {
		// A cur of 2.0 offers an update, and the 提示 dialog shows msg.
		release("{\"cur\":\"2.0\",\"updatenow\":\"no\",\"msg\":\"有新版本\",\"isay\":\"nil\",\"isayr\":\"nil\",\"icount\":\"1\"}");
		// 30000 zero bytes are served as the package, so the package check is expected to fail
		// with its toast.
		Files.write(new File(data, "igrammar.apk").toPath(), new byte[30000]);
		Land land = Robolectric.setupActivity(Land.class);
		await(() -> "提示".equals(title(dialog())));
		assertEquals("有新版本", shadowOf(dialog()).getMessage().toString());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		ProgressDialog downloading = (ProgressDialog) ShadowDialog.getLatestDialog();
		await(() -> ShadowToast.showedToast("安装包校验失败，请稍后重试"));
		ArrayList<View> progress = new ArrayList<View>();
		// The progress dialog shows a 进度: label while downloading.
		downloading.getWindow().getDecorView().findViewsWithText(progress, "进度:", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, progress.size());
		assertFalse(downloading.isShowing());
		// The rejected package is not kept, and no install screen is started.
		assertFalse(new File("/sdcard/.TaltaLin/com.TaltaLin.iGrammar/igrammar.apk").exists());
		assertEquals(null, shadowOf(land).getNextStartedActivity());
	}

	@Test
	public void userinitStoresUserId() throws Exception {
		Land land = Robolectric.setupActivity(Land.class);
		land.userinit();
		// Waits until the stored user_id changes from its "nil" default; the stub assigns 1.
		await(() -> !land.getprefer("user_id").equals("nil"));
		assertEquals("1", land.getprefer("user_id"));
	}
}
