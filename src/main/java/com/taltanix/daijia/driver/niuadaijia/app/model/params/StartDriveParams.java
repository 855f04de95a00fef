/*
 * Start-of-drive request with the destination place and its coordinates, arrival time, isWannaWc
 * value, work-car time, the driver's coordinates and the start time. All eleven fields except
 * toPlace are primitives, and all are set before signing. getToken sorts their text forms, so, for
 * instance, an isWannaWc of 1 and a driverID of 12 are hashed with 1 before 12.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class StartDriveParams extends BaseParams {
    private static final long serialVersionUID = -1725882497864754254L;
    public long driverID;
    public long orderID;
    public String toPlace;
    public double toPlaceLatitude;
    public double toPlaceLongitude;
    public long arriveTime;
    public int isWannaWc;
    public long workCarTime;
    public double driverLatitude;
    public double driverLongitude;
    public long startDriveTime;

    public StartDriveParams(long driverID, long orderID, String toPlace, double toPlaceLatitude, double toPlaceLongitude, long arriveTime, int isWannaWc, long workCarTime, double driverLatitude, double driverLongitude, long startDriveTime) {
        this.driverID = driverID;
        this.orderID = orderID;
        this.toPlace = toPlace;
        this.toPlaceLatitude = toPlaceLatitude;
        this.toPlaceLongitude = toPlaceLongitude;
        this.arriveTime = arriveTime;
        this.isWannaWc = isWannaWc;
        this.workCarTime = workCarTime;
        this.driverLatitude = driverLatitude;
        this.driverLongitude = driverLongitude;
        this.startDriveTime = startDriveTime;
        setToken(getToken());
    }

}
