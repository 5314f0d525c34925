// Stand-in for Google Play services' Polyline: a line on the map that keeps its settings.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A polyline added to a map.
 */
public final class Polyline {

    private final String mId;
    private final Collection<Polyline> mOwner;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;
    private final float mZIndex;
    private final boolean mClickable;

    /**
     * Made by the map, which passes the collection it keeps its polylines in.
     */
    public Polyline(String id, PolylineOptions options, Collection<Polyline> owner) {
        mId = id;
        mOwner = owner;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mZIndex = options.mZIndex;
        mClickable = options.mClickable;
    }

    public String getId() {
        return mId;
    }

    /**
     * A copy of the vertices.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isClickable() {
        return mClickable;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
