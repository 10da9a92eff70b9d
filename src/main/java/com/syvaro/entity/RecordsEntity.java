/*
 * Summarises operation records: overall and today's locked hours and exception travel counts, each
 * kept as a String, plus the list of individual OperationRecordsEntity items. All values are set
 * after default construction.
 */
package com.syvaro.entity;

import java.util.List;

/**
 * 操作记录实体类
 *
 */
public class RecordsEntity {
    private String LockedHours;
    private String ExceptionTravelCount;
    private String TodayLockedHours;
    private String TodayExceptionTravelCount;
    /**
     * Stays null until setInfo is called. The getter returns the stored list itself, so changes
     * made through it show up here.
     */
    private List<OperationRecordsEntity> info;
    public String getLockedHours() {
        return LockedHours;
    }
    public void setLockedHours(String lockedHours) {
        LockedHours = lockedHours;
    }
    public String getExceptionTravelCount() {
        return ExceptionTravelCount;
    }
    public void setExceptionTravelCount(String exceptionTravelCount) {
        ExceptionTravelCount = exceptionTravelCount;
    }
    public String getTodayLockedHours() {
        return TodayLockedHours;
    }
    public void setTodayLockedHours(String todayLockedHours) {
        TodayLockedHours = todayLockedHours;
    }
    public String getTodayExceptionTravelCount() {
        return TodayExceptionTravelCount;
    }
    public void setTodayExceptionTravelCount(String todayExceptionTravelCount) {
        TodayExceptionTravelCount = todayExceptionTravelCount;
    }
    public List<OperationRecordsEntity> getInfo() {
        return info;
    }
    public void setInfo(List<OperationRecordsEntity> info) {
        this.info = info;
    }
    
    

}
