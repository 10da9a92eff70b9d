/*
 * Walks the theft report through its three screens. Step one shows the bicycle and owner and takes
 * the loss date and time. Step two takes the place by starting step three, whose input tips come
 * from the shadowed `Geocoder`. Step two then files the case on the test server and returns 200 to
 * step one. Each screen's result is handed to its parent by hand with `receiveResult`. A second
 * test checks step one's refusals of a future date, a time before registration, a short phone
 * number and a Latin-letter name.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs the `Geocoder` shadow for every test in the class.
 */
@Config(shadows = CallPoliceTest.PlacesGeocoder.class)
public class CallPoliceTest extends AppTestBase {

	/** The Geocoder behind the input tips finds one place for each keyword: the keyword + "东路". */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setFeatureName(name + "东路");
			return Collections.singletonList(address);
		}
	}

	private CallPoliceActivity openStepOne() throws Exception {
		Intent intent = new Intent(app, CallPoliceActivity.class).putExtra("BicycleNO", "1");
		CallPoliceActivity step1 = Robolectric.buildActivity(CallPoliceActivity.class, intent).setup().get();
		View plate = step1.findViewById(R.id.call_police_register_carnum_layout);
		// Ends on either outcome: the plate shows once the bicycle is loaded, or the screen
		// finishes when it refuses the report, as for a bicycle with an open case.
		waitFor(() -> plate.getVisibility() == View.VISIBLE || step1.isFinishing());
		return step1;
	}

	/**
	 * Picks the date, then idles the main looper so work posted by the date confirmation runs
	 * before the time picker opens. Both values are set on the dialogs and confirmed with the
	 * positive button, as a user would.
	 */
	private static void pickLossTime(CallPoliceActivity step1, Calendar day, int hour, int minute) {
		step1.findViewById(R.id.call_police_lose_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		step1.findViewById(R.id.call_police_lose_timer).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Relative to the current clock, so test dates move with the day they run on. A negative count
	 * goes back, and `add` rolls across month and year boundaries.
	 */
	private static Calendar daysFromNow(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}

	@Test
	public void theftIsReportedThroughTheThreeSteps() throws Exception {
		loginSeedUser();
		locate("西安市", "029", "610113");
		CallPoliceActivity step1 = openStepOne();
		assertFalse(step1.isFinishing());
		assertEquals("爱玛", text(step1, R.id.call_police_model));
		assertEquals("2016-01-05", text(step1, R.id.call_police_register_timer));
		assertEquals("陕A00001", text(step1, R.id.call_police_register_carnum));
		assertEquals("13800000001", text(step1, R.id.edt_phone));
		assertEquals("张三", text(step1, R.id.edt_name));

		Calendar yesterday = daysFromNow(-1);
		pickLossTime(step1, yesterday, 9, 5);
		step1.findViewById(R.id.call_police_submit).performClick();
		// Step one starts step two for a result, which is why the intent is read from the
		// for-result queue.
		Intent toStep2 = shadowOf(step1).getNextStartedActivityForResult().intent;
		assertEquals(SecondCallPoliceActivity.class.getName(), toStep2.getComponent().getClassName());

		SecondCallPoliceActivity step2 = Robolectric.buildActivity(SecondCallPoliceActivity.class, toStep2).setup().get();
		step2.findViewById(R.id.edt_loss_place).performClick();
		Intent toStep3 = shadowOf(step2).getNextStartedActivityForResult().intent;
		// The fix's city code travels to step three, so tips are looked up for that city.
		assertEquals("029", toStep3.getStringExtra("citycode"));

		ThirdCallPoliceActivity step3 = Robolectric.buildActivity(ThirdCallPoliceActivity.class, toStep3).setup().get();
		((EditText) step3.findViewById(R.id.edt_input_loss_place)).setText("小寨");
		ListView tips = (ListView) step3.findViewById(R.id.third_callpolic_listview);
		// The tips list becomes visible only after the typed text has produced results.
		waitFor(() -> tips.getVisibility() == View.VISIBLE);
		tips.performItemClick(tips.getAdapter().getView(0, null, tips), 0, 0);
		assertTrue(step3.isFinishing());
		// These screens answer with result code 200 rather than `RESULT_OK`.
		assertEquals(200, shadowOf(step3).getResultCode());
		shadowOf(step2).receiveResult(toStep3, 200, shadowOf(step3).getResultIntent());
		assertEquals("小寨东路", text(step2, R.id.edt_loss_place));

		step2.findViewById(R.id.call_police_submit).performClick();
		waitFor(step2::isFinishing);
		assertEquals(200, shadowOf(step2).getResultCode());
		JsonObject report = server.state().getAsJsonArray("cases").get(0).getAsJsonObject();
		assertEquals("1", report.get("BicycleID").getAsString());
		// `Calendar` months start at zero, hence the +1. Month and day are unpadded while the time
		// is padded, so the fifth of March at 9:05 reads "<year>-3-5 09:05".
		assertEquals(yesterday.get(Calendar.YEAR) + "-" + (yesterday.get(Calendar.MONTH) + 1) + "-"
				+ yesterday.get(Calendar.DAY_OF_MONTH) + " 09:05", report.get("LostTime").getAsString());
		assertEquals("小寨东路", report.get("LostPlace").getAsString());
		assertEquals("108.95", report.get("Longitude").getAsString());
		assertEquals("13800000001", report.get("Phone").getAsString());
		assertEquals("张三", report.get("ReporterName").getAsString());
		// Handing step two's 200 back to step one makes it finish too.
		shadowOf(step1).receiveResult(toStep2, 200, null);
		assertTrue(step1.isFinishing());

		// the open case: the bicycle can't be reported again
		assertTrue(openStepOne().isFinishing());
		assertEquals("此辆车目前为非正常状态，不能报案!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stepOneCatchesWrongDatesPhoneAndName() throws Exception {
		loginSeedUser();
		CallPoliceActivity step1 = openStepOne();
		// A future date is refused at the moment it is picked: the date field is cleared without
		// any submit.
		pickLossTime(step1, daysFromNow(1), 9, 5);
		waitFor(() -> "丢失日期不能大于当前日期！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(step1, R.id.call_police_lose_date));

		Calendar beforeInstall = Calendar.getInstance();
		// The seed registration date is the fifth of January 2016. A loss at 9:59 that same day is
		// refused on submit as earlier than registration.
		beforeInstall.set(2016, Calendar.JANUARY, 5);
		pickLossTime(step1, beforeInstall, 9, 59);
		assertSubmitRefused(step1, "车辆丢失时间小于登记时间！");
		pickLossTime(step1, daysFromNow(-1), 9, 5);
		((EditText) step1.findViewById(R.id.edt_phone)).setText("1380000000");
		assertSubmitRefused(step1, "请输入有效的手机号！");
		((EditText) step1.findViewById(R.id.edt_phone)).setText("13800000001");
		((EditText) step1.findViewById(R.id.edt_name)).setText("zhang");
		assertSubmitRefused(step1, "请输入有效的车主姓名！");
	}

	/**
	 * Besides the toast, nothing may have been started, so a refused submit never reaches step
	 * two.
	 */
	private void assertSubmitRefused(CallPoliceActivity step1, String toast) throws Exception {
		step1.findViewById(R.id.call_police_submit).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(step1).getNextStartedActivity());
	}
}
