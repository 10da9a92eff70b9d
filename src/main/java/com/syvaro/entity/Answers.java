/*
 * Holds one appraisal question with its answer; only the answer can change after construction.
 */
package com.syvaro.entity;

/**
 * 评价答案实体类: a question and its answer, 1 for yes, 0 for no, -1 while unanswered.
 */
public class Answers {
	private String QuestionID;
	private String Question;
	private int Answer;

	public Answers(String questionID, String question, int answer) {
		QuestionID = questionID;
		Question = question;
		Answer = answer;
	}

	public String getQuestion() {
		return Question;
	}

	public int getAnswer() {
		return Answer;
	}

	public void setAnswer(int answer) {
		Answer = answer;
	}
}
