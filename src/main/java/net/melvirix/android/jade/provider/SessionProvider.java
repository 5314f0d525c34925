/*
 * Keeps one app-wide analytics session in static state, stores it on the device with Paper and
 * sends its events to Firestore through FirestoreUtil. The stored session is read back when the
 * class is first initialised, initSession replaces it with a fresh one built from an Experience
 * and device details, and resetSession clears it. Most event methods need a current session: with
 * none they log a warning and return, and they catch and log any exception, so a reporting failure
 * never reaches the caller. Location, score and track id changed in memory reach storage only on a
 * later saveSession call.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import io.paperdb.Paper;

import java.util.Locale;

import net.melvirix.android.jade.firebase.FirestoreUtil;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.models.tracks.Track;

import org.jetbrains.annotations.NotNull;

/**
 * This class is in charge of creating and maintaining the current session.
 */
public class SessionProvider {

    public static final String TAG = SessionProvider.class.getSimpleName();

    /**
     * Minimum gap in milliseconds (one minute) between two location events sent to Firestore.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 60000;

    /**
     * Paper book name and the key inside it share the same value; the whole book is destroyed on
     * reset or on a read or write failure.
     */
    private static final String SESSION_BOOK = "session";
    private static final String SESSION_DATA = "session";

    /**
     * Current session shared by every static method; null when none was stored, after
     * resetSession, or when reading storage failed.
     */
    private static Session instance;

    /**
     * Time in epoch milliseconds of the last location event sent; 0 makes the next location update
     * report at once.
     */
    private static long lastLocationReport = 0;

    private static double metersWalked = 0;

    static {
        // Restores a session saved by an earlier run, so getInstance may return a non-null session
        // before initSession is called.
        instance = loadSession();
    }

    public static Session getInstance() {
        return instance;
    }

    public static void initSession(@NotNull Context context, @NotNull Experience experience) {
        instance = new Session();
        lastLocationReport = 0;
        metersWalked = 0;

        // The session id comes from FirestoreUtil and is the key every later event is filed under.
        instance.id = FirestoreUtil.createSessionRef();
        instance.siteId = experience.siteId;
        instance.experienceId = experience._id;
        instance.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        instance.locale = Locale.getDefault().getLanguage();
        instance.applicationPackage = context.getPackageName();

        Session.MetaData metadata = new Session.MetaData();
        // If the package cannot be found, build stays unset but the session is still created and
        // saved.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            metadata.build = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Error getting package info", e);
        }
        metadata.debug = false;
        metadata.manufacturer = Build.MANUFACTURER;
        metadata.deviceBrand = Build.BRAND;
        metadata.deviceModel = Build.MODEL;
        metadata.deviceBoard = Build.BOARD;
        metadata.systemVersion = String.valueOf(Build.VERSION.SDK_INT);
        instance.metadata = metadata;

