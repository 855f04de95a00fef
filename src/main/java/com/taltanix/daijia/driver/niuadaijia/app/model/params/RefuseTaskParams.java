/*
 * Refusal request with driver and order IDs and a text content; the content string is signed as it
 * is, together with the two IDs.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class RefuseTaskParams extends BaseParams {


    private static final long serialVersionUID = -378065076938908142L;
    public Long driverID;
    public Long orderID;
    public String content;

    public RefuseTaskParams(Long driverID, Long orderID, String content) {
        this.driverID = driverID;
        this.orderID = orderID;
        this.content = content;
        setToken(getToken());
    }

}
