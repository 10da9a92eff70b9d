/*
 * Tests the web home page and its Cordova plugins without running JavaScript. startHome builds
 * HtmlActivity on the static Constants.LOAD_URL, keeps its SystemWebView in the field view and
 * sends the gap_init prompt. After that, exec calls a plugin through the PluginManager with
 * callback ID "cb", and sent() reads the last JavaScript the app evaluated. Expected replies are
 * built with success() and error() in the exact callbackFromNative form. Server-side conditions
 * are set by editing server.state(), and the login and location come from AppTestBase's
 * loginSeedUser and locate.
 */
package com.syvaro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.JsPromptResult;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;
import com.syvaro.activity.HomeFrameworkActivity;
import com.syvaro.activity.HtmlActivity;
import com.syvaro.activity.LoginActivity;
import com.syvaro.activity.WelcomeActivity;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.utils.Constants;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The web home page of area 0534 in HtmlActivity, and its plugins called as Cordova's bridge calls
 * them. The WebView runs no JavaScript here: each test does what the page's cordova.js does first
 * (the "gap_init" prompt that opens the native-to-page bridge), then reads the JavaScript the app
 * sends to the page.
 */
public class WebHomeTest extends AppTestBase {

	private static final String PAGE = "file:///android_asset/0534/www/main.html";

	/** How the page's success and error callbacks start (PluginResult status OK and ERROR). */
	private static final String SUCCEEDED = "cordova.callbackFromNative('cb',true,1,";

	/**
	 * Both prefixes use "cb", the callback ID that exec passes.
	 */
	private static final String FAILED = "cordova.callbackFromNative('cb',false,9,";

	/**
	 * Set by startHome; sent() and exec use it, so every test must open the page first.
	 */
	private SystemWebView view;

	/** Opens the home page as WelcomeActivity does for area 0534. */
	private ActivityController<HtmlActivity> open() {
		// The static URL must be set before the activity is built, because HtmlActivity reads it
		// when it starts.
		Constants.LOAD_URL = PAGE;
		return startHome();
	}

	/** HtmlActivity on Constants.LOAD_URL, its page's cordova.js started. */
	private ActivityController<HtmlActivity> startHome() {
		ActivityController<HtmlActivity> home = Robolectric.buildActivity(HtmlActivity.class).setup();
		view = (SystemWebView) home.get().findViewById(100);
		// The prompt goes through the chrome client as the page's prompt() would; its reply
		// listener is empty because only the app's side effects matter.
		shadowOf(view).getWebChromeClient().onJsPrompt(view, Constants.LOAD_URL, "", "gap_init:3", new JsPromptResult(r -> {
		}));
		return home;
	}

