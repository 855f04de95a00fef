/*
 * Report request pairing a driver ID with an XML string; the whole XML text is signed as one
 * value.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class OrderReportParams extends BaseParams {

    private static final long serialVersionUID = 8707826901894378465L;
    public long driverID;
    public String xml;

    public OrderReportParams(long driverID, String xml) {
        this.driverID = driverID;
        this.xml = xml;
        setToken(getToken());
    }


}
