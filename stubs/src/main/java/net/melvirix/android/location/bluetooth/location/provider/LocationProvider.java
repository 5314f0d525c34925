// Stand-in for the BLE positioning library's LocationProvider: a source of positions.
package net.melvirix.android.location.bluetooth.location.provider;

import net.melvirix.android.location.bluetooth.location.Location;

/**
 * A source of locations.
 */
public interface LocationProvider {
    /** The last computed location, null before the first one. */
    Location getLastKnownLocation();
}
