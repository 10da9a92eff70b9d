/*
 * Base for the Robolectric tests: it starts one backend server for the JVM and resets the database
 * helper, the Utils statics and the server data before each test. It also tees System.out so the
 * server's output can be checked after each test. Helpers log a user in over HTTP the way the
 * login screen does, plant a photo or a location fix, and pump the main looper until a condition
 * holds.
 */
package com.syvaro;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;

import com.syvaro.app.MyApplication;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import server.BackendServer;

import org.junit.After;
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

	/**
	 * Static, so it is built once when the class is first loaded and shared by every subclass;
	 * port 0 lets the system choose a free port, which port() then reports.
	 */
	protected static final BackendServer server = startServer();

	protected MyApplication app;

	private PrintStream out;
	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

	private static BackendServer startServer() {
		try {
			BackendServer started = BackendServer.start(0);
			System.setProperty("syvaro.server", "127.0.0.1:" + started.port());
			return started;
		} catch (Exception e) {
			// A static initializer cannot throw a checked exception; a failure here makes class
			// loading fail, and with it every test.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetAppState() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// The helper is a private static singleton; nulling it before getDbOpenHelper(app) stops
		// an instance tied to the previous test's application from being reused.
		Field helper = DBOpenHelper.class.getDeclaredField("dbOpenHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		DBOpenHelper.getDbOpenHelper(app);
		// Tests set these statics through locate() or by direct assignment; left set, a location
		// from one test would satisfy another test's no-location check.
		Utils.aMapLocation = null;
		Utils.cityEntity = null;
		server.reset();
		// The real stream is saved first, both so @After can restore it and so the tee can write
		// through to it.
		out = System.out;
		// Every byte goes both to the console and into serverLog; autoflush is on so output is not
		// held back.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				serverLog.write(b);
			}
		}, true));
	}

	/** The server logs each request's URL: no login may put the password there. */
	@After
	public void noPasswordInAnyUrl() {
		// Restored before asserting, so that even a failing check leaves the next test's @Before
		// saving the real stream rather than this tee.
		System.setOut(out);
		assertFalse(serverLog.toString().contains("password="));
	}

	/**
	 * Logs in a user the server knows, as LoginActivity does: the stored login, both login flags
	 * and the user's bicycles synced into the local tables.
	 */
	protected DataSyncEntity login(String phone, String password) throws Exception {
		// Base64 output may hold '+', '/' or '=', so the encoded phone is URL-encoded again before
		// it goes into the query string.
		String userName = URLEncoder.encode(Utils.EncodeBase64ToString(phone), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/User/GetUserLoginStatus?userName=" + userName + "&clientID=&sType=1&cityCode=&CountyCode=")).openConnection();
		// The password goes in a request header, never the URL, which keeps the @After check
		// passing.
		c.setRequestProperty("PassWord", URLEncoder.encode(Utils.EncodeBase64ToString(password), "UTF-8"));
		// getInputStream throws on an HTTP error status, so a rejected login fails the test here.
		DataSyncEntity entity = new Gson().fromJson(new String(c.getInputStream().readAllBytes(), "UTF-8"),
				DataSyncEntity.class);
		app.setUserInfoToXml(entity);
		app.setLogin(true);
		app.setSuccessfulLogin(true);
		Utils.IsShowPlateNO = entity.getUserInfo().getIsShowPlateNO();
		// The callbacks are ignored; a test that needs the synced photo must wait for the file
		// itself.
		new DataSync(entity, app, new DataSync.Callback() {
			public void dataSyncSuccessful(boolean ok) {
			}

			public void iamgeSyncSuccessful(boolean ok) {
			}
		}).sync();
		return entity;
	}

	/** The seed user 张三 (phone 13800000001), who owns bicycle 1. */
	protected DataSyncEntity loginSeedUser() throws Exception {
		return login("13800000001", "123456");
	}

	/** Gives the seed bicycle 1 a photo (a 1x1 PNG) on the server, which a login syncs to the phone. */
	protected static void giveTheSeedBicycleAPhoto() {
		// Must be called before the login, because only a sync copies the photo to the phone.
		JsonObject photos = new JsonObject();
		photos.addProperty("register_bicycle_photo", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
		server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject().add("Photos", photos);
	}

	/** A location fix as the location service stores it, in the given city and county. */
	protected static AMapLocation locate(String city, String cityCode, String adCode) {
		AMapLocation location = new AMapLocation("network");
		location.setLatitude(34.22);
		location.setLongitude(108.95);
		Bundle extras = new Bundle();
		extras.putString("city", city);
		extras.putString("cityCode", cityCode);
		extras.putString("adCode", adCode);
		location.setExtras(extras);
		Utils.aMapLocation = location;
		return location;
	}

	/** Runs the main looper until the condition holds, or fails after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, not looper time, so idleFor in a test does not use it
		// up.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before each check, so toasts and UI work posted from background
			// threads run; the sleep gives those threads real time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so a condition that becomes true at the last round
			// still passes.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
