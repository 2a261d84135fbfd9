// Stand-in for play-services-maps' Marker (served only as AndroidX builds): a marker kept in its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    // The real marker's defaults: anchored at the middle of the image's bottom edge, opaque.
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float alpha = 1f;

    /**
     * Made by GoogleMap.addMarker; markers is the map's list, which already holds this marker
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

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    // ObjectAnimator.ofFloat(marker, "alpha", ...) finds these two by reflection.
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }
}
