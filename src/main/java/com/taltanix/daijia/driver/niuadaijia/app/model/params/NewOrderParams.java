/*
 * Signed request carrying a single order ID; a null ID is signed as the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class NewOrderParams extends BaseParams {
    private static final long serialVersionUID = -715132455925264820L;

    public Long orderId;

    public NewOrderParams(Long orderId) {
        this.orderId = orderId;
        setToken(getToken());
    }

}
