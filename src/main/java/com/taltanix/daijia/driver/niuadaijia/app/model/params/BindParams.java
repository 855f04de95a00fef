/*
 * Binding request with driver ID, device type, channel ID and user ID. The four values are
 * assigned first and then signed, and a null one is signed as the text null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class BindParams extends BaseParams {

    private static final long serialVersionUID = -8372206101422181443L;
    public Long driverID;
    public String deviceType;
    public String channelID;
    public String userID;

    public BindParams(Long driverID, String deviceType, String channelID, String userID) {
        this.driverID = driverID;
        this.deviceType = deviceType;
        this.channelID = channelID;
        this.userID = userID;
        setToken(getToken());
    }
}
