/*
 * Prices order 101 from the OrderInfoTest fixture, which is stored again before each test. Each
 * test varies only the departure time, service time, waited seconds and mileage, then checks each
 * fare part against the rules in the class comment.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfoTest;
import com.taltanix.daijia.driver.niuadaijia.app.except.DataNotExistsException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Day period 06:00-22:00: cost 38, 300 free, blocks of 120 rounded up from 60 at 5 each;
 *  tiers [0,10] 10 and (10,20] 25; beyond qblc 20, blocks of 5 rounded up from 3 at 20 each.
 *  Night period 22:00-06:00: cost 58. */
@RunWith(RobolectricTestRunner.class)
public class CalculateUtilsTest {

    @Before
    public void setUp() {
        OrderInfo.saveJson(JsonParser.parseString(OrderInfoTest.ORDER));
    }

    /**
     * Builds a fixed day in the default time zone. Only the hour and minute matter, for choosing
     * the price period.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, 1, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Writes the inputs into the stored order, because CalculateUtils reads everything from the
     * database by id.
     */
    private static CalculateUtils fare(long outset, long serverTime, int waited, double mileage) {
        OrderInfo order = OrderInfo.findByID(101L);
        order.outsetTime = outset;
        order.serverTime = serverTime;
        order.waitedTime = waited;
        order.mileage = mileage;
        order.update();
        return new CalculateUtils(101L);
    }

    @Test
    public void baseFareOnlyWithServerTimeAndTotalIsStored() {
        // A service time of 0 gives no base fare.
        assertEquals(0, fare(at(12, 0), 0, 0, 0).qbCost, 0);
        assertEquals(38, fare(at(12, 0), at(11, 0), 700, 15).qbCost, 0);
        OrderInfo order = OrderInfo.findByID(101L);
        assertEquals(38, order.qbFee, 0);
        assertEquals(15, order.waitFee, 0);
        assertEquals(25, order.disFee, 0);
        // 78 = 38 base + 15 waiting + 25 distance (15 km falls in the 10-20 tier).
        assertEquals(78, order.shouldCash, 0);
    }

    @Test
    public void waitingFeeAfterFreeTimeRoundsUpAtThreshold() {
        long noon = at(12, 0);
        assertEquals(0, fare(noon, noon, 0, 0).waitCost, 0);
        assertEquals(0, fare(noon, noon, 300, 0).waitCost, 0);
        // 700 waited minus 300 free is 400. That is 3 blocks of 120 with 40 left over, and 40 is
        // under 60, so 3 × 5 = 15.
        assertEquals(15, fare(noon, noon, 700, 0).waitCost, 0);
        // 720 minus 300 is 420. That is 3 blocks with 60 left over, which reaches the threshold
        // and rounds up: 4 × 5 = 20.
        assertEquals(20, fare(noon, noon, 720, 0).waitCost, 0);
    }

    @Test
    public void distanceWithinATierCostsTheTierMoney() {
        CalculateUtils c = fare(at(12, 0), 0, 0, 0);
        assertEquals(10, c.calcuteDrive(0), 0);
        assertEquals(10, c.calcuteDrive(10), 0);
        assertEquals(25, c.calcuteDrive(15), 0);
    }

    @Test
    public void distanceBeyondTiersAddsUnitsToLastTier() {
        CalculateUtils c = fare(at(12, 0), 0, 0, 0);
        // 27 km is 7 beyond 20. That is 1 unit of 5 with 2 left over, below the threshold of 3, so
        // 25 + 1 × 20.
        assertEquals(25 + 20, c.calcuteDrive(27), 0);
        // 28 km leaves 3 over, which reaches the threshold and rounds up to 2 units: 25 + 2 × 20.
        assertEquals(25 + 40, c.calcuteDrive(28), 0);
    }

    @Test
    public void periodIsChosenByDepartureTime() {
        // A service time of 1 is just non-zero, so the base fare applies. 21:59 still falls in the
        // day period.
        assertEquals(38, fare(at(21, 59), 1, 0, 0).qbCost, 0);
        assertEquals(58, fare(at(23, 10), 1, 0, 0).qbCost, 0);
        // The night period wraps past midnight, so 05:59 is still night.
        assertEquals(58, fare(at(5, 59), 1, 0, 0).qbCost, 0);
        // The night period's only tier, 0-20 at 30, prices 5 km.
        assertEquals(30, fare(at(5, 59), 1, 0, 5).calcuteDrive(5), 0);
    }

    @Test
    public void missingOrderOrCompanyThrows() {
        try {
            new CalculateUtils(999L);
            fail();
        } catch (DataNotExistsException e) {
            assertEquals("订单信息不存在", e.getMessage());
        }
        OrderInfo order = OrderInfo.findByID(101L);
        // Points the order at company 77, which the fixture never stores.
        order.companyID = 77;
        order.update();
        try {
            new CalculateUtils(101L);
            fail();
        } catch (DataNotExistsException e) {
            assertEquals("公司信息不存在", e.getMessage());
        }
    }
}
