/*
 * Exercises the service screens against the test server: the installation evaluation list and its
 * rating screen, the questionnaire reached from the services tile, feedback, and the
 * administrative division picker. Each test builds activities with Robolectric and acts on their
 * views. It then waits through waitFor for the asynchronous reply, seen as a toast or the activity
 * finishing, and checks what server.state() or the local BicycleDao holds. frame advances the main
 * looper so list views lay out their rows before getChildAt is used on them. loginSeedUser and
 * locate from AppTestBase set the login and the location fix that the screens check first.
 */
package com.syvaro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;
import com.syvaro.custom.FlowLayout;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.ChildEntity;
import com.syvaro.entity.ParentEntity;
import com.syvaro.utils.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends AppTestBase {

	/** Lets the screen draw a frame, so lists make their rows. */
	private static void frame() {
		// 50 ms of main-looper time gives the lists a layout pass; until one runs, getChildAt on a
		// ListView has no rows to return.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void toast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRowMovedToABicycleWithoutAPhotoShowsNone() throws Exception {
		// The seed bicycle gets a photo, and then the second bicycle in the server's list is
		// assigned to user 1. After login, one row has a photo and the other has none.
		giveTheSeedBicycleAPhoto();
		server.state().getAsJsonArray("bicycles").get(1).getAsJsonObject().addProperty("UserID", "1");
		loginSeedUser();
		// Waits until the photo is cached locally, since the first row's image is loaded from that
		// file.
		waitFor(() -> new File(Utils.getLocalCachePhoto("", "1", app)).exists());
		ListView bicycles = (ListView) Robolectric.buildActivity(InstallationEvaluationListActivity.class).setup().get()
				.findViewById(R.id.evaluation_listview);
		View first = bicycles.getAdapter().getView(0, null, bicycles);
		ImageView photo = (ImageView) first.findViewById(R.id.evaluation_img);
		waitFor(() -> photo.getDrawable() != null);
		// Reusing the first row's view for row 1 is what a scrolling list does; the old photo must
		// be cleared rather than left in place.
		bicycles.getAdapter().getView(1, first, bicycles);
		assertNull(photo.getDrawable());
	}

	@Test
	public void ratesAnInstallationAndReadsItBack() throws Exception {
		loginSeedUser();
		ActivityController<InstallationEvaluationListActivity> c = Robolectric
				.buildActivity(InstallationEvaluationListActivity.class).setup();
		frame();
		ListView bicycles = (ListView) c.get().findViewById(R.id.evaluation_listview);
		// The status button of the first row starts CommentsActivity. An Evaluated extra of 1
		// marks a bicycle not yet rated; after the rating, the local record holds 2.
		bicycles.getChildAt(0).findViewById(R.id.evaluation_status).performClick();
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(1, started.getIntExtra("Evaluated", 0));
		final CommentsActivity rate = Robolectric.buildActivity(CommentsActivity.class, started).setup().get();
		final LinearLayout questions = (LinearLayout) rate.findViewById(R.id.my_askandanswer);
		// The questions layout has eight children once loaded, and a submit with no star rating is
		// refused before anything else.
		waitFor(() -> questions.getChildCount() == 8);
		rate.findViewById(R.id.btn_comments_commit).performClick();
		toast("星级评价为空");

		((RadioGroup) questions.getChildAt(2)).getChildAt(0).performClick();
		((RatingBar) rate.findViewById(R.id.ratBar)).setRating(4);
		((EditText) rate.findViewById(R.id.edtTxt_comments_text)).setText("安装很及时");
		rate.findViewById(R.id.btn_comments_commit).performClick();
		waitFor(rate::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// The local bicycle record moves from 1 to 2, which is what makes the list open the
		// read-only screen afterwards.
		assertEquals(2, new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyleByID("1").get_Evaluated());

		// back on the list the bicycle now opens its appraisal read-only
		c.pause().resume();
		frame();
		bicycles.getChildAt(0).findViewById(R.id.evaluation_status).performClick();
		final CommentsActivity view = Robolectric
				.buildActivity(CommentsActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
		waitFor(() -> ((RatingBar) view.findViewById(R.id.ratBar)).getRating() == 4);
		assertEquals("安装很及时", ((EditText) view.findViewById(R.id.edtTxt_comments_text)).getText().toString());
		LinearLayout answered = (LinearLayout) view.findViewById(R.id.my_askandanswer);
		// The read-only screen shows four children instead of the editable form's eight, and the
		// answer given earlier comes back checked.
		assertEquals(4, answered.getChildCount());
		assertTrue(((RadioButton) ((RadioGroup) answered.getChildAt(2)).getChildAt(0)).isChecked());
	}

	@Test
	public void servicesTileOpensTheQuestionnaireWhichIsSentOnlyWhenComplete() throws Exception {
		ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		View tile = service.findViewById(R.id.service_questionnaire_layout);
		tile.performClick();
		// Without a login the tile starts LoginActivity. With a login but no fix it only toasts.
		// Only with both does it open the questionnaire.
		assertEquals(LoginActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
		loginSeedUser();
		tile.performClick();
		toast(app.getString(R.string.locate_failure));
		assertNull(shadowOf(service).getNextStartedActivity());
		locate("西安市", "029", "610113");
		tile.performClick();
		Intent opened = shadowOf(service).getNextStartedActivity();
		assertEquals(QuestionnaireActivity.class.getName(), opened.getComponent().getClassName());
		final QuestionnaireActivity survey = Robolectric.buildActivity(QuestionnaireActivity.class, opened).setup().get();
		final ListView list = (ListView) survey.findViewById(R.id.lvQuestion);
		// The adapter is set once the server's questions arrive; frame then lays out the rows that
		// option reads.
		waitFor(() -> list.getAdapter() != null);
		frame();
		// Answering only the first question leaves the survey incomplete, so submit toasts and the
		// screen stays open.
		option(list, 0, 1).performClick();
		list.findViewById(R.id.btnSubmit).performClick();
		toast("问卷尚未填写完成！");

		option(list, 1, 0).performClick();
		frame();
		// Answering the second question must not disturb the first: the option picked earlier
		// stays checked and its sibling unchecked.
		assertTrue(((RadioButton) option(list, 0, 1)).isChecked());
		assertFalse(((RadioButton) option(list, 0, 0)).isChecked());
		list.findViewById(R.id.btnSubmit).performClick();
		waitFor(survey::isFinishing);
		assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
		// Answers are stored under user ID 1 and keyed by question text. The values are option
		// codes rather than positions, since a first or second option comes back as "4".
		JsonObject answers = server.state().getAsJsonObject("surveyAnswers").getAsJsonObject("1");
		assertEquals("2", answers.get("您的电动车平时停放在哪里？").getAsString());
		assertEquals("4", answers.get("您是否愿意为电动车安装防盗标签？").getAsString());
	}

	@Test
	public void anAppraisalTheServerLacksClosesTheReadOnlyScreen() throws Exception {
		loginSeedUser();
		CommentsActivity view = Robolectric.buildActivity(CommentsActivity.class,
				new Intent(app, CommentsActivity.class).putExtra("bicycleID", "1").putExtra("Evaluated", 2)).setup().get();
		// Evaluated 2 opens the read-only screen, which fetches the stored appraisal. The server
		// has none for bicycle 1, so the screen toasts a load failure and finishes.
		waitFor(view::isFinishing);
		assertEquals("加载失败。请检查网络", ShadowToast.getTextOfLatestToast());
	}

	/** An option button of a question row. */
	private static View option(ListView list, int question, int option) {
		// Each question row holds its options in a FlowLayout as its second child. The row index
		// is a visible child index, so it matches the question number only while the list is at
		// the top.
		return ((FlowLayout) ((ViewGroup) list.getChildAt(question)).getChildAt(1)).getChildAt(option);
	}

	@Test
	public void sendsFeedbackButNotAnEmptyOne() throws Exception {
		loginSeedUser();
		final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.feedback_complete_button).performClick();
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.state().getAsJsonArray("feedback").size());

		((EditText) feedback.findViewById(R.id.edt_feedback)).setText(" 希望增加夜间提醒 ");
		feedback.findViewById(R.id.feedback_complete_button).performClick();
		waitFor(feedback::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		JsonObject sent = server.state().getAsJsonArray("feedback").get(0).getAsJsonObject();
		assertEquals("希望增加夜间提醒", sent.get("Content").getAsString());
		assertEquals("1", sent.get("UserID").getAsString());
	}

	@Test
	public void picksTheProvinceCityAndDistrict() throws Exception {
		// With a province in the fix, the picker is expected to open with that province expanded,
		// which the loop below checks.
		locate("西安市", "029", "610113").getExtras().putString("province", "陕西省");
		AdministrativeDivisionChooseActivity a = Robolectric.buildActivity(AdministrativeDivisionChooseActivity.class)
				.setup().get();
		frame();
		ExpandableListView provinces = (ExpandableListView) a.findViewById(R.id.eList);
		ExpandableListView cities = null;
		// The expanded province's cities appear as a nested ExpandableListView among the province
		// list's children. The province row sits just above it, hence the -1 on its position.
		for (int i = 0; i < provinces.getChildCount(); i++) {
			if (provinces.getChildAt(i) instanceof ExpandableListView) {
				cities = (ExpandableListView) provinces.getChildAt(i);
				assertEquals("陕西省", ((ParentEntity) provinces.getItemAtPosition(provinces.getFirstVisiblePosition() + i - 1))
						.getGroupName());
			}
		}
		assertEquals("西安市", ((ChildEntity) cities.getExpandableListAdapter().getGroup(0)).getGroupName());
		// Clicking the first city expands it, and its districts follow as item positions starting
		// at 1.
		cities.performItemClick(cities.getChildAt(0), 0, 0);
		frame();
		// 西安市's districts: 新城区, 碑林区, 莲湖区, 雁塔区, 长安区 (in the order the list holds them)
		int row = 1;
		// Scans forward to the district's position. The child index subtracts
		// getFirstVisiblePosition because getChildAt counts only laid-out rows.
		while (!"雁塔区".equals(cities.getItemAtPosition(row))) {
			row++;
		}
		cities.performItemClick(cities.getChildAt(row - cities.getFirstVisiblePosition()), row, 0);
		assertTrue(a.isFinishing());
		// The picker returns each level's name and code in a callBackValue bundle and finishes.
		Bundle picked = shadowOf(a).getResultIntent().getBundleExtra("callBackValue");
		assertEquals("陕西省", picked.getString("provinceName"));
		assertEquals("610000", picked.getString("provinceCode"));
		assertEquals("西安市", picked.getString("cityName"));
		assertEquals("610100", picked.getString("cityCode"));
		assertEquals("雁塔区", picked.getString("childName"));
		assertEquals("610113", picked.getString("childCode"));
	}

	@Test
	public void aDistrictNameTwoCitiesShareGetsTheChosenCitysCode() throws Exception {
		// 长安区 appears under both cities, so the returned code must come from the chosen city
		// rather than from the first match by name.
		String[][] picks = { { "河北省", "石家庄市", "130102" }, { "陕西省", "西安市", "610116" } };
		for (String[] pick : picks) {
			AdministrativeDivisionChooseActivity a = Robolectric.buildActivity(AdministrativeDivisionChooseActivity.class)
					.setup().get();
			ExpandableListAdapter provinces = ((ExpandableListView) a.findViewById(R.id.eList)).getExpandableListAdapter();
			for (int p = 0; p < provinces.getGroupCount(); p++) {
				ParentEntity parent = (ParentEntity) provinces.getGroup(p);
				// The loop condition skips every province but the pick. onClickPosition is then
				// called directly with province, city and district indexes, without going through
				// the list's views.
				for (int g = 0; parent.getGroupName().equals(pick[0]) && g < parent.getChilds().size(); g++) {
					ChildEntity city = (ChildEntity) parent.getChilds().get(g);
					if (city.getGroupName().equals(pick[1])) {
						a.onClickPosition(p, g, city.getChildNames().indexOf("长安区"));
					}
				}
			}
			assertEquals(pick[2], shadowOf(a).getResultIntent().getBundleExtra("callBackValue").getString("childCode"));
		}
	}
}
