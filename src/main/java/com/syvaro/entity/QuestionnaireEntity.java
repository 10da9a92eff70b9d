/*
 * One questionnaire item whose options are read-only; answering means storing the Id of one
 * Questionn in AnswerID.
 */
package com.syvaro.entity;

import java.util.List;

/**
 * 问卷题目实体类: the question, its options and the chosen option's Id ("0" while unanswered).
 */
public class QuestionnaireEntity {
	private String Problem;
	private List<Questionn> Answer;
	private String AnswerID;

	public String getProblem() {
		return Problem;
	}

	public List<Questionn> getAnswer() {
		return Answer;
	}

	public String getAnswerID() {
		return AnswerID;
	}

	/**
	 * Nothing checks that the value matches one of the options' Ids.
	 */
	public void setAnswerID(String answerID) {
		AnswerID = answerID;
	}

	/**
	 * 选项
	 */
	public static class Questionn {
		private String Id;
		private String Text;

		public String getId() {
			return Id;
		}

		public String getText() {
			return Text;
		}
	}
}
