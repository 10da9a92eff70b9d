/*
 * Carries a list of police stations together with an int flag, IsShowPlateNO, that is 1 unless it
 * is set otherwise.
 */
package com.syvaro.entity;

import java.util.List;

/**
 * 警察局列表数据实体类
 *
 */
public class SecurityApplicationGetDateEntity {
    
    private int IsShowPlateNO = 1;
    public int getIsShowPlateNO() {
        return IsShowPlateNO;
    }
    public void setIsShowPlateNO(int isShowPlateNO) {
        IsShowPlateNO = isShowPlateNO;
    }
    /**
     * Null until setStationList runs; the setter stores the given list without copying.
     */
    private List<PoliceStationEntity> StationList;
    public List<PoliceStationEntity> getStationList() {
        return StationList;
    }
    public void setStationList(List<PoliceStationEntity> stationList) {
        this.StationList = stationList;
    }

}
