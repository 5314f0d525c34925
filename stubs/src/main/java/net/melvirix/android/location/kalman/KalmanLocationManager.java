// Stand-in for the Kalman location library's KalmanLocationManager: requests updates from
// Android's LocationManager and passes them through a constant-velocity Kalman filter before
// handing them to the app's listener.
package net.melvirix.android.location.kalman;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Filtered location updates: each fix from the chosen providers corrects the filter, and the
 * filtered position (provider "kalman") goes to the listener at most once per filter time.
 */
public class KalmanLocationManager {
    private static final String TAG = "KalmanLocationManager";
    public static final String KALMAN_PROVIDER = "kalman";

    /** The platform providers to listen to. */
    public enum UseProvider {
        GPS, NET, GPS_AND_NET
    }

    private final LocationManager mLocationManager;
    private final Map<LocationListener, Request> mRequests = new HashMap<>();

    public KalmanLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts filtered updates for the listener, replacing its previous request.
     *
     * @param minTimeFilter          minimum time in ms between two filtered locations
     * @param minTimeGpsProvider     minimum time in ms between GPS fixes
     * @param minTimeNetProvider     minimum time in ms between network fixes
     * @param forwardProviderUpdates whether provider status, enabled and disabled events reach
     *                               the listener too
     */
    public void requestLocationUpdates(UseProvider useProvider, long minTimeFilter, long minTimeGpsProvider,
                                       long minTimeNetProvider, LocationListener listener, boolean forwardProviderUpdates) {
        removeUpdates(listener);
        Request request = new Request(listener, minTimeFilter, forwardProviderUpdates);
        mRequests.put(listener, request);
        if (useProvider != UseProvider.NET) {
            listen(LocationManager.GPS_PROVIDER, minTimeGpsProvider, request);
        }
        if (useProvider != UseProvider.GPS) {
            listen(LocationManager.NETWORK_PROVIDER, minTimeNetProvider, request);
        }
    }

    public void removeUpdates(LocationListener listener) {
        Request request = mRequests.remove(listener);
        if (request != null) {
            mLocationManager.removeUpdates(request);
        }
    }

    private void listen(String provider, long minTime, Request request) {
        try {
            mLocationManager.requestLocationUpdates(provider, minTime, 0, request, Looper.getMainLooper());
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "No updates from " + provider, e);
        }
    }

    /**
     * One listener's filter. State per axis (east and north, in metres from the first fix):
     * position and velocity; process noise is a random acceleration.
     */
    private static class Request implements LocationListener {
        /** Variance of the random acceleration, in (m/s^2)^2. */
        private static final double ACCELERATION_VARIANCE = 1.0;
        private static final double EARTH_RADIUS_M = 6371000;

        private final LocationListener mListener;
        private final long mMinTimeFilter;
        private final boolean mForwardProviderUpdates;

        private double mOriginLatitude;
        private double mOriginLongitude;
        private final Axis mEast = new Axis();
        private final Axis mNorth = new Axis();
        private long mFilterTime = Long.MIN_VALUE;
        private long mLastDelivery = Long.MIN_VALUE;

        Request(LocationListener listener, long minTimeFilter, boolean forwardProviderUpdates) {
            mListener = listener;
            mMinTimeFilter = minTimeFilter;
            mForwardProviderUpdates = forwardProviderUpdates;
        }

        @Override
        public void onLocationChanged(Location fix) {
            double accuracy = fix.hasAccuracy() && fix.getAccuracy() > 0 ? fix.getAccuracy() : 30;
            double variance = accuracy * accuracy;
            // The filter runs on receipt time, which follows fixes as they are made.
            long now = SystemClock.elapsedRealtime();
            if (mFilterTime == Long.MIN_VALUE) {
                mOriginLatitude = fix.getLatitude();
                mOriginLongitude = fix.getLongitude();
                mEast.reset(variance);
                mNorth.reset(variance);
            } else {
                double dt = (now - mFilterTime) / 1000.0;
                double cos = Math.cos(Math.toRadians(mOriginLatitude));
                mEast.step(dt, Math.toRadians(fix.getLongitude() - mOriginLongitude) * EARTH_RADIUS_M * cos, variance);
                mNorth.step(dt, Math.toRadians(fix.getLatitude() - mOriginLatitude) * EARTH_RADIUS_M, variance);
            }
            mFilterTime = now;

            if (mLastDelivery != Long.MIN_VALUE && now - mLastDelivery < mMinTimeFilter) {
                return;
            }
            mLastDelivery = now;
            mListener.onLocationChanged(toLocation(fix));
        }

        private Location toLocation(Location fix) {
            Location location = new Location(KALMAN_PROVIDER);
            double cos = Math.cos(Math.toRadians(mOriginLatitude));
            location.setLatitude(mOriginLatitude + Math.toDegrees(mNorth.mPosition / EARTH_RADIUS_M));
            location.setLongitude(mOriginLongitude + Math.toDegrees(mEast.mPosition / (EARTH_RADIUS_M * cos)));
            if (fix.hasAltitude()) {
                location.setAltitude(fix.getAltitude());
            }
            location.setAccuracy((float) Math.sqrt(Math.max(mEast.mP00, mNorth.mP00)));
            double east = mEast.mVelocity, north = mNorth.mVelocity;
            location.setSpeed((float) Math.hypot(east, north));
            location.setBearing((float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360));
            location.setTime(fix.getTime());
            location.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos());
            return location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (mForwardProviderUpdates) {
                mListener.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (mForwardProviderUpdates) {
                mListener.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (mForwardProviderUpdates) {
                mListener.onProviderDisabled(provider);
            }
        }

        /** A 1-D constant-velocity Kalman filter with covariance [[p00, p01], [p01, p11]]. */
        private static class Axis {
            double mPosition, mVelocity, mP00, mP01, mP11;

            void reset(double variance) {
                mPosition = 0;
                mVelocity = 0;
                mP00 = variance;
                mP01 = 0;
                // Unknown speed at start: up to about 10 m/s.
                mP11 = 100;
            }

            void step(double dt, double measurement, double variance) {
                // Predict: x = F x, P = F P F' + Q with F = [[1, dt], [0, 1]].
                mPosition += mVelocity * dt;
                double q = ACCELERATION_VARIANCE;
                double dt2 = dt * dt;
                double p00 = mP00 + 2 * dt * mP01 + dt2 * mP11 + q * dt2 * dt2 / 4;
                double p01 = mP01 + dt * mP11 + q * dt2 * dt / 2;
                double p11 = mP11 + q * dt2;
                // Update with a position measurement: H = [1, 0].
                double s = p00 + variance;
                double k0 = p00 / s;
                double k1 = p01 / s;
                double innovation = measurement - mPosition;
                mPosition += k0 * innovation;
                mVelocity += k1 * innovation;
                mP00 = (1 - k0) * p00;
                mP01 = (1 - k0) * p01;
                mP11 = p11 - k1 * p01;
            }
        }
    }
}
