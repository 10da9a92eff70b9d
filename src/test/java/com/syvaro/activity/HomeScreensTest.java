/*
 * Each test builds a home, services, about or frame screen against the test server and drives it
 * by clicks and broadcasts. The "syvaro-login", "syvaro-logout" and "com.synchronous" broadcasts
 * refresh the home pager. A lock click is checked in three places: server state, the local lock
 * status table and the widget broadcast. The helpers `next` and `drawableOf` turn a started intent
 * or a view's drawable into a value that can be compared. The last test also parses `info.xml`
 * input with the SAX handler, runs the poll service through start and destroy, and checks which
 * server versions count as updates.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.HTMLInfo;
import com.syvaro.handler.HTMLInfoSaxHandler;
import com.syvaro.service.PollService;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The home pages (bicycle pager, weather, tiles), the services tab and the upgrade check. */
public class HomeScreensTest extends AppTestBase {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Consumes the next started intent and renders it as short class name plus the int `type`
		// extra, defaulting to 0; for example ".BicycleSelectActiviity4". It returns null when
		// nothing was started.
		return intent == null ? null : intent.getComponent().getShortClassName() + intent.getIntExtra("type", 0);
	}

	private static int drawableOf(View view) {
		// Uses an `ImageView`'s drawable and any other view's background. Robolectric records the
		// resource each drawable was created from, so the result compares directly with
		// `R.drawable` ids.
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
				.getCreatedFromResId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The first server bicycle, which belongs to the seed user as bicycle "1".
	 */
	private JsonObject serverBicycle() {
		return server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject();
	}

	private boolean widgetBroadcast(boolean locked) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// The missing-extra default is `!locked`, so an intent without `isLocked` never
			// matches either way.
			if ("com.syvaro.clickwidget".equals(i.getAction()) && i.getBooleanExtra("isLocked", !locked) == locked) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pagerShowsTheBicyclesOnLoginAndLocksAndUnlocksThem() throws Exception {
		locate("西安市", "029", "610113");
		// Built before login: the brand and colour row stays hidden until the login broadcast is
		// handled.
		HomeNewActivity home = Robolectric.buildActivity(HomeNewActivity.class).setup().get();
		assertEquals(View.GONE, home.findViewById(R.id.llyBrandColor).getVisibility());
		loginSeedUser();
		app.sendBroadcast(new Intent("syvaro-login"));
		// Idling the main looper lets the registered login receiver run and refill the pager.
		idle();
		assertEquals("车辆品牌：爱玛", text(home, R.id.tvBrand));
		assertEquals("颜色：红*白", text(home, R.id.tvColor));
		final View lock = home.findViewById(R.id.home_lock_button);
		assertEquals(R.drawable.unlock_selector, drawableOf(lock));

		final BicycleLockStatusDao status = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
		lock.performClick();
		// Waits for both the local status and the button drawable to change. The server state,
		// toast and widget broadcast are then checked in turn.
		waitFor(() -> "1".equals(status.selectBicyleStatus("1")) && drawableOf(lock) == R.drawable.lock_selector);
		assertEquals("1", serverBicycle().get("Status").getAsString());
		assertEquals("加锁成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(widgetBroadcast(true));

		lock.performClick();
		waitFor(() -> "0".equals(status.selectBicyleStatus("1")) && drawableOf(lock) == R.drawable.unlock_selector);
		assertEquals("0", serverBicycle().get("Status").getAsString());
		assertEquals("解锁成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(widgetBroadcast(false));

		app.Logout();
		app.sendBroadcast(new Intent("syvaro-logout"));
		idle();
		assertEquals(View.GONE, home.findViewById(R.id.llyBrandColor).getVisibility());
		// After logout the lock button is gone from the view hierarchy altogether, not just
		// hidden.
		assertNull(home.findViewById(R.id.home_lock_button));
	}

	@Test
	public void lockRefusalsDailyLimitAndUnknownBicycle() throws Exception {
		loginSeedUser();
		locate("西安市", "029", "610113");
		final HomeNewActivity home = Robolectric.buildActivity(HomeNewActivity.class).setup().get();
		// The limit drops to 0 after the screen is built, so the very first lock is over the daily
		// limit and the local status stays "0".
		server.state().getAsJsonObject("config").addProperty("dailyLockLimit", 0);
		home.findViewById(R.id.home_lock_button).performClick();
		waitFor(() -> "您已超过单日最大加锁次数！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase).selectBicyleStatus("1"));

		// the server no longer has the bicycle for this user: it says so and the local list is synced
		serverBicycle().addProperty("UserID", "");
		home.findViewById(R.id.home_lock_button).performClick();
		final BicycleDao bicycles = new BicycleDao(DBOpenHelper.sqLiteDatabase);
		waitFor(() -> bicycles.selectBicyle().isEmpty() && home.findViewById(R.id.home_lock_button) == null);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.bicycle_not_exists)));
		assertEquals(View.GONE, home.findViewById(R.id.llyBrandColor).getVisibility());
	}

	@Test
	public void aSyncWithFewerBicyclesShowsTheFirstAndAClosedHomeHearsNoMore() throws Exception {
		JsonObject second = server.state().getAsJsonArray("bicycles").get(1).getAsJsonObject();
		second.addProperty("UserID", "1");
		loginSeedUser();
		locate("西安市", "029", "610113");
		ActivityController<HomeNewActivity> controller = Robolectric.buildActivity(HomeNewActivity.class).setup();
		HomeNewActivity home = controller.get();
		((ViewPager) home.findViewById(R.id.home_viewpager_layout)).setCurrentItem(1, false);
		assertEquals("车辆品牌：雅迪", text(home, R.id.tvBrand));
		second.addProperty("UserID", "");
		loginSeedUser();
		// each refresh asks for the weather too: its reply must land in this test
		waitFor(() -> "西安".equals(text(home, R.id.tvCity)));
		((TextView) home.findViewById(R.id.tvCity)).setText("");
		app.sendBroadcast(new Intent("com.synchronous"));
		waitFor(() -> "西安".equals(text(home, R.id.tvCity)));
		assertEquals("车辆品牌：爱玛", text(home, R.id.tvBrand));
		assertNotNull(home.findViewById(R.id.home_lock_button));

		// After a full teardown, no receiver of the home's own type is left registered for the
		// login broadcast.
		controller.pause().stop().destroy();
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent("syvaro-login"))) {
			assertFalse(receiver instanceof HomeNewActivity.MyReceiver);
		}
	}

	@Test
	public void weatherOfTheFixCityOnBothHomePages() throws Exception {
		loginSeedUser();
		locate("西安市", "029", "610113");
		final HomeNewActivity home = Robolectric.buildActivity(HomeNewActivity.class).setup().get();
		waitFor(() -> home.findViewById(R.id.llyWeather).getVisibility() == View.VISIBLE);
		assertEquals("西安", text(home, R.id.tvCity));
		assertEquals("25℃", text(home, R.id.tvTemperature));
		assertEquals("晴", text(home, R.id.tvWeather));
		assertEquals(R.drawable.weather_9, drawableOf(home.findViewById(R.id.imgWeatherIco)));

		// Handan's home has AMap's forecast
		locate("邯郸市", "0310", "130402");
		// The Handan home reads its weather from the last known fix's extras. The temperature
		// shows day then night, as "18 ~ 12°C".
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", "邯郸市");
		extras.putString("weather", "小雨");
		extras.putString("dayTemp", "18");
		extras.putString("nightTemp", "12");
		fix.setExtras(extras);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		HDHomeActivity hd = Robolectric.buildActivity(HDHomeActivity.class).setup().get();
		idle();
		assertEquals(View.VISIBLE, hd.findViewById(R.id.llyWeather).getVisibility());
		assertEquals("邯郸", text(hd, R.id.tvCity));
		assertEquals("18 ~ 12°C", text(hd, R.id.tvTemperature));
		assertEquals(R.drawable.weather_13, drawableOf(hd.findViewById(R.id.imgWeatherIco)));
	}

	@Test
	public void tilesOpenTheirScreensBehindTheLoginAndFixGates() throws Exception {
		// Not logged in and no fix yet: the four tiles send to the login screen with type 0. The
		// security tiles start nothing and toast the location failure.
		Activity home = Robolectric.buildActivity(HomeNewActivity.class).setup().get();
		Activity service = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		int[] tiles = { R.id.home_abnormal_travel_layout, R.id.home_register_layout, R.id.home_call_police_layout,
				R.id.home_viewpager_default_layout };
		for (int tile : tiles) {
			home.findViewById(tile).performClick();
			assertEquals(".LoginActivity0", next(home));
		}
		home.findViewById(R.id.home_security_label_layout).performClick();
		service.findViewById(R.id.service_security_label_layout).performClick();
		idle();
		assertNull(next(home));
		assertNull(next(service));
		assertEquals(app.getString(R.string.locate_failure), ShadowToast.getTextOfLatestToast());

		loginSeedUser();
		locate("西安市", "029", "610113");
		// After login and a fix, the first three tiles open their screens, two of them the select
		// screen with types 4 and 3.
		String[] opened = { ".BicycleSelectActiviity4", ".NewsParentActivity0", ".BicycleSelectActiviity3" };
		for (int i = 0; i < opened.length; i++) {
			home.findViewById(tiles[i]).performClick();
			assertEquals(opened[i], next(home));
		}
		home.findViewById(R.id.home_security_label_layout).performClick();
		assertEquals(".SecurityApplicationActivity0", next(home));
		service.findViewById(R.id.service_security_label_layout).performClick();
		assertEquals(".SecurityApplicationActivity0", next(service));

		Activity hd = Robolectric.buildActivity(HDHomeActivity.class).setup().get();
		hd.findViewById(R.id.home_register_layout).performClick();
		assertEquals(".RegisterBicycleActivity0", next(hd));
		hd.findViewById(R.id.home_abnormal_travel_layout).performClick();
		assertEquals(".NewsParentActivity0", next(hd));
	}

	@Test
	public void aboutChecksForANewerVersionAndDownloadsIt() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("当前版本：V1.0", text(about, R.id.txt_now_code));
		about.findViewById(R.id.btn_check_new).performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		about.findViewById(R.id.btn_feedback).performClick();
		assertEquals(".FeedbackActivity0", next(about));

		// A server version of 1.1 is newer than the installed 1.0, so the check offers an update
		// dialog. Confirming it starts the download.
		server.state().getAsJsonObject("update").addProperty("version", "1.1");
		about.findViewById(R.id.btn_check_new).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件有新版本，赶快更新吧！", shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File apk = new File(Environment.getExternalStorageDirectory(), "SyvaRo.apk");
		// The dialog that replaces the notice enables its positive button only once the download
		// is done. The file then holds the bytes the test server sent.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		assertEquals("SyvaRo 1.0", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void homePageInfoPollerRestartAndVersionRules() throws Exception {
		// info.xml as WelcomeActivity reads it, twice into the same list with one handler
		ArrayList<HTMLInfo> list = new ArrayList<HTMLInfo>();
		// One handler and one reader are used for both parses. Clearing the list between them
		// drops the first document's entry.
		HTMLInfoSaxHandler handler = new HTMLInfoSaxHandler(list);
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader("<Info><HTMLInfo><HTMLAreaCode>0534</HTMLAreaCode>"
				+ "<HTMLVersion>1.2</HTMLVersion><HTMLUrl>http://h/Html.zip</HTMLUrl><HTMLSize>0.5</HTMLSize></HTMLInfo></Info>")));
		list.clear();
		// This document has no `HTMLInfo` wrappers. Each area code still pairs with the version
		// after it, giving two entries.
		reader.parse(new InputSource(new StringReader("<List><HTMLAreaCode>0534</HTMLAreaCode><HTMLVersion>1.3</HTMLVersion>"
				+ "<HTMLAreaCode>029</HTMLAreaCode><HTMLVersion>2.0</HTMLVersion></List>")));
		assertEquals(2, list.size());
		assertEquals("0534", list.get(0).getHTMLAreaCode());
		assertEquals("1.3", list.get(0).getHTMLVersion());
		assertEquals("029", list.get(1).getHTMLAreaCode());
		assertEquals("2.0", list.get(1).getHTMLVersion());

		// the poller, when it is destroyed, has the manifest's receiver start it again; started twice
		// it keeps one timer, and destroyed none
		final Set<Thread> threads = Thread.getAllStackTraces().keySet();
		// Started twice, then destroyed. Idling lets the restart go out, and the next check sees
		// the service started again.
		Robolectric.buildService(PollService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
		idle();
		assertEquals(PollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Passes once no new `Timer-` thread remains alive after the destroy.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !threads.contains(t)));

		// an older version on the server is no update, however many parts it has; a newer one is
		// offered when the frame opens, whatever its entry's needRestart
		server.state().getAsJsonObject("update").addProperty("version", "0.9");
		View check = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.btn_check_new);
		check.performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		server.state().getAsJsonObject("update").addProperty("version", "0.9.1");
		// Resetting the toasts means the next wait can't pass on the toast left by the "0.9"
		// check.
		ShadowToast.reset();
		check.performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		server.state().getAsJsonObject("update").addProperty("version", "1.1");
		server.state().getAsJsonObject("update").addProperty("needRestart", "true");
		// Opening the frame screen with a newer version on the server shows the update dialog,
		// with `needRestart` set to "true".
		Robolectric.buildActivity(HomeFrameworkActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}
