// Stand-in for the Map.ir SDK's MarkerOptions (not served): position and icon of a marker to add.
package ir.map.sdk_map.annotations;

import ir.map.sdk_map.geometry.LatLng;

public class MarkerOptions {
    LatLng position;
    Icon icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }
}
