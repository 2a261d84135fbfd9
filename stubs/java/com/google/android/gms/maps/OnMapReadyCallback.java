// Stand-in for play-services-maps' OnMapReadyCallback (served only as AndroidX builds): told when getMapAsync's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
