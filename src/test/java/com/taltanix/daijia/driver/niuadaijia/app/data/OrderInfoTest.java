/*
 * Checks that OrderInfo.saveJson spreads one nested order JSON over its tables: the order, its
 * company, the company's area, the area's price periods and each period's distance tiers. It also
 * checks that saving the same order again replaces the company, periods and tiers rather than
 * adding to them.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderInfoTest {

    /**
     * Lenient JSON, with unquoted keys and single quotes, which Gson's JsonParser accepts. It is
     * public because CalculateUtilsTest uses it as its pricing fixture. Period 31 lists its 10-20
     * tier before its 0-10 tier.
     */
    public static final String ORDER = "{id:101, orderNumber:'N101', status:1, driverId:7, clientPhone:'13800000000',"
            + " company:{id:5, abbreviation:'杭A', area:{id:9, chargeStartTimes:["
            + "{id:31, startHour:6, startMinute:0, endHour:22, endMinute:0, cost:38, qblc:20, mfdhsj:300,"
            + " dhsjUnit:120, dhsjThresholdt:60, dhsjCost:5, djglUnit:5, djglThresholdt:3, djglCost:20,"
            + " chargeStartDistances:[{id:2, startdistance:10, distance:20, money:25},"
            + " {id:1, startdistance:0, distance:10, money:10}]},"
            + "{id:32, startHour:22, startMinute:0, endHour:6, endMinute:0, cost:58, qblc:20, mfdhsj:300,"
            + " dhsjUnit:120, dhsjThresholdt:60, dhsjCost:5, djglUnit:5, djglThresholdt:3, djglCost:20,"
            + " chargeStartDistances:[{id:3, startdistance:0, distance:20, money:30}]}]}}}";

    @Test
    public void saveJsonStoresOrderWithCompanyAreaPricesAndDistances() {
        // saveJson returns the order's id.
        assertEquals(101, OrderInfo.saveJson(JsonParser.parseString(ORDER)));

        OrderInfo order = OrderInfo.findByID(101L);
        assertEquals("N101", order.orderNumber);
        // The stored order has status 1 and driverId 7, and it counts as that driver's one new
        // task.
        assertEquals(1, OrderInfo.countNewTask(7));
        CompanyInfo company = CompanyInfo.findByID(order.companyID);
        assertEquals("杭A", company.abbreviation);
        assertNotNull(AreaInfo.findByID(company.areaID));
        List<PriceInfo> prices = PriceInfo.queryByAreaID(9);
        assertEquals(2, prices.size());
        // Periods come back in id order here, so the day period 31 is first.
        PriceInfo day = prices.get(0);
        assertEquals(31, day.id);
        assertEquals(22, day.endHour);
        assertEquals(38, day.cost, 0);
        assertEquals(120, day.dhsjUnit);
        assertEquals(3, day.djglThresholdt, 0);
        List<DistancePriceInfo> tiers = DistancePriceInfo.queryByPriceID(31);
        assertEquals(2, tiers.size());
        // The 0-10 tier comes back first even though the JSON lists the 10-20 tier first.
        assertEquals(10, tiers.get(0).distance, 0);
        assertEquals(10, tiers.get(0).money, 0);
        assertEquals(10, tiers.get(1).startdistance, 0);
        assertEquals(25, tiers.get(1).money, 0);
        assertEquals(30, DistancePriceInfo.queryByPriceID(32).get(0).money, 0);
    }

    @Test
    public void savingAgainReplacesThePriceTiers() {
        OrderInfo.saveJson(JsonParser.parseString(ORDER));
        // Drops period 32 and replaces period 31's tiers with a single new tier, id 4.
        String changed = "{id:101, status:2, driverId:7, company:{id:5, abbreviation:'杭B', area:{id:9, chargeStartTimes:["
                + "{id:31, startHour:0, startMinute:0, endHour:0, endMinute:0, cost:40,"
                + " chargeStartDistances:[{id:4, startdistance:0, distance:15, money:12}]}]}}}";
        assertEquals(101, OrderInfo.saveJson(JsonParser.parseString(changed)));

        assertEquals(2, OrderInfo.findByID(101L).status);
        assertEquals("杭B", CompanyInfo.findByID(5L).abbreviation);
        List<PriceInfo> prices = PriceInfo.queryByAreaID(9);
        // Period 32 is gone, so periods missing from the new JSON are deleted, not kept.
        assertEquals(1, prices.size());
        assertEquals(40, prices.get(0).cost, 0);
        List<DistancePriceInfo> tiers = DistancePriceInfo.queryByPriceID(31);
        // Only tier 4 remains, so the old tiers 1 and 2 were removed.
        assertEquals(1, tiers.size());
        assertEquals(12, tiers.get(0).money, 0);
    }
}
