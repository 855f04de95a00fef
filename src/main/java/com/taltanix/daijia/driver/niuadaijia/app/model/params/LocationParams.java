/*
 * Signed position report for an ID and coordinates; doubles are signed in their Java string form,
 * so 1.0 contributes 1.0, not 1.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class LocationParams extends BaseParams {
    private static final long serialVersionUID = 8695615179447240802L;

    public long id;

    public double latitude;
    public double longitude;

    public LocationParams(long id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        setToken(getToken());
    }

}
