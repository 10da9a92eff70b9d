/*
 * Read-only result of saving a lock rule, with getters and no setters.
 */
package com.syvaro.entity;

/**
 * 提交锁车规则的返回结果: the rule's ID on the server and the bicycle's lock status after the
 * save (1 locked, 0 unlocked).
 */
public class ReportLockRuleResultEntity {
	private int ID;
	private int Status;

	public int getID() {
		return ID;
	}

	public int getStatus() {
		return Status;
	}
}
