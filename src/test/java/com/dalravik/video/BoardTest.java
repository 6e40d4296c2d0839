/*
 * Robolectric tests of the whiteboard view ScreenPaintView inside a logged-in MainActivity. A
 * RawClient connected to the same stub server acts as another user. The tests drive touches and
 * pen menus on the board and await the packets these produce, then send packets of their own and
 * wait for the board's lists, page and bitmaps to follow. The touch helpers take coordinates on a
 * 1024 by 768 page and map them into the view.
 */
package com.dalravik.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galravo.client.AppTest;
import com.galravo.client.ColorPickerDialog;
import com.galravo.client.MainActivity;
import com.galravo.client.R;
import com.galravo.client.RawClient;
import com.galravo.net.inc;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class BoardTest extends AppTest {
	static ScreenPaintView board(MainActivity app) {
		return app.findViewById(R.id.imageBoard);
	}

	static void touch(ScreenPaintView b, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Maps page units to view pixels by the drawn size and scroll offset; e.g. with m_wDraw
		// 512 and m_nScrollx 0, page x 300 becomes 150.
		b.onTouchEvent(MotionEvent.obtain(t, t, action, b.m_nScrollx + x * b.m_wDraw / 1024f, b.m_nScrolly + y * b.m_hDraw / 768f, 0));
	}

	/** A drag across the page, in page coordinates. */
	static void drag(ScreenPaintView b, int x1, int y1, int x2, int y2) {
		// Four MOVE steps at quarter points: 100,100 to 300,200 passes through 150,125, 200,150
		// and 250,175 before ending at 300,200.
		touch(b, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4; i++)
			touch(b, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4f, y1 + (y2 - y1) * i / 4f);
		touch(b, MotionEvent.ACTION_UP, x2, y2);
	}

	static void penMenu(MainActivity app, int id) {
		app.findViewById(R.id.imagepenset).performClick();
		MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
		// The popup's listener is called directly with the item found by id, as a tap on that
		// entry would.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	static int type(byte[] p) {
		// The second byte holds the packet type; the tests match it against the characters given
		// to RawClient.packet, such as 0x33 for '3' strokes and 0x35 for '5' deletes.
		return p[1] & 0xff;
	}

	/** A stroke as the protocol carries it: a line from (x1,y) to (x2,y), colour as 0xBBGGRR. */
	static byte[] stroke(int user, int obj, int x1, int x2, int y, int bgr) {
		byte[] p = RawClient.packet('3', 36 + 8);
		inc.short2byte(p, 4, 8);
		p[6] = 8;
		// Offsets 8 to 20 hold the two end points, and 32 and 36 hold the owner and the object id
		// by which the stroke is deleted later.
		inc.int2byte(p, 8, x1);
		inc.int2byte(p, 12, y);
		inc.int2byte(p, 16, x2);
		inc.int2byte(p, 20, y);
		// The top byte of the colour word carries 8, the field the test reads back as 8 for the
		// default pen and 2 after size_min.
		inc.int2byte(p, 24, bgr | 8 << 24);
		inc.int2byte(p, 28, -1);
		inc.int2byte(p, 32, user);
		inc.int2byte(p, 36, obj);
		inc.short2byte(p, 46, x2 - x1);
		return p;
	}

	static int pixel(ScreenPaintView b, int x, int y) {
		// Reads the board's private bitmap, so drawing can be checked pixel by pixel.
		return ((Bitmap) field(b, "mBitmap")).getPixel(x, y);
	}

	@Test
	public void penStrokesColoursUndoEraserClearAndPages() throws Exception {
		MainActivity a = login("user1");
		RawClient c = new RawClient(server.getPort(), "user3");
		ScreenPaintView b = board(a);
		a.findViewById(R.id.imagepen).performClick();
		assertEquals("设置", ((TextView) a.findViewById(R.id.btPenSet)).getText().toString());
		drag(b, 100, 100, 300, 200);
		byte[] s1 = c.await(p -> type(p) == 0x33);
		assertEquals(b.m_client.m_nID, inc.byte2int(s1, 32));
		// In 0xBBGGRR blue is 0xff0000, the reverse of Android's 0xRRGGBB.
		assertEquals("blue as 0xBBGGRR", 0xff0000, inc.byte2int(s1, 24) & 0xffffff);
		assertEquals(8, inc.byte2int(s1, 24) >>> 24);

		penMenu(a, R.id.color_other);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ColorPickerDialog);
		assertEquals(a.getString(R.string.btn_color_picker), shadowOf(d).getTitle());
		idle();
		View band = ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue("the band is laid out", band.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		// A third of the band's width is hue 120°, so the pick is Color.GREEN, which 0xBBGGRR also
		// writes as 0x00ff00.
		band.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, band.getWidth() / 3f, 5, 0));
		assertTrue(!d.isShowing());
		assertEquals(Color.GREEN, b.getTextColor());
		penMenu(a, R.id.size_min);
		drag(b, 500, 500, 600, 600);
		byte[] s2 = c.await(p -> type(p) == 0x33);
		assertEquals("green", 0x00ff00, inc.byte2int(s2, 24) & 0xffffff);
		assertEquals(2, inc.byte2int(s2, 24) >>> 24);

		penMenu(a, R.id.action_undo);
		byte[] del = c.await(p -> type(p) == 0x35);
		// Undo removes the newest own stroke: the delete carries at offset 44 the object id that
		// the second stroke carried at 36.
		assertEquals(inc.byte2int(s2, 36), inc.byte2int(del, 44));
		penMenu(a, R.id.action_erase);
		List<?> page0 = b.m_listPath1[0];
		touch(b, MotionEvent.ACTION_DOWN, 400, 300);
		touch(b, MotionEvent.ACTION_UP, 400, 300);
		// After the undo, one stroke, the first, is left on page 0.
		assertEquals("a tap erases nothing", 1, page0.size());
		// This drag crosses the first stroke where both pass through 200,150, so the eraser
		// deletes it.
		drag(b, 50, 50, 350, 250);
		del = c.await(p -> type(p) == 0x35);
		assertEquals(inc.byte2int(s1, 36), inc.byte2int(del, 44));
		assertEquals(0, page0.size());

		c.send(stroke(c.id, 7, 100, 300, 400, 0x0000ff));
		// 0x0000ff in BGR order is red, and 200,400 is the middle of the line from x 100 to 300 at
		// y 400.
		waitFor("the other's red stroke", () -> page0.size() == 1 && pixel(b, 200, 400) == Color.RED);
		byte[] rm = RawClient.packet('5', 44);
		inc.int2byte(rm, 40, c.id);
		inc.int2byte(rm, 44, 7);
		c.send(rm);
		// A remote delete names the stroke by owner at offset 40 and object id at 44.
		waitFor("the other's delete", () -> page0.isEmpty() && pixel(b, 200, 400) != Color.RED);
		c.send(stroke(c.id, 8, 100, 300, 400, 0x0000ff));
		waitFor("stroke again", () -> page0.size() == 1);
		penMenu(a, R.id.action_empty);
		// Clearing sends a 0x37 packet and empties the page at once.
		c.await(p -> type(p) == 0x37);
		assertEquals(0, page0.size());
		c.send(stroke(c.id, 9, 100, 300, 400, 0x0000ff));
		waitFor("stroke again", () -> page0.size() == 1);
		c.send(RawClient.packet('7', 12));
		waitFor("the other's clear", () -> page0.isEmpty());

		a.findViewById(R.id.imagepen).performClick();
		// In board mode the pen-set button lists 10 pages; choosing 3 sends a page packet with 3
		// at byte 7 and moves the board there.
		a.findViewById(R.id.imagepenset).performClick();
		AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(10, pages.getListView().getAdapter().getCount());
		shadowOf(pages).clickOnItem(3);
		assertEquals(3, c.await(p -> type(p) == 0x2c)[7]);
		assertEquals(3, b.m_nCurPage);
		byte[] turn = RawClient.packet(',', 12);
		// A remote page packet moves the board to the page in byte 7.
		turn[7] = 5;
		c.send(turn);
		waitFor("the other's page", () -> b.m_nCurPage == 5);
		c.close();
	}

	static Bitmap doc(MainActivity app) {
		return (Bitmap) field(board(app), "m_bmpDoc");
	}

	@Test
	public void presenterOpensDocumentsForTheRoom() throws Exception {
		MainActivity a = login("user1");
		MainActivity b = login("user2");
		waitFor("the document list", () -> board(a).m_sFiles.contains("lesson~3.esvc"));
		a.findViewById(R.id.imagedoc).performClick();
		// Without presenter rights, the document button only shows a refusal toast.
		assertEquals("无权限", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btAdmin).performClick();
		// Becoming presenter relabels btAdmin and disables drawing on the other user's board.
		waitFor("presenter", () -> ((TextView) a.findViewById(R.id.btAdmin)).getText().toString().equals("放弃主讲") && !board(b).m_bEnable);
		a.findViewById(R.id.btdoc).performClick();
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// The file lesson~3.esvc from m_sFiles appears in the list as lesson.
		assertEquals("lesson", list.getListView().getAdapter().getItem(0));
		assertEquals("picture", list.getListView().getAdapter().getItem(1));
		shadowOf(list).clickOnItem(0);
		for (MainActivity app : new MainActivity[] {a, b})
			waitFor("page 1", () -> board(app).m_nPage == 3 && board(app).m_nCurPage == 11 && doc(app).getWidth() == 800);
		// Pages are told apart by a pixel colour, here and after moving to page 2 at m_nCurPage
		// 12.
		assertEquals(0xfffff8e1, doc(b).getPixel(10, 10));
		a.findViewById(R.id.imagepenset).performClick();
		AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, pages.getListView().getAdapter().getCount());
		shadowOf(pages).clickOnItem(1);
		waitFor("the other follows to page 2", () -> board(b).m_nCurPage == 12 && doc(b).getPixel(10, 10) == 0xffe3f2fd);
		a.findViewById(R.id.btDocMenu).performClick();
		MenuItem change = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_change);
		assertEquals("切换到白板", change.getTitle().toString());
		// The menu title names the mode it will switch to; going back to the document returns to
		// m_nCurPage 11.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(change);
		waitFor("back to the board", () -> board(b).m_nCurPage == 0 && !board(b).bDocMode());
		a.findViewById(R.id.btDocMenu).performClick();
		change = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_change);
		assertEquals("切换到文档", change.getTitle().toString());
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(change);
		waitFor("the document again", () -> board(b).m_nCurPage == 11 && board(b).bDocMode());
		RawClient c = new RawClient(server.getPort(), "user3");
		// A close packet from any client, here the raw one, drops the document on every board.
		c.send(RawClient.packet('-', 12));
		waitFor("document closed", () -> board(b).m_nPage == 0 && board(b).m_nCurPage == 0);
		a.findViewById(R.id.btdoc).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// The picture document has a single page 640 pixels wide.
		waitFor("the picture", () -> board(b).m_nPage == 1 && doc(b).getWidth() == 640);
		byte[] unnamed = RawClient.packet(40, 32);
		inc.copyString(unnamed, 8, "lesson");
		// Feeds a packet straight into the board's receive path, without the network.
		board(b).onRecv(unnamed, unnamed.length);
		assertEquals("a document without a stored name has no pages", 0, board(b).m_nPage);
		c.close();
	}
}
