// Stand-in for the Baidu map SDK's MKOLUpdateElement: a started offline-map download and its progress in percent.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    public int size;
    public int ratio;
}
