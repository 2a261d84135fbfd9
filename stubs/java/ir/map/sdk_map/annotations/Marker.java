// Stand-in for the Map.ir SDK's Marker (not served): a marker kept in its map's marker list.
package ir.map.sdk_map.annotations;

import java.util.List;

import ir.map.sdk_map.geometry.LatLng;

public class Marker {
    private final List<Marker> markers;
    private LatLng position;
    private Icon icon;

    /**
     * Made by MapirMap.addMarker; markers is the map's list, which already holds this marker
     * once addMarker returns.
     */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        this.position = options.position;
        this.icon = options.icon;
    }

    public void remove() {
        markers.remove(this);
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
