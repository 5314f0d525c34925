// Stand-in for the BLE positioning library's BluetoothPositioning: places the player from the
// beacons of known location heard recently (a centroid weighted by 1 / distance^2) and tells the
// registered listeners.
package net.melvirix.android.location.bluetooth;

import android.os.SystemClock;

import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconUpdateListener;
import net.melvirix.android.location.bluetooth.location.Location;
import net.melvirix.android.location.bluetooth.location.LocationListener;
import net.melvirix.android.location.bluetooth.location.provider.LocationProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Beacon-based positioning; it listens to {@link BeaconManager} while it has listeners.
 */
public final class BluetoothPositioning {
    /** Beacons not heard for this long no longer count. */
    private static final long BEACON_TIMEOUT_MS = 10000;
    /** Floor of the distance used as weight, so a beacon at 0 m does not weigh infinitely. */
    private static final double MIN_DISTANCE_M = 0.5;

    private static final Map<String, Location> sBeaconLocations = new HashMap<>();
    private static final Map<String, Beacon> sHeard = new HashMap<>();
    private static final CopyOnWriteArrayList<LocationListener> sListeners = new CopyOnWriteArrayList<>();
    private static volatile Location sLastLocation;

    private static final LocationProvider sProvider = () -> sLastLocation;
    private static final BeaconUpdateListener sBeaconListener = BluetoothPositioning::onBeaconUpdated;

    private BluetoothPositioning() {
    }

    /** The beacon locations by MAC address; they replace the previous ones. */
    public static void setBeaconLocations(Map<String, Location> beaconLocations) {
        synchronized (sBeaconLocations) {
            sBeaconLocations.clear();
            sHeard.clear();
            for (Map.Entry<String, Location> entry : beaconLocations.entrySet()) {
                sBeaconLocations.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
            }
        }
    }

    public static void registerLocationListener(LocationListener listener) {
        sListeners.addIfAbsent(listener);
        BeaconManager.registerBeaconUpdateListener(sBeaconListener);
    }

    public static void unregisterLocationListener(LocationListener listener) {
        sListeners.remove(listener);
        if (sListeners.isEmpty()) {
            BeaconManager.unregisterBeaconUpdateListener(sBeaconListener);
        }
    }

    private static void onBeaconUpdated(Beacon beacon) {
        Location location;
        synchronized (sBeaconLocations) {
            String key = beacon.getMacAddress().toUpperCase(Locale.ROOT);
            if (!sBeaconLocations.containsKey(key)) {
                return;
            }
            sHeard.put(key, beacon);
            location = locate();
        }
        if (location == null) {
            return;
        }
        sLastLocation = location;
        for (LocationListener listener : sListeners) {
            listener.onLocationUpdated(sProvider, location);
        }
    }

    private static Location locate() {
        long now = SystemClock.elapsedRealtime();
        double weights = 0, latitude = 0, longitude = 0, altitude = 0;
        for (Map.Entry<String, Beacon> heard : sHeard.entrySet()) {
            Beacon beacon = heard.getValue();
            if (now - beacon.getLastSeen() > BEACON_TIMEOUT_MS) {
                continue;
            }
            Location at = sBeaconLocations.get(heard.getKey());
            // The beacon hangs at its elevation, so the distance over the floor is the horizontal
            // leg of the measured distance.
            double distance = beacon.getDistance();
            double horizontal = Math.sqrt(Math.max(0, distance * distance - at.getElevation() * at.getElevation()));
            double weight = 1 / Math.pow(Math.max(horizontal, MIN_DISTANCE_M), 2);
            weights += weight;
            latitude += weight * at.getLatitude();
            longitude += weight * at.getLongitude();
            altitude += weight * at.getAltitude();
        }
        if (weights == 0) {
            return null;
        }
        Location location = new Location();
        location.setLatitude(latitude / weights);
        location.setLongitude(longitude / weights);
        location.setAltitude(altitude / weights);
        return location;
    }
}
