/*
 * Holds one loss report as nine strings: bicycle and user IDs, lost time and place, longitude and
 * latitude, remarks, phone and reporter name. They are set by a constructor in that order and
 * exposed through getters and setters with no checks. Implementing Serializable lets the whole
 * object pass through Java serialization.
 */
package com.syvaro.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape, and changing
 * the fields makes previously serialized copies unreadable.
 */
public class CallPoliceEntity implements Serializable {
	private String BicycleID;
	private String UserID;
	/**
	 * A string, so no date format is checked here.
	 */
	private String LostTime;
	private String LostPlace;
	/**
	 * Longitude and Latitude are strings, so no numeric form or range is checked.
	 */
	private String Longitude;
	private String Latitude;
	private String Remarks;
	// 手机号码
	private String Phone;
	private String ReporterName;
	/**
	 * Parameter order matches the field declarations; all nine are Strings, so swapped arguments
	 * still compile.
	 */
	public CallPoliceEntity(String bicycleID, String userID, String lostTime, String lostPlace, String longitude,
			String latitude, String remarks, String phone, String reporterName) {
		super();
		BicycleID = bicycleID;
		UserID = userID;
		LostTime = lostTime;
		LostPlace = lostPlace;
		Longitude = longitude;
		Latitude = latitude;
		Remarks = remarks;
		Phone = phone;
		ReporterName = reporterName;
	}
	public String getBicycleID() {
		return BicycleID;
	}
	public void setBicycleID(String bicycleID) {
		BicycleID = bicycleID;
	}
	public String getUserID() {
		return UserID;
	}
	public void setUserID(String userID) {
		UserID = userID;
	}
	public String getLostTime() {
		return LostTime;
	}
	public void setLostTime(String lostTime) {
		LostTime = lostTime;
	}
	public String getLostPlace() {
		return LostPlace;
	}
	public void setLostPlace(String lostPlace) {
		LostPlace = lostPlace;
	}
	public String getLongitude() {
		return Longitude;
	}
	public void setLongitude(String longitude) {
		Longitude = longitude;
	}
	public String getLatitude() {
		return Latitude;
	}
	public void setLatitude(String latitude) {
		Latitude = latitude;
	}
	public String getRemarks() {
		return Remarks;
	}
	public void setRemarks(String remarks) {
		Remarks = remarks;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}
	public String getReporterName() {
		return ReporterName;
	}
	public void setReporterName(String reporterName) {
		ReporterName = reporterName;
	}

}
