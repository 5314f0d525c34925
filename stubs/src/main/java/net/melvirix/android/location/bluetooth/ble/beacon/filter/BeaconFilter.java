// Stand-in for the BLE positioning library's BeaconFilter: a predicate on beacons.
package net.melvirix.android.location.bluetooth.ble.beacon.filter;

import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;

/**
 * Decides which beacons a listener hears of.
 */
public interface BeaconFilter {
    boolean matches(Beacon beacon);
}
