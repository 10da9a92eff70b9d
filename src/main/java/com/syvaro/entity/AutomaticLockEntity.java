/*
 * Holds one automatic lock rule in the shape LockRuleTime reads: start and end times, a weeks
 * list, an enabled flag, an ID and bicycle and area references. Every field is set by the single
 * constructor and can be replaced by its setter.
 */
package com.syvaro.entity;

public class AutomaticLockEntity {
	/**
	 * Split on ':' and parsed as ints in GetNextTime, and parsed with an HH:mm pattern in
	 * isInRule, so it must be in HH:mm form.
	 */
	private String StartTime;
	private String EndTime;
	/**
	 * Split on commas and parsed as ints in GetNextTime, so each entry must be a bare number.
	 */
	private String Weeks;
	private int IsEnabled;
	private int ID;
	private String BicycleID;
	private String AreaCode;

	public AutomaticLockEntity(String startTime, String endTime, String weeks, int isEnabled, int iD, String bicycleID,
			String areaCode) {
		super();
		StartTime = startTime;
		EndTime = endTime;
		Weeks = weeks;
		IsEnabled = isEnabled;
		ID = iD;
		BicycleID = bicycleID;
		AreaCode = areaCode;
	}

	public String getStartTime() {
		return StartTime;
	}

	public void setStartTime(String startTime) {
		StartTime = startTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public void setEndTime(String endTime) {
		EndTime = endTime;
	}

	public String getWeeks() {
		return Weeks;
	}

	public void setWeeks(String weeks) {
		Weeks = weeks;
	}

	public int getIsEnabled() {
		return IsEnabled;
	}

	public void setIsEnabled(int isEnabled) {
		IsEnabled = isEnabled;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getBicycleID() {
		return BicycleID;
	}

	public void setBicycleID(String bicycleID) {
		BicycleID = bicycleID;
	}

	public String getAreaCode() {
		return AreaCode;
	}

	public void setAreaCode(String areaCode) {
		AreaCode = areaCode;
	}

}
