/*
 * Ties a lock rule, referenced by its LockRuleID, to one Week value. Both are Strings, and both
 * are given to the only constructor and can be replaced by setters.
 */
package com.syvaro.entity;

/**
 * 锁车规则明细实体类
 *
 */
public class LockRuleDetailEntity {
    private String LockRuleID;
    private String Week;
    
    public LockRuleDetailEntity(String lockRuleID, String week) {
        super();
        LockRuleID = lockRuleID;
        Week = week;
    }

    public String getLockRuleID() {
        return LockRuleID;
    }

    public void setLockRuleID(String lockRuleID) {
        LockRuleID = lockRuleID;
    }

    public String getWeek() {
        return Week;
    }

    public void setWeek(String week) {
        Week = week;
    }

}
