/*
 * Immutable lock-rule record: the constructor sets all three fields and only getters follow. The
 * times are kept as text, so their format is up to the caller.
 */
package com.syvaro.entity;

/**
 * 某天生效的锁车规则: its start and end time and the weekday (1-7) it applies to.
 */
public class LockRulesInfoEntity {
	private String StartTime;
	private String EndTime;
	private int Week;

	public LockRulesInfoEntity(String startTime, String endTime, int week) {
		StartTime = startTime;
		EndTime = endTime;
		Week = week;
	}

	public String getStartTime() {
		return StartTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public int getWeek() {
		return Week;
	}
}
