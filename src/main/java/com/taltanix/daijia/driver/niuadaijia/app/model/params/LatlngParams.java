/*
 * Signed coordinate pair; longitude is assigned before latitude, which does not matter because
 * getToken sorts the values before hashing.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class LatlngParams extends BaseParams {

    private static final long serialVersionUID = 2684857958337059275L;
    public double latitude;
    public double longitude;

    public LatlngParams(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        setToken(getToken());
    }

}
