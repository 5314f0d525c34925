// Stand-in for Google Play services' FusedLocationProviderClient: the last location comes from
// Android's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

/**
 * Task-based access to the device position.
 */
public class FusedLocationProviderClient {

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    /**
     * The last GPS fix, or null when there is none.
     */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return new CompletedTask<>(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
