/*
 * Groups a province string with its list of OffMap entries.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.map;

import java.util.ArrayList;

public class OffMaps {
    public String province;
    public ArrayList<OffMap> city;
}
