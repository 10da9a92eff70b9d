/*
 * Holds one police station's ID, Number, area code and station number, all as Strings set after
 * default construction; its text form is only the Number.
 */
package com.syvaro.entity;

/**
 * 警察局实体类
 *
 */
public class PoliceStationEntity {
    private String PoliceStationID;
    private String Number;
    private String AreaCode;
    private String PoliceStationNumber;
    public String getPoliceStationID() {
        return PoliceStationID;
    }
    public void setPoliceStationID(String policeStationID) {
        PoliceStationID = policeStationID;
    }
    public String getNumber() {
        return Number;
    }
    public void setNumber(String number) {
        Number = number;
    }
    public String getAreaCode() {
        return AreaCode;
    }
    public void setAreaCode(String areaCode) {
        AreaCode = areaCode;
    }
    public String getPoliceStationNumber() {
        return PoliceStationNumber;
    }
    public void setPoliceStationNumber(String policeStationNumber) {
        PoliceStationNumber = policeStationNumber;
    }
    /**
     * Returns Number alone, so wherever the object is turned into text only that field shows. If
     * Number was never set, this returns null.
     */
    @Override
    public String toString() {
        return Number;
    }
    
    
    
}
