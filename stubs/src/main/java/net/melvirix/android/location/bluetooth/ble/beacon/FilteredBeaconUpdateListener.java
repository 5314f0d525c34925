// Stand-in for the BLE positioning library's FilteredBeaconUpdateListener: passes on only the
// beacons its filter accepts.
package net.melvirix.android.location.bluetooth.ble.beacon;

import net.melvirix.android.location.bluetooth.ble.beacon.filter.BeaconFilter;

/**
 * A beacon listener behind a {@link BeaconFilter}; without a filter every beacon matches.
 */
public abstract class FilteredBeaconUpdateListener implements BeaconUpdateListener {
    private BeaconFilter mBeaconFilter;

    public void setBeaconFilter(BeaconFilter beaconFilter) {
        mBeaconFilter = beaconFilter;
    }

    @Override
    public final void onBeaconUpdated(Beacon beacon) {
        BeaconFilter filter = mBeaconFilter;
        if (filter == null || filter.matches(beacon)) {
            onMatchingBeaconUpdated(beacon);
        }
    }

    public abstract void onMatchingBeaconUpdated(Beacon beacon);
}
