/*
 * Tracks a walk entirely in static state. startSession builds a Play Services Session, registers a
 * GPS listener on the main looper and starts this service. Each fix accepted by onLocation adds to
 * the distance and updates the speed. stopSession removes the listener, saves a summary to shared
 * preferences, broadcasts the ended session and stops the service. Callers register with the three
 * IntentFilters and trigger broadcasts through requestConnection, startSession, stopSession and
 * requestData. startSession, stopSession, requestData and onLocation are synchronized on the
 * class, so GPS callbacks and callers never interleave their updates.
 */
package net.melvirix.android.jade.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.fitness.data.Session;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.ui.activities.PermissionsActivity;

/**
 * Records fitness sessions. A session measures the distance walked from the GPS fixes it
 * receives, the current speed, the average speed and the calories burnt, and reports them as
 * local broadcasts: the connection status, the session, and the data on request. The service
 * itself only keeps the process started while a session runs.
 */
public class FitnessService extends Service {

    private static final String TAG = FitnessService.class.getSimpleName();

    /**
     * These actions go through the app's LocalBroadcastManager. Receivers register with the
     * matching filter from the three get...Intent methods.
     */
    private static final String ACTION_FIT_STATUS = "action.FIT_STATUS";
    private static final String ACTION_FIT_SESSION = "action.FIT_SESSION";
    private static final String ACTION_FIT_DATA = "action.FIT_DATA";

    /**
     * This preferences file holds only the last finished session; each stop overwrites it.
     */
    private static final String PREFS_LAST_SESSION = "fitness_last_session";

    /** Fixes less accurate than this (meters) are not counted. */
    private static final float MAX_ACCURACY = 50f;
    /** Moves shorter than this (meters) are taken as GPS noise. */
    private static final float MIN_MOVE = 2f;
    /** About 1 kcal per kg and km, for a 70 kg walker. */
    private static final float CALORIES_PER_KM = 70f;

    /**
     * Non-null from startSession until the end of stopSession. The figures count only while it is
     * set.
     */
    private static Session sSession;
    /**
     * Meters since the session started. Only startSession resets it, so after a stop requestData
     * still reports the last distance and calories.
     */
    private static float sDistance;
    /**
     * The latest speed in m/s, taken from the fix or derived from the move.
     */
    private static float sSpeed;
    /**
     * The previous accepted fix, which is the origin of the next move. It is null until the first
     * usable fix of a session.
     */
    private static Location sLastLocation;
    private static LocationManager sLocationManager;

    /**
     * A single shared instance, so removeUpdates in stopSession matches the object registered in
     * startSession.
     */
    private static final LocationListener sLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static IntentFilter getFitStatusNotificationIntent() {
        return new IntentFilter(ACTION_FIT_STATUS);
    }

    public static IntentFilter getSessionNotificationIntent() {
        return new IntentFilter(ACTION_FIT_SESSION);
    }

    public static IntentFilter getDataNotificationIntent() {
        return new IntentFilter(ACTION_FIT_DATA);
    }

