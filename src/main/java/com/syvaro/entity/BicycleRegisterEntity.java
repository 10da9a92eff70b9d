/*
 * Collects registration and installation data one setter at a time. It has no getters, so the
 * values go out only with the object as a whole.
 */
package com.syvaro.entity;

import java.util.Map;

/**
 * 车辆登记并安装实体类, sent as JSON to PostRegisteAndInstallBicycle. BicycleImg maps each photo's
 * name to its Base64 JPEG.
 */
public class BicycleRegisterEntity {
	private String UserID;
	private String AuthorizationCode;
	/**
	 * The coordinates are kept as text, so the caller fixes their number format.
	 */
	private String Longitude;
	private String Latitude;
	private String CityCode;
	private String CountyCode;
	private String RFID1;
	private String Name;
	private String IDCard;
	private String Model;
	private String Color;
	private String VIN;
	private String MotorNumber;
	private String BatteryNumber;
	private String Phone;
	private String ClientID;
	private String SourceType;
	private String Number;
	/**
	 * The map is stored as given, not copied, so later changes to it show in this object.
	 */
	private Map<String, String> BicycleImg;

	public void setUserID(String userID) {
		UserID = userID;
	}

	public void setAuthorizationCode(String authorizationCode) {
		AuthorizationCode = authorizationCode;
	}

	public void setLongitude(String longitude) {
		Longitude = longitude;
	}

	public void setLatitude(String latitude) {
		Latitude = latitude;
	}

	public void setCityCode(String cityCode) {
		CityCode = cityCode;
	}

	public void setCountyCode(String countyCode) {
		CountyCode = countyCode;
	}

	public void setRFID1(String rFID1) {
		RFID1 = rFID1;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setIDCard(String iDCard) {
		IDCard = iDCard;
	}

	public void setModel(String model) {
		Model = model;
	}

	public void setColor(String color) {
		Color = color;
	}

	public void setVIN(String vIN) {
		VIN = vIN;
	}

	public void setMotorNumber(String motorNumber) {
		MotorNumber = motorNumber;
	}

	public void setBatteryNumber(String batteryNumber) {
		BatteryNumber = batteryNumber;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public void setClientID(String clientID) {
		ClientID = clientID;
	}

	public void setSourceType(String sourceType) {
		SourceType = sourceType;
	}

	public void setNumber(String number) {
		Number = number;
	}

	public void setBicycleImg(Map<String, String> bicycleImg) {
		BicycleImg = bicycleImg;
	}
}
