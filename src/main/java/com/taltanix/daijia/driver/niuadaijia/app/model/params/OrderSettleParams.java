/*
 * Settlement request carrying eleven values: IDs, amounts, mileage, waiting and travel durations,
 * payment type, two start times and car number. The constructor assigns every field before calling
 * setToken(getToken()). A field assigned after that call would differ from the value the token was
 * computed from.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model.params;

public class OrderSettleParams extends BaseParams {
    private static final long serialVersionUID = -4536660210769032047L;
    public long driverID;
    public long orderID;
    public double shouldCash;
    public double realCash;
    public double mileage;
    public long waitedTime;
    public long travelTime;
    public String payType;
    public long waitStartTime;
    public long travelBeginTime;
    public String carNumber;

    public OrderSettleParams(long driverID, long orderID, double shouldCash, double realCash, double mileage, long waitedTime, long travelTime, String payType, long waitStartTime, long travelBeginTime, String carNumber) {
        this.driverID = driverID;
        this.orderID = orderID;
        this.shouldCash = shouldCash;
        this.realCash = realCash;
        this.mileage = mileage;
        this.waitedTime = waitedTime;
        this.travelTime = travelTime;
        this.payType = payType;
        this.waitStartTime = waitStartTime;
        this.travelBeginTime = travelBeginTime;
        this.carNumber = carNumber;
        setToken(getToken());
    }


}
