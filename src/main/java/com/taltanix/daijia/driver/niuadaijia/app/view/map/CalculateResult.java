/*
 * Serializable value holder for one fare calculation: a double distance plus four long cost parts
 * (total, starting fee, waiting fee, and time-period and distance fee), exposed through plain
 * getters and setters. No method derives one value from another; callers fill each field
 * themselves, and toString prints all five for logging.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.map;

import java.io.Serializable;

public class CalculateResult implements Serializable {
    /**
     * Fixed serialVersionUID; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3876098982809888803L;
    private double distance;//距离
    private long cost; //订单总价格
    private long qbCost; //起步价
    private long waitCost;//等待价格
    private long glCost;//需要计算的时间段和里程消费

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public long getQbCost() {
        return qbCost;
    }

    public void setQbCost(long qbCost) {
        this.qbCost = qbCost;
    }

    public long getWaitCost() {
        return waitCost;
    }

    public void setWaitCost(long waitCost) {
        this.waitCost = waitCost;
    }

    public long getGlCost() {
        return glCost;
    }

    public void setGlCost(long glCost) {
        this.glCost = glCost;
    }

    @Override
    public String toString() {
        return "CalculateResult [distance=" + distance + ", cost=" + cost + ", qbCost=" + qbCost + ", waitCost="
                + waitCost + ", glCost=" + glCost + "]";
    }

}
