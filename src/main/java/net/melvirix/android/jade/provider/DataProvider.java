package net.melvirix.android.jade.provider;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import io.paperdb.Book;
import io.paperdb.Paper;

import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.Point;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.models.tracks.AdventureTrack;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
import net.melvirix.android.jade.models.tracks.FitnessTrack;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;
import net.melvirix.android.jade.models.tracks.QRCodeVisitTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.service.download.DownloadProgress;

/**
 * The persistent state of the app, kept with Paper so that a run survives a restart: the run in
 * progress (current experience with its timers, its tracks and points, the current track, score,
 * pending actions, resources, scenarios and photos), which resetProgression clears, and, beside
 * it, the continue flag and the downloads. The run is held in memory once read, and every change
 * is written through.
 */
public class DataProvider {

    private static final String TAG = DataProvider.class.getSimpleName();

    private static final String PROGRESSION_BOOK = "progression";
    private static final String STATE_BOOK = "state";

    private static final String KEY_EXPERIENCE = "experience";
    private static final String KEY_TRACKS = "tracks";
    private static final String KEY_CURRENT_TRACK = "current_track";
    private static final String KEY_PENDING_ACTIONS = "pending_actions";
    private static final String KEY_SCORE = "score";
    private static final String KEY_RESOURCES = "resources";
    private static final String KEY_SCENARIOS = "scenarios";
    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_SHOULD_CONTINUE = "should_continue";
    private static final String KEY_DOWNLOADS = "downloads";

    private static boolean sLoaded;
    private static Experience sExperience;
    private static LinkedHashMap<String, Track> sTracks;
    private static String sCurrentTrack;
    private static LinkedList<Action> sPendingActions;
    private static int sScore;
    private static LinkedHashMap<String, Resource> sResources;
    private static LinkedHashMap<String, Scenario> sScenarios;
    private static ArrayList<String> sPhotos;

    // EXPERIENCE

    public static synchronized Experience getCurrentExperience() {
        load();
        return sExperience;
    }

    /**
     * Also stores changes made to the current experience, such as its timers.
     */
    public static synchronized void setCurrentExperience(Experience experience) {
        load();
        sExperience = experience;
        write(KEY_EXPERIENCE, experience);
    }

    /**
     * Clears the run: experience, tracks, score, actions, resources, scenarios and photos. The
     * continue flag and the downloads stay.
     */
    public static synchronized void resetProgression() {
        try {
            Paper.book(PROGRESSION_BOOK).destroy();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting progression", e);
        }
        sExperience = null;
        sTracks = new LinkedHashMap<>();
        sCurrentTrack = null;
        sPendingActions = new LinkedList<>();
        sScore = 0;
        sResources = new LinkedHashMap<>();
        sScenarios = new LinkedHashMap<>();
        sPhotos = new ArrayList<>();
        sLoaded = true;
    }

    public static synchronized boolean shouldContinue() {
        return read(Paper.book(STATE_BOOK), KEY_SHOULD_CONTINUE, false);
    }

    public static synchronized void markShouldContinue(boolean shouldContinue) {
        write(Paper.book(STATE_BOOK), KEY_SHOULD_CONTINUE, shouldContinue);
    }

    // RESOURCES & SCENARIOS

    /**
     * Takes the resources of the current experience as the ones getResource serves.
     */
    public static synchronized void loadResources() {
        load();
        sResources = sExperience != null && sExperience.resources != null
                ? sExperience.resources : new LinkedHashMap<>();
        write(KEY_RESOURCES, sResources);
    }

    public static synchronized Resource getResource(String resourceId) {
        load();
        return resourceId != null ? sResources.get(resourceId) : null;
    }

    public static synchronized void loadScenarios() {
        load();
        sScenarios = sExperience != null && sExperience.scenarios != null
                ? sExperience.scenarios : new LinkedHashMap<>();
        write(KEY_SCENARIOS, sScenarios);
    }

    public static synchronized Scenario getScenario(String scenarioId) {
        load();
        return scenarioId != null ? sScenarios.get(scenarioId) : null;
    }

    // TRACKS & POINTS

