/*
 * Plain holder of six boolean switches with no logic; each stays false until assigned.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

/**
 * settings
 */
public class SettingsInfo {

    public boolean mustToPlace;
    public boolean mustMemberInfo;
    public boolean allowRushOrder;
    public boolean allowWorkCar;
    public boolean allowDriverZhuandan;//司机转单权限
    public boolean allowWorkCarZhuandan;//代驾车转单权限

}
