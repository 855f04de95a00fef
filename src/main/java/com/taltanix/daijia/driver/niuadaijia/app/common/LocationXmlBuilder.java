/*
 * Serializes one order into an XML string for reporting: order attributes, the charged amount, the
 * memo and every track point stored for that order, read from the local database in time order.
 * buildXml drives the serializer in document order, and attr turns null values into empty
 * attributes so the serializer never receives null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.common;

import android.util.Xml;

import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.UserLocationInfo;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * 报单XML: 订单信息、收费金额、收费备注和该单的行车轨迹
 * <order ...><amount/><memo/><track><point lat lng time/>...</track></order>
 */
public class LocationXmlBuilder {

    public String buildXml(OrderInfo order, double amount, String memo) {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        try {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "order");
            attr(xml, "id", order.id);
            attr(xml, "orderNumber", order.orderNumber);
            attr(xml, "driverId", order.driverId);
            attr(xml, "payType", order.payType);
            attr(xml, "realCash", order.realCash);
            attr(xml, "mileage", order.mileage);
            attr(xml, "waitedTime", order.waitedTime);
            attr(xml, "travelTime", order.travelTime);
            attr(xml, "outsetTime", order.outsetTime);
            attr(xml, "finishTime", order.finishTime);
            // The amount goes through String.valueOf, so 35.5 is written as "35.5" and a whole 40
            // as "40.0".
            xml.startTag(null, "amount").text(String.valueOf(amount)).endTag(null, "amount");
            xml.startTag(null, "memo").text(memo == null ? "" : memo).endTag(null, "memo");
            xml.startTag(null, "track");
            // Points come from queryByOrderID, so an order with no stored points yields an empty
            // track element.
            for (UserLocationInfo point : UserLocationInfo.queryByOrderID(order.id)) {
                xml.startTag(null, "point");
                attr(xml, "lat", point.latitude);
                attr(xml, "lng", point.longitude);
                attr(xml, "time", point.time);
                xml.endTag(null, "point");
            }
            xml.endTag(null, "track");
            xml.endTag(null, "order");
            xml.endDocument();
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    /**
     * Any value is converted with String.valueOf, so numbers and strings alike become attribute
     * text, and null becomes an empty string.
     */
    private static void attr(XmlSerializer xml, String name, Object value) throws IOException {
        xml.attribute(null, name, value == null ? "" : String.valueOf(value));
    }
}
