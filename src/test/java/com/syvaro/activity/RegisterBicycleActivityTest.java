/*
 * Tests Handan's three-step bicycle registration, started from the register tile of
 * HDHomeActivity. In the owner step, addresses are chosen through
 * AdministrativeDivisionChooseActivity, whose result pick() hands back by hand. The bicycle step
 * takes photos through BicycleRegisterActivityTest's photograph helper, and the contact step
 * submits. next() clicks a button, runs pending main-thread work and checks the toast. The test
 * then reads the saved bicycle from the server and checks that the home pager shows it.
 */
package com.syvaro.activity;

import static com.syvaro.activity.BicycleRegisterActivityTest.photograph;
import static com.syvaro.activity.BicycleRegisterActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;
import com.syvaro.entity.ChildEntity;
import com.syvaro.entity.ParentEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Handan's bicycle registration, from the register tile of its home page. */
public class RegisterBicycleActivityTest extends AppTestBase {

	/** Taps an address field and picks the district in the screen it opens, which hands the result back. */
	private static void pick(Activity a, int field, String province, String city, String district) {
		a.findViewById(field).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		AdministrativeDivisionChooseActivity picker = Robolectric
				.buildActivity(AdministrativeDivisionChooseActivity.class, started).setup().get();
		ExpandableListAdapter provinces = ((ExpandableListView) picker.findViewById(R.id.eList)).getExpandableListAdapter();
		for (int p = 0; p < provinces.getGroupCount(); p++) {
			ParentEntity parent = (ParentEntity) provinces.getGroup(p);
			// The province test sits in the loop condition, so only the matching province's cities
			// are walked.
			for (int g = 0; parent.getGroupName().equals(province) && g < parent.getChilds().size(); g++) {
				ChildEntity child = (ChildEntity) parent.getChilds().get(g);
				if (child.getGroupName().equals(city)) {
					// A district not among the city's names passes -1 as the child index.
					picker.onClickPosition(p, g, child.getChildNames().indexOf(district));
				}
			}
		}
		// Robolectric doesn't pass results between activities built apart, so the picker's result
		// code and intent are handed to the register screen here.
		shadowOf(a).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void next(Activity a, int button, String toast) {
		a.findViewById(button).performClick();
		// Idling runs work the click posted, so the toast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registersABicycleInThreeStepsAndItShowsOnTheHandanHome() throws Exception {
		loginSeedUser();
		// Sets the location to Handan with area code 0310 and county 130402, the codes later
		// checked on the saved bicycle.
		locate("邯郸市", "0310", "130402").getExtras().putString("province", "河北省");
		ActivityController<HDHomeActivity> home = Robolectric.buildActivity(HDHomeActivity.class).setup();
		home.get().findViewById(R.id.home_register_layout).performClick();
		final RegisterBicycleActivity a = Robolectric
				.buildActivity(RegisterBicycleActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
		final Spinner stations = (Spinner) a.findViewById(R.id.spPoliceStation);
		// The police stations load asynchronously; two entries show the load is done.
		waitFor(() -> stations.getCount() == 2);
		assertEquals("13800000001", ((EditText) a.findViewById(R.id.edtPhone)).getText().toString());
		// The phone is filled in from the account and the user name field is locked.
		assertFalse(a.findViewById(R.id.edtUserName).isEnabled());

		// owner: both addresses picked, a street of the county lived in, a station
		next(a, R.id.btnNextOne, "必填项请填写完整！");
		// The county of this residence address is saved as CountyIDHj, 610113.
		pick(a, R.id.edtAccountResidence, "陕西省", "西安市", "雁塔区");
		pick(a, R.id.edtLive, "河北省", "邯郸市", "邯山区");
		assertEquals("河北省 邯郸市 邯山区", ((EditText) a.findViewById(R.id.edtLive)).getText().toString());
		final Spinner streets = (Spinner) a.findViewById(R.id.spStreet);
		// Streets load only after the living address is picked, for its county.
		waitFor(() -> streets.getCount() == 2);
		// Selects the second entry, whose street is saved as StreetID 130402002.
		streets.setSelection(1);
		type(a, R.id.edtDetailAddress, "火磨街12号");
		type(a, R.id.edtPhone, "1380000000");
		// A 10-digit phone is refused; the 11-digit one below passes.
		next(a, R.id.btnNextOne, "手机号格式不正确！");
		type(a, R.id.edtPhone, "13800000001");
		a.findViewById(R.id.btnNextOne).performClick();
		// The owner section hides once step one passes.
		assertEquals(View.GONE, a.findViewById(R.id.llyUserInfo).getVisibility());

		// bicycle: two photos, the first viewed big and taken again; insured
		next(a, R.id.btnNextTwo, "必填项请填写完整！");
		a.findViewById(R.id.imgBicycleIco).performClick();
		photograph(a, Color.GREEN);
		a.findViewById(R.id.imgBrandIco).performClick();
		photograph(a, Color.BLUE);
		// Tapping a photo that is already taken opens the big-image screen instead of the camera.
		a.findViewById(R.id.imgBicycleIco).performClick();
		Intent big = shadowOf(a).getNextStartedActivity();
		RegisterBicycleBigImgActivity picture = Robolectric.buildActivity(RegisterBicycleBigImgActivity.class, big)
				.setup().get();
		picture.findViewById(R.id.btnAnewPhotograph).performClick();
		// Retaking from the big-image screen writes to the same path that screen got as imgUri.
		assertEquals(big.getStringExtra("imgUri"), ((Uri) photograph(picture, Color.RED)
				.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Hands back a cancelled result, as when the big-image screen is left with back.
		shadowOf(a).receiveResult(big, Activity.RESULT_CANCELED, null);
		a.findViewById(R.id.radioInsure).performClick();
		// Choosing insured shows the insurance company block.
		assertEquals(View.VISIBLE, a.findViewById(R.id.llyInsuranceCompany).getVisibility());
		type(a, R.id.edtVIN, "VIN0001");
		type(a, R.id.edtElectricNo, "MOT3001");
		type(a, R.id.edtColorOne, "绿");
		a.findViewById(R.id.btnNextTwo).performClick();
		// The contact section shows once step two passes.
		assertEquals(View.VISIBLE, a.findViewById(R.id.llyEmergencyContact).getVisibility());

		// contact; a VIN the server has is refused, a new one registers and syncs
		type(a, R.id.edtEmergencyName, "李梅");
		type(a, R.id.edtEmergencyPhone, "13900000002");
		a.findViewById(R.id.btnSubmit).performClick();
		// VIN0001 is already on the server, so the submit is refused with this toast.
		waitFor(() -> app.getString(R.string.frame_number_already_exists).equals(ShadowToast.getTextOfLatestToast()));
		type(a, R.id.edtVIN, "VIN3001");
		a.findViewById(R.id.btnSubmit).performClick();
		waitFor(a::isFinishing);
		assertEquals(app.getString(R.string.data_sycn_successful), ShadowToast.getTextOfLatestToast());
		// The latest toast is the sync message, so the registration toast is found among all
		// toasts shown.
		assertTrue(ShadowToast.showedToast("车辆登记成功！"));

		// The new bicycle is third in the server's list, at index 2.
		JsonObject bike = server.state().getAsJsonArray("bicycles").get(2).getAsJsonObject();
		assertEquals("1", bike.get("UserID").getAsString());
		assertEquals("0310", bike.get("AreaCode").getAsString());
		assertEquals("610113", bike.get("CountyIDHj").getAsString());
		assertEquals("130402", bike.get("CountyID").getAsString());
		assertEquals("130402002", bike.get("StreetID").getAsString());
		assertEquals(stations.getSelectedItem().toString(), bike.get("RegisterPoliceName").getAsString());
		assertEquals("13900000002", bike.get("ContactPhone").getAsString());
		assertEquals(1, bike.get("IfBuyInsurance").getAsInt());
		assertEquals(2, bike.getAsJsonObject("Photos").size());
		home.pause().resume();
		// Resuming reloads the home page, whose pager now has two pages.
		assertEquals(2, ((ViewPager) home.get().findViewById(R.id.home_viewpager_layout)).getAdapter().getCount());
	}
}
