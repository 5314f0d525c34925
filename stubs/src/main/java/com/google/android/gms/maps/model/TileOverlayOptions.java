// Stand-in for Google Play services' TileOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * The settings a {@link TileOverlay} is created with.
 */
public final class TileOverlayOptions {

    TileProvider mTileProvider;
    float mZIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
