/*
 * Street record that exposes only its ID; its name appears only through toString.
 */
package com.syvaro.entity;

/**
 * 街道实体类
 *
 */
public class StreetEntity {
    private String StreetID;
    private String StreetName;
    public String getStreetID() {
        return StreetID;
    }
    /**
     * The street spinner shows each entry by its name.
     */
    @Override
    public String toString() {
        return StreetName;
    }
}
