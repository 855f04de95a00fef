/*
 * Driver location request whose token comes from getTokenNull, so a null coordinate, or a null or
 * empty address, is left out of the signature instead of being signed as text.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class LoadDetailParams extends BaseParams {
    private static final long serialVersionUID = 7710352330149615784L;

    public Long driverId;
    public Double latitude;
    public Double longitude;
    public String address;

    public LoadDetailParams(Long driverId, Double latitude, Double longitude,String address) {
        this.driverId = driverId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        setToken(getTokenNull());
    }

}
