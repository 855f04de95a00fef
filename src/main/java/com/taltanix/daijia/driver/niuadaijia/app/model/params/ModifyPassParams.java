/*
 * Password-change request; the ID and both passwords are assigned before signing, so the old and
 * new password values both feed the token.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class ModifyPassParams extends BaseParams {

    private static final long serialVersionUID = -7492821647639069574L;
    public long id;
    public String oldPass;
    public String newPass;

    public ModifyPassParams(long id, String oldPass, String newPass) {
        this.id = id;
        this.oldPass = oldPass;
        this.newPass = newPass;
        setToken(getToken());
    }


}
