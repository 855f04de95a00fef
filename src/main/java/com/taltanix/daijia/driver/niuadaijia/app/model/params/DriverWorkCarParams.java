/*
 * Signed request holding one driver ID; the ID is set before getToken reads it, so it takes part
 * in the signature.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class DriverWorkCarParams extends BaseParams {
    private static final long serialVersionUID = 7742344230149615784L;

    public Long driverId;

    public DriverWorkCarParams(Long driverId) {
        this.driverId = driverId;
        setToken(getToken());
    }

}
