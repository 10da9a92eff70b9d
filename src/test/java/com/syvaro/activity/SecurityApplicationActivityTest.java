/*
 * Drives the security application form against the test server that AppTestBase provides. open
 * places a location fix, builds the form and waits until either a toast appears or the station
 * spinner fills. fill and type put text into the fields. apply presses save, answers the
 * confirmation and waits for the reply's toast, after which the tests read what the server stored
 * through server.state(). question and yes read and answer the latest alert dialog; they are
 * package-visible for other tests in this package.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SecurityApplicationActivityTest extends AppTestBase {

	/** Opens the form at a fix in the given city and waits for the stations near it. */
	private SecurityApplicationActivity open(String city, String cityCode, String adCode) throws Exception {
		// locate runs before buildActivity so the fix exists when the form starts. The wait
		// accepts either outcome: a toast, such as the no-station one, or a filled spinner.
		locate(city, cityCode, adCode);
		final SecurityApplicationActivity a = Robolectric.buildActivity(SecurityApplicationActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || station(a).getCount() > 0);
		return a;
	}

	private static Spinner station(Activity a) {
		return (Spinner) a.findViewById(R.id.security_application_installstation);
	}

	static void type(Activity a, int id, String text) {
		EditText edit = (EditText) a.findViewById(id);
		// Mirrors a user's order: focus the field first, then put the text in it.
		edit.requestFocus();
		edit.setText(text);
	}

	private static void fill(Activity a, String vin, String phone) {
		// Fills every field the tests touch; a test clears one afterwards to reach the
		// required-fields toast. The motor number is built from the VIN, so "VIN9001" gives
		// "MVIN9001".
		type(a, R.id.security_application_carnum, "陕A12345");
		type(a, R.id.security_application_name, "王五");
		type(a, R.id.security_application_idcard, "610113198505051234");
		type(a, R.id.security_application_phone, phone);
		type(a, R.id.security_application_framenum, vin);
		// The server later holds this colour as "黑*", so the app rewrites this input before
		// sending it.
		type(a, R.id.edt_main_color, "黑 1");
		type(a, R.id.security_application_motornum, "M" + vin);
	}

	/** The question the screen asks last (progress dialogs aside), or null. */
	static String question() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so a progress dialog shown while a request runs
		// would otherwise count as the latest question; it is reported as null instead.
		return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Answers the question with yes (the click is handled on the main looper). */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click handler posted before the test looks at
		// the outcome.
		shadowOf(Looper.getMainLooper()).idle();
		// Without the reset, the next question() call would still see this answered dialog.
		ShadowAlertDialog.reset();
	}

	/** Saves, says yes to "apply now?" and waits for the reply's toast. */
	private static void apply(Activity a, final String toast) throws Exception {
		a.findViewById(R.id.back_title_savebtn).performClick();
		// Save must ask this confirmation before anything is sent; the toast that follows the
		// reply decides the outcome.
		assertEquals("是否立即申请安装防盗系统？", question());
		yes();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void appliesForALabelAtTheNearestStationAndCatchesAMissingField() throws Exception {
		SecurityApplicationActivity a = open("西安市", "029", "610113");
		assertEquals("雁塔派出所", station(a).getSelectedItem().toString());
		fill(a, "VIN9001", "13900000005");
		// Clearing the motor number leaves one required field empty, so save must toast and ask
		// nothing.
		type(a, R.id.security_application_motornum, "");
		a.findViewById(R.id.back_title_savebtn).performClick();
		waitFor(() -> "必填项请填写完整！".equals(ShadowToast.getTextOfLatestToast()));
		// No confirmation was shown, so no request went out.
		assertNull(question());

		type(a, R.id.security_application_motornum, "MOT9001");
		apply(a, "申请成功，稍后会有民警与您取得联系，确定安装时间！");
		// The first stored application is the one just sent, and its station number belongs to the
		// nearest station selected when the form opened.
		JsonObject sent = server.state().getAsJsonArray("applications").get(0).getAsJsonObject();
		assertEquals("王五", sent.get("Name").getAsString());
		assertEquals("610113198505051234", sent.get("IDCard").getAsString());
		assertEquals("黑*", sent.get("Color").getAsString());
		assertEquals("陕A12345", sent.get("Number").getAsString());
		assertEquals("610113001", sent.get("InstallStationNumber").getAsString());
		// After a successful application the form clears its fields.
		assertEquals("", ((EditText) a.findViewById(R.id.security_application_name)).getText().toString());
	}

	@Test
	public void duplicateThresholdNoStationAndLeavingWithData() throws Exception {
		SecurityApplicationActivity a = open("西安市", "029", "610113");
		fill(a, "VIN0001", "13900000005");
		// The seed data already holds VIN0001, so the server refuses this first application with
		// the frame-number-exists toast.
		apply(a, "车架号已经存在！");
		// With the per-ID-card limit at 0, even a new VIN is refused by the threshold; neither
		// attempt stores anything.
		server.state().getAsJsonObject("config").addProperty("maxApplicationsPerIDCard", 0);
		type(a, R.id.security_application_framenum, "VIN9002");
		apply(a, "您已经达到申请标签阈值！");
		assertEquals(0, server.state().getAsJsonArray("applications").size());

		// leaving a filled form asks first; an empty one closes at once
		a.findViewById(R.id.back_title_img).performClick();
		assertEquals("退出后填写的信息将会丢失，是否继续退出？", question());
		// Showing the dialog alone must not finish the activity; only the yes answer does.
		assertFalse(a.isFinishing());
		yes();
		assertTrue(a.isFinishing());

		// This county has no install station, so the form toasts, disables save, and back on the
		// empty form finishes without asking.
		SecurityApplicationActivity empty = open("德州市", "0534", "371402");
		assertEquals("暂无安装点！", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.findViewById(R.id.back_title_savebtn).isEnabled());
		empty.findViewById(R.id.back_title_img).performClick();
		assertNull(question());
		assertTrue(empty.isFinishing());
	}
}
