/*
 * Holds one address-search result as two address text lines plus a location string, each set by
 * the constructor and read back through a getter.
 */
package com.obnolix.passenger.DataUtils;

public class SearchAddressObject {
    String firstAddressStr;
    String secondAddressStr;
    /**
     * The location stays one unparsed string, and its format is not checked here.
     */
    String latLng;

    public SearchAddressObject(String firstAddressStr, String secondAddressStr, String latLng){
        this.firstAddressStr = firstAddressStr;
        this.secondAddressStr = secondAddressStr;
        this.latLng = latLng;
    }

    public String getFirstAddressStr() {
        return firstAddressStr;
    }

    public String getLatLng() {
        return latLng;
    }

    public String getSecondAddressStr() {
        return secondAddressStr;
    }
}