	/** The last JavaScript the app sent to the page. */
	private String sent() {
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	/** A plugin call from the page; returns the callback the page gets. */
	private String exec(String service, String action, String args) {
		view.getCordovaWebView().getPluginManager().exec(service, action, "cb", args);
		return sent();
	}

	private static String success(String message) {
		// The message is already JSON, e.g. success("\"1\"") gives
		// cordova.callbackFromNative('cb',true,1,["1"],false);
		return SUCCEEDED + "[" + message + "],false);";
	}

	private static String error(String message) {
		return FAILED + "[" + message + "],false);";
	}

	private static JsonObject serverBicycle() {
		return server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject();
	}

	@Test
	public void welcomeOpensTheWebHomeOfTheDefaultBicyclesArea() throws Exception {
		serverBicycle().addProperty("AreaCode", "0534");
		loginSeedUser();
		// The storage state is set before WelcomeActivity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent frame = shadowOf(welcome).getNextStartedActivity();
		assertEquals(HomeFrameworkActivity.class.getName(), frame.getComponent().getClassName());
		// The default passed is true, so false here shows the extra was put explicitly.
		assertFalse(frame.getBooleanExtra("isNative", true));
		assertEquals(PAGE, Constants.LOAD_URL);
		ActivityController<HtmlActivity> home = startHome();
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
		// A pause and resume makes the page receive the bicycles through GetBicycle.
		home.pause().resume();
		assertTrue(sent(), sent().startsWith("javascript:GetBicycle([{\"_ID\":\"1\","));
	}

	@Test
	public void openActivityOpensEachScreenOrTheLogin() throws Exception {
		HtmlActivity home = open().get();
		for (String action : new String[] { "OperationRecords", "BicycleRegister", "CallPolice" }) {
			// Logged out, each of these fails back to the page and starts LoginActivity.
			assertTrue(exec("openActivity", action, "[]").startsWith(FAILED));
			assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// This screen needs a location rather than a login: without a fix it fails, shows a toast
		// and starts nothing.
		assertTrue(exec("openActivity", "SecurityApplication", "[]").startsWith(FAILED));
		waitFor(() -> "未获取到定位信息！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(home).getNextStartedActivity());
		loginSeedUser();
		locate("德州市", "0534", "371402");
		String[][] screens = { { "OperationRecords", "BicycleSelectActiviity", "4" },
				{ "SecurityApplication", "SecurityApplicationActivity", "0" },
				{ "BicycleRegister", "BicycleRegisterActivity", "0" }, { "CallPolice", "BicycleSelectActiviity", "3" } };
		for (String[] screen : screens) {
			assertTrue(exec("openActivity", screen[0], "[]").startsWith(SUCCEEDED));
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals("com.syvaro.activity." + screen[1], started.getComponent().getClassName());
			// Extras are read with a default of 0, so the "0" rows also pass when the extra is
			// missing.
			assertEquals(Integer.parseInt(screen[2]), started.getIntExtra("type", 0));
		}
	}

	@Test
	public void homePageGetsTheBicyclesOnResumeLoginAndSyncAndReloads() throws Exception {
		loginSeedUser();
		ActivityController<HtmlActivity> home = open();
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
		home.pause().resume();
		assertTrue(sent(), sent().startsWith("javascript:GetBicycle([{\"_ID\":\"1\","));
		for (String action : new String[] { "syvaro-login", "com.synchronous" }) {
			app.sendBroadcast(new Intent("syvaro-logout"));
			// A logout broadcast empties the page's list; the broadcasts are handled
			// asynchronously, so the test polls.
			waitFor(() -> "javascript:GetBicycle(\"\")".equals(sent()));
			// A login or a sync broadcast both make the page receive the bicycles again.
			app.sendBroadcast(new Intent(action));
			waitFor(() -> sent().startsWith("javascript:GetBicycle([{\"_ID\":\"1\","));
		}
		view.loadUrl("about:blank");
		// The reload broadcast loads PAGE again after the test navigated away from it.
		app.sendBroadcast(new Intent("syvaro.load.homepage"));
		waitFor(() -> PAGE.equals(shadowOf(view).getLastLoadedUrl()));
	}

	@Test
	public void lockTogglesTheBicycleThroughTheServer() throws Exception {
		loginSeedUser();
		open();
		BicycleLockStatusDao status = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
		// The same call toggles: the first call locks and the second unlocks, and the server and
		// local status follow each time.
		assertEquals(success("\"加锁成功\""), exec("Lock", "lock", "[\"1\"]"));
		assertEquals("1", serverBicycle().get("Status").getAsString());
		assertEquals("1", status.selectBicyleStatus("1"));
		assertEquals(success("\"解锁成功\""), exec("Lock", "lock", "[\"1\"]"));
		assertEquals("0", serverBicycle().get("Status").getAsString());
		assertEquals("0", status.selectBicyleStatus("1"));
	}

	@Test
	public void lockRefusedAtTheDailyCapAndForABicycleNoLongerTheUsers() throws Exception {
		loginSeedUser();
		open();
		// A cap of 0 refuses even the first lock, and the local status stays "0".
		server.state().getAsJsonObject("config").addProperty("dailyLockLimit", 0);
		assertEquals(error("\"您已超过单日最大加锁次数！\""), exec("Lock", "lock", "[\"1\"]"));
		assertEquals("0", new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase).selectBicyleStatus("1"));
		// gone from the account on the server: refused, and the resync clears it from the phone
		serverBicycle().addProperty("UserID", "");
		// With the bicycle's UserID emptied on the server, the lock is refused and a resync
		// empties the local bicycle table.
		assertEquals(error("\"车辆不存在！\""), exec("Lock", "lock", "[\"1\"]"));
		waitFor(() -> new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyle().isEmpty());
	}

	@Test
	public void getDataGivesTheBicyclesOnlyAfterLogin() throws Exception {
		open();
		// Logged out, the error message is an empty string.
		assertEquals(error("\"\""), exec("GetData", "getdata", "[]"));
		loginSeedUser();
		String reply = exec("GetData", "getdata", "[]");
		// The bicycles come as one JSON string inside the result array, so their quotes appear
		// backslash-escaped.
		assertTrue(reply, reply.startsWith(SUCCEEDED + "[\"[{\\\"_ID\\\":\\\"1\\\","));
		assertTrue(reply, reply.contains("爱玛"));
	}

	@Test
	public void userIdGivesTheLoggedInUser() throws Exception {
		open();
		assertEquals(error("\"获取失败！\""), exec("UserID", "userid", "[]"));
		loginSeedUser();
		assertEquals(success("\"1\""), exec("UserID", "userid", "[]"));
	}

	@Test
	public void amapLocationGivesLongitudeAndLatitudeOfTheFix() throws Exception {
		open();
		// Without a fix the call fails.
		assertTrue(sent(), exec("AmapLocation", "amaplocation", "[]").startsWith(FAILED));
		locate("德州市", "0534", "371402");
		// The fix from locate comes back as "longitude,latitude"; 108.95 is the longitude because
		// a latitude cannot exceed 90.
		assertEquals(success("\"108.95,34.22\""), exec("AmapLocation", "amaplocation", "[]"));
	}
}
