// Stand-in for Google Play services' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings a {@link Polyline} is created with.
 */
public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xff000000;
    float mWidth = 10f;
    float mZIndex;
    boolean mClickable;
    RoundCap mStartCap;
    RoundCap mEndCap;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        mClickable = clickable;
        return this;
    }

    /**
     * This stub accepts only a RoundCap here, whereas the real method takes any Cap.
     */
    public PolylineOptions startCap(RoundCap cap) {
        mStartCap = cap;
        return this;
    }

    public PolylineOptions endCap(RoundCap cap) {
        mEndCap = cap;
        return this;
    }
}
