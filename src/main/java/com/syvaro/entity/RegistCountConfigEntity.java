/*
 * Holds two int registration limits, a daily count and an overall count, both 0 until their
 * setters run.
 */
package com.syvaro.entity;

/**
 * 自行车注册数目实体类
 *
 */
public class RegistCountConfigEntity {
    private int DayCount;
    private int AllCount;
    
    public int getAllCount() {
        return AllCount;
    }
    public void setAllCount(int allCount) {
        AllCount = allCount;
    }
    public int getDayCount() {
        return DayCount;
    }
    public void setDayCount(int dayCount) {
        DayCount = dayCount;
    }
    
}
