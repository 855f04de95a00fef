/*
 * Registration request with real name, ID card number, phone and introducer. All four are signed,
 * so an introducer passed as null contributes the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class RegisterParams extends BaseParams {

    private static final long serialVersionUID = 5432577240180474154L;
    public String realname;
    public String idCard;
    public String phone;
    public String introducer;

    public RegisterParams(String realname, String idCard, String phone, String introducer) {
        this.realname = realname;
        this.idCard = idCard;
        this.phone = phone;
        this.introducer = introducer;
        setToken(getToken());
    }


}
