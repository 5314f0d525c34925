// Stand-in for Google Play services' CameraUpdate: a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of camera, worked out against the map it is applied to.
 */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera position this update gives on the map, before the map's zoom and target limits.
     */
    abstract CameraPosition apply(GoogleMap map);
}
