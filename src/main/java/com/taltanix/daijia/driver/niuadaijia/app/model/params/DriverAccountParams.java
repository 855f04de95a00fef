/*
 * Paged account query for a driver; the primitive fields default to zero, but the constructor sets
 * all three before signing them.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class DriverAccountParams extends BaseParams {

    private static final long serialVersionUID = -454221353718932047L;
    public long driverId;
    public int page;
    public int limit;


    public DriverAccountParams(long driverId, int page, int limit) {
        this.driverId = driverId;
        this.page = page;
        this.limit = limit;
        setToken(getToken());
    }


}
