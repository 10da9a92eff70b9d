/*
 * Feedback record fixed at construction; with no getters or setters it is only passed on whole.
 */
package com.syvaro.entity;

/**
 * 意见反馈实体类
 */
public class FeedbackEntity {
	private String Content;
	private String UserID;
	private String CreateTime;

	public FeedbackEntity(String content, String userID, String createTime) {
		Content = content;
		UserID = userID;
		CreateTime = createTime;
	}
}
