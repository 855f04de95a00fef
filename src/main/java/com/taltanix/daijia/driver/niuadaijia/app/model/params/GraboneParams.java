/*
 * Signed request pairing a driver ID with an order ID; both are assigned before signing, and a
 * null one is signed as the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class GraboneParams extends BaseParams {
    private static final long serialVersionUID = -7151531155925264820L;
    public Long driverId;
    public Long orderId;

    public GraboneParams(Long driverId, Long orderId) {
        this.driverId = driverId;
        this.orderId = orderId;
        setToken(getToken());
    }

}
