package com.galravo.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * The start example: does the Android launcher's part and no more. Without -Dip it starts the app
 * as the launcher does; with -Dip, -Dport, -Duser and -Dpassword it passes the launch extras
 * (data is the password's hash). Runs the main looper for -Dseconds, prints what the screen shows
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("ip") != null) {
			intent.putExtra("ip", System.getProperty("ip"));
			intent.putExtra("port", Integer.parseInt(System.getProperty("port", "9113")));
			intent.putExtra("user", System.getProperty("user"));
			intent.putExtra("data", MainActivity.md5(System.getProperty("password", "")));
		}
		MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "5"));
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("== log ==\n" + ((TextView) app.findViewById(R.id.hello)).getText());
		System.out.println("== users ==");
		if (app.m_data != null)
			for (HashMap<String, Object> row : app.m_data)
				System.out.println(row.get("idc") + " " + row.get("name") + " " + row.get("type"));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			System.out.println("== dialog ==\n" + shadowOf(d).getTitle());
		View root = app.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/screen.png");
		try (FileOutputStream f = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("screenshot: " + out);
		app.onExit();
	}
}
