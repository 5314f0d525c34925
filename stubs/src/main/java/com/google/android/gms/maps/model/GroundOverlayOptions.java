// Stand-in for Google Play services' GroundOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * The settings a {@link GroundOverlay} is created with.
 */
public final class GroundOverlayOptions {

    BitmapDescriptor mImage;
    LatLngBounds mBounds;
    float mZIndex;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
