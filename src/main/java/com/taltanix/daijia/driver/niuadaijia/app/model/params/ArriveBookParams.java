/*
 * Signed request parameters for an arrival report. All three values are set before the signature
 * is computed, so each of them is part of the token.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class ArriveBookParams extends BaseParams {

    private static final long serialVersionUID = 5023382650631240094L;
    public Long driverID;
    public Long orderID;
    public Long arriveTime;

    public ArriveBookParams(Long driverID, Long orderID, Long arriveTime) {
        this.driverID = driverID;
        this.orderID = orderID;
        this.arriveTime = arriveTime;
        setToken(getToken());
    }

}
