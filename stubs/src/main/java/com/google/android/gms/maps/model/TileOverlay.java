// Stand-in for Google Play services' TileOverlay: tiles from a TileProvider laid over the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A tile overlay added to a map. The stand-in map draws nothing, so no tile is fetched here.
 */
public final class TileOverlay {

    private final String mId;
    private final Collection<TileOverlay> mOwner;
    private final float mZIndex;

    /**
     * Made by the map, which passes the collection it keeps its overlays in.
     */
    public TileOverlay(String id, TileOverlayOptions options, Collection<TileOverlay> owner) {
        if (options.mTileProvider == null) {
            throw new IllegalArgumentException("No TileProvider is specified.");
        }
        mId = id;
        mOwner = owner;
        mZIndex = options.mZIndex;
    }

    public String getId() {
        return mId;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
