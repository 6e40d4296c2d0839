/*
 * Checks room behaviour through logged-in apps and RawClients on the shared server: the user list
 * and its order, chat and its switch, hand raising, the presenter role and layouts, password
 * change, text notices, reconnecting and being kicked. Each test clicks, picks menu items or
 * answers dialogs, then waits for the view or field that should change. Row 0 of an app's list is
 * its own user.
 */
package com.galravo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galravo.net.inc;
import com.galravo.net.syncBuf;
import com.galravo.net.userData;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class RoomTest extends AppTest {
	static String icon(int codePoint) {
		return MainActivity.newString(codePoint);
	}

	static String type(MainActivity app, int row) {
		return (String) app.m_data.get(row).get("type");
	}

	static void select(MainActivity app, int id) {
		app.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void othersJoinAndLeaveAndPresenterIsListedSecond() throws Exception {
		MainActivity a = login("user1");
		RawClient c = new RawClient(server.getPort(), "user3");
		MainActivity b = login("user2");
		// At first the rows follow joining order (me, then user3, then user2). Once user2 takes
		// the presenter role it moves to row 1 and user3 to row 2.
		waitFor("both others in my list", () -> users(a).size() == 3);
		assertEquals("李同学", users(a).get(2));
		b.findViewById(R.id.btAdmin).performClick();
		waitFor("the presenter second", () -> users(a).get(1).equals("李同学") && type(a, 1).contains(icon(128308)));
		assertEquals("王同学", users(a).get(2));
		b.onExit();
		waitFor("the presenter gone", () -> users(a).size() == 2 && a.m_nCurTeacher == 0);
		c.close();
		waitFor("the raw client gone", () -> users(a).size() == 1);
	}

	@Test
	public void aDrainedBufferRestartsItsPacketReaders() {
		syncBuf buf = new syncBuf(1024, "recvTxt");
		byte[] p = RawClient.packet(0xc6, 16);
		buf.SetData(p, p.length);
		buf.SetData(p, p.length);
		userData reader = new userData();
		reader.buffer = new byte[100];
		assertEquals(20, buf.GetData(reader));
		buf.GetData(new byte[100], 0, 100);
		byte[] q = RawClient.packet(0xc6, 26);
		buf.SetData(q, q.length);
		assertEquals("the new packet whole", 30, buf.GetData(reader));
		assertTrue(reader.bLost);
	}

	@Test
	public void chatGoesBothWaysWithEmojiAndHonoursTheSwitch() throws Exception {
		MainActivity a = login("user1");
		MainActivity b = login("user2");
		RawClient c = new RawClient(server.getPort(), "user3");
		waitFor("all in the room", () -> users(a).size() == 3 && users(b).size() == 3);
		a.findViewById(R.id.imagesend).performClick();
		AlertDialog d = dialog();
		EditText input = d.findViewById(R.id.txt_input);
		d.findViewById(R.id.txt_imgZ).performClick();
		input.append("hello");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("my text at the other", () -> log(b).contains("张老师: " + icon(9996) + "hello"));
		a.findViewById(R.id.btsendt).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		b.findViewById(R.id.imagesend).performClick();
		((EditText) dialog().findViewById(R.id.txt_input)).setText("你好");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the other's text here", () -> log(a).contains("李同学: 你好"));
		// Only a's and b's texts may reach c as kind-1 0xc6 packets. The dialog opened by btsendt
		// and confirmed with nothing typed must add none.
		assertEquals("empty text is not sent", 2, c.count(p -> (p[1] & 0xff) == 0xc6 && p[0] == 1));
		// This is a kind-207 text from c with its id at 4, byte 8 left 0 and '0' at byte 9. After
		// it, a's m_bChat holds '0' and sending is refused with a toast.
		byte[] off = RawClient.packet(0xc6, 6);
		off[0] = (byte) 207;
		inc.int2byte(off, 4, c.id);
		off[9] = '0';
		c.send(off);
		waitFor("chat switched off", () -> a.m_bChat == '0');
		a.findViewById(R.id.imagesend).performClick();
		assertEquals("禁止聊天", ShadowToast.getTextOfLatestToast());
		c.close();
	}

	@Test
	public void handGoesUpAndDown() {
		MainActivity a = login("user1");
		TextView hand = a.findViewById(R.id.btHand);
		a.findViewById(R.id.imagehand).performClick();
		waitFor("hand up", () -> hand.getText().toString().equals("放手") && type(a, 0).contains(icon(9995)));
		hand.performClick();
		waitFor("hand down", () -> hand.getText().toString().equals("举手") && !type(a, 0).contains(icon(9995)));
	}

	@Test
	public void presenterTakesTheRoleSendsLayoutAndGivesItUp() {
		MainActivity a = login("user1");
		MainActivity b = login("user2");
		Button admin = a.findViewById(R.id.btAdmin);
		admin.performClick();
		waitFor("presenter", () -> admin.getText().toString().equals("放弃主讲") && a.m_board.m_bEnable);
		waitFor("the other sees the presenter", () -> b.m_nCurTeacher == a.m_loginid && !b.m_board.m_bEnable);
		select(a, R.id.align_5);
		waitFor("the other follows my layout", () -> b.m_chAlign == 5);
		b.findViewById(R.id.btAlign).performClick();
		assertEquals("无权限", ShadowToast.getTextOfLatestToast());
		admin.performClick();
		waitFor("role given up", () -> admin.getText().toString().equals("我来主讲") && b.m_nCurTeacher == 0);
	}

	@Test
	public void layoutMenuOffersTheEightLayouts() {
		MainActivity a = login("user1");
		a.findViewById(R.id.btAlign).performClick();
		ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		assertEquals(8, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		assertFalse("the current layout is greyed", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isEnabled());
		int[] ids = {R.id.align_5, R.id.align_0, R.id.align_1, R.id.align_2, R.id.align_22, R.id.align_4, R.id.align_9, R.id.align_3};
		char[] aligns = {5, 0, 1, 2, 22, 4, 9, 3};
		for (int i = 0; i < ids.length; i++) {
			MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ids[i]);
			// The listener is called directly, so the greyed current item is clicked too. Each
			// item must set m_chAlign to the value at the same index, for example align_22 to 22.
			popup.getOnMenuItemClickListener().onMenuItemClick(item);
			assertEquals(aligns[i], a.m_chAlign);
		}
	}

	@Test
	public void passwordChangeChecksOldAndLengthThenSendsHash() {
		MainActivity a = login("user1");
		select(a, R.id.action_pwd);
		// A reply of "12" is too short and "999" is not the old password. "123" opens a second
		// dialog for the new password, where "123" again is refused as unchanged.
		answer("12");
		assertEquals("密码请至少输入三位数,不大于12位", ShadowToast.getTextOfLatestToast());
		select(a, R.id.action_pwd);
		answer("999");
		assertEquals("旧密码不正确", ShadowToast.getTextOfLatestToast());
		select(a, R.id.action_pwd);
		answer("123");
		assertEquals("请输入新密码", shadowOf(dialog()).getTitle());
		answer("123");
		assertEquals("密码无变化", ShadowToast.getTextOfLatestToast());
		select(a, R.id.action_pwd);
		answer("123");
		answer("4567");
		// The log line ends in an ASCII '!' while the toast ends in a full-width one, and each
		// must match exactly.
		waitFor("the server's answer", () -> log(a).contains("新密码设置成功!"));
		assertEquals("新密码设置成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void roomNoticesKickAndReconnect() throws Exception {
		MainActivity a = login("user1");
		RawClient c = new RawClient(server.getPort(), "user3");
		// The status drops the text's first character, so "X上课了" shows as "上课了".
		c.text(201, "X上课了");
		waitFor("status", () -> ((TextView) a.findViewById(R.id.myeStatues)).getText().toString().equals("上课了"));
		c.text(203, "");
		c.text(206, "");
		waitFor("password and chair notices", () -> log(a).contains("[王同学]设置密码") && log(a).contains("[王同学]申请主席"));
		server.drop("user1");
		com.galravo.net.TcpClient old = a.m_client;
		// After the drop the app must build a new client and log in again, so the kick targets the
		// new m_nID.
		waitFor("reconnected", () -> a.m_client != old && a.m_client != null && a.m_client.m_nID != 0);
		byte[] kick = RawClient.packet(0xae, 4);
		inc.int2byte(kick, 4, a.m_client.m_nID);
		c.send(kick);
		try {
			// The condition never holds, so this call can only end when Quit is thrown.
			waitFor("quit", () -> false);
			fail("the kicked app goes on");
		} catch (Quit expected) {
		}
		c.close();
	}
}
