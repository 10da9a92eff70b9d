/*
 * Holds six strings about a vehicle and its owner: identity card number, name, mobile, model,
 * image URL and picture. With only the implicit no-argument constructor, each field stays null
 * until its setter runs.
 */
package com.syvaro.entity;

//查询车辆信息实体类
public class BicycleSelectInfoEntity {
	// 车主身份证号码
	private String BicycleOwnerIDCard;
	// 车主姓名
	private String BicycleOwnerName;
	// 车主手机号
	private String BicycleOwnerMobile;
	// 车型
	private String BicycleModel;
	// 车辆图像
	private String BicycleImageUrl;
	/**
	 * Separate from BicycleImageUrl; nothing here links the two, so each must be set on its own.
	 */
	private String BicyclePicture;

	public String getBicycleOwnerIDCard() {
		return BicycleOwnerIDCard;
	}

	public void setBicycleOwnerIDCard(String bicycleOwnerIDCard) {
		BicycleOwnerIDCard = bicycleOwnerIDCard;
	}

	public String getBicycleOwnerName() {
		return BicycleOwnerName;
	}

	public void setBicycleOwnerName(String bicycleOwnerName) {
		BicycleOwnerName = bicycleOwnerName;
	}

	public String getBicycleOwnerMobile() {
		return BicycleOwnerMobile;
	}

	public void setBicycleOwnerMobile(String bicycleOwnerMobile) {
		BicycleOwnerMobile = bicycleOwnerMobile;
	}

	public String getBicycleModel() {
		return BicycleModel;
	}

	public void setBicycleModel(String bicycleModel) {
		BicycleModel = bicycleModel;
	}

	public String getBicycleImageUrl() {
		return BicycleImageUrl;
	}

	public void setBicycleImageUrl(String bicycleImageUrl) {
		BicycleImageUrl = bicycleImageUrl;
	}

	public String getBicyclePicture() {
		return BicyclePicture;
	}

	public void setBicyclePicture(String bicyclePicture) {
		BicyclePicture = bicyclePicture;
	}

}
