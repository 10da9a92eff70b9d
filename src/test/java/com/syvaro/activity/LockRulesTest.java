/*
 * Tests the automatic lock rules of bicycle 1 against the fake server of AppTestBase. The list
 * screen starts the rule screen; save() builds that screen from the started intent, fills it
 * through the time pickers and weekday toggles, and submits it. Each test then compares the
 * server's state (rules array, bicycle Status and LockRuleIDs) with the phone's database through
 * the DAOs and with the list screen's static list. The time is set by RuleEngineTest.clock. Rules
 * seeded on the server must be added before loginSeedUser, because the phone takes them at login.
 */
package com.syvaro.activity;

import static com.syvaro.service.RuleEngineTest.clock;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvaro.AppTestBase;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleDao;
import com.syvaro.db.LockRuleTime;
import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lock rules of a bicycle: the list, add, edit, enable and disable, delete, and the cap of 5. */
public class LockRulesTest extends AppTestBase {

	/**
	 * Read once at class load, before any test calls clock, so restoreClock can put back the zone
	 * the run began with.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	/**
	 * Toggle ids in weekday order, Monday first: weekday d has WEEK[d - 1], so weekday 3 is
	 * WEEK[2].
	 */
	private static final int[] WEEK = { R.id.rules_week_1, R.id.rules_week_2, R.id.rules_week_3, R.id.rules_week_4,
			R.id.rules_week_5, R.id.rules_week_6, R.id.rules_week_7 };

	@After
	public void restoreClock() {
		// Without this, a zone set in one test would stay in place for later tests.
		TimeZone.setDefault(ZONE);
	}

	/**
	 * setup() creates, starts and resumes the screen; the controller is returned so tests can
	 * pause and resume it to reload the list.
	 */
	private ActivityController<AutomaticLockActivity> rulesOf(String bicycle) {
		return Robolectric.buildActivity(AutomaticLockActivity.class,
				new Intent(app, AutomaticLockActivity.class).putExtra("BicycleNO", bicycle)).setup();
	}

	private View row(AutomaticLockActivity list, int position) {
		ListView view = (ListView) list.findViewById(R.id.automatic_lock_listview);
		// A new row view is built from the adapter each call (no view to reuse), so a test can
		// read or click a row without waiting for the ListView to lay out its children.
		return view.getAdapter().getView(position, null, view);
	}

