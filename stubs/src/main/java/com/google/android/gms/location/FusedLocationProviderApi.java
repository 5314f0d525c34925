// Stand-in for Google Play services' FusedLocationProviderApi: positions come from Android's
// LocationManager (GPS provider), so a Robolectric run can feed them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Last location and location updates through a connected {@link GoogleApiClient}. Updates reach a
 * listener on the looper of the requesting thread until it is removed or its client disconnects.
 */
public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mRegistrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return getManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * No minimum time is passed on to the platform: the request's rate is a wish, and every fix the
     * provider reports is delivered.
     */
    public synchronized PendingResult<Status> requestLocationUpdates(final GoogleApiClient client,
            LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        final LocationManager manager = getManager(client);
        removeRegistration(manager, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A disconnected client no longer receives updates; its registration is dropped.
                if (!client.isConnected()) {
                    synchronized (FusedLocationProviderApi.this) {
                        if (mRegistrations.get(listener) == this) {
                            removeRegistration(manager, listener);
                        }
                    }
                    return;
                }
                listener.onLocationChanged(location);
            }
        };
        mRegistrations.put(listener, platformListener);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, platformListener, looper);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        removeRegistration(getManager(client), listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private void removeRegistration(LocationManager manager, LocationListener listener) {
        android.location.LocationListener platformListener = mRegistrations.remove(listener);
        if (platformListener != null) {
            manager.removeUpdates(platformListener);
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static LocationManager getManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
