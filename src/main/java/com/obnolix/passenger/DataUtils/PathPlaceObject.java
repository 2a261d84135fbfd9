package com.obnolix.passenger.DataUtils;

/**
 * One entry of the saved paths and places strip on the map. A path (isPath true) uses the src/dst
 * fields; a place uses address and latLng. The unused ones are null.
 */
public class PathPlaceObject {
    String title, address, latLng, srcCoord, dstCoord, srcTitle, dstTitle;
    boolean isPath;

    public PathPlaceObject(String title, String address, String latLng, String srcCoord, String dstCoord,
                           String srcTitle, String dstTitle, boolean isPath) {
        this.title = title;
        this.address = address;
        this.latLng = latLng;
        this.srcCoord = srcCoord;
        this.dstCoord = dstCoord;
        this.srcTitle = srcTitle;
        this.dstTitle = dstTitle;
        this.isPath = isPath;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getLatLng() {
        return latLng;
    }

    public String getSrcCoord() {
        return srcCoord;
    }

    public String getDstCoord() {
        return dstCoord;
    }

    public String getSrcTitle() {
        return srcTitle;
    }

    public String getDstTitle() {
        return dstTitle;
    }

    public boolean getIsPath() {
        return isPath;
    }
}
