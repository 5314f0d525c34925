// Stand-in for Google Play services' TileProvider.
package com.google.android.gms.maps.model;

/**
 * Supplies the tile images of a {@link TileOverlay}.
 */
public interface TileProvider {

    /** Returned when there is no tile at the requested place. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
