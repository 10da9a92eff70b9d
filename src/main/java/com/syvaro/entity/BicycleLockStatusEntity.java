/*
 * Pairs a bicycle ID with a status, an update time and related lock rule IDs, all as strings given
 * to a four-argument constructor and replaceable by setters.
 */
package com.syvaro.entity;

public class BicycleLockStatusEntity {
	private String BicycleID;
	private String UpdateTime;
	private String Status;
	/**
	 * Kept as one string; this class does not split it into separate IDs.
	 */
	private String LockRuleIDs;

	public BicycleLockStatusEntity(String bicycleID, String updateTime, String status, String lockRuleIDs) {
		super();
		BicycleID = bicycleID;
		UpdateTime = updateTime;
		Status = status;
		LockRuleIDs = lockRuleIDs;
	}

	public String getBicycleID() {
		return BicycleID;
	}

	public void setBicycleID(String bicycleID) {
		BicycleID = bicycleID;
	}

	public String getUpdateTime() {
		return UpdateTime;
	}

	public void setUpdateTime(String updateTime) {
		UpdateTime = updateTime;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getLockRuleIDs() {
		return LockRuleIDs;
	}

	public void setLockRuleIDs(String lockRuleIDs) {
		LockRuleIDs = lockRuleIDs;
	}
}
