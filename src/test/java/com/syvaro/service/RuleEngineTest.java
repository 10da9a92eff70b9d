/*
 * Tests move the JVM's default time zone so that the app's "now" falls on a chosen weekday and
 * minute. They then either run PollService's MyTask once and read back the lock status, the rule
 * IDs and next times in SQLite plus the broadcasts it sent, or call LockRuleTime's window
 * functions directly. Each clock() call only changes the zone, so it affects every later time read
 * in the test, and restoreClock puts the original zone back after each test. day(n) produces
 * expected dates with the app's own helper, relative to the faked clock.
 */
package com.syvaro.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvaro.AppTestBase;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleDao;
import com.syvaro.db.LockRuleDetailDao;
import com.syvaro.db.LockRuleTime;
import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.entity.LockRuleDetailEntity;
import com.syvaro.entity.LockRuleEntity;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rule engine: PollService's task locks a bicycle when a rule's window opens and unlocks it
 * when the window closes. The app reads the time of day and weekday from the default time zone,
 * so the tests place the clock there.
 */
public class RuleEngineTest extends AppTestBase {

	/**
	 * Captured at class load, before any test changes the default zone.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	@After
	public void restoreClock() {
		TimeZone.setDefault(ZONE);
	}

	/**
	 * Puts the app's clock at this time of day: on the given weekday of the coming week (Monday to
	 * Sunday; the server stand-in then still reads UTC), or, with no weekday, on a nearby date whose
	 * zone the server reads the same way.
	 */
	public static void clock(DayOfWeek day, int hour, int minute) {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		if (day != null) {
			// Monday is today if today (UTC) is Monday, otherwise the coming Monday;
			// day.getValue() - 1 then moves forward, so WEDNESDAY gives Monday plus 2.
			LocalDate date = now.toLocalDate().with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).plusDays(day.getValue() - 1);
			// Wall time wanted, read as UTC, minus the real current instant. Used as the zone's
			// raw offset, it makes local time equal the target; e.g. a target three days ahead
			// gives an offset of about 259200000 ms, still within int range for any day of the
			// coming week.
			long offset = date.atTime(hour, minute).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
			TimeZone.setDefault(new SimpleTimeZone((int) offset, "UTC"));
			return;
		}
		// Minutes from the current UTC time to the target, normalised to 0..1439; e.g. target
		// 10:00 at 14:30 UTC gives 600 - 870 = -270, then 1170.
		int minutes = ((hour * 60 + minute - now.getHour() * 60 - now.getMinute()) % 1440 + 1440) % 1440;
		// Values over 720 are moved to the negative side, so 1170 becomes -270 and the zone is
		// GMT-04:30, keeping every offset within plus or minus 12 hours.
		minutes = minutes > 720 ? minutes - 1440 : minutes;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+",
				Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
	}

	/**
	 * Expected date strings come from the app's own addDay, so they follow the faked clock and use
	 * the same format as the stored times.
	 */
	static String day(int plus) {
		return LockRuleTime.addDay(plus);
	}

	/**
	 * Only the window and the weekday list (1 for Monday through 7 for Sunday, comma-separated)
	 * vary; the other constructor arguments stay fixed.
	 */
	private static AutomaticLockEntity rule(String start, String end, String weeks) {
		return new AutomaticLockEntity(start, end, weeks, 1, 0, "", "");
	}

	/** Runs the service's timer task once, as the 60 s timer does, and gives what it broadcast. */
	private List<Intent> tick(PollService service) {
		// Cleared first, so the returned list holds only what this single run sent.
		shadowOf(app).clearBroadcastIntents();
		service.new MyTask().run();
		return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
	}

	/**
	 * "bicycleID#status" from the first sync broadcast, e.g. "1#1" for a lock; null when this run
	 * synced nothing.
	 */
	private static String synced(List<Intent> sent) {
		for (Intent intent : sent) {
			if ("com.synchronous".equals(intent.getAction())) {
				return intent.getStringExtra("LockBicycle");
			}
		}
		return null;
	}

	/**
	 * isLocked of the last widget broadcast, or null when none was sent.
	 */
	private static Boolean widget(List<Intent> sent) {
		Boolean locked = null;
		for (Intent intent : sent) {
			if ("com.syvaro.clickwidget".equals(intent.getAction())) {
				locked = intent.getBooleanExtra("isLocked", false);
			}
		}
		return locked;
	}

	@Test
	public void ruleEngineLocksInsideTheWindowAndUnlocksAfterIt() throws Exception {
		loginSeedUser();
		clock(DayOfWeek.MONDAY, 10, 0);
		LockRuleDao rules = new LockRuleDao(DBOpenHelper.sqLiteDatabase);
		BicycleLockStatusDao status = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
		// Rule 7 on bicycle "1", 09:00 to 11:00, with its stored next time already today at 09:00,
		// which is due at 10:00.
		rules.addLockRule(Arrays.asList(new LockRuleEntity(7, "1", "09:00", "11:00", "1", day(0) + " 09:00")));
		new LockRuleDetailDao(DBOpenHelper.sqLiteDatabase).addLockRuleDetail(Arrays.asList(
				new LockRuleDetailEntity("7", "1"), new LockRuleDetailEntity("7", "3")));
		PollService service = Robolectric.buildService(PollService.class).create().get();

		List<Intent> sent = tick(service);
		assertEquals("1", status.selectBicyleStatus("1"));
		assertEquals("7", status.selectBicyleLockRuleIDS("1"));
		// After locking, the stored next time moves to the window's end.
		assertEquals(day(0) + " 11:00", rules.selectNextTime(7));
		assertEquals(Boolean.TRUE, widget(sent));
		assertEquals("1#1", synced(sent));

		clock(DayOfWeek.MONDAY, 10, 59);
		sent = tick(service);
		// At 10:59 nothing is due yet, so no sync happens and the lock stays.
		assertNull(synced(sent));
		assertEquals("1", status.selectBicyleStatus("1"));

		clock(DayOfWeek.MONDAY, 11, 0);
		sent = tick(service);
		assertEquals("0", status.selectBicyleStatus("1"));
		assertEquals("", status.selectBicyleLockRuleIDS("1"));
		// At the end of the window the bicycle unlocks and the next start skips Tuesday to
		// Wednesday, day(2).
		assertEquals(day(2) + " 09:00", rules.selectNextTime(7));
		assertEquals(Boolean.FALSE, widget(sent));
		assertEquals("1#0", synced(sent));

		// A lock by hand outlasts the rules: neither the next window's start nor its end moves it.
		status.updateToLock("1", true, 0);
		// The hand lock's rule IDs of "-1" are left as they are when the window opens: no sync is
		// sent.
		clock(DayOfWeek.WEDNESDAY, 9, 30);
		assertNull(synced(tick(service)));
		assertEquals("-1", status.selectBicyleLockRuleIDS("1"));
		clock(DayOfWeek.WEDNESDAY, 11, 30);
		sent = tick(service);
		assertNull(synced(sent));
		// At the window's close no unlock is synced, yet the widget is still told the bicycle is
		// locked.
		assertEquals(Boolean.TRUE, widget(sent));
		assertEquals("1", status.selectBicyleStatus("1"));
	}

	@Test
	public void ruleTimesAsThePollerReadsThem() throws Exception {
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Same-day window: start inclusive, end exclusive, only on its weekdays.
		AutomaticLockEntity daytime = rule("09:00", "11:00", "1,3");
		// One minute before the start the bicycle is outside the window, and the next time is
		// today's start.
		clock(DayOfWeek.MONDAY, 8, 59);
		assertFalse(LockRuleTime.isInRule(daytime));
		assertEquals(day(0) + " 09:00", LockRuleTime.GetNextTime(daytime, false));
		clock(DayOfWeek.MONDAY, 9, 0);
		assertTrue(LockRuleTime.isInRule(daytime));
		assertEquals(day(0) + " 11:00", LockRuleTime.GetNextTime(daytime, true));
		clock(DayOfWeek.MONDAY, 11, 0);
		assertFalse(LockRuleTime.isInRule(daytime));
		assertEquals(day(2) + " 09:00", LockRuleTime.GetNextTime(daytime, false));
		clock(DayOfWeek.WEDNESDAY, 12, 0);
		// From Wednesday after the window, the next start wraps round to Monday, day(5).
		assertEquals(day(5) + " 09:00", LockRuleTime.GetNextTime(daytime, false));
		clock(DayOfWeek.TUESDAY, 10, 0);
		assertFalse(LockRuleTime.isInRule(daytime));
		clock(DayOfWeek.TUESDAY, 8, 0);
		// Tuesday is not a rule day: 10:00 is outside, and 08:00 points to Wednesday's start,
		// day(1).
		assertEquals(day(1) + " 09:00", LockRuleTime.GetNextTime(daytime, false));

		// Overnight window on Sunday (7): it runs into Monday morning and no further.
		AutomaticLockEntity night = rule("22:00", "06:00", "7");
		clock(DayOfWeek.SUNDAY, 23, 0);
		assertTrue(LockRuleTime.isInRule(night));
		assertEquals(day(1) + " 06:00", LockRuleTime.GetNextTime(night, true));
		clock(DayOfWeek.MONDAY, 5, 59);
		assertTrue(LockRuleTime.isInRule(night));
		assertEquals(day(0) + " 06:00", LockRuleTime.GetNextTime(night, true));
		clock(DayOfWeek.MONDAY, 6, 0);
		assertFalse(LockRuleTime.isInRule(night));
		// The overnight window ends at 06:00 Monday, and the next start is Sunday, day(6), not
		// Monday night.
		assertEquals(day(6) + " 22:00", LockRuleTime.GetNextTime(night, false));
		clock(DayOfWeek.SUNDAY, 21, 0);
		assertFalse(LockRuleTime.isInRule(night));
		assertEquals(day(0) + " 22:00", LockRuleTime.GetNextTime(night, false));
		// On Saturday night the rule does not hold, because the window only starts on its own
		// weekday.
		clock(DayOfWeek.SATURDAY, 23, 0);
		assertFalse(LockRuleTime.isInRule(night));
		assertEquals(day(1) + " 22:00", LockRuleTime.GetNextTime(night, false));

		// The stored next time is due once the clock reaches its minute.
		clock(DayOfWeek.FRIDAY, 8, 0);
		// The current minute counts as due, as does an earlier time given with a "T" separator; a
		// minute still ahead is not due.
		assertTrue(LockRuleTime.dateCompare(minute.format(new Date())));
		assertTrue(LockRuleTime.dateCompare(day(0) + "T07:59"));
		assertFalse(LockRuleTime.dateCompare(day(0) + " 08:01"));
	}
}
