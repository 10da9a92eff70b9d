/*
 * Checks the current moment against a lock rule (weekday numbers plus an HH:mm start and end) and
 * works out the date and time of the next automatic lock or unlock. isInRule and GetNextTime both
 * treat a start at or after the end as a window that crosses midnight, where the end falls on the
 * day after a chosen day. The compare helpers cut the current time to the pattern's precision
 * before comparing, and addDay supplies the date part of GetNextTime's result.
 */
package com.syvaro.db;

import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * 判断一个时间是否在一个时间段内,并计算下次自动锁车或开锁的时间
 *
 */
public class LockRuleTime {

	/**
	 * 日期判断
	 * 
	 * @param compareTime
	 *            一个日期（yyyy-MM-dd或yyyy-MM-dd HH:mm），格式随传入格式而定
	 * @return boolean 是否小于当前时间(如果比当前时间小或等于返回true，否则返回flase)
	 */
	public static boolean dateCompare(String compareTime) throws Exception {
		// A colon means a time part is present, so the current moment is cut to minutes; otherwise
		// it is cut to the day.
		SimpleDateFormat sdf;
		if (compareTime.contains(":")) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}
		// Formatting and then parsing now drops the finer fields, so a value equal to the current
		// minute or day counts as reached.
		String currentTime = sdf.format(new Date());
		Date now = sdf.parse(currentTime);
		// An ISO-style "yyyy-MM-ddTHH:mm" becomes space-separated so it matches the pattern. The
		// pattern was chosen earlier by looking only for a colon.
		if(compareTime.contains("T")){
			compareTime = compareTime.replace("T", " ");
		}
		
