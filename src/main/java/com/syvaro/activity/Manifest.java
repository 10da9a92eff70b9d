/*
 * Holds one constant: a permission name string nested under permission.
 */
package com.syvaro.activity;

public final class Manifest {
    public static final class permission {
        public static final String activity="getui.permission.GetuiService.com.syvaro.activity";
    }
}
