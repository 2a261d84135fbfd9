// Stand-in for the Map.ir SDK's CameraPosition (not served): the camera's centre and zoom.
package ir.map.sdk_map.camera;

import ir.map.sdk_map.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
