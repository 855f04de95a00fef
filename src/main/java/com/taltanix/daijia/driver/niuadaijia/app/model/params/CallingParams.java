/*
 * Call-record request with the driver, the member phone and three call timestamps. The values are
 * assigned before setToken(getToken()), and because getToken sorts them, their order in the
 * constructor does not affect the token.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class CallingParams extends BaseParams {

    private static final long serialVersionUID = -4905222490286528692L;
    public Long driverId;
    public String memberPhone;
    public Long toDriverTime;
    public Long pickPhoneTime;
    public Long hungUpTime;

    public CallingParams(Long driverId, String memberPhone,
                         Long toDriverTime, Long pickPhoneTime,
                         Long hungUpTime) {
        this.driverId = driverId;
        this.memberPhone = memberPhone;
        this.toDriverTime = toDriverTime;
        this.pickPhoneTime = pickPhoneTime;
        this.hungUpTime = hungUpTime;
        setToken(getToken());
    }

}
