/*
 * Plain data holder for one work-car pickup request: driver details, creation time, the place and
 * its coordinates, distance and time to it, completion flag and a status code.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

/**
 * 工作车接人请求 (queryWorkCar 返回的一项)
 */
public class WorkcarItemInfo {

    public long id;
    public String driverName;
    public String driverAccount;
    public String driverPhone;
    public String driverPhoto;
    public long created;
    public String place;
    public double latitude;
    public double longitude;
    public double toPlaceDistance;
    public Integer toPlaceTime;
    public boolean orderComplete;
    /** 0 待接, 1 去接, 2 已上车, 3 已取消 */
    public int status;
}
