/*
 * Login request parameters; username, password, app version and device ID are all set before
 * signing, so each of them, including any null, feeds the token.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class LoginParams extends BaseParams {

    private static final long serialVersionUID = 8842720208540384347L;
    public String udid;
    public String appversion;
    public String username;
    public String password;

    public LoginParams(String username, String password, String appversion, String udid) {
        this.username = username;
        this.password = password;
        this.appversion = appversion;
        this.udid = udid;
        setToken(getToken());
    }

}
