// Stand-in for Google Play services' MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * The settings a {@link Marker} is created with.
 */
public final class MarkerOptions {

    LatLng mPosition;
    BitmapDescriptor mIcon;
    String mTitle;
    float mAnchorU = 0.5f;
    float mAnchorV = 1f;
    float mZIndex;
    boolean mVisible = true;
    boolean mFlat;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    /**
     * A flat marker lies on the map and turns with it.
     */
    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }
}
