// Stand-in for play-services-maps' TileProvider (served only as AndroidX builds): a source of map tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