    /**
     * Reports whether sessions can be recorded: "connection_message" when the location may be
     * read (and the running session, if any), otherwise a failure whose resolution asks for the
     * permission.
     */
    public static void requestConnection(Context context) {
        Intent status = new Intent(ACTION_FIT_STATUS);
        if (hasLocationPermission(context)) {
            status.putExtra("connection_message", "connected");
        } else {
            Intent permissions = PermissionsActivity.getLaunchIntent(context);
            // The failure is reported with RESOLUTION_REQUIRED and a PendingIntent that opens
            // PermissionsActivity, which a receiver can send to ask for the location permission.
            status.putExtra("failed_status_code", ConnectionResult.RESOLUTION_REQUIRED);
            status.putExtra("failed_intent", PendingIntent.getActivity(context, 0, permissions,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(status);
        // A client that connects mid-session also receives the running session.
        if (sSession != null) {
            broadcastSession(context);
        }
    }

    /**
     * Starts a session (a running one is kept) and follows the GPS until it stops.
     */
    public static synchronized void startSession(Context context, String name) {
        Context app = context.getApplicationContext();
        // Starting again while a session runs keeps the first session, with its name and figures,
        // and only broadcasts it again.
        if (sSession == null) {
            long now = System.currentTimeMillis();
            // The random identifier keeps sessions distinct even when they share a name and start
            // millisecond.
            sSession = new Session.Builder()
                    .setName(name)
                    .setIdentifier(UUID.randomUUID().toString())
                    .setStartTime(now, TimeUnit.MILLISECONDS)
                    .build();
            // Figures from the previous session are cleared only here, at the next start.
            sDistance = 0;
            sSpeed = 0;
            sLastLocation = null;
            sLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            try {
                // A minimum time and distance of 0 ask for every GPS fix; onLocation does the
                // filtering. Fixes arrive on the main looper, so the calling thread needs no
                // looper.
                sLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f,
                        sLocationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // Without permission (SecurityException) or without a GPS provider
                // (IllegalArgumentException), the session still starts but its distance stays 0.
                Log.e(TAG, "Location updates not available", e);
            }
            // onStartCommand returns START_NOT_STICKY, so the system does not recreate the service
            // after the process is killed. The static figures would be gone by then anyway.
            app.startService(new Intent(app, FitnessService.class));
        }
        broadcastSession(app);
    }

    /**
     * Ends the session and keeps its figures for getLastSession.
     */
    public static synchronized void stopSession(Context context) {
        Context app = context.getApplicationContext();
        // Stopping with no session running does nothing and broadcasts nothing.
        if (sSession == null) {
            return;
        }
        if (sLocationManager != null) {
            // Removes the listener so no more fixes arrive. A late fix would be ignored anyway,
            // because onLocation returns once sSession is null.
            sLocationManager.removeUpdates(sLocationListener);
        }
        long end = System.currentTimeMillis();
        long start = sSession.getStartTime(TimeUnit.MILLISECONDS);
        // Calories and average speed are computed before sSession is cleared, and from the same
        // end time that is saved. For example, 1500 m over 1,200,000 ms gives 1.25 m/s and 105
        // kcal.
        app.getSharedPreferences(PREFS_LAST_SESSION, MODE_PRIVATE).edit()
                .putString("name", sSession.getName())
                .putLong("start", start)
                .putLong("end", end)
                .putFloat("distance", sDistance)
                .putFloat("calories", getCalories())
                .putFloat("avgspeed", getAverageSpeed(end))
                .apply();
        // The Session is rebuilt with an end time so that receivers get a finished session, for
        // which Session.isOngoing reports false.
        sSession = new Session.Builder()
                .setName(sSession.getName())
                .setIdentifier(sSession.getIdentifier())
                .setStartTime(start, TimeUnit.MILLISECONDS)
                .setEndTime(end, TimeUnit.MILLISECONDS)
                .build();
        broadcastSession(app);
        // Cleared only after the broadcast, so the broadcast carries the ended session. From here
        // on, requestData reports both speeds as 0.
        sSession = null;
        app.stopService(new Intent(app, FitnessService.class));
    }

    /**
     * Broadcasts the current figures: distance (m), calories (kcal), speed and average speed (m/s).
     */
    public static synchronized void requestData(Context context) {
        Intent data = new Intent(ACTION_FIT_DATA);
        data.putExtra("fit_data_distance", sDistance);
        data.putExtra("fit_data_calories", getCalories());
        // With no session running, the speed reads 0 even though sSpeed keeps its last value.
        data.putExtra("fit_data_speed", sSession != null ? sSpeed : 0f);
        data.putExtra("fit_data_avgspeed", getAverageSpeed(System.currentTimeMillis()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(data);
    }

    /**
     * The figures of the last finished session, or null when none was finished yet.
     */
    public static SessionSummary getLastSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_LAST_SESSION, MODE_PRIVATE);
        // The "start" key is written only by stopSession, so its absence means no session has ever
        // finished.
        if (!prefs.contains("start")) {
            return null;
        }
        SessionSummary summary = new SessionSummary();
        summary.name = prefs.getString("name", null);
        summary.startTime = prefs.getLong("start", 0);
        summary.endTime = prefs.getLong("end", 0);
        summary.distance = prefs.getFloat("distance", 0);
        summary.calories = prefs.getFloat("calories", 0);
        summary.averageSpeed = prefs.getFloat("avgspeed", 0);
        return summary;
    }

    private static synchronized void onLocation(Location location) {
        // Fixes with no session running are ignored. A fix without an accuracy value is accepted,
        // and one worse than 50 m is dropped without moving the origin.
        if (sSession == null || location == null
                || (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY)) {
            return;
        }
        if (sLastLocation == null) {
            // The first usable fix only sets the origin, because one point gives no distance.
            sLastLocation = location;
            return;
        }
        float move = sLastLocation.distanceTo(location);
        // Short moves return before the origin is updated, so slow walking still adds up. For
        // example, fixes 1.5 m and then 3 m from the origin drop the first and count 3 m.
        if (move < MIN_MOVE) {
            return;
        }
        // This uses the fixes' own timestamps. A gap of zero or less, from equal or out-of-order
        // times, keeps the previous speed.
        long elapsed = location.getTime() - sLastLocation.getTime();
        sDistance += move;
        if (location.hasSpeed()) {
            sSpeed = location.getSpeed();
        } else if (elapsed > 0) {
            // For example, 10 m over 8000 ms gives 10 * 1000 / 8000 = 1.25 m/s.
            sSpeed = move * 1000f / elapsed;
        }
        sLastLocation = location;
    }

    private static float getCalories() {
        // The estimate is linear in distance: 2500 m gives 2.5 * 70 = 175 kcal.
        return sDistance / 1000f * CALORIES_PER_KM;
    }

    private static float getAverageSpeed(long now) {
        if (sSession == null) {
            return 0;
        }
        // Measured from the session start rather than the first fix, so time spent waiting for GPS
        // lowers the average.
        long elapsed = now - sSession.getStartTime(TimeUnit.MILLISECONDS);
        return elapsed > 0 ? sDistance * 1000f / elapsed : 0;
    }

    private static void broadcastSession(Context context) {
        Intent intent = new Intent(ACTION_FIT_SESSION);
        intent.putExtra("fit_session", sSession);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients call the static methods instead.
        return null;
    }

    /**
     * The figures of a finished session.
     */
    public static class SessionSummary {
        public String name;
        public long startTime;
        public long endTime;
        /** Meters. */
        public float distance;
        /**
         * Kilocalories, from the distance-based estimate.
         */
        public float calories;
        /** Meters per second. */
        public float averageSpeed;
    }
}
