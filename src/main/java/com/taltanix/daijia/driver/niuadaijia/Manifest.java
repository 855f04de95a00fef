/*
 * Holds permission name strings as constants in a nested class, so other code can refer to these
 * three permissions without retyping the literal names.
 */
package com.taltanix.daijia.driver.niuadaijia;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String GetuiService="getui.permission.GetuiService";
        public static final String WRITE_APN_SETTINGS="android.permission.WRITE_APN_SETTINGS";
    }
}