        // Saved straight away so the new session survives a restart and is picked up by the static
        // initialiser.
        saveSession();
    }

    public static void resetSession() {
        instance = null;
        lastLocationReport = 0;
        metersWalked = 0;

        // Destroying the book removes the stored session, so the next loadSession returns null.
        try {
            Paper.book(SESSION_BOOK).destroy();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting session", e);
        }
    }

    /**
     * Resets the location counters as well as the session, so a reloaded session starts its
     * location throttling afresh.
     */
    public static Session loadSession() {
        instance = null;
        lastLocationReport = 0;
        metersWalked = 0;

        try {
            instance = Paper.book(SESSION_BOOK).read(SESSION_DATA);
        } catch (Exception e) {
            Log.e(TAG, "Error reading session data", e);
            // A session that cannot be read is discarded entirely, so later loads do not keep
            // failing on the same data.
            Paper.book(SESSION_BOOK).destroy();
        }

        return instance;
    }

    /**
     * The session is replaced by whatever FirestoreUtil returns, and there is no null check, so a
     * null instance is passed through as is.
     */
    public static void reportSession() {
        instance = FirestoreUtil.updateSession(instance);
    }

    /**
     * The in-memory location is updated on every call, but an event is sent only when more than
     * LOCATION_UPDATE_INTERVAL has passed since the last one.
     */
    public static void updateLocation(Location location) {
        if (instance == null || location == null) {
            return;
        }
        net.melvirix.android.jade.models.Location newLocation = new net.melvirix.android.jade.models.Location(location);
        net.melvirix.android.jade.models.Location oldLocation = instance.location;
        instance.location = newLocation;

        long now = System.currentTimeMillis();
        // Example: last report at t, a fix at t+30000 updates memory only, one at t+60000 is still
        // skipped because the test is strict, one at t+60001 is sent and becomes the new last
        // report.
        if (now > lastLocationReport + LOCATION_UPDATE_INTERVAL) {
            // Set before sending, so a failed send still waits a full interval before the next
            // attempt.
            lastLocationReport = now;

            try {
                FirestoreUtil.saveLocationUpdatedEvent(instance.id, instance.location.latitude, instance.location.longitude);
            } catch (Exception e) {
                Log.e(TAG, "Error reporting session event", e);
            }
        }
    }

    public static void updateScore(int score) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting score update event: no session available");
                return;
            }

            // Score is set in memory before the event is sent, so it is kept even if sending
            // fails.
            instance.score = score;
            FirestoreUtil.saveScoreUpdatedEvent(instance.id, instance.score);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportExceptionEvent(String comment, Throwable throwable, boolean fatal) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting exception event: no session available");
                return;
            }

            FirestoreUtil.saveExceptionEvent(instance.id, comment, throwable, fatal);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportTrackLoadedEvent(Track track) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting track load event: no session available");
                return;
            }

            // The track id is recorded on the session before the event is sent, so it stays set
            // even when sending fails.
            instance.trackId = track._id;
            FirestoreUtil.saveTrackLoadedEvent(instance.id, track._id, track.name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportScenarioStartedEvent(Scenario scenario) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting scenario start event: no session available");
                return;
            }

            FirestoreUtil.saveScenarioStartedEvent(instance.id, scenario._id, scenario.name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportScenarioEndedEvent(Scenario scenario) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting scenario end event: no session available");
                return;
            }

            FirestoreUtil.saveScenarioEndedEvent(instance.id, scenario._id, scenario.name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportPointCheckedEvent(String pointId, String pointName) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting checked point event: no session available");
                return;
            }

            FirestoreUtil.savePointCheckedEvent(instance.id, pointId, pointName);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    /**
     * Unpacks the module's id, score and maximum score and delegates to the overload below, which
     * repeats the session check.
     */
    public static void reportModuleScoreEvent(net.melvirix.android.jade.models.modules.Module module) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting module score event: no session available");
                return;
            }

            reportModuleScoreEvent(module._id, module.score, module.maxScore);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportModuleScoreEvent(String moduleId, int score, int maxScore) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting module score event: no session available");
                return;
            }

            FirestoreUtil.saveModuleScoreEvent(instance.id, moduleId, score, maxScore);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportSelfieEvent(String selfieRef) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting selfie event: no session available");
                return;
            }

            FirestoreUtil.savePictureEvent(instance.id, selfieRef);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportEventTriggeredEvent(String id, String name) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting triggered event: no session available");
                return;
            }

            FirestoreUtil.saveEventTriggeredEvent(instance.id, id, name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportTimerStartedEvent(String id, String name) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting timer start: no session available");
                return;
            }

            FirestoreUtil.saveTimerStartedEvent(instance.id, id, name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void reportTimerEndedEvent(String id, String name) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting timer end: no session available");
                return;
            }

            FirestoreUtil.saveTimerEndedEvent(instance.id, id, name);
        } catch (Exception e) {
            Log.e(TAG, "Error reporting session event", e);
        }
    }

    public static void saveSession() {
        try {
            // Writes whatever instance holds, including null, under the single session key.
            Paper.book(SESSION_BOOK).write(SESSION_DATA, instance);
        } catch (Exception e) {
            Log.e(TAG, "Error writing session data", e);
            // A failed write destroys the book so a partial or stale session is not read back on
            // the next start.
            Paper.book(SESSION_BOOK).destroy();
        }
    }

    public static void reportPicture(String pictureRef) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting picture: no session available");
                return;
            }
            FirestoreUtil.savePicture(instance.id, pictureRef);
        } catch (Exception e) {
            Log.w(TAG, "Error reporting picture", e);
            // A failed picture report is also sent as a non-fatal exception event; that call
            // catches its own errors, so nothing escapes this handler.
            SessionProvider.reportExceptionEvent("Error reporting picture: " + e.getMessage(), e, false);
        }
    }

    public static void reportRating(Rating rating) {
        try {
            if (instance == null) {
                Log.w(TAG, "Error reporting rating: no session available");
                return;
            }

            FirestoreUtil.saveRating(instance.id, rating);
        } catch (Exception e) {
            // Unlike most event methods, failures here are logged only as warnings and not
            // reported as exception events.
            Log.w(TAG, "Error reporting rating", e);
        }
    }
}
