// Stand-in for the BLE positioning library's MacAddressesBeaconFilter: accepts the beacons whose
// MAC address is in a list.
package net.melvirix.android.location.bluetooth.ble.beacon.filter;

import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Filters on MAC addresses (case ignored) once MAC matching is switched on; until then it lets
 * every beacon through.
 */
public class MacAddressesBeaconFilter implements BeaconFilter {
    private final Set<String> mMacAddresses = new HashSet<>();
    private boolean mMatchMacAddresses;

    public MacAddressesBeaconFilter(List<String> macAddresses) {
        for (String macAddress : macAddresses) {
            mMacAddresses.add(macAddress.toUpperCase(Locale.ROOT));
        }
    }

    public void setMatchMacAddresses(boolean matchMacAddresses) {
        mMatchMacAddresses = matchMacAddresses;
    }

    @Override
    public boolean matches(Beacon beacon) {
        return !mMatchMacAddresses || mMacAddresses.contains(beacon.getMacAddress().toUpperCase(Locale.ROOT));
    }
}
