// Stand-in for Google Play services' fused LocationListener.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the positions requested through {@link FusedLocationProviderApi}.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
