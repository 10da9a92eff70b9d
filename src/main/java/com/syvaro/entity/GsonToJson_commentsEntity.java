/*
 * Carries the same six values as GsonToJsonEntity (user, bicycle, area code, Answers list, star
 * level and comment text) but offers only the six-argument constructor, so every instance starts
 * with all fields supplied. Setters can change any of them afterwards.
 */
package com.syvaro.entity;

import java.util.List;

/**
 * Json转换实体类
 */
public class GsonToJson_commentsEntity {

	private String UserID;
	private int BicycleID;
	private String AreaCode;
	private List<Answers> Answers;
	private int StarLevel;
	private String CommentContent;

	/**
	 * Assigns the arguments directly, so a null answers list or comment is kept as null.
	 */
	public GsonToJson_commentsEntity(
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
	 * Gives Object's default text, the class name plus a hash code, rather than any field.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
}
