/*
 * Bundles what one sync exchange carries: an authorization code, one UserInfoEntity, and four
 * lists covering bicycles, lock rules, lock rule details and bicycle lock states. No no-argument
 * constructor is declared, so every instance comes from the six-argument constructor. Each field
 * can later be replaced through its setter, and the getters return the stored objects themselves.
 */
package com.syvaro.entity;

import java.util.List;

/**
 * 数据同步实体类
 *
 */
public class DataSyncEntity {
    private String authorizationCode;
    private UserInfoEntity userInfo;
    private List<BicycleEntity> bicycleInfo;
    private List<LockRuleEntity> lockRuleInfo;
    private List<LockRuleDetailEntity> lockRuleDetailInfo;
    private List<BicycleLockStatusEntity> bicycleLockStatus;
    
    /**
     * Stores each argument as given, with no null checks and no copying. A caller that keeps one
     * of these lists and later changes it also changes what this object holds, and a null list
     * stays null, so its getter returns null.
     */
    public DataSyncEntity(String authorizationCode, UserInfoEntity userInfo,
            List<BicycleEntity> bicycleInfo,
            List<LockRuleEntity> lockRuleInfo,
            List<LockRuleDetailEntity> lockRuleDetailInfo,
            List<BicycleLockStatusEntity> bicycleLockStatus) {
        super();
        this.authorizationCode = authorizationCode;
        this.userInfo = userInfo;
        this.bicycleInfo = bicycleInfo;
        this.lockRuleInfo = lockRuleInfo;
        this.lockRuleDetailInfo = lockRuleDetailInfo;
        this.bicycleLockStatus = bicycleLockStatus;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    public List<BicycleEntity> getBicycleInfo() {
        return bicycleInfo;
    }

    public void setBicycleInfo(List<BicycleEntity> bicycleInfo) {
        this.bicycleInfo = bicycleInfo;
    }

    public List<LockRuleEntity> getLockRuleInfo() {
        return lockRuleInfo;
    }

    public void setLockRuleInfo(List<LockRuleEntity> lockRuleInfo) {
        this.lockRuleInfo = lockRuleInfo;
    }

    public List<LockRuleDetailEntity> getLockRuleDetailInfo() {
        return lockRuleDetailInfo;
    }

    public void setLockRuleDetailInfo(
            List<LockRuleDetailEntity> lockRuleDetailInfo) {
        this.lockRuleDetailInfo = lockRuleDetailInfo;
    }

    public List<BicycleLockStatusEntity> getBicycleLockStatus() {
        return bicycleLockStatus;
    }

    public void setBicycleLockStatus(
            List<BicycleLockStatusEntity> bicycleLockStatus) {
        this.bicycleLockStatus = bicycleLockStatus;
    }

}
