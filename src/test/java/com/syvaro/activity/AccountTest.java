/*
 * Drives the real activities under Robolectric against the backend server: logging in, registering
 * with an SMS code and the registration caps, resetting and changing a password, binding an ID
 * card, and viewing and syncing one's bicycles. Tests fill views by ID, click them, and then wait
 * for the toast or state that the background request produces. Codes are read back with
 * server.verifyCode. everyReplyIs swaps in a local HttpServer with a fixed reply by changing the
 * static Constants.PORT, and @After switches it back.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.syvaro.AppTestBase;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.CityEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.Utils;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// performClick runs the listener at once; any request it starts finishes later, so callers
		// follow it with toast or waitFor.
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a toast with this text (toasts are posted to the main looper). */
	static void toast(final String text) throws Exception {
		// Reset after a match, so a later toast call with the same text cannot match this old
		// toast.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	static void confirm() {
		// Requires that an alert dialog has already been shown; idling afterwards runs whatever
		// the positive button posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("SyvaRo", 0);
	}

	List<BicycleEntity> localBicycles() {
		return new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyle();
	}

	/** A user the server knows who has no ID card bound yet. */
	void addUser(String id, String phone) {
		JsonObject u = new JsonObject();
		for (String[] kv : new String[][] { { "ID", id }, { "UserName", phone }, { "Password", "123456" }, { "Name", "" },
				{ "IDCard", "" }, { "CreateTime", "2016-03-01 08:00:00" }, { "Modified", "2016-03-01 08:00:00" },
				{ "AuthorizationCode", "" } }) {
			u.addProperty(kv[0], kv[1]);
		}
		server.state().getAsJsonArray("users").add(u);
	}

	private HttpServer troubled;
	/**
	 * volatile because the server's handler thread reads the body that the test thread writes.
	 */
	private volatile String troubledReply;

	/** From here on the app's calls reach a server that answers each with 200 and this body. */
	void everyReplyIs(String body) throws Exception {
		troubledReply = body;
		// Built and started once per test instance; later calls only change the body the same
		// server returns.
		if (troubled == null) {
			troubled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			troubled.createContext("/", ex -> {
				byte[] out = troubledReply.getBytes("UTF-8");
				// With this HttpServer a length of -1 means no body, whereas 0 would mean a
				// chunked body, so an empty reply is sent as a response with no body.
				ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
				ex.getResponseBody().write(out);
				ex.close();
			});
			troubled.start();
		}
		// Only the port changes, so the app's next requests go to this server on the same host.
		Constants.PORT = "" + troubled.getAddress().getPort();
	}

	@After
	public void backToTheServer() {
		// Constants.PORT is static and would outlive this test, so it is always pointed back at
		// the main server.
		Constants.PORT = "" + server.port();
		if (troubled != null) {
			troubled.stop(0);
		}
	}

	@Test
	public void logsInWithPhoneAndPasswordAndSyncsTheBicycles() throws Exception {
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The guide overlay shows on the first visit; tapping it hides it and stores
		// isLoginFunctionShow as false.
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_guide_layout).getVisibility());
		click(a, R.id.login_guide_layout);
		assertEquals(View.GONE, a.findViewById(R.id.login_guide_layout).getVisibility());
		assertFalse(prefs().getBoolean("isLoginFunctionShow", true));

		// The empty phone is caught first, then the empty password, and only then is a request
		// made and the wrong password reported.
		click(a, R.id.login_button);
		toast("请您输入手机号后再登录！");
		type(a, R.id.login_phonenumber_edt, "13800000001");
		click(a, R.id.login_button);
		toast("请您输入密码后再登录！");
		type(a, R.id.login_password_edt, "654321");
		click(a, R.id.login_button);
		toast("用户名或密码错误");
		assertFalse(app.isSuccessfulLogin());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the network toast appears even though the password is still
		// wrong, so the network check runs before the request is sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(a, R.id.login_button);
		toast("请确保网络通畅！");
		shadowOf(cm).setActiveNetworkInfo(network);

		final Intent[] loggedIn = new Intent[1];
		// Registered before the successful login so the "syvaro-login" broadcast it sends is
		// caught.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				loggedIn[0] = intent;
			}
		}, new IntentFilter("syvaro-login"));
		type(a, R.id.login_password_edt, "123456");
		click(a, R.id.login_button);
		waitFor(() -> a.isFinishing() && loggedIn[0] != null);
		assertTrue(app.isSuccessfulLogin());
		assertEquals("13800000001", Utils.DcodeBase64ToString(app.getLoginInfo().getUserName()));
		assertEquals(1, localBicycles().size());
		assertEquals("爱玛", localBicycles().get(0).get_Model());

		// The saved login fills the next login screen; its links lead to registering and resetting.
		app.initLoginInfo();
		Activity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", text(b, R.id.login_phonenumber_edt));
		assertEquals("123456", text(b, R.id.login_password_edt));
		click(b, R.id.login_password_retrieve_button);
		assertEquals(FindPwdActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		click(b, R.id.login_registered_button);
		assertEquals(RegisteredActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// After following both links the login screen is finishing.
		assertTrue(b.isFinishing());
	}

	@Test
	public void registersWithACodeWithinTheCapsThenLogsInAndOffersToBind() throws Exception {
		// A location fix is planted before the screen opens, since registration reads it.
		locate("西安市", "029", "610113");
		Activity a = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
		// The screen shows a dialog while it starts up; the test waits until that dialog has
		// closed before using the buttons.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.findViewById(R.id.registered_button).isEnabled());
		((CheckBox) a.findViewById(R.id.chb_agree)).setChecked(true);
		assertTrue(a.findViewById(R.id.registered_button).isEnabled());

		click(a, R.id.txt_agreement);
		// The agreement screen is built from the intent the registration screen started; its web
		// view loads the page asynchronously, so the test waits for a URL.
		Activity agreement = Robolectric.buildActivity(AgreeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(() -> shadowOf((android.webkit.WebView) agreement.findViewById(R.id.registration_rgreement_webview))
				.getLastLoadedUrl() != null);
		assertTrue(shadowOf((android.webkit.WebView) agreement.findViewById(R.id.registration_rgreement_webview))
				.getLastLoadedUrl().endsWith("/Agreement/RegistAgreement.html"));

		type(a, R.id.registered_phone, "13900000009");
		click(a, R.id.registered_obtaincode);
		toast(app.getString(R.string.sms_send_succ));
		Button codeButton = (Button) a.findViewById(R.id.registered_obtaincode);
		// The button counts down from 120 s and is disabled until then; advancing the looper by
		// 121 s runs the countdown out and restores its label and state.
		assertEquals("120秒后重新获取", codeButton.getText().toString());
		assertFalse(codeButton.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("获取验证码", codeButton.getText().toString());
		assertTrue(codeButton.isEnabled());

		type(a, R.id.registered_password, "abc123");
		type(a, R.id.registered_password_confirm, "abc123");
		// The guess always differs from the real code: "111111" when the code is "000000",
		// otherwise "000000".
		type(a, R.id.registered_code, "000000".equals(server.verifyCode("13900000009")) ? "111111" : "000000");
		click(a, R.id.registered_button);
		toast(app.getString(R.string.code_error));
		type(a, R.id.registered_code, server.verifyCode("13900000009"));
		click(a, R.id.registered_button);
		// ProgressDialog is itself an AlertDialog, so it is excluded to wait for the dialog that
		// appears after registering.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(app.isSuccessfulLogin());
		assertEquals("13900000009", Utils.DcodeBase64ToString(app.getLoginInfo().getUserName()));
		// One registration raises both the daily count and the lifetime count on this device to 1.
		assertEquals(1, prefs().getInt("RegisteredToday", 0));
		assertEquals(1, prefs().getInt("maxNumberRegisteredAccumulative", 0));
		confirm();
		assertEquals(BindingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The server's lifetime cap of 1 is now reached on this device.
		server.state().getAsJsonObject("config").addProperty("AllCount", 1);
		// With the lifetime count at 1 and the server's AllCount at 1, a new registration screen
		// shows the cap toast and disables both buttons.
		Activity b = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
		toast("超过最大注册次数");
		assertFalse(b.findViewById(R.id.registered_obtaincode).isEnabled());
		assertFalse(b.findViewById(R.id.registered_button).isEnabled());
	}

	@Test
	public void resetsAForgottenPasswordAndLogsInWithTheNewOne() throws Exception {
		// An unknown phone gets the not-exist toast and no code; a known phone gets a code, and a
		// successful reset closes the screen.
		Activity a = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		type(a, R.id.edt_phone, "13900000000");
		click(a, R.id.btn_get_code);
		toast(app.getString(R.string.user_not_exist));
		type(a, R.id.edt_phone, "13800000001");
		click(a, R.id.btn_get_code);
		toast(app.getString(R.string.sms_send_succ));
		type(a, R.id.edt_code, server.verifyCode("13800000001"));
		type(a, R.id.edt_new_pwd, "654321");
		type(a, R.id.edt_confirm_pwd, "654321");
		click(a, R.id.btn_change_finish);
		toast(app.getString(R.string.reset_password_successful));
		assertTrue(a.isFinishing());

		// A login with the new password succeeding shows the reset reached the server.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_phonenumber_edt, "13800000001");
		type(login, R.id.login_password_edt, "654321");
		click(login, R.id.login_button);
		waitFor(() -> login.isFinishing());
		assertTrue(app.isSuccessfulLogin());
	}

	@Test
	public void changesThePasswordThenLogsOut() throws Exception {
		loginSeedUser();
		Activity a = Robolectric.buildActivity(InfomodifyActivity.class).setup().get();
		type(a, R.id.infomodify_password_original, "111111");
		type(a, R.id.infomodify_password_new, "abcdef");
		type(a, R.id.infomodify_password_newpwd, "abcdef");
		// A confirmation dialog comes before each submit; with a wrong original password the user
		// stays logged in.
		click(a, R.id.infomodify_button);
		confirm();
		toast("原始密码错误！");
		assertTrue(app.isSuccessfulLogin());

		type(a, R.id.infomodify_password_original, "123456");
		click(a, R.id.infomodify_button);
		confirm();
		toast("修改完成，请重新登录！");
		assertEquals("abcdef", server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("Password").getAsString());
		assertFalse(app.isSuccessfulLogin());
		assertNull(app.getLoginInfo());
		// The login screen is started from the application context, not from this activity.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bindsAnIdCardAndSyncsItsBicycle() throws Exception {
		addUser("2", "13900000002");
		login("13900000002", "123456");
		// The location sets the city shown in the title before a city is chosen.
		locate("西安市", "029", "610103");
		Activity a = Robolectric.buildActivity(BindingActivity.class).setup().get();
		assertEquals("西安市", text(a, R.id.back_title_sync));
		click(a, R.id.back_title_sync);
		Intent choose = shadowOf(a).getNextStartedActivity();
		assertEquals(CityChooseActivity.class.getName(), choose.getComponent().getClassName());
		// The result arrives with null data, yet the title changes, so the screen reads the chosen
		// city from Utils.cityEntity, which must be set first.
		Utils.cityEntity = new CityEntity();
		Utils.cityEntity.setName("咸阳市");
		Utils.cityEntity.setAreaCode("029");
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, null);
		assertEquals("咸阳市", text(a, R.id.back_title_sync));

		type(a, R.id.binding_idcard, "610103199202022345");
		// The code goes to the phone typed here, not the account's phone, so it is read back for
		// 13800000002.
		type(a, R.id.edt_tele_number, "13800000002");
		click(a, R.id.btn_bind_get_code);
		toast(app.getString(R.string.sms_send_succ));
		type(a, R.id.edt_input_code, "000000".equals(server.verifyCode("13800000002")) ? "111111" : "000000");
		click(a, R.id.binding_button);
		toast(app.getString(R.string.binding_msgcode_error));
		type(a, R.id.edt_input_code, server.verifyCode("13800000002"));
		click(a, R.id.binding_button);
		toast("绑定成功！");
		assertTrue(a.isFinishing());
		assertTrue(app.isBindingIDCard());
		// After binding, the login takes the name the server holds for that card, and only the
		// bicycle with ID "2" is left in the local tables.
		assertEquals("李四", app.getLoginInfo().getName());
		assertEquals(1, localBicycles().size());
		assertEquals("2", localBicycles().get(0).get_ID());
	}

	@Test
	public void showsMyInformationAndSyncsByHand() throws Exception {
		// Given before the login, so the login's sync downloads the photo.
		giveTheSeedBicycleAPhoto();
		loginSeedUser();
		Activity a = Robolectric.buildActivity(InformationQueryActivity.class).setup().get();
		assertEquals("张三", text(a, R.id.information_query_username));
		assertEquals("13800000001", text(a, R.id.information_query_phone));
		final ListView list = (ListView) a.findViewById(R.id.information_query_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("爱玛·红*白", ((TextView) row.findViewById(R.id.infomation_query_itm_brand)).getText().toString());
		assertEquals("安装地点：雁塔派出所", ((TextView) row.findViewById(R.id.infomation_query_itm_place)).getText().toString());
		assertEquals("安装时间：2016-01-05", ((TextView) row.findViewById(R.id.infomation_query_itm_timer)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.infomation_query_itm_carnum).getVisibility());
		assertEquals("车牌号：陕A00001", ((TextView) row.findViewById(R.id.infomation_query_itm_carnum)).getText().toString());

		// The server now holds a second bicycle for this user.
		server.state().getAsJsonArray("bicycles").get(1).getAsJsonObject().addProperty("UserID", "1");
		click(a, R.id.back_title_sync);
		toast("车辆数据同步完成！");
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, localBicycles().size());

		// a row showing the first bicycle's photo, moved to the second, which has none, shows none
		waitFor(() -> new File(Utils.getLocalCachePhoto("", "1", app)).exists());
		View first = list.getAdapter().getView(0, null, list);
		ImageView photo = (ImageView) first.findViewById(R.id.infomation_query_itm_img);
		waitFor(() -> photo.getDrawable() != null);
		// Passing first as the convertView reuses it for position 1; its image must be cleared
		// rather than keep bicycle 1's photo.
		list.getAdapter().getView(1, first, list);
		assertNull(photo.getDrawable());
	}

	@Test
	public void registrationCapsCountTodayOnlyOnTheDayTheyWereRecorded() throws Exception {
		// A daily count stored under an older date is reset to 0 when the screen opens, and the
		// code button stays enabled.
		prefs().edit().putInt("RegisteredToday", 3).putString("registeredRecordTime", "2016-01-01").commit();
		Activity a = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(a.findViewById(R.id.registered_obtaincode).isEnabled());
		assertEquals(0, prefs().getInt("RegisteredToday", -1));

		// The first 10 characters of getNowTime give today's record date, so the same count of 3
		// now counts and exceeds the cap.
		prefs().edit().putInt("RegisteredToday", 3).putString("registeredRecordTime", Utils.getNowTime().substring(0, 10))
				.commit();
		Activity b = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
		toast("超过最大注册次数");
		assertFalse(b.findViewById(R.id.registered_obtaincode).isEnabled());
	}

	@Test
	public void bindCodeIsRefusedWithoutAreaOrForCardsAndPhonesThatDoNotFit() throws Exception {
		addUser("2", "13900000002");
		login("13900000002", "123456");
		Activity a = Robolectric.buildActivity(BindingActivity.class).setup().get();
		// A 17-digit card is refused before the location check, and with no location fix the
		// request is refused next.
		type(a, R.id.binding_idcard, "61010319920202234");
		click(a, R.id.btn_bind_get_code);
		toast("请输入有效的身份证");
		type(a, R.id.binding_idcard, "610103199202022345");
		type(a, R.id.edt_tele_number, "13800000002");
		click(a, R.id.btn_bind_get_code);
		toast("未获取到定位信息！");

		locate("西安市", "029", "610103");
		// Each case pairs a card and phone with the server's refusal, named by the string resource
		// key that getIdentifier looks up.
		String[][] cases = { { "610103199202022345", "13800000009", "binding_idcard_or_phone_error" },
				{ "610113199001011234", "13800000001", "bicycle_have_binding" },
				{ "110101199001011234", "13800000009", "not_installed_vehicle_labels" } };
		for (String[] c : cases) {
			type(a, R.id.binding_idcard, c[0]);
			type(a, R.id.edt_tele_number, c[1]);
			click(a, R.id.btn_bind_get_code);
			toast(app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())));
			// After a refusal the button stays enabled, so no countdown has started.
			assertTrue(a.findViewById(R.id.btn_bind_get_code).isEnabled());
		}

		// A second request within a minute is only a reminder, and the countdown still runs.
		type(a, R.id.binding_idcard, "610103199202022345");
		type(a, R.id.edt_tele_number, "13800000002");
		click(a, R.id.btn_bind_get_code);
		toast(app.getString(R.string.sms_send_succ));
		// Advancing 121 s ends the countdown so the button can be clicked again; the reminder
		// reply then restarts it at 120 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		click(a, R.id.btn_bind_get_code);
		toast(app.getString(R.string.sms_send_remind));
		assertEquals("120秒后重新获取", text(a, R.id.btn_bind_get_code));
	}

	@Test
	public void syncWithNoBicyclesLeftClearsThemAndAStaleLoginLogsOut() throws Exception {
		loginSeedUser();
		Activity a = Robolectric.buildActivity(InformationQueryActivity.class).setup().get();
		// Clearing the UserID leaves the seed user with no bicycles on the server, so a sync
		// empties both the local table and the list.
		server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject().addProperty("UserID", "");
		click(a, R.id.back_title_sync);
		toast("暂无车辆数据！");
		assertEquals(0, localBicycles().size());
		assertEquals(0, ((ListView) a.findViewById(R.id.information_query_listview)).getAdapter().getCount());

		// Logged in on another device: this one's authorization code is no longer current.
		server.state().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("AuthorizationCode", "other");
		click(a, R.id.back_title_sync);
		toast("您的账户已在其他设备登录，请确保用户名和密码安全！");
		assertFalse(app.isSuccessfulLogin());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anErrorPageOrEmptyReplyToACodeOrBindingRequestIsAFailure() throws Exception {
		addUser("2", "13900000002");
		login("13900000002", "123456");
		locate("西安市", "029", "610103");
		// All three screens are built while the main server still answers, so the registration
		// screen's start-up finishes normally before the replies are replaced.
		Activity reg = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		Activity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		Activity bind = Robolectric.buildActivity(BindingActivity.class).setup().get();
		// An HTML page with status 200 must be treated as a failed code request, which leaves each
		// code button enabled.
		everyReplyIs("<html><body>Service Unavailable</body></html>");
		String failed = app.getString(R.string.sms_service_exceptions);
		type(reg, R.id.registered_phone, "13900000009");
		click(reg, R.id.registered_obtaincode);
		toast(failed);
		assertTrue(reg.findViewById(R.id.registered_obtaincode).isEnabled());
		type(find, R.id.edt_phone, "13800000001");
		click(find, R.id.btn_get_code);
		toast(failed);
		assertTrue(find.findViewById(R.id.btn_get_code).isEnabled());
		type(bind, R.id.binding_idcard, "610103199202022345");
		type(bind, R.id.edt_tele_number, "13800000002");
		click(bind, R.id.btn_bind_get_code);
		toast(failed);
		assertTrue(bind.findViewById(R.id.btn_bind_get_code).isEnabled());

		type(bind, R.id.edt_input_code, "123456");
		// An HTML page and an empty body must each give the binding-failure toast, with the
		// progress dialog closed and the card still unbound.
		for (String reply : new String[] { "<html><body>Service Unavailable</body></html>", "" }) {
			everyReplyIs(reply);
			click(bind, R.id.binding_button);
			toast(app.getString(R.string.binding_failure));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertFalse(app.isBindingIDCard());
	}
}
