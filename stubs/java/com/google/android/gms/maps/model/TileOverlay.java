// Stand-in for play-services-maps' TileOverlay (served only as AndroidX builds): a tile layer added to a map.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    /**
     * Made by GoogleMap.addTileOverlay.
     */
    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
    }
}
