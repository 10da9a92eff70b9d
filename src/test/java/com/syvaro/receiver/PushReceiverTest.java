/*
 * Drives the app's push receiver the way the push SDK would: each test builds the SDK's broadcast,
 * resolves it through the manifest and calls onReceive on a new receiver instance. It then reads
 * the notifications the shadow NotificationManager recorded and the intents their content intents
 * wrap. openAlert chains a push, the last recorded notification and the activity that notification
 * opens, so the abnormal-travel screen is reached as a user reaches it. Behaviour depends on
 * shared state that AppTestBase and the tests set up: the login flags on app, the "isOpenApp"
 * preference, the local SQLite tables and the test server's JSON state.
 */
package com.syvaro.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;
import com.syvaro.activity.CallPoliceActivity;
import com.syvaro.activity.LoginActivity;
import com.syvaro.activity.R;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushReceiverTest extends AppTestBase {

	/**
	 * Type 1 payload whose %s is written unquoted, so "1" becomes the JSON number 1; the
	 * receiver's notification text shows only the time of day, 08:30:15, taken from ExceptionTime.
	 */
	private static final String ALERT = "{\"type\":1,\"BicycleID\":%s,\"ExceptionTime\":\"2016-05-01 08:30:15.123\","
			+ "\"BicycleColor\":\"红\",\"BicycleModel\":\"爱玛\"}";

	/**
	 * A push as GeTui delivers it: its broadcast, handled as Android does by a new instance of the
	 * receiver the manifest names for it.
	 */
	public static void push(String payload) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Setting the package keeps the query to this app's own manifest receivers.
		Intent intent = new Intent("com.igexin.sdk.action.syvaro").setPackage(app.getPackageName());
		intent.putExtra("action", 10001);
		// The payload goes in as UTF-8 bytes, not as a string extra.
		intent.putExtra("payload", payload.getBytes("UTF-8"));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one match proves the manifest registration and makes get(0) the receiver under
		// test; the reflective call below then needs a public no-argument constructor on it.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
				.onReceive(app, intent);
	}

	/**
	 * Every notification posted so far in this test, read back from the shadow manager.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What tapping the notification opens. */
	public static Intent opens(Notification notification) {
		// The intent wrapped by the notification's PendingIntent, which Robolectric saves rather
		// than sending.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** Opens the screen of the latest abnormal-travel alert, as tapping it does. */
	private Activity openAlert(String bicycleID) throws Exception {
		push(String.format(ALERT, bicycleID));
		List<Notification> all = notifications();
		// The last recorded notification is taken as the one this push just posted.
		Intent intent = opens(all.get(all.size() - 1));
		// asSubclass throws ClassCastException if the notification opens something other than an
		// Activity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start, postCreate and resume, so its click
		// handlers are wired before the test taps.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void eachPushGivesItsNotificationOpeningItsScreen() throws Exception {
		push(String.format(ALERT, "1"));
		push("{\"type\":3,\"BicycleID\":1}");
		push("{\"type\":4,\"BicycleID\":1}");
		push("{\"type\":5}");
		push("{\"type\":7,\"NewsID\":\"2\",\"NewsTitle\":\" \"}");
		// A type 1 payload without the time, colour and model fields posts nothing.
		push("{\"type\":1,\"BicycleID\":1}");
		// Truncated JSON also posts nothing, so 7 pushes give 5 notifications.
		push("{\"type\":3");
		assertEquals(5, notifications().size());
		// Keyed by ticker, so the five tickers must differ or one notification would overwrite
		// another.
		Map<String, Notification> byTicker = new HashMap<String, Notification>();
		for (Notification n : notifications()) {
			byTicker.put(n.tickerText.toString(), n);
		}

		Notification alert = byTicker.get("车辆异常出行提醒");
		assertEquals("您的红爱玛电动车于08:30:15异常出行", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.syvaro.activity.AbnormalRemind", opens(alert).getComponent().getClassName());
		assertEquals("1", opens(alert).getStringExtra("BicycleNO"));
		for (String ticker : new String[] { "报警受理提醒", "案情核实提醒" }) {
			assertEquals("com.syvaro.activity.OperationRecordsActivity", opens(byTicker.get(ticker)).getComponent().getClassName());
			assertEquals("1", opens(byTicker.get(ticker)).getStringExtra("BicycleNO"));
		}
		assertEquals("com.syvaro.activity.InstallationEvaluationListActivity",
				opens(byTicker.get("标签安装服务评价")).getComponent().getClassName());
		Notification news = byTicker.get("新闻");
		assertEquals("新闻推送", news.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("com.syvaro.activity.NewsParentActivity", opens(news).getComponent().getClassName());
		assertEquals("2", opens(news).getStringExtra("NewsID"));
		// Auto-cancel means tapping removes the notification; the delete intent is a broadcast
		// with the app's own action.
		assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("com.syvaro.deleteNotification", shadowOf(alert.deleteIntent).getSavedIntent().getAction());
	}

	@Test
	public void loginElsewhereLogsOutOnlyAnOpenApp() throws Exception {
		loginSeedUser();
		// With "isOpenApp" unset, a type 2 push leaves the session alone; idling the main looper
		// runs anything it posted before the check.
		push("{\"type\":2}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isSuccessfulLogin());
		app.getSharedPreferences("SyvaRo", 0).edit().putBoolean("isOpenApp", true).commit();
		push("{\"type\":2}");
		// The logout happens asynchronously, so the test polls for it; it also starts
		// LoginActivity and posts no notification.
		waitFor(() -> !app.isSuccessfulLogin());
		assertFalse(app.isLogin());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void abnormalTravelAlertUnlocksTheBicycle() throws Exception {
		JsonObject bike = server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject();
		// The server copy starts locked with rule IDs "-1", so the alert's unlock has something to
		// undo.
		bike.addProperty("Status", "1");
		bike.addProperty("LockRuleIDs", "-1");
		loginSeedUser();
		// the app is not running: the alert logs in again by itself
		app.setSuccessfulLogin(false);
		// The tap path starts from a fresh activity built from the notification's intent, as in a
		// cold start.
		Activity remind = openAlert("1");
		waitFor(app::isSuccessfulLogin);
		remind.findViewById(R.id.abnormal_remind_unlock).performClick();
		waitFor(remind::isFinishing);
		assertEquals("解锁成功！", ShadowToast.getTextOfLatestToast());
		// Both the server state and the local lock-status table go back to "0" after the unlock.
		assertEquals("0", bike.get("Status").getAsString());
		assertEquals("0", new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase).selectBicyleStatus("1"));
		assertEquals("com.syvaro.activity.HomeFrameworkActivity", shadowOf(remind).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void abnormalTravelAlertChecksLoginBicycleAndLockState() throws Exception {
		loginSeedUser();
		app.getSharedPreferences("SyvaRo", 0).edit().putBoolean("isOpenApp", true).commit();
		// With "isOpenApp" true and a login in place, the screen acts on the local data directly.
		Activity remind = openAlert("1");
		remind.findViewById(R.id.abnormal_remind_callpolice).performClick();
		Intent report = shadowOf(remind).getNextStartedActivity();
		assertEquals(CallPoliceActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("1", report.getStringExtra("BicycleNO"));

		remind = openAlert("1");
		remind.findViewById(R.id.abnormal_remind_unlock).performClick();
		// A bicycle that is already unlocked closes the screen at once with a toast instead of
		// calling the server.
		assertTrue(remind.isFinishing());
		assertEquals("车辆已处于解锁状态！", ShadowToast.getTextOfLatestToast());

		// ID 9 is not among the user's bicycles: unlock shows a toast and the police button starts
		// nothing, so the screen stays open.
		remind = openAlert("9");
		remind.findViewById(R.id.abnormal_remind_unlock).performClick();
		assertEquals("未找到该车辆！", ShadowToast.getTextOfLatestToast());
		remind.findViewById(R.id.abnormal_remind_callpolice).performClick();
		assertFalse(remind.isFinishing());

		// Logged out, unlock only shows a toast and the screen stays open.
		app.setSuccessfulLogin(false);
		remind = openAlert("1");
		remind.findViewById(R.id.abnormal_remind_unlock).performClick();
		assertEquals("您尚未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertFalse(remind.isFinishing());
	}
}
