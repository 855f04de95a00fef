// Stand-in for the Baidu map SDK's MKOLSearchRecord: an offline-map city (or province with child cities) on offer.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public int size;
    public ArrayList<MKOLSearchRecord> childCities;
}
