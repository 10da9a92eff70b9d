/*
 * Covers the program's start and the home frame. launch builds whatever activity the manifest
 * names for the launcher intent and waits for it to start its next screen, and openHome builds
 * HomeFrameworkActivity from that intent. The tests then check the tab activities through
 * tabActivity, started services through startedServices, the menu and first-run guide, auto-login
 * at start, the account tab's login gate, logout, and the exit dialog. State is shared through the
 * app object, the SyvaRo preferences, the local BicycleDao and the test server. Location, login
 * and storage state must be set before a screen is built, because the screens read them as they
 * start.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.service.PollService;
import com.syvaro.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The program's start: WelcomeActivity from the launcher intent, then the home frame and its tabs. */
public class StartHomeTest extends AppTestBase {

	/**
	 * Starts the activity the manifest names for the launcher intent, as Android does (with the
	 * external storage a device has mounted), until it starts the next screen.
	 */
	static Activity launch() throws Exception {
		// Storage is set before the activity starts because the welcome screen's path depends on
		// it; the unmounted test below takes the other path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity welcome = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// peek leaves the started intent queued so openHome can take it afterwards with
		// getNextStartedActivity.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertTrue(welcome.isFinishing());
		return welcome;
	}

	/** Opens the home frame the launched WelcomeActivity started. */
	static HomeFrameworkActivity openHome(Activity welcome) {
		return Robolectric.buildActivity(HomeFrameworkActivity.class, shadowOf(welcome).getNextStartedActivity())
				.setup().get();
	}

