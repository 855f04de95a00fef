/*
 * Pickup request with place, coordinates, arrival time, driver ID and order ID. Every field except
 * place is a primitive, so only place can be null, and then it is signed as the text null. All
 * values are set before signing.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class PickParams extends BaseParams {

    private static final long serialVersionUID = -72739660861684498L;
    public String place;
    public double latitude;
    public double longitude;
    public long arriveTime;
    public long driverId;
    public long orderId;

    public PickParams(String place, double latitude, double longitude, long arriveTime, long driverId, long orderId) {
        this.place = place;
        this.latitude = latitude;
        this.longitude = longitude;
        this.arriveTime = arriveTime;
        this.driverId = driverId;
        this.orderId = orderId;
        setToken(getToken());
    }

}
