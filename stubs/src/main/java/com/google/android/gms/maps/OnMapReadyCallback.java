// Stand-in for Google Play services' OnMapReadyCallback.
package com.google.android.gms.maps;

/**
 * Receives the {@link GoogleMap} of a {@link SupportMapFragment} once it is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
