/*
 * Base of the tests: the platform server stand-in on 127.0.0.1 for each test, the SDK's static
 * state cleared between tests (it outlives a test in Robolectric's sandbox), and a wait for the
 * work that background threads post to the main looper.
 */
package com.solvemex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvemex.gamesdk.UserDeclare;
import com.solvemex.gamesdk.floats.FloatManager;
import com.solvemex.gamesdk.manager.HeartManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.platform.PlatformServer;
import com.solvemex.qile.twzw.PlatformSDK;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PlatformServer server;

	@Before
	public void startServer() throws Exception {
		server = PlatformServer.startDefault();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		if (field(HeartManager.class, "instance").get(null) != null) {
			HeartManager.getHeartManager(null).stop();
		}
		FloatManager.onDestroy();
		field(HeartManager.class, "instance").set(null, null);
		field(PlatformSDK.class, "instance").set(null, null);
		UserDeclare.setUser(null);
		UserManager.currentP7725User = null;
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Idles the main looper until the condition holds (background threads post to it), at most 10 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
