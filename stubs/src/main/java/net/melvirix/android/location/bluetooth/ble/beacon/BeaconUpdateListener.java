// Stand-in for the BLE positioning library's BeaconUpdateListener: told of each advertisement
// received from a beacon.
package net.melvirix.android.location.bluetooth.ble.beacon;

/**
 * Receives beacon updates from {@link BeaconManager}.
 */
public interface BeaconUpdateListener {
    void onBeaconUpdated(Beacon beacon);
}
