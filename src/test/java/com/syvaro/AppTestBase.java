package com.syvaro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvaro.app.MyApplication;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.utils.Utils;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.BackendServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh application and database, and the server stand-in back at its seed data;
 * the app's static state is reset here because it outlives one test in the same JVM. The server
 * runs once per JVM on a free port, and the app reaches it through the "syvaro.server" setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final BackendServer server = startServer();

	protected MyApplication app;

	private static BackendServer startServer() {
		try {
			BackendServer started = BackendServer.start(0);
			System.setProperty("syvaro.server", "127.0.0.1:" + started.port());
			return started;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetAppState() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		Field helper = DBOpenHelper.class.getDeclaredField("dbOpenHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		DBOpenHelper.getDbOpenHelper(app);
		Utils.aMapLocation = null;
		Utils.cityEntity = null;
		server.reset();
	}

	/** Runs the main looper until the condition holds, or fails after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
