// Stand-in for Google Play services' GroundOverlay: an image laid on the map over given bounds.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A ground overlay added to a map.
 */
public final class GroundOverlay {

    private final String mId;
    private final Collection<GroundOverlay> mOwner;
    private final BitmapDescriptor mImage;
    private final LatLngBounds mBounds;
    private final float mZIndex;

    /**
     * Made by the map, which passes the collection it keeps its overlays in.
     */
    public GroundOverlay(String id, GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        if (options.mImage == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.mBounds == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        mId = id;
        mOwner = owner;
        mImage = options.mImage;
        mBounds = options.mBounds;
        mZIndex = options.mZIndex;
    }

    public String getId() {
        return mId;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