	static String tabActivity(HomeFrameworkActivity frame, String tag) {
		// The TabHost's shadow gives the TabSpec for the tag, and that spec's shadow gives the
		// intent it uses as content. The intent's component class names the tab's activity.
		return shadowOf(shadowOf(frame.getTabHost()).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	static List<Intent> startedServices(Activity activity) {
		List<Intent> list = new ArrayList<Intent>();
		// getNextStartedService removes one intent per call and returns null once none remain, so
		// this drains the queue. A later call on the same activity sees only services started
		// since then.
		for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null;) {
			list.add(i);
		}
		return list;
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the tests read the app's flags and login fields from this file.
		return app.getSharedPreferences("SyvaRo", 0);
	}

	@Test
	public void launcherOpensTheNativeHomeWithItsThreeTabs() throws Exception {
		locate("西安市", "029", "610113");
		Activity welcome = launch();
		List<String> services = new ArrayList<String>();
		for (Intent i : startedServices(welcome)) {
			// Some services are started by explicit component and some by action alone, so each
			// intent is named by whichever it carries.
			services.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
		}
		assertTrue(services.contains(PollService.class.getName()));
		assertTrue(services.contains("com.syvaro.service.LocationService"));
		HomeFrameworkActivity frame = openHome(welcome);
		assertTrue(frame.getIntent().getBooleanExtra("isNative", false));
		// no web assets for 029: the area is the fix's county
		assertEquals("610113", prefs().getString("UseAreaCode", null));
		assertEquals(HomeNewActivity.class.getName(), tabActivity(frame, "主页"));
		assertEquals(ServiceActivity.class.getName(), tabActivity(frame, "便民服务"));
		assertEquals(MyAccountActivity.class.getName(), tabActivity(frame, "我的账户"));
		assertEquals("主页", frame.getTabHost().getCurrentTabTag());
		assertTrue(prefs().getBoolean("isOpenApp", false));
		// the frame starts the location service itself
		boolean location = false;
		for (Intent i : startedServices(frame)) {
			// The frame's own start is an action-only intent with no component, which tells it
			// apart from the component-started ones.
			location |= "com.syvaro.service.LocationService".equals(i.getAction()) && i.getComponent() == null;
		}
		assertTrue(location);
	}

	@Test
	public void frameShowsTheCityTheMenuAndTheGuide() throws Exception {
		HomeFrameworkActivity frame = Robolectric.buildActivity(HomeFrameworkActivity.class).setup().get();
		frame.findViewById(R.id.home_title_menu).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		// With no fix yet, the menu's application entry only toasts and starts nothing.
		menu.getContentView().findViewById(R.id.home_menu_security_application).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(app.getString(R.string.locate_failure), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(frame).getNextStartedActivity());
		locate("西安市", "029", "610113");
		// This broadcast tells the frame the fix has changed; afterwards the title shows the
		// area's app name.
		app.sendBroadcast(new Intent("com.syvaro.LocationState"));
		shadowOf(getMainLooper()).idle();
		assertEquals("平安西安", ((TextView) frame.findViewById(R.id.home_title_appname)).getText().toString());

		frame.findViewById(R.id.home_title_menu).performClick();
		// Reopening the menu shows the same PopupWindow, and choosing the entry dismisses it
		// before the form starts.
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.home_menu_security_application).performClick();
		assertFalse(menu.isShowing());
		assertEquals(SecurityApplicationActivity.class.getName(),
				shadowOf(frame).getNextStartedActivity().getComponent().getClassName());

		View guide = frame.findViewById(R.id.home_framework_guide_layout);
		// The guide takes three taps. After the third it is gone, and the preference records that
		// it has been shown.
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, guide.getVisibility());
			guide.performClick();
		}
		assertEquals(View.GONE, guide.getVisibility());
		assertFalse(prefs().getBoolean("isHomeFunctionShow", true));
	}

	@Test
	public void autoLoginAtStartSyncsBicyclesAndLogsOutWhenRefused() throws Exception {
		loginSeedUser();
		// The saved login is kept while the success flag and local data are cleared. Building the
		// frame must then log in by itself and resync the single seed bicycle.
		app.setSuccessfulLogin(false);
		Utils.deleteLocalData(app);
		locate("西安市", "029", "610113");
		Robolectric.buildActivity(HomeFrameworkActivity.class).setup();
		final BicycleDao bicycles = new BicycleDao(DBOpenHelper.sqLiteDatabase);
		waitFor(() -> app.isSuccessfulLogin() && bicycles.selectBicyle().size() == 1
				&& "车辆数据同步完成！".equals(ShadowToast.getTextOfLatestToast()));
		boolean loginBroadcast = false;
		// getBroadcastIntents lists every broadcast sent so far, so the login broadcast is
		// searched among them.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			loginBroadcast |= "syvaro-login".equals(i.getAction());
		}
		assertTrue(loginBroadcast);

		JsonObject user = server.state().getAsJsonArray("users").get(0).getAsJsonObject();
		// A changed server password makes the saved login fail. The frame then logs out, clears
		// the login info and empties the local bicycles.
		user.addProperty("Password", "654321");
		app.setSuccessfulLogin(false);
		Robolectric.buildActivity(HomeFrameworkActivity.class).setup();
		waitFor(() -> "登录失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.isLogin());
		assertNull(app.getLoginInfo());
		assertTrue(bicycles.selectBicyle().isEmpty());
	}

	@Test
	public void withoutExternalStorageTheKnownAreaOpensTheNativeHome() throws Exception {
		locate("西安市", "029", "610113");
		// With storage unmounted, a known area still leads to the native home.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertTrue(openHome(welcome).getIntent().getBooleanExtra("isNative", false));
	}

	@Test
	public void anUnreadableLoginReplyEndsTheAutoLoginAsFailed() throws Exception {
		loginSeedUser();
		app.setSuccessfulLogin(false);
		// A Status value of this kind makes the reply unreadable to the login. The failure must
		// still hide the shade layout and leave the account tab enabled.
		server.state().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("Status", "正常");
		HomeFrameworkActivity frame = Robolectric.buildActivity(HomeFrameworkActivity.class).setup().get();
		waitFor(() -> "登录失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, frame.findViewById(R.id.home_framework_shade_layout).getVisibility());
		assertTrue(frame.findViewById(R.id.home_tab_account).isEnabled());
	}

	@Test
	public void aFixInHandanOpensTheHandanHomeAndTheAbnormalTravelSetting() throws Exception {
		loginSeedUser();
		locate("邯郸市", "0310", "130402");
		// A fix in this city switches the home tab to HDHomeActivity, and the account screen then
		// shows the abnormal-travel row.
		HomeFrameworkActivity frame = openHome(launch());
		assertEquals(HDHomeActivity.class.getName(), tabActivity(frame, "主页"));
		MyAccountActivity myAccount = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		assertEquals(View.VISIBLE, myAccount.findViewById(R.id.llyAbnormal).getVisibility());
	}

	@Test
	public void accountTabNeedsALoginAndLogoutGoesBackHome() throws Exception {
		HomeFrameworkActivity frame = Robolectric.buildActivity(HomeFrameworkActivity.class).setup().get();
		RadioButton account = (RadioButton) frame.findViewById(R.id.home_tab_account);
		// Without a login, the account tab starts LoginActivity and leaves the home tab selected
		// and checked.
		account.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
		assertEquals("主页", frame.getTabHost().getCurrentTabTag());
		assertTrue(((RadioButton) frame.findViewById(R.id.home_tab_homepage)).isChecked());

		loginSeedUser();
		account.performClick();
		assertEquals("我的账户", frame.getTabHost().getCurrentTabTag());
		MyAccountActivity myAccount = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		myAccount.findViewById(R.id.myaccount_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(myAccount).getNextStartedActivity().getComponent().getClassName());
		myAccount.findViewById(R.id.myaccount_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(myAccount).getNextStartedActivity().getComponent().getClassName());

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Logout finishes the setting screen, clears both login flags, blanks user.id and empties
		// the local bicycles. After the looper runs, the frame is back on the home tab.
		setting.findViewById(R.id.setting_logout).performClick();
		assertTrue(setting.isFinishing());
		assertFalse(app.isLogin() || app.isSuccessfulLogin());
		assertEquals("", prefs().getString("user.id", null));
		assertTrue(new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyle().isEmpty());
		shadowOf(getMainLooper()).idle();
		assertEquals("主页", frame.getTabHost().getCurrentTabTag());
		assertTrue(((RadioButton) frame.findViewById(R.id.home_tab_homepage)).isChecked());
	}

	@Test
	public void backAsksBeforeTheProgramExits() throws Exception {
		HomeFrameworkActivity frame = Robolectric.buildActivity(HomeFrameworkActivity.class).setup().get();
		// An extra open screen shows that confirming exit finishes other activities too.
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出吗？", shadowOf(dialog).getMessage().toString());
		// Cancel keeps the frame open. Confirming finishes both activities, clears isOpenApp and
		// stops the location service by its action.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(frame.isFinishing());

		frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(frame.isFinishing());
		assertTrue(about.isFinishing());
		assertFalse(prefs().getBoolean("isOpenApp", true));
		assertEquals("com.syvaro.service.LocationService", shadowOf(frame).getNextStoppedService().getAction());
	}

	/**
	 * Lets the tests call getMainLooper() as they would inside an activity.
	 */
	private static android.os.Looper getMainLooper() {
		return android.os.Looper.getMainLooper();
	}
}
