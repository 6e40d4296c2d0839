/*
 * Logs in against the stub ClassServer in various ways and checks what the user sees. Success
 * shows the room line and user list; a wrong password, a dead port or an unknown user each bring
 * their own dialog titles and toasts. Other tests cover automatic login from launch-intent extras
 * and reconnection after the server drops the user, the room chooser with a room password, and the
 * update offer when the server demands a newer version.
 */
package com.galravo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galravo.stub.ClassServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LoginTest extends AppTest {
	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	@Test
	public void loginEntersRoomAndListsMe() {
		MainActivity app = login("user1");
		// The room line reads 0/30 after login, and user1's display name heads the list.
		assertTrue(log(app), log(app).contains("登录房间(0/30)"));
		assertEquals("张老师", users(app).get(0));
	}

	@Test
	public void refusalsShowTheirMessageAndTheDialogAgain() throws Exception {
		MainActivity app = launch(new Intent(Intent.ACTION_MAIN));
		typeLogin(app, "user1", "bad");
		// A wrong password reopens the login dialog titled with the error and shows a toast.
		waitFor("wrong password", () -> app.alertDialog != null && title(app.alertDialog).equals("帐号或密码错误！"));
		assertEquals("登录服务器失败，帐号或密码错误！", ShadowToast.getTextOfLatestToast());
		int closed;
		// Binding port 0 and closing the socket yields a port that had a listener a moment ago and
		// has none now, for a refused connection.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		((EditText) app.alertDialog.findViewById(R.id.txt_port)).setText(String.valueOf(closed));
		app.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("no server", () -> app.alertDialog != null && title(app.alertDialog).equals("连接失败"));
		// An unknown user gets the same title as a wrong password.
		typeLogin(app, "user9", "123");
		waitFor("unknown user", () -> app.alertDialog != null && title(app.alertDialog).equals("帐号或密码错误！"));
	}

	@Test
	public void launchIntentLogsInByItselfAndAgainAfterADrop() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The extras are ip, port, user, and data holding the MD5 of the password.
		intent.putExtra("ip", "127.0.0.1");
		intent.putExtra("port", closed);
		intent.putExtra("user", "user2");
		intent.putExtra("data", MainActivity.md5("123"));
		MainActivity refused = launch(intent);
		// A failed automatic login finishes the activity instead of showing the dialog.
		waitFor("no server", refused::isFinishing);
		assertTrue(log(refused).contains("127.0.0.1:user2:" + closed));
		// The log shows ip:user:port but not the hash.
		assertFalse("the password's hash is shown", log(refused).contains(MainActivity.md5("123")));
		intent.putExtra("port", server.getPort());
		MainActivity app = launch(intent);
		waitFor("logged in", () -> log(app).contains("登录房间") && app.madapter != null);
		assertEquals("李同学", users(app).get(0));
		// Dropping the user makes the app log in again with a new TcpClient, which gets a nonzero
		// id.
		server.drop("user2");
		com.galravo.net.TcpClient old = app.m_client;
		waitFor("logged in again", () -> app.m_client != old && app.m_client != null && app.m_client.m_nID != 0);
	}

	static void chooseRoom(int which) {
		waitFor("the room list", () -> dialog().isShowing() && title(dialog()).equals("选择房间进入"));
		// Each room shows its name with counts in brackets; the second room is 二班.
		assertEquals("二班(0/0)", dialog().getListView().getAdapter().getItem(1));
		shadowOf(dialog()).clickOnItem(which);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void severalRoomsAreChosenAndRoomPasswordAsked() throws Exception {
		File data = Files.createTempDirectory("rooms").toFile();
		Files.copy(new File("stubs/data/users.txt").toPath(), new File(data, "users.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Each rooms.txt line is tab-separated: id, name, 30, 0 and a password, empty for room 1
		// and abc for room 2.
		Files.write(new File(data, "rooms.txt").toPath(), "1\t一班\t30\t0\t\n2\t二班\t30\t0\tabc\n".getBytes("UTF-8"));
		server.stop();
		server = new ClassServer(0, "127.0.0.1", data, 616);
		server.start();
		MainActivity app = launch(new Intent(Intent.ACTION_MAIN));
		typeLogin(app, "user1", "123");
		chooseRoom(1);
		waitFor("room password asked", () -> dialog().isShowing() && title(dialog()).equals("请输入房间密码"));
		// A wrong room password brings the room list back, and choosing the room again asks under
		// the title 房间密码有误.
		answer("bad");
		chooseRoom(1);
		waitFor("asked again", () -> dialog().isShowing() && title(dialog()).equals("房间密码有误"));
		answer("abc");
		chooseRoom(1);
		// With the right password the log line shows 登录房间(2/30).
		waitFor("in room 2", () -> log(app).contains("登录房间(2/30)"));
	}

	@Test
	public void tooOldVersionOffersTheUpdate() throws Exception {
		// A minimum version of 700 makes the stub refuse this app's version.
		startServer(700);
		MainActivity app = launch(new Intent(Intent.ACTION_MAIN));
		typeLogin(app, "user1", "123");
		waitFor("update offered", () -> app.alertDialog != null && app.alertDialog.isShowing() && title(app.alertDialog).equals("提示："));
		assertEquals("APP有新版本，是否更新到700?", shadowOf(app.alertDialog).getMessage());
		try {
			// The positive button starts the download view and exits the app, which the trap turns
			// into Quit.
			app.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			fail("the app does not quit after 更新");
		} catch (Quit expected) {
		}
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download address is built from the server's host and port and the required version.
		assertEquals("https://127.0.0.1:" + server.getPort() + "/download/700.apk", view.getDataString());
	}
}
