/*
 * Records one operation as a time string and an int type code; the object is built empty and
 * filled by setters, so OperationType reads 0 until it is set.
 */
package com.syvaro.entity;

/**
 * 操作记录实体类
 *
 */
public class OperationRecordsEntity {
    private String OperationTime;
    private int OperationType;
    public String getOperationTime() {
        return OperationTime;
    }
    public void setOperationTime(String operationTime) {
        OperationTime = operationTime;
    }
    public int getOperationType() {
        return OperationType;
    }
    public void setOperationType(int operationType) {
        OperationType = operationType;
    }
    
    

}