    public static synchronized void setTracks(LinkedHashMap<String, Track> tracks) {
        load();
        sTracks = tracks != null ? tracks : new LinkedHashMap<>();
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized Track getTrack(String trackId) {
        load();
        return trackId != null ? sTracks.get(trackId) : null;
    }

    /**
     * Stores the track's state (start time, score, points, events) under its id.
     */
    public static synchronized void updateTrack(Track track) {
        load();
        sTracks.put(track._id, track);
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized String getCurrentTrack() {
        load();
        return sCurrentTrack;
    }

    public static synchronized void setCurrentTrack(String trackId) {
        load();
        sCurrentTrack = trackId;
        write(KEY_CURRENT_TRACK, trackId);
    }

    /**
     * The point with this id, looked for in the current track first, then in the others.
     */
    public static synchronized Point getPoint(String pointId) {
        load();
        for (Track track : currentTrackFirst()) {
            for (Point point : pointsOf(track)) {
                if (point._id != null && point._id.equals(pointId)) return point;
            }
        }
        return null;
    }

    /**
     * Replaces the point of the same id in its track and stores the tracks. The session keeps the
     * run's count of checked points for its next write.
     */
    public static synchronized void updatePoint(Point point) {
        load();
        for (Track track : currentTrackFirst()) {
            List<Point> points = pointsOf(track);
            for (int i = 0; i < points.size(); i++) {
                if (points.get(i)._id != null && points.get(i)._id.equals(point._id)) {
                    points.set(i, point);
                    write(KEY_TRACKS, sTracks);
                    countCheckedPoints();
                    return;
                }
            }
        }
    }

    public static synchronized void showPoint(String pointId) {
        setVisible(getPoint(pointId), true);
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized void hidePoint(String pointId) {
        setVisible(getPoint(pointId), false);
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized void enablePoint(String pointId) {
        setActive(getPoint(pointId), true);
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized void disablePoint(String pointId) {
        setActive(getPoint(pointId), false);
        write(KEY_TRACKS, sTracks);
    }

    /**
     * The "all points" actions apply to the points of the current track.
     */
    public static synchronized void showAllPoints() {
        for (Point point : pointsOf(getTrack(getCurrentTrack()))) setVisible(point, true);
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized void hideAllPoints() {
        for (Point point : pointsOf(getTrack(getCurrentTrack()))) setVisible(point, false);
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized void enableAllPoints() {
        for (Point point : pointsOf(getTrack(getCurrentTrack()))) setActive(point, true);
        write(KEY_TRACKS, sTracks);
    }

    public static synchronized void disableAllPoints() {
        for (Point point : pointsOf(getTrack(getCurrentTrack()))) setActive(point, false);
        write(KEY_TRACKS, sTracks);
    }

    private static void countCheckedPoints() {
        Session session = SessionProvider.getInstance();
        if (session == null) return;
        int count = 0;
        for (Track track : sTracks.values()) {
            for (Point point : pointsOf(track)) {
                if (point instanceof MapPoint && ((MapPoint) point).checked) count++;
            }
        }
        session.checkedPoints = count;
    }

    private static void setVisible(Point point, boolean visible) {
        if (point instanceof MapPoint) ((MapPoint) point).visible = visible;
    }

    private static void setActive(Point point, boolean active) {
        if (point != null) point.active = active;
    }

    private static List<Track> currentTrackFirst() {
        List<Track> tracks = new ArrayList<>(sTracks.values());
        Track current = sCurrentTrack != null ? sTracks.get(sCurrentTrack) : null;
        if (current != null) {
            tracks.remove(current);
            tracks.add(0, current);
        }
        return tracks;
    }

    /**
     * The track's own list of points (changes to it change the track), empty for none.
     */
    @SuppressWarnings("unchecked")
    private static List<Point> pointsOf(Track track) {
        List<? extends Point> points = null;
        if (track instanceof NormalTrack) points = ((NormalTrack) track).points;
        else if (track instanceof AdventureTrack) points = ((AdventureTrack) track).points;
        else if (track instanceof QRCodeVisitTrack) points = ((QRCodeVisitTrack) track).points;
        else if (track instanceof FitnessTrack) points = ((FitnessTrack) track).points;
        else if (track instanceof HordeTrack) points = ((HordeTrack) track).points;
        else if (track instanceof ChaseTrack) points = ((ChaseTrack) track).points;
        else if (track instanceof PhotoHuntTrack) points = ((PhotoHuntTrack) track).points;
        return points != null ? (List<Point>) points : Collections.emptyList();
    }

    // TIMERS

    /**
     * Starts (or restarts) a timer of the current experience from now.
     */
    public static synchronized void startTimer(String timerId) {
        Timer timer = getTimer(timerId);
        if (timer == null) return;
        timer.startTime = System.currentTimeMillis();
        timer.triggered = false;
        write(KEY_EXPERIENCE, sExperience);
        SessionProvider.reportTimerStartedEvent(timer._id, timer.name);
    }

    public static synchronized void stopTimer(String timerId) {
        Timer timer = getTimer(timerId);
        if (timer == null) return;
        timer.startTime = 0;
        write(KEY_EXPERIENCE, sExperience);
    }

    public static synchronized void stopAllTimers() {
        load();
        if (sExperience == null || sExperience.timers == null) return;
        for (Timer timer : sExperience.timers.values()) timer.startTime = 0;
        write(KEY_EXPERIENCE, sExperience);
    }

    private static Timer getTimer(String timerId) {
        load();
        if (sExperience == null || sExperience.timers == null || timerId == null) return null;
        return sExperience.timers.get(timerId);
    }

    // SCORE, ACTIONS, PHOTOS

    public static synchronized int getScore() {
        load();
        return sScore;
    }

    /**
     * The session reports each new score.
     */
    public static synchronized void setScore(int score) {
        load();
        sScore = score;
        write(KEY_SCORE, score);
        SessionProvider.updateScore(score);
    }

    public static synchronized void addToScore(int score) {
        setScore(getScore() + score);
    }

    /**
     * A copy of the queue, oldest first; the caller stores it back with setPendingActions.
     */
    public static synchronized LinkedList<Action> getPendingActions() {
        load();
        return new LinkedList<>(sPendingActions);
    }

    public static synchronized void setPendingActions(List<Action> actions) {
        load();
        sPendingActions = actions != null ? new LinkedList<>(actions) : new LinkedList<>();
        write(KEY_PENDING_ACTIONS, sPendingActions);
    }

    /**
     * Queues the actions after those already pending.
     */
    public static synchronized void addPendingActions(Collection<Action> actions) {
        load();
        if (actions == null) return;
        sPendingActions.addAll(actions);
        write(KEY_PENDING_ACTIONS, sPendingActions);
    }

    /**
     * Keeps the path of a photo taken during the run.
     */
    public static synchronized void addPhoto(String filePath) {
        load();
        sPhotos.add(filePath);
        write(KEY_PHOTOS, sPhotos);
    }

    // DOWNLOADS

    /**
     * A copy of the pinned experiences' download states by experience id, in pin order; the caller
     * stores it back with setDownloads.
     */
    public static synchronized LinkedHashMap<String, DownloadProgress> getDownloads() {
        return read(Paper.book(STATE_BOOK), KEY_DOWNLOADS, new LinkedHashMap<>());
    }

    public static synchronized void setDownloads(LinkedHashMap<String, DownloadProgress> downloads) {
        write(Paper.book(STATE_BOOK), KEY_DOWNLOADS, downloads);
    }

    /**
     * Stores the progress of a download; one unpinned meanwhile stays unpinned.
     */
    public static synchronized void updateDownload(DownloadProgress progress) {
        LinkedHashMap<String, DownloadProgress> downloads = getDownloads();
        if (downloads.containsKey(progress._id)) {
            downloads.put(progress._id, progress);
            setDownloads(downloads);
        }
    }

    /**
     * The downloads still pending, in pin order.
     */
    public static synchronized ArrayList<DownloadProgress> getRemainingDownloads() {
        ArrayList<DownloadProgress> remaining = new ArrayList<>();
        for (DownloadProgress progress : getDownloads().values()) {
            if (progress.state == DownloadProgress.State.PENDING) remaining.add(progress);
        }
        return remaining;
    }

    // STORAGE

    private static void load() {
        if (sLoaded) return;
        Book book = Paper.book(PROGRESSION_BOOK);
        sExperience = read(book, KEY_EXPERIENCE, null);
        sTracks = read(book, KEY_TRACKS, new LinkedHashMap<>());
        sCurrentTrack = read(book, KEY_CURRENT_TRACK, null);
        sPendingActions = read(book, KEY_PENDING_ACTIONS, new LinkedList<>());
        sScore = read(book, KEY_SCORE, 0);
        sResources = read(book, KEY_RESOURCES, new LinkedHashMap<>());
        sScenarios = read(book, KEY_SCENARIOS, new LinkedHashMap<>());
        sPhotos = read(book, KEY_PHOTOS, new ArrayList<>());
        sLoaded = true;
    }

    /**
     * Unreadable data gives the fallback.
     */
    private static <T> T read(Book book, String key, T fallback) {
        try {
            return book.read(key, fallback);
        } catch (Exception e) {
            Log.e(TAG, "Error reading " + key, e);
            return fallback;
        }
    }

    private static void write(String key, Object value) {
        write(Paper.book(PROGRESSION_BOOK), key, value);
    }

    /**
     * A null value removes the key. A failed write is logged; the value stays in memory.
     */
    private static void write(Book book, String key, Object value) {
        try {
            if (value == null) book.delete(key);
            else book.write(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Error writing " + key, e);
        }
    }
}
