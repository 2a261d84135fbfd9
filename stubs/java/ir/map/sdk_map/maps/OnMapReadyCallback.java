// Stand-in for the Map.ir SDK's OnMapReadyCallback (not served): told when getMapAsync's map is ready.
package ir.map.sdk_map.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapirMap mapirMap);
}
