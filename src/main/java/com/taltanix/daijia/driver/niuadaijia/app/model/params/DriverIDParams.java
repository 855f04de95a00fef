/*
 * Signed request carrying a single ID, which is assigned before the token is computed.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class DriverIDParams extends BaseParams {

    private static final long serialVersionUID = 6512350154622430305L;

    public long id;

    public DriverIDParams(long id) {
        this.id = id;
        setToken(getToken());
    }

}
