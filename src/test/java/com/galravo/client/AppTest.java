/*
 * Base class for the Robolectric app tests. Before each test it starts a ClassServer stub on a
 * free loopback port with data from stubs/data; after it, it exits every launched MainActivity and
 * stops the server. launch, login and typeLogin start apps through the login dialog, and waitFor
 * polls a condition while running the main looper. A security manager installed once per class
 * turns System.exit into a Quit exception that a test can catch.
 */
package com.galravo.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galravo.stub.ClassServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps: the class server stand-in in-process, apps started as the launcher does, quits trapped. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** Thrown where the app calls System.exit. */
	public static class Quit extends SecurityException {
	}

	protected ClassServer server;
	private final List<ActivityController<MainActivity>> apps = new ArrayList<>();

	@BeforeClass
	public static void trapExit() {
		// Allows every permission, so only exit is affected; the manager is removed after the
		// class.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here stops the exit, so the JVM running the tests keeps going.
				throw new Quit();
			}
		});
	}

	@AfterClass
	public static void releaseExit() {
		System.setSecurityManager(null);
	}

	@Before
	public void startServer() throws Exception {
		// 616 is the default minimum version; tests call startServer with another value to get a
		// version refusal.
		startServer(616);
	}

	protected void startServer(int minVersion) throws Exception {
		// Stops the server from the @Before step, so a test can restart it with other settings.
		if (server != null) server.stop();
		// Port 0 lets the system pick a free port, which getPort then tells the apps.
		server = new ClassServer(0, "127.0.0.1", new File("stubs/data"), minVersion);
		server.start();
	}

	@After
	public void stopAll() throws Exception {
		for (ActivityController<MainActivity> c : apps) {
			try {
				// A test may already have closed the app; onExit then throws, and the exception is
				// ignored.
				c.get().onExit();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		server.stop();
	}

	protected MainActivity launch(Intent intent) {
		// setup runs the activity through create, start and resume; the controller is kept so
		// stopAll can exit it.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		apps.add(c);
		idle();
		return c.get();
	}

	protected ActivityController<MainActivity> controller(MainActivity app) {
		for (ActivityController<MainActivity> c : apps)
			if (c.get() == app) return c;
		// Only apps started by launch are known here.
		throw new IllegalArgumentException();
	}

	/** A field that the code keeps to itself. */
	protected static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier ok) {
		// Gives up after 20 s; each round first runs work posted to the main thread, then checks
		// the condition, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (ok.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String log(MainActivity app) {
		return ((TextView) app.findViewById(R.id.hello)).getText().toString();
	}

	/** Types into the open dialog's text field and presses its positive button. */
	protected static void answer(String text) {
		AlertDialog d = dialog();
		((EditText) ((FrameLayout) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Fills the login dialog and presses 登录. */
	protected void typeLogin(MainActivity app, String user, String password) {
		// Uses the activity's own login dialog rather than the latest dialog, and points it at the
		// stub server's loopback port.
		AlertDialog d = app.alertDialog;
		((EditText) d.findViewById(R.id.txt_ip)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.txt_port)).setText(String.valueOf(server.getPort()));
		((EditText) d.findViewById(R.id.txt_uname)).setText(user);
		((EditText) d.findViewById(R.id.txt_pwd)).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Starts the app as the launcher does and logs in through the dialog. */
	protected MainActivity login(String user) {
		MainActivity app = launch(new Intent(Intent.ACTION_MAIN));
		typeLogin(app, user, "123");
		// Logged in means the log line shows 登录房间 and the user list adapter is set.
		waitFor(user + " in the room", () -> log(app).contains("登录房间") && app.madapter != null);
		return app;
	}

	protected static List<String> users(MainActivity app) {
		List<String> names = new ArrayList<>();
		// m_data rows are maps, and each row's name entry is the displayed user.
		for (java.util.HashMap<String, Object> m : app.m_data) names.add((String) m.get("name"));
		return names;
	}
}
