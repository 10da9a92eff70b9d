/*
 * Holds one lock rule for a bicycle: its numeric ID, the bicycle it applies to, a start and end
 * time, an enabled flag and the next time it takes effect. Values arrive through the single
 * six-argument constructor, which has no no-argument counterpart, and setters can change them
 * later.
 */
package com.syvaro.entity;

/**
 * 锁车规则实体类
 *
 */
public class LockRuleEntity {
	private int ID;
	private String BicycleID;
	private String StartTime;// 开始时间
	private String EndTime;// 结束时间
	/**
	 * The enabled flag is a String rather than a boolean, so it holds whatever text it is given
	 * instead of a true/false value.
	 */
	private String IsEnabled;// 是否启用
	private String NextTakeEffect;// 下次生效时间
	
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
	public String getIsEnabled() {
		return IsEnabled;
	}
	public void setIsEnabled(String isEnabled) {
		IsEnabled = isEnabled;
	}
	public String getNextTakeEffect() {
		return NextTakeEffect;
	}
	public void setNextTakeEffect(String nextTakeEffect) {
		NextTakeEffect = nextTakeEffect;
	}
	public LockRuleEntity(int iD, String bicycleID, String startTime,
			String endTime, String isEnabled, String nextTakeEffect) {
		super();
		ID = iD;
		BicycleID = bicycleID;
		StartTime = startTime;
		EndTime = endTime;
		IsEnabled = isEnabled;
		NextTakeEffect = nextTakeEffect;
	}
	
	
	
	
	

}
