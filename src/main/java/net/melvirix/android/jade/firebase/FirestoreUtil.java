/*
 * Writes app data to Firestore and manages its on-disk cache. Sessions, pictures, ratings and
 * events each go to their own collection as merge writes whose outcome is only logged. The
 * save...Event helpers build a map with sessionId, a type string and usually a nested values map,
 * then pass it to saveEvent, which stamps creationTime and writes a new document. createSessionRef
 * returns a fresh id in the sessions collection that updateSession writes under. forceSync blocks
 * on network writes, and clearPersistence deletes the local database files.
 */
package net.melvirix.android.jade.firebase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.session.Session;

public class FirestoreUtil {
    private final static String TAG = "FirestoreUtil";

    private static final String PICTURES_COLLECTION = "prod_pictures";
    private static final String RATINGS_COLLECTION = "prod_ratings";
    private static final String SESSIONS_COLLECTION = "prod_sessions";
    private static final String EVENTS_COLLECTION = "prod_events";
    private static final String SYNC_COLLECTION = "sync";

    /**
     * Clear local Firestore persistence cache.
     */
    public static void clearPersistence(Context context) throws FirebaseFirestoreException {
        // The database file name is rebuilt from the default app's name, its project id and the
        // database id "(default)". That file and its "-journal" and "-wal" siblings are then
        // deleted.
        FirebaseApp app = FirebaseFirestore.getInstance().getApp();
        String projectId = app.getOptions().getProjectId();

        String path = context.getDatabasePath(
                getDatabaseName(app.getName(), projectId, "(default)")).getPath();

        String journalPath = path + "-journal";
        String walPath = path + "-wal";

        File databaseFile = new File(path);
        File journalFile = new File(journalPath);
        File walFile = new File(walPath);

        // Deletion stops at the first failure, so later files are left in place. The IOException
        // is rethrown as a FirebaseFirestoreException with code UNKNOWN, with the cause's text
        // appended to the message.
        try {
            deleteFile(databaseFile);
            deleteFile(journalFile);
            deleteFile(walFile);
        } catch (IOException e) {
            throw new FirebaseFirestoreException(
                    "Failed to clear persistence." + e,
                    FirebaseFirestoreException.Code.UNKNOWN
            );
        }
    }

    private static void deleteFile(File file) throws IOException {
        // A failed delete of a file that does not exist counts as success, so a missing journal or
        // wal file is not an error. Only a file that still exists after the delete attempt throws.
        if (!file.delete() && file.exists()) {
            throw new IOException("Failed to delete file " + file);
        }
    }

    /** Provides the database name correspond to app name and database id
     *
     * @param persistenceKey The app name
     * @param projectId The project id
     * @param databaseId The database id
     * @return The database name
     */
    public static String getDatabaseName(String persistenceKey, String projectId, String databaseId) {
        try {
            // Each part is URL-encoded as UTF-8 and the parts are joined with dots. For example,
            // key "[DEFAULT]", project "demo" and database "(default)" give
            // "firestore.%5BDEFAULT%5D.demo.%28default%29".
            return "firestore" + "."
                    + URLEncoder.encode(persistenceKey, "utf-8")
                    + "."
                    + URLEncoder.encode(projectId, "utf-8")
                    + "."
                    + URLEncoder.encode(databaseId, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Shouldn't happen since Android system always supports UTF-8
            throw new AssertionError(e);
        }
    }

    public static void forceSync() throws Exception {
        // This blocks the calling thread: it waits up to 10 seconds for the network to be enabled,
        // then up to 20 seconds for the write. Tasks.await throws on timeout and must not be
        // called on the main thread.
        Tasks.await(FirebaseFirestore.getInstance().enableNetwork(), 10, TimeUnit.SECONDS);
        // document() with no id generates a new random id, so each call adds a new sync document
        // instead of overwriting one.
        DocumentReference syncRef = FirebaseFirestore.getInstance().collection(SYNC_COLLECTION).document();

        Map<String, Object> map = new HashMap<>();
        map.put("time", Timestamp.now());

        Task<Void> result = syncRef.set(map, SetOptions.merge());
        Tasks.await(result, 20, TimeUnit.SECONDS);

        Exception exception = result.getException();

        if (exception != null) throw exception;
    }

    public static String createSessionRef() {
        // The id is generated locally and nothing is written here. The document only appears once
        // updateSession writes under this id.
        DocumentReference sessionRef = FirebaseFirestore.getInstance().collection(SESSIONS_COLLECTION).document();
        return sessionRef.getId();
    }

    public static Session updateSession(Session session) {
        Map<String, Object> map = new HashMap<>();
        Date now = new Date();

        // creationTime is sent only while the session has none locally. Later merge writes
        // therefore leave the stored creation time untouched. The server value comes from
        // Timestamp.now(), while the local object gets the separately taken Date now.
        if (session.creationTime == null) {
            map.put("creationTime",  Timestamp.now());
            session.creationTime = now;
        }

        DocumentReference sessionRef = FirebaseFirestore.getInstance().collection(SESSIONS_COLLECTION).document(session.id);

        // Scalar fields are written even when null, which overwrites any stored value with null.
        map.put("siteId", session.siteId);
        map.put("experienceId", session.experienceId);
        map.put("trackId", session.trackId);
        map.put("deviceId", session.deviceId);
        map.put("name", session.name);
        map.put("email", session.email);
        map.put("people", session.people);
        map.put("picture", session.picture);
        map.put("system", session.system);
        map.put("applicationPackage", session.applicationPackage);
        map.put("score", session.score);
        map.put("locale", session.locale);
        map.put("checkedPoints", session.checkedPoints);

        // location and metadata are added only when present. Under merge, a null location or
        // metadata leaves any previously stored nested map unchanged.
        if (session.location != null) {
            Map<String, Object> location = new HashMap<>();
            location.put("latitude", session.location.getLatitude());
            location.put("longitude", session.location.getLongitude());
            map.put("location", location);
        }

        if (session.metadata != null) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("build", session.metadata.build);
            metadata.put("debug", session.metadata.debug);
            metadata.put("manufacturer", session.metadata.manufacturer);
            metadata.put("deviceModel", session.metadata.deviceModel);
            metadata.put("deviceBoard", session.metadata.deviceBoard);
            metadata.put("deviceBrand", session.metadata.deviceBrand);
            metadata.put("systemVersion", session.metadata.systemVersion);
            map.put("metadata", metadata);
        }

        // updateTime is refreshed on every call.
        map.put("updateTime",  Timestamp.now());
        session.updateTime = now;

        // The write is not awaited. The method returns the same session object it received,
        // already mutated, before the server has confirmed anything.
        sessionRef.set(map, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Session successfully updated"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating session", e));

