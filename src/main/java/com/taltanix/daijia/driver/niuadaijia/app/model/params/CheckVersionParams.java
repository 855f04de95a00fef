/*
 * Version-check request; the int build version is signed as its decimal text, and a null type as
 * the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class CheckVersionParams extends BaseParams {

    private static final long serialVersionUID = -7876774706692752239L;

    public int buildversion;
    public String type;

    public CheckVersionParams(int buildversion, String type) {
        this.buildversion = buildversion;
        this.type = type;
        setToken(getToken());
    }

}
