package com.galravo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
	@Test
	public void startShowsLoginDialogAndChecksFields() {
		MainActivity app = launch(new Intent(Intent.ACTION_MAIN));
		AlertDialog d = app.alertDialog;
		assertTrue(d.isShowing());
		assertEquals("9113", ((EditText) d.findViewById(R.id.txt_port)).getText().toString());
		((EditText) d.findViewById(R.id.txt_ip)).setText("");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("请输入服务器IP地址或域名", ShadowToast.getTextOfLatestToast());
	}
}
