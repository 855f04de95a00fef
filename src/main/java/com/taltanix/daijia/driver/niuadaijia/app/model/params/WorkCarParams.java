/*
 * Signed request with boxed driver and pickup IDs; both are set first, and a null one is signed as
 * the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class WorkCarParams extends BaseParams {


    private static final long serialVersionUID = 3995705203688738429L;
    public Long driverId;
    public Long pickupId;

    public WorkCarParams(Long driverId, Long pickupId) {
        this.driverId = driverId;
        this.pickupId = pickupId;
        setToken(getToken());
    }

}
