// Stand-in for the BLE positioning library's LocationListener: receives positions computed by a
// provider.
package net.melvirix.android.location.bluetooth.location;

import net.melvirix.android.location.bluetooth.location.provider.LocationProvider;

/**
 * Receives location updates.
 */
public interface LocationListener {
    void onLocationUpdated(LocationProvider locationProvider, Location location);
}
