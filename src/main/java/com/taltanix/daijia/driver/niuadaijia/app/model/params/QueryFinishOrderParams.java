/*
 * Paged query by driver ID; driverID is boxed and may be null, while page and limit are ints, all
 * set before the token is computed.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class QueryFinishOrderParams extends BaseParams {
    private static final long serialVersionUID = -532772283678733402L;
    public Long driverID;
    public int page;
    public int limit;

    public QueryFinishOrderParams(Long driverID, int page, int limit) {
        this.driverID = driverID;
        this.page = page;
        this.limit = limit;
        setToken(getToken());
    }

}
