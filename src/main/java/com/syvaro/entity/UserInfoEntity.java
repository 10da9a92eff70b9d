/*
 * Mutable user record with one getter and one setter per field and no checks. String fields stay
 * null, and the int fields Status and IsShowPlateNO stay 0, until they are set, so readers must
 * allow for both.
 */
package com.syvaro.entity;

/**
 * 用户信息实体类. The field names are the server's JSON keys.
 */
public class UserInfoEntity {
	private String ID;
	private String Name;
	private String UserName;
	private String Password;
	private String IDCard;
	private String Mobile;
	private String VerifyCode;
	private String CreateTime;
	private String Modified;
	/**
	 * An int field, so an unset value cannot be told apart from 0.
	 */
	private int Status;
	private String AuthorizationCode;
	private int IsShowPlateNO;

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

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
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

	public String getVerifyCode() {
		return VerifyCode;
	}

	public void setVerifyCode(String verifyCode) {
		VerifyCode = verifyCode;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getModified() {
		return Modified;
	}

	public void setModified(String modified) {
		Modified = modified;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public String getAuthorizationCode() {
		return AuthorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		AuthorizationCode = authorizationCode;
	}

	public int getIsShowPlateNO() {
		return IsShowPlateNO;
	}

	public void setIsShowPlateNO(int isShowPlateNO) {
		IsShowPlateNO = isShowPlateNO;
	}
}
