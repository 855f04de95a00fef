/*
 * Order request with the driver ID, starting place, client coordinates, client name and phone,
 * source and a server timestamp. All eight fields are set before signing. serverTimeStamp is a
 * separate field from the inherited timestamp, and both are hashed.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class MakeupOrderParams extends BaseParams {

    private static final long serialVersionUID = -6273464180598233298L;
    public long driverID;
    public String fromPlace;
    public double clientLatitude;
    public double clientLongitude;
    public String clientName;
    public String clientPhone;
    public String fromSource;
    public long serverTimeStamp;

    public MakeupOrderParams(long driverID, String fromPlace, double clientLatitude, double clientLongitude, String clientName, String clientPhone, String fromSource, long serverTimeStamp) {
        this.driverID = driverID;
        this.fromPlace = fromPlace;
        this.clientLatitude = clientLatitude;
        this.clientLongitude = clientLongitude;
        this.clientName = clientName;
        this.clientPhone = clientPhone;
        this.fromSource = fromSource;
        this.serverTimeStamp = serverTimeStamp;
        setToken(getToken());
    }

}