		Date dt2 = sdf.parse(compareTime);
		long diff = now.getTime() - dt2.getTime();
		if (diff >= 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 时间判断
	 * 
	 * @param compareTime
	 *            一个时间（HH:mm）
	 * @return boolean result 是否小于当前时间(如果比当前时间小或等于返回true，否则返回flase)
	 */

	public static boolean timeCompare(String compareTime) throws Exception {
		// Both sides parse onto the same default date, so only hour and minute decide. For
		// example, now 07:30 against 06:00 gives a positive difference and true.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String currentTime = sdf.format(new Date());
		Date now = sdf.parse(currentTime);
		Date dt2 = sdf.parse(compareTime);
		long diff = now.getTime() - dt2.getTime();
		if (diff >= 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 判断当前日期周期和时间点是否在规则内
	 * 
	 * @param automaticLockEntity
	 *            自动锁车规则，周期如1,5,6(顺序无要求，数字均在1-7区间，七表示周日)，以及开始时间和结束时间
	 * @return true 在 ；false 不在
	 * @throws Exception
	 */
	public static boolean isInRule(AutomaticLockEntity automaticLockEntity) throws Exception {
		boolean isIn = false;
		// 判断当前周期
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		String currentTime = sdfTime.format(new Date());
		String day = Utils.getWeekday(new Date());
		// Weekdays are matched as strings against Utils.getWeekday, so each entry must be written
		// exactly as that day string. trim clears only the ends of the whole list.
		String[] chooseWeek = automaticLockEntity.getWeeks().trim().split(",");
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		// ...使用format的parse方法得到的是Date对象
		Date nowDate = format.parse(currentTime);
		Date startDate = format.parse(automaticLockEntity.getStartTime());
		Date endDate = format.parse(automaticLockEntity.getEndTime());
		LogUtils.e("当前：" + day + "周" + nowDate+"--起始：" +startDate+"终止："+ endDate);
		// 终止时间大于起始时间
		if (endDate.getTime() - startDate.getTime() > 0) {
			LogUtils.e("终止大于起始");
			// 当前时间在周期内并且大于起始时间并且小于终止时间
			if (Arrays.asList(chooseWeek).contains(day) && (nowDate.getTime() - startDate.getTime() >= 0)
					&& nowDate.getTime() - endDate.getTime() < 0) {
				LogUtils.e("当前时间在之内---6:00-8:00");
				isIn = true;
			}
		} else {
			LogUtils.e("起始大于终止");
			// Overnight window: now is inside if today is chosen and now is at or past the start,
			// or if yesterday is chosen and now is before the end. Day 1 wraps back to 7. For
			// example, 22:00-08:00 with weeks "5" gives true at 23:00 on day 5 and at 07:00 on day
			// 6.
			int yesterday = Integer.parseInt(day) - 1;
			String yesterdayStr = "";
			if (yesterday != 0) {
				yesterdayStr = yesterday + "";
			} else {
				yesterdayStr = "7";
			}
			if (Arrays.asList(chooseWeek).contains(day) && (nowDate.getTime() - startDate.getTime() >= 0)
					|| (Arrays.asList(chooseWeek).contains(yesterdayStr) && nowDate.getTime() - endDate.getTime() < 0)) {
				LogUtils.e("当前时间在之内---22:00-8:00");
				isIn = true;
			}
		}

		LogUtils.e("isIn--" + isIn);
		return isIn;
	}

	/**
	 * 获取下次自动锁车或自动开锁的时间
	 * 
	 * @param automatic
	 *            自动开锁实体
	 * @param isLock
	 *            判断是获取自动开锁或自动锁车的时间
	 * @return 下次时间（yyyy-MM-dd HH:mm）
	 */
	public static String GetNextTime(AutomaticLockEntity automatic, boolean isLock) throws Exception {
		// Returned as is only when splitting the weeks yields no entries; the other fallbacks
		// below use minute precision.
		String str = "0001-01-01 00:00:00.000";
		String operateStartTime = automatic.getStartTime();
		String operateEndTime = automatic.getEndTime();
		String operateDuration = automatic.getWeeks();

		String[] strDuration = operateDuration.split(",");
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		LogUtils.e(hour + "" + minute);
		// Times become minutes since midnight so they compare as ints; for example, 22:30 is 1350.
		int currentMinute = hour * 60 + minute;
		int operateStartMinute = 0;
		int operateEndMinute = 0;
		// Calendar's Sunday=1 to Saturday=7, minus one, gives Sunday 0 through Saturday 6.
		int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
		int tempDay = -1;
		boolean isSameDay = false;
		int nextDuration_Day = -1;
		// A missing start or end counts as minute 0.
		if (operateStartTime != null && !"".equals(operateStartTime)) {
			String[] StartTime = operateStartTime.split(":");
			int StartTime_Hour = Integer.parseInt(StartTime[0]);
			int StartTime_Minute = Integer.parseInt(StartTime[1]);
			operateStartMinute = StartTime_Hour * 60 + StartTime_Minute;
		}
		if (operateEndTime != null && !"".equals(operateEndTime)) {
			String[] EndTime = operateEndTime.split(":");
			int EndTime_Hour = Integer.parseInt(EndTime[0]);
			int EndTime_Minute = Integer.parseInt(EndTime[1]);
			operateEndMinute = EndTime_Hour * 60 + EndTime_Minute;
		}

		if (strDuration != null && strDuration.length > 0) {
			int intervalDays = -1;
			// 获取所有设置的周期Duration
			int[] intDuration = new int[strDuration.length];
			// Each entry must parse as an int, or NumberFormatException leaves the method. Rule
			// day 7 becomes 0 to match the Sunday value of day.
			for (int i = 0; i < strDuration.length; i++) {
				intDuration[i] = Integer.parseInt(strDuration[i]);
				if (intDuration[i] == 7) {
					intDuration[i] = 0;
				}
				if (Arrays.asList(intDuration).contains(day)) {
					isSameDay = true;
				}

			}
			// Sorting lets the next chosen day be read from the following slot. For example, with
			// {1,3,5}, day 5 wraps to 7-5+1 = 3 days ahead and day 3 gives 5-3 = 2.
			Arrays.sort(intDuration);// 数字从小到大排序

			for (int i = 0; i < intDuration.length; i++) {
				if (intDuration[i] == day) {
					if (i == intDuration.length - 1) {
						intervalDays = 7 - day + intDuration[0];
					} else {
						intervalDays = intDuration[i + 1] - intDuration[i];
					}
					// 当天在设置周期内
					isSameDay = true;
				}
			}
			// 当天为非设置周期,为了获取需要计算的日期间隔，则默认插入当天
			if (!isSameDay) {
				// Today is inserted into a copy, so its sorted position gives the gap to the next
				// chosen day. For example, with {1,5}, day 3 sorts to {1,3,5} and gives 2, and day
				// 6 sorts to {1,5,6} and gives 7-6+1 = 2.
				int[] arrDay2 = new int[intDuration.length + 1];
				for (int i = 0; i < intDuration.length; i++) {
					arrDay2[i] = intDuration[i];
				}
				arrDay2[arrDay2.length - 1] = day;
				Arrays.sort(arrDay2);
				for (int i = 0; i < arrDay2.length; i++) {
					if (arrDay2[i] == day) {
						if (i == arrDay2.length - 1) {
							intervalDays = 7 - day + arrDay2[0];
						} else {
							intervalDays = arrDay2[i + 1] - arrDay2[i];
						}
					}
				}
			}
			// 自动锁车
			if (isLock) {
				// The lock time is the end time, and weekdays are not consulted here. Take
				// 22:00-06:00: at 23:00 the result is tomorrow, at 05:00 it is today, and at 12:00
				// (or exactly at 22:00) tempDay stays -1, so the placeholder is returned. A
				// same-day rule always gives today's end.
				if (operateStartMinute > operateEndMinute) {
					// 当前时间在开始时间后面，时间小计算加1天
					if ((currentMinute < 24 * 60) && currentMinute > operateStartMinute) {
						tempDay = 1;
					}
					// 当前时间在次日凌晨在终止时间前,时间小计算
					if ((currentMinute < operateEndMinute)) {
						tempDay = 0;
					}
				} else {
					tempDay = 0;
				}
				if (tempDay > -1) {
					nextDuration_Day = tempDay;
					str = addDay(nextDuration_Day) + " " + operateEndTime;
				} else {
					str = "0001-01-01 00:00";
				}
			} else {
				// 自动开锁
				if (operateStartMinute > operateEndMinute) {
					if (isSameDay) {
						tempDay = 0;
					} else {
						tempDay = intervalDays;
					}
				} else {
					// For a same-day rule it is today while today is chosen and the start is still
					// ahead, otherwise the next chosen day. Example: 06:00-08:00 with {1,3} at 07:00
					// on day 1 gives 2 days ahead, and at 05:00 on day 2 gives 1 day ahead.
					if (isSameDay && !timeCompare(operateStartTime)) {
						tempDay = 0;
					} else {
						tempDay = intervalDays;
					}
				}
				if (tempDay > -1) {
					nextDuration_Day = tempDay;
					str = addDay(nextDuration_Day) + " " + operateStartTime;
				} else {
					str = "0001-01-01 00:00";
				}
			}
		}
		return str;
	}

	// 时间加天数
	public static String addDay(int num) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cd = Calendar.getInstance();
		cd.add(Calendar.DATE, num);// 增加num天
		return sdf.format(cd.getTime());
	}

}
