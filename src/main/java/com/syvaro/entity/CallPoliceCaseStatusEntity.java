/*
 * Carries two int codes, Status and IsShowPlateNO. Having no no-argument constructor, it can only
 * be built with both values given.
 */
package com.syvaro.entity;

public class CallPoliceCaseStatusEntity {
	
	private int Status;
	private int IsShowPlateNO;
	
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public int getIsShowPlateNO() {
		return IsShowPlateNO;
	}
	public void setIsShowPlateNO(int isShowPlateNO) {
		IsShowPlateNO = isShowPlateNO;
	}
	public CallPoliceCaseStatusEntity(int status, int isShowPlateNO) {
		super();
		Status = status;
		IsShowPlateNO = isShowPlateNO;
	}

}
