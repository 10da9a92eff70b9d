/*
 * Holds one rating submission: user, bicycle, area code, a list of Answers, a star level and
 * comment text. Two constructors fill it, the shorter one skips the answers list, and every field
 * can be changed afterwards through its setter.
 */
package com.syvaro.entity;

import java.util.List;

/**
 * Json转换实体类
 */
public class GsonToJsonEntity {

	private String UserID;
	private int BicycleID;
	private String AreaCode;
	private List<Answers> Answers;
	private int StarLevel;
	private String CommentContent;

	public GsonToJsonEntity(
			String userID,
			int bicycleID,
			String areaCode,
			List<Answers> answers,
			int starLevel,
			String commentContent
			) {
		super();
		UserID = userID;
		BicycleID = bicycleID;
		AreaCode = areaCode;
		Answers = answers;
		StarLevel = starLevel;
		CommentContent = commentContent;
	}

	
	
	/**
	 * Leaves Answers unset, so getAnswers returns null until setAnswers is called, and callers
	 * reading the list must handle that.
	 */
	public GsonToJsonEntity(String userID, int bicycleID, String areaCode,
			int starLevel, String commentContent) {
		super();
		UserID = userID;
		BicycleID = bicycleID;
		AreaCode = areaCode;
		StarLevel = starLevel;
		CommentContent = commentContent;
	}



	public String getCommentContent() {
		return CommentContent;
	}

	public void setCommentContent(String commentContent) {
		CommentContent = commentContent;
	}

	public String getUserID() {
		return UserID;
	}

	public int getStarLevel() {
		return StarLevel;
	}

	public void setStarLevel(int starLevel) {
		StarLevel = starLevel;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public int getBicycleID() {
		return BicycleID;
	}

	public void setBicycleID(int bicycleID) {
		BicycleID = bicycleID;
	}

	public String getAreaCode() {
		return AreaCode;
	}

	public void setAreaCode(String areaCode) {
		AreaCode = areaCode;
	}

	public List<Answers> getAnswers() {
		return Answers;
	}

	public void setAnswers(List<Answers> answers) {
		Answers = answers;
	}

	

	/**
	 * Delegates to Object.toString, so the result is the class name and an identity hash code, not
	 * the field values.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
}
