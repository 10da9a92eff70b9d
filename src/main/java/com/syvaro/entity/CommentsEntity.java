/*
 * Read-only question record: ID and text have getters but no setters or constructor.
 */
package com.syvaro.entity;

/**
 * 评价问题实体类: one yes/no question of the installation appraisal.
 */
public class CommentsEntity {
	private String QuestionID;
	private String Question;

	public String getQuestionID() {
		return QuestionID;
	}

	public String getQuestion() {
		return Question;
	}
}