	/**
	 * The click on the field must show a TimePickerDialog; the latest dialog is taken as that
	 * picker and confirmed as a user would.
	 */
	private static void pick(RulesContentActivity rule, int field, int hour, int minute) {
		rule.findViewById(field).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Saves the rule screen the list screen just opened, with these times and weekday toggles. */
	private RulesContentActivity save(AutomaticLockActivity list, String start, String end, int... toggles) throws Exception {
		Intent opened = shadowOf(list).getNextStartedActivity();
		// Fails the test if the list screen opened anything but the rule screen.
		assertEquals(RulesContentActivity.class.getName(), opened.getComponent().getClassName());
		RulesContentActivity rule = Robolectric.buildActivity(RulesContentActivity.class, opened).setup().get();
		// Times must be "HH:MM": "10:00" gives hour 10 from characters 0 to 1 and minute 0 from
		// character 3 on.
		pick(rule, R.id.rules_startTime, Integer.parseInt(start.substring(0, 2)), Integer.parseInt(start.substring(3)));
		pick(rule, R.id.rules_overTime, Integer.parseInt(end.substring(0, 2)), Integer.parseInt(end.substring(3)));
		// A new rule starts with all seven days on, so each toggle given here turns a day off.
		for (int toggle : toggles) {
			rule.findViewById(toggle).performClick();
		}
		rule.findViewById(R.id.rules_complete_button).performClick();
		return rule;
	}

	private JsonArray serverRules() {
		// seed adds to this array and the tests read it back after the app acts, so it must be the
		// server's own state.
		return server.state().getAsJsonArray("rules");
	}

	private String serverLock() {
		JsonObject bike = server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject();
		// Gives for example "1/1" when the bicycle is locked by rule 1 and "0/" when it is
		// unlocked with no rule ids.
		return bike.get("Status").getAsString() + "/" + bike.get("LockRuleIDs").getAsString();
	}

	private String localLock() {
		BicycleLockStatusDao status = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
		// Same format built from the phone's database for bicycle "1", so it compares directly
		// with serverLock().
		return status.selectBicyleStatus("1") + "/" + status.selectBicyleLockRuleIDS("1");
	}

	/** A rule of bicycle 1 on the server, synced to the phone at the next login. */
	private void seed(int id, String start, String end, String weeks) {
		JsonObject rule = new JsonObject();
		rule.addProperty("ID", id);
		rule.addProperty("BicycleID", "1");
		rule.addProperty("StartTime", start);
		rule.addProperty("EndTime", end);
		rule.addProperty("Weeks", weeks);
		// Seeded rules are enabled, so one whose times cover now locks the bicycle once it is
		// synced.
		rule.addProperty("IsEnabled", 1);
		serverRules().add(rule);
	}

	@Test
	public void addAndEditARule() throws Exception {
		loginSeedUser();
		// Sets the time to 11:00, which falls inside the 10:00-12:00 rule added below.
		clock(null, 11, 0);
		int today = Integer.parseInt(Utils.getWeekday(new Date()));
		// Weekdays run from 1 to 7, and the modulo wraps Sunday to Monday: today 7 gives 1, today
		// 3 gives 4.
		int tomorrow = today % 7 + 1;
		ActivityController<AutomaticLockActivity> screen = rulesOf("1");
		AutomaticLockActivity list = screen.get();
		assertEquals("锁车规则", ((TextView) list.findViewById(R.id.back_title_appname)).getText().toString());
		// The list is static, so it is checked empty for the new user before anything is added.
		assertEquals(0, AutomaticLockActivity.list.size());

		// Add: every weekday is on for a new rule; 10:00-12:00 holds now, so the bicycle locks.
		list.findViewById(R.id.add_title_img).performClick();
		RulesContentActivity rule = save(list, "10:00", "12:00");
		waitFor(rule::isFinishing);
		assertEquals(getString(R.string.rules_content_submit_success), ShadowToast.getTextOfLatestToast());
		// Saving a rule also starts PollService.
		assertEquals(PollService.class.getName(), shadowOf(rule).getNextStartedService().getComponent().getClassName());
		JsonObject saved = serverRules().get(0).getAsJsonObject();
		assertEquals("10:00-12:00 1,2,3,4,5,6,7 1", saved.get("StartTime").getAsString() + "-"
				+ saved.get("EndTime").getAsString() + " " + saved.get("Weeks").getAsString() + " " + saved.get("IsEnabled"));
		assertEquals("1/1", serverLock());
		assertEquals("1/1", localLock());
		// Pausing and resuming makes the list screen reload its rules.
		screen.pause().resume();
		// Idling the main looper runs the posted reload, so the adapter holds the new row before
		// it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View first = row(list, 0);
		assertEquals("10:00——12:00", ((TextView) first.findViewById(R.id.automatic_lock_locktime)).getText().toString());
		assertEquals("周一  周二  周三  周四  周五  周六  周日",
				((TextView) first.findViewById(R.id.automatic_lock_lockday)).getText().toString());
		// It is 11:00 and the rule already holds, so its next time is its end today at 12:00.
		assertEquals(LockRuleTime.addDay(0) + " 12:00", new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectNextTime(1));

		// Edit: the row opens the rule; a later end and tomorrow left out, on both sides.
		((ListView) list.findViewById(R.id.automatic_lock_listview)).performItemClick(first, 0, 0);
		// WEEK[tomorrow - 1] turns tomorrow off, while today stays on.
		rule = save(list, "10:00", "12:30", WEEK[tomorrow - 1]);
		waitFor(rule::isFinishing);
		// Removes tomorrow from the list wherever it sits: 3 gives "1,2,4,5,6,7", 1 gives
		// "2,3,4,5,6,7", and 7 has no "7," so the second replace gives "1,2,3,4,5,6".
		String weeks = "1,2,3,4,5,6,7".replace(tomorrow + ",", "").replace("," + tomorrow, "");
		assertEquals(weeks, serverRules().get(0).getAsJsonObject().get("Weeks").getAsString());
		screen.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AutomaticLockEntity local = AutomaticLockActivity.list.get(0);
		assertEquals("10:00-12:30 " + weeks, local.getStartTime() + "-" + local.getEndTime() + " " + local.getWeeks());
		// Today is kept and 11:00 is still inside 10:00-12:30, so the lock stays on both sides.
		assertEquals("1/1", serverLock());
		assertEquals("1/1", localLock());
	}

	@Test
	public void switchAndDeleteARule() throws Exception {
		clock(null, 11, 0);
		seed(1, "10:00", "12:30", "1,2,3,4,5,6,7");
		JsonObject bike = server.state().getAsJsonArray("bicycles").get(0).getAsJsonObject();
		// The server's bicycle is marked as already locked by rule 1, so login syncs a locked
		// state to the phone.
		bike.addProperty("Status", "1");
		bike.addProperty("LockRuleIDs", "1");
		loginSeedUser();
		AutomaticLockActivity list = rulesOf("1").get();
		assertEquals("1/1", localLock());

		// Disable, then enable: the lock goes and comes back with the rule.
		row(list, 0).findViewById(R.id.automatic_lock_isenable).performClick();
		// The toggle's effect arrives asynchronously, so the test polls the static list until the
		// rule shows as disabled.
		waitFor(() -> AutomaticLockActivity.list.get(0).getIsEnabled() == 0);
		assertEquals(0, serverRules().get(0).getAsJsonObject().get("IsEnabled").getAsInt());
		// Turning off the only rule that held the lock unlocks the bicycle and clears its rule ids
		// on both sides.
		assertEquals("0/", serverLock());
		assertEquals("0/", localLock());
		assertFalse(((ToggleButton) row(list, 0).findViewById(R.id.automatic_lock_isenable)).isChecked());
		((ListView) list.findViewById(R.id.automatic_lock_listview)).performItemClick(row(list, 0), 0, 0);
		assertEquals("禁用的规则不能编辑", ShadowToast.getTextOfLatestToast());
		// Called directly with a null parent; a disabled rule gets the plain delete warning, which
		// the cancel click below closes without deleting.
		list.onItemLongClick(null, row(list, 0), 0, 0);
		assertEquals(getString(R.string.automatic_lock_delete_rules),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		row(list, 0).findViewById(R.id.automatic_lock_isenable).performClick();
		waitFor(() -> AutomaticLockActivity.list.get(0).getIsEnabled() == 1);
		assertEquals("1/1", serverLock());
		assertEquals("1/1", localLock());
		// Enabled again at 11:00, the rule's next time is its end today at 12:30.
		assertEquals(LockRuleTime.addDay(0) + " 12:30", new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectNextTime(1));

		// Delete while it holds the lock: the warning says so; then both sides drop it and unlock.
		list.onItemLongClick(null, row(list, 0), 0, 0);
		// A rule that holds the lock gets a different warning from the plain one seen while it was
		// disabled.
		assertEquals(getString(R.string.automatic_lock_delete_rules_isusing),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		waitFor(() -> AutomaticLockActivity.list.isEmpty());
		assertEquals(0, serverRules().size());
		assertEquals("0/", serverLock());
		assertEquals("0/", localLock());
		// The phone's database keeps no rule for bicycle "1" after the delete.
		assertEquals(0, new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectLockRuleCount("1"));
		assertEquals(0, ((ListView) list.findViewById(R.id.automatic_lock_listview)).getAdapter().getCount());
	}

	@Test
	public void theFifthRuleIsTheLast() throws Exception {
		for (int id = 1; id <= 4; id++) {
			// Gives four weekend rules: 01:00-01:30 through 04:00-04:30.
			seed(id, "0" + id + ":00", "0" + id + ":30", "6,7");
		}
		loginSeedUser();
		ActivityController<AutomaticLockActivity> screen = rulesOf("1");
		AutomaticLockActivity list = screen.get();
		assertEquals(4, AutomaticLockActivity.list.size());
		list.findViewById(R.id.add_title_img).performClick();
		// Turning off Monday and Tuesday from the all-on default leaves "3,4,5,6,7", as checked
		// below.
		RulesContentActivity rule = save(list, "05:00", "05:30", WEEK[0], WEEK[1]);
		waitFor(rule::isFinishing);
		assertEquals(5, serverRules().size());
		screen.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<AutomaticLockEntity> rules = AutomaticLockActivity.list;
		assertEquals(5, rules.size());
		// The new rule comes last in the list, at index 4.
		assertEquals("05:00 3,4,5,6,7", rules.get(4).getStartTime() + " " + rules.get(4).getWeeks());

		list.findViewById(R.id.add_title_img).performClick();
		assertEquals(getString(R.string.automatic_lock_max_rules), ShadowToast.getTextOfLatestToast());
		// At five rules the add button shows the cap toast and starts no screen.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void theRuleScreenChecksItsFields() throws Exception {
		loginSeedUser();
		RulesContentActivity rule = Robolectric.buildActivity(RulesContentActivity.class,
				new Intent(app, RulesContentActivity.class).putExtra("BicycleNO", "1")).setup().get();
		// With nothing filled in, the first field the check asks for is the start time.
		rule.findViewById(R.id.rules_complete_button).performClick();
		waitFor(() -> getString(R.string.please_select_start_time).equals(ShadowToast.getTextOfLatestToast()));
		// a start picker cancelled leaves the start field to itself
		rule.findViewById(R.id.rules_startTime).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pick(rule, R.id.rules_overTime, 9, 30);
		// The cancelled picker left the start field empty, and the end pick did not fill it.
		assertEquals("", ((TextView) rule.findViewById(R.id.rules_startTime)).getText().toString());
		assertEquals("09:30", ((TextView) rule.findViewById(R.id.rules_overTime)).getText().toString());
		pick(rule, R.id.rules_startTime, 7, 5);
		pick(rule, R.id.rules_overTime, 7, 5);
		// A start equal to the end is refused with a toast; the end field is cleared and the start
		// is kept.
		assertEquals(getString(R.string.rules_content_time_is_equles), ShadowToast.getTextOfLatestToast());
		assertEquals("07:05", ((TextView) rule.findViewById(R.id.rules_startTime)).getText().toString());
		assertEquals("", ((TextView) rule.findViewById(R.id.rules_overTime)).getText().toString());
		rule.findViewById(R.id.rules_complete_button).performClick();
		waitFor(() -> getString(R.string.please_select_end_time).equals(ShadowToast.getTextOfLatestToast()));
		pick(rule, R.id.rules_overTime, 6, 0);
		// Every toggle starts on, so clicking all seven leaves no weekday, and the submit is
		// refused.
		for (int toggle : WEEK) {
			rule.findViewById(toggle).performClick();
		}
		rule.findViewById(R.id.rules_complete_button).performClick();
		assertEquals(getString(R.string.rules_content_please_set_week), ShadowToast.getTextOfLatestToast());
		assertEquals(0, serverRules().size());
		// Nothing reached the server and the screen stays open for corrections.
		assertFalse(rule.isFinishing());
	}

	private String getString(int id) {
		return app.getString(id);
	}
}
