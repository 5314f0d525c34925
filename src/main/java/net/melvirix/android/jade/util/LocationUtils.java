package net.melvirix.android.jade.util;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location helpers shared by the map screens.
 */
public class LocationUtils {

    /**
     * Returns the newest last known fix of all providers that is at most maxAgeHours old, or null.
     * Providers the app may not read (missing permission) are skipped.
     */
    public static Location getLastKnownLocation(LocationManager locationManager, int maxAgeHours) {
        if (locationManager == null) {
            return null;
        }
        long minTime = System.currentTimeMillis() - maxAgeHours * 3600000L;
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location != null && location.getTime() >= minTime
                    && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Distance in meters between two positions.
     */
    public static double distanceBetween(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
