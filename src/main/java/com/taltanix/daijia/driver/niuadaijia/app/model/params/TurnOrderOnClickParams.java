/*
 * Signed request pairing a driver ID with an order ID; both are primitives, so neither can be null
 * when signed.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class TurnOrderOnClickParams extends BaseParams {

    private static final long serialVersionUID = -454272322318932047L;
    public long driverId;
    public long orderId;


    public TurnOrderOnClickParams(long driverId, long orderId) {
        this.driverId = driverId;
        this.orderId = orderId;
        setToken(getToken());
    }


}
