// Stand-in for Google Play services' Marker: a point on the map that keeps its settings.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker added to a map. The map hands out the same instance for the same marker, so identity
 * comparison works as with the real class.
 */
public final class Marker {

    private final String mId;
    private final Collection<Marker> mOwner;
    private LatLng mPosition;
    private final String mTitle;
    private final float mZIndex;
    private final boolean mFlat;
    private float mRotation;
    private boolean mVisible;
    private boolean mInfoWindowShown;

    /**
     * Made by the map, which passes the collection it keeps its markers in.
     */
    public Marker(String id, MarkerOptions options, Collection<Marker> owner) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        mId = id;
        mOwner = owner;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mZIndex = options.mZIndex;
        mFlat = options.mFlat;
        mVisible = options.mVisible;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mInfoWindowShown = false;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isFlat() {
        return mFlat;
    }

    /**
     * As on the real map, only a visible marker with a title shows an info window.
     */
    public void showInfoWindow() {
        mInfoWindowShown = mVisible && mTitle != null;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mOwner.remove(this);
        mInfoWindowShown = false;
    }
}
