// Stand-in for Google Play services' SettingsApi: answers the location settings check from
// Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Checks whether the device's location providers can serve a set of requests. A high accuracy
 * request needs the GPS provider; other requests need any enabled provider. When a needed provider
 * exists but is off, the status carries a resolution that opens the system location settings.
 */
public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean needsGps = false;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            needsGps |= locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }

        boolean satisfied;
        boolean fixable;
        if (needsGps) {
            satisfied = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            fixable = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        } else {
            satisfied = !manager.getProviders(true).isEmpty();
            fixable = !manager.getAllProviders().isEmpty();
        }

        Status status;
        if (satisfied) {
            status = new Status(CommonStatusCodes.SUCCESS);
        } else if (fixable) {
            PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings);
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
