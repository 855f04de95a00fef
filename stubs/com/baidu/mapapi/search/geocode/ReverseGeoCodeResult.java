// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the address found for a point, as its street and street number.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String street;
        public String streetNumber;
    }

    private final AddressComponent detail;

    ReverseGeoCodeResult(ERRORNO error, AddressComponent detail) {
        super(error);
        this.detail = detail;
    }

    public AddressComponent getAddressDetail() {
        return detail;
    }
}
