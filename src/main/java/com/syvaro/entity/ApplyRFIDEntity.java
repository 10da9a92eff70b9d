/*
 * Stores one application record as a mutable bean of 24 fields: numbering, colour, VIN, motor and
 * battery numbers, model and price, the applicant's identity and contact data, purchase place and
 * time, a contact person, and application, station, user, client, source and area fields. It has
 * only the implicit no-argument constructor and one getter and one setter per field, with no
 * checks, so object fields stay null and numeric fields stay 0 until set.
 */
package com.syvaro.entity;

import java.util.Date;

public class ApplyRFIDEntity {
	private String Number;
	private String Color;
	private String ID;
	private String Name;
	private String IDCard;// 身份证号码
	private String Mobile;
	private String Address;
	private String VIN;
	private String MotorNumber;
	private String Model;
	private String BatteryNumber;
	/**
	 * Kept as a double, so amounts are subject to binary floating-point rounding.
	 */
	private double Price;
	private String ShoppingPoint;
	/**
	 * Date is mutable, and the getter hands back the very object that was set, so changes made
	 * through either reference show in this entity.
	 */
	private Date ShoppingTime;
	private String ContactName;
	/**
	 * An int code with no range check.
	 */
	private int ContactGender;
	private String ContactPhone;
	/**
	 * Shares its Date object with the caller in the same way as ShoppingTime.
	 */
	private Date ApplyTime;
	private String InstallPoliceStation;
	private String UserID;
	private String InstallStationNumber;
	private String ClientID;
	private String SourceType;
	private String AreaCode;

	public String getNumber() {
		return Number;
	}

	public void setNumber(String number) {
		Number = number;
	}

	public String getColor() {
		return Color;
	}

	public void setColor(String color) {
		Color = color;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getIDCard() {
		return IDCard;
	}

	public void setIDCard(String iDCard) {
		IDCard = iDCard;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getVIN() {
		return VIN;
	}

	public void setVIN(String vIN) {
		VIN = vIN;
	}

	public String getMotorNumber() {
		return MotorNumber;
	}

	public void setMotorNumber(String motorNumber) {
		MotorNumber = motorNumber;
	}

	public String getModel() {
		return Model;
	}

	public void setModel(String model) {
		Model = model;
	}

	public String getBatteryNumber() {
		return BatteryNumber;
	}

	public void setBatteryNumber(String batteryNumber) {
		BatteryNumber = batteryNumber;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public String getShoppingPoint() {
		return ShoppingPoint;
	}

	public void setShoppingPoint(String shoppingPoint) {
		ShoppingPoint = shoppingPoint;
	}

	/**
	 * Returns the stored object itself, not a copy.
	 */
	public Date getShoppingTime() {
		return ShoppingTime;
	}

	public void setShoppingTime(Date shoppingTime) {
		ShoppingTime = shoppingTime;
	}

	public String getContactName() {
		return ContactName;
	}

	public void setContactName(String contactName) {
		ContactName = contactName;
	}

	public int getContactGender() {
		return ContactGender;
	}

	public void setContactGender(int contactGender) {
		ContactGender = contactGender;
	}

	public String getContactPhone() {
		return ContactPhone;
	}

	public void setContactPhone(String contactPhone) {
		ContactPhone = contactPhone;
	}

	public Date getApplyTime() {
		return ApplyTime;
	}

	public void setApplyTime(Date applyTime) {
		ApplyTime = applyTime;
	}

	public String getInstallPoliceStation() {
		return InstallPoliceStation;
	}

	public void setInstallPoliceStation(String installPoliceStation) {
		InstallPoliceStation = installPoliceStation;
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getInstallStationNumber() {
		return InstallStationNumber;
	}

	public void setInstallStationNumber(String installStationNumber) {
		InstallStationNumber = installStationNumber;
	}

	public String getClientID() {
		return ClientID;
	}

	public void setClientID(String clientID) {
		ClientID = clientID;
	}

	public String getSourceType() {
		return SourceType;
	}

	public void setSourceType(String sourceType) {
		SourceType = sourceType;
	}

	public String getAreaCode() {
		return AreaCode;
	}

	public void setAreaCode(String areaCode) {
		AreaCode = areaCode;
	}

}