        return session;
    }

    public static void savePicture(String sessionRef, String picturePath) {
        DocumentReference pictureRef = FirebaseFirestore.getInstance().collection(PICTURES_COLLECTION).document();
        Map<String, Object> picture = new HashMap<>();

        File file = new File(picturePath);

        // A missing file skips the write entirely. A read failure, by contrast, is only logged,
        // and the document is still written with creationTime and sessionId but no data field.
        if (file.exists()) {
            try {
                // The whole file is read into memory and stored as a single Blob field.
                picture.put("data", Blob.fromBytes(Files.toByteArray(file)));
            } catch(Exception e) {
                Log.w(TAG, "Error reading picture", e);
            }
        } else {
            Log.d(TAG, "Picture file not found");
            return;
        }

        picture.put("creationTime", Timestamp.now());
        picture.put("sessionId", sessionRef);

        pictureRef.set(picture, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Picture successfully saved"))
                .addOnFailureListener(e -> Log.w(TAG, "Error saving picture", e));
    }

    public static void saveRating(String sessionRef, Rating rating) {
        // A null rating only logs a warning and writes nothing.
        if (rating == null) {
            Log.w(TAG, "Error saving rating: no rating provided");
            return;
        }

        DocumentReference ratingRef = FirebaseFirestore.getInstance().collection(RATINGS_COLLECTION).document();
        Map<String, Object> map = new HashMap<>();
        map.put("sessionId", sessionRef);
        map.put("key", rating.key);
        map.put("label", rating.label);
        map.put("score", rating.score);
        map.put("creationTime", Timestamp.now());

        ratingRef.set(map, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Rating successfully saved"))
                .addOnFailureListener(e -> Log.w(TAG, "Error saving rating", e));
    }

    /**
     * The caller's map is modified in place to add creationTime, and each call creates a new
     * document. A null map only logs a warning.
     */
    public static void saveEvent(Map<String, Object> map) {
        if (map == null) {
            Log.w(TAG, "Error saving event: no data provided");
            return;
        }

        map.put("creationTime",  Timestamp.now());

        FirebaseFirestore.getInstance()
                .collection(EVENTS_COLLECTION)
                .document()
                .set(map, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Event successfully saved"))
                .addOnFailureListener(e -> Log.w(TAG, "Error saving event", e));
    }

    public static void saveExceptionEvent(String sessionRef, String message, Throwable throwable, boolean fatal) {
        // Everything is wrapped in a catch of Throwable, so reporting an exception never throws
        // back to the caller.
        try {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "exception");

        Map<String, Object> values = new HashMap<>();
        // The message is stored only when it is non-empty.
        if (!Strings.isNullOrEmpty(message)) values.put("message", message);

        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            // stackTrace is stored only when a throwable is given. The full printed trace,
            // including any causes, becomes one string.
            if (throwable != null) {
                throwable.printStackTrace(new PrintWriter(pw));
                values.put("stackTrace", sw.toString());
            }
        }

        StringBuilder builder = new StringBuilder();
        Throwable current = throwable;

        // The hash covers only the class and method names of every frame along the cause chain.
        // Line numbers and messages are left out, so the same code path produces the same hash
        // whatever the message.
        while (current != null) {
            for (StackTraceElement element : current.getStackTrace()) {
                builder.append(element.getClassName());
                builder.append(element.getMethodName());
            }
            current = current.getCause();
        }
        // toHexString prints the two's-complement value: a hashCode of -1 becomes "ffffffff". A
        // null throwable hashes the empty string, which gives "0".
        String hash = Integer.toHexString(builder.toString().hashCode());

        values.put("hash", hash);
        values.put("fatal", fatal);
        event.put("values", values);

        saveEvent(event);
        } catch(Throwable t) {
            Log.e(TAG, "Error saving exception event", t);
        }
    }

    /**
     * Each of the helpers that follow builds its event map from scratch and delegates the write,
     * creationTime and null handling to saveEvent.
     */
    public static void saveTrackLoadedEvent(String sessionRef, String trackId, String trackName) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "track_loaded");

        Map<String, Object> values = new HashMap<>();
        values.put("id", trackId);
        values.put("name", trackName);
        event.put("values", values);

        saveEvent(event);
    }

    public static void saveScenarioStartedEvent(String sessionRef, String scenarioId, String scenarioName) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "scenario_started");

        Map<String, Object> values = new HashMap<>();
        values.put("id", scenarioId);
        values.put("name", scenarioName);
        event.put("values", values);

        saveEvent(event);
    }

    public static void saveScenarioEndedEvent(String sessionRef, String scenarioId, String scenarioName) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "scenario_ended");

        Map<String, Object> values = new HashMap<>();
        values.put("id", scenarioId);
        values.put("name", scenarioName);
        event.put("values", values);

        saveEvent(event);
    }

    public static void saveScoreUpdatedEvent(String sessionRef, int score) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "score_updated");

        Map<String, Object> values = new HashMap<>();
        // The score is stored as the given int, with no change.
        values.put("score", score);
        event.put("values", values);

        saveEvent(event);
    }

    public static void savePointCheckedEvent(String sessionRef, String pointId, String pointName) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "point_checked");

        Map<String, Object> values = new HashMap<>();
        values.put("id", pointId);
        values.put("name", pointName);
        event.put("values", values);

        saveEvent(event);
    }

    public static void saveModuleScoreEvent(String sessionRef, String moduleId, int score, int maxScore) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "module_score");

        Map<String, Object> values = new HashMap<>();
        values.put("id", moduleId);
        values.put("score", score);
        values.put("maxScore", maxScore);

        // With maxScore > 0, percent is a float ratio: score 3 of 4 gives 0.75, and score 6 of 4
        // gives 1.5. A maxScore of zero or less stores the integer 1 instead.
        if (maxScore > 0) values.put("percent", ((float) score / (float) maxScore));
        else values.put("percent", 1);

        event.put("values", values);

        saveEvent(event);
    }

    /**
     * latitude is a boxed Double, so a null is stored as null, while longitude always has a value.
     */
    public static void saveLocationUpdatedEvent(String sessionRef, Double latitude, double longitude) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "location_updated");

        Map<String, Object> values = new HashMap<>();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        event.put("values", values);

        saveEvent(event);
    }

    public static void savePictureEvent(String sessionRef, String moduleId) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "picture");

        Map<String, Object> values = new HashMap<>();
        // Only the module id is recorded, not the picture itself, which savePicture writes
        // separately.
        values.put("moduleId", moduleId);

        event.put("values", values);

        saveEvent(event);
    }

    public static void saveHundredMetersEvent(String sessionRef) {
        // This event carries no values map, only sessionId, type and the creationTime that
        // saveEvent adds.
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "hundred_meters");
        saveEvent(event);
    }

    public static void saveEventTriggeredEvent(String sessionRef, String eventId, String eventName) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "event_triggered");

        Map<String, Object> values = new HashMap<>();
        values.put("id", eventId);
        values.put("name", eventName);
        event.put("values", values);

        saveEvent(event);
    }

    /**
     * Timer start and end events use the same id/name layout, so a start and its end can be
     * matched by values.id.
     */
    public static void saveTimerStartedEvent(String sessionRef, String timerId, String timerName) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "timer_started");

        Map<String, Object> values = new HashMap<>();
        values.put("id", timerId);
        values.put("name", timerName);
        event.put("values", values);

        saveEvent(event);
    }

    /**
     * Mirrors saveTimerStartedEvent; only the type string differs.
     */
    public static void saveTimerEndedEvent(String sessionRef, String timerId, String timerName) {
        Map<String, Object> event = new HashMap<>();

        event.put("sessionId", sessionRef);
        event.put("type", "timer_ended");

        Map<String, Object> values = new HashMap<>();
        values.put("id", timerId);
        values.put("name", timerName);
        event.put("values", values);

        saveEvent(event);
    }
}
