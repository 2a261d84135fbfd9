// Stand-in for the Map.ir SDK's CameraUpdateFactory (not served): builds camera moves.
package ir.map.sdk_map.camera;

import ir.map.sdk_map.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Centres the camera on latLng at the given zoom.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
