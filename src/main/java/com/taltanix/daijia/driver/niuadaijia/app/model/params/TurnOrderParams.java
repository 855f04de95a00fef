/*
 * Paged request by workcarId and order ID; all four values are assigned before signing, so page
 * and limit are covered by the token.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class TurnOrderParams extends BaseParams {

    private static final long serialVersionUID = -4542723283718932047L;
    public long workcarId;
    public long orderId;
    public int page;
    public int limit;


    public TurnOrderParams(long workcarId, long orderId, int page, int limit) {
        this.workcarId = workcarId;
        this.orderId = orderId;
        this.page = page;
        this.limit = limit;
        setToken(getToken());
    }


}
