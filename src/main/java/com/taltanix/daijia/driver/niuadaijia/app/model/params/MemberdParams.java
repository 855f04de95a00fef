/*
 * Signed request carrying one phone number, which is set before the token is computed from it.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class MemberdParams extends BaseParams {

    private static final long serialVersionUID = -453274893769032047L;
    public String phone;


    public MemberdParams(String phone) {
        this.phone = phone;
        setToken(getToken());
    }

}
