/*
 * Signed request holding one driver ID; a null ID is still signed, as the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class DriverParams extends BaseParams {
    private static final long serialVersionUID = 7710867730149615784L;

    public Long driverID;

    public DriverParams(Long driverID) {
        this.driverID = driverID;
        setToken(getToken());
    }

}
