/*
 * Request parameters for accepting an order; the constructor fills both IDs first and then signs
 * them, because getToken reads the current field values.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class AcceptTaskParams extends BaseParams {
    private static final long serialVersionUID = -1488169967886671339L;
    public Long driverID;
    public Long orderID;

    public AcceptTaskParams(Long driverID, Long orderID) {
        this.driverID = driverID;
        this.orderID = orderID;
        setToken(getToken());
    }

}
