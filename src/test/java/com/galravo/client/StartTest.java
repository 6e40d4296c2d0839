/*
 * Checks the start-up login dialog's field checks and each way out of the app: Cancel, repeated
 * back presses and the exit menu item must each end in Quit.
 */
package com.galravo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
	@Test
	public void startShowsLoginDialogChecksFieldsAndCancelQuits() {
		MainActivity app = launch(new Intent(Intent.ACTION_MAIN));
		AlertDialog d = app.alertDialog;
		assertTrue(d.isShowing());
		assertEquals("9113", ((EditText) d.findViewById(R.id.txt_port)).getText().toString());
		((EditText) d.findViewById(R.id.txt_ip)).setText("");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Fields are checked in order: an empty address, then a non-numeric port, then the
		// password, and each stops at its own toast.
		assertEquals("请输入服务器IP地址或域名", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.txt_ip)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.txt_port)).setText("x");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("请输入端口", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.txt_port)).setText("9113");
		((EditText) d.findViewById(R.id.txt_uname)).setText("user1");
		((EditText) d.findViewById(R.id.txt_pwd)).setText(" ");
		// The password holds only a space, and it must still be refused with the password toast.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		try {
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			fail("Cancel does not quit");
		} catch (Quit expected) {
		}
	}

	static boolean back(MainActivity app) {
		return app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void fullScreenHidesBarsAndBackRestoresThenQuits() {
		MainActivity app = login("user1");
		app.onOptionsItemSelected(new RoboMenuItem(R.id.action_full));
		assertEquals(View.GONE, app.findViewById(R.id.myTitleBarLayout).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.myBottomBar).getVisibility());
		// In full screen the first back press only restores the bars, the next one warns with a
		// toast, and a third quits.
		back(app);
		assertEquals(View.VISIBLE, app.findViewById(R.id.myTitleBarLayout).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.myBottomBar).getVisibility());
		back(app);
		assertEquals("再按一次退出房间", ShadowToast.getTextOfLatestToast());
		try {
			back(app);
			fail("back twice does not quit");
		} catch (Quit expected) {
		}
		try {
			app.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
			fail("menu exit does not quit");
		} catch (Quit expected) {
		}
	}
}
