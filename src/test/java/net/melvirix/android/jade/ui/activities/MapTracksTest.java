/*
 * Robolectric tests of the map tracks of the sample experiences. Tracks are opened with
 * Tracks.open or Tracks.start, driven by map taps, menu clicks, scans and Tracks.standAt
 * positions, and moved in time with ShadowSystemClock and main looper idling. Each test checks the
 * point flags and scores in DataProvider, the events returned by Tracks.reported, the session
 * written to Firestore and the activities queued on the application. Scenario starts are read
 * through assertScenarioStarted. It returns the intent so a test can answer it with receiveResult
 * as the scenario's reply.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Tracks;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The map tracks of the sample catalog: a map tour, a QR code visit, an adventure and a fitness
 * walk, and quitting a run from a track. The app's classes are instrumented so that their
 * System.currentTimeMillis() follows the test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class MapTracksTest {

    /**
     * Shared by the tests and by assertScenarioStarted for reading the started-activity queue.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void tappingAMapTourPointChecksItReportsItAndOpensItsScenario() throws Exception {
        Activity track = Tracks.open("exp-game-pack", "t-games", NormalTrackActivity::launch);

        // Tapping the map at these coordinates lands on the puzzles point, which is then checked
        // and reported.
        Tracks.mapOf(track).performClick(new LatLng(48.8566, 2.3522));

        assertTrue(((MapPoint) DataProvider.getPoint("g-puzzles")).checked);
        assertEquals(Collections.singletonList("g-puzzles"), Tracks.reported("point_checked"));
        // The scenario ends: the track writes the session, with its checked point.
        shadowOf(track).receiveResult(assertScenarioStarted("sc-puzzles"), Activity.RESULT_OK, null);
        // The session is read from the "prod_sessions" collection under the SessionProvider id.
        // Firestore returns whole numbers as Long, so 1L is compared, not 1.
        assertEquals(1L, FirebaseFirestore.getInstance().collection("prod_sessions")
                .document(SessionProvider.getInstance().id).get().getResult().get("checkedPoints"));
    }

    @Test
    public void walkingTriggersTheNearestPointInReachOnlyOnce() throws Exception {
        Activity track = Tracks.start("exp-old-town");

        // 5 m from the fountain (20 m reach), 130 m from the gate (200 m reach): the fountain
        // wins and, having a card, waits for its button.
        Tracks.standAt(45.19004, 5.72);
        // The session's stored location follows the last standAt, compared with a 1e-9 tolerance
        // on doubles.
        assertEquals(45.19004, SessionProvider.getInstance().location.latitude, 1e-9);
        assertTrue(((MapPoint) DataProvider.getPoint("p-fountain")).triggered);
        assertFalse(((MapPoint) DataProvider.getPoint("p-gate")).triggered);
        // A point with a card starts nothing on its own, so the started-activity queue is still
        // empty.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        RecyclerView cards = track.findViewById(R.id.map_info_list);
        // A short idle lets the RecyclerView lay out its first card before getChildAt(0) reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        cards.getChildAt(0).findViewById(android.R.id.button1).performClick();
        assertTrue(((MapPoint) DataProvider.getPoint("p-fountain")).checked);
        assertScenarioStarted("sc-fountain");

        // The fountain does not trigger again: the gate does, and its check opens first.
        Tracks.standAt(45.19003, 5.72);
        // From this spot only the gate is in reach. Its check screen opens before any scenario,
        // carrying the point id.
        Intent check = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("p-gate", check.getStringExtra("point"));
    }

    @Test
    public void aTimerStartedFromTheMenuRunsItsActionsOnceWhenItsTimeIsUp() throws Exception {
        Activity track = Tracks.start("exp-old-town");

        // The second menu item starts the ten-minute timer, which then adds 5 points.
        track.findViewById(R.id.fab_menu_item).performClick();
        ((ViewGroup) ((ViewGroup) track.findViewById(R.id.fab_menu)).getChildAt(0)).getChildAt(1).performClick();
        // The timer is reported once as it starts.
        assertEquals(Collections.singletonList("tm-quick"), Tracks.reported("timer_started"));
        // Nine minutes in, the ten-minute timer has not run its actions, so the score is still 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DataProvider.getScore());

        // The tenth minute fires the timer. Ten more minutes then pass to show it does not fire
        // again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        shadowOf(Looper.getMainLooper()).idle();
        // The score is 5 and not 10, and only one end event exists, so the actions ran once.
        assertEquals(5, DataProvider.getScore());
        assertEquals(Collections.singletonList("tm-quick"), Tracks.reported("timer_ended"));
    }

    @Test
    public void aScannedTrackCodeOpensItsScenario() throws Exception {
        // Camera permission is granted before the click, and the scanner intent is read right
        // after it.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        Activity track = Tracks.open("exp-old-town", "t-qrcode", QRCodeVisitTrackActivity::launch);

        track.findViewById(R.id.fab_qrcode).performClick();
        Intent scan = shadowOf(mApp).getNextStartedActivity();
        List<String> codes = scan.getStringArrayListExtra("codes");
        // The codes are sorted first, so the assertion does not depend on the order the track
        // lists them in.
        Collections.sort(codes);
        assertEquals(Arrays.asList("QR-FOUNTAIN", "QR-TOWER"), codes);

        // The scanner refuses a code of no use here, and returns the track's code it matches.
        QRCodeActivity scanner = (QRCodeActivity) Journey.launch(scan);
        GraphicOverlay<BarcodeGraphic> overlay = scanner.findViewById(R.id.graphic_overlay);
        // A code that is not among the track's codes shows the message card and keeps the scanner
        // open.
        Tracks.scan(scanner, overlay, "QR-GATE");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.message_card).getVisibility());
        assertFalse(scanner.isFinishing());
        // A leading space and lower case still match QR-TOWER, and the scanner finishes on the
        // match.
        Tracks.scan(scanner, overlay, " qr-tower");
        assertTrue(scanner.isFinishing());

        // The scanner's own result code and data are passed back to the track as the scan's
        // result.
        shadowOf(track).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertScenarioStarted("sc-tower");
    }

    @Test
    public void anAdventureMarkerIsFocusedByTheFirstTapAndPlayedByTheSecond() throws Exception {
        Activity track = Tracks.open("exp-old-town", "t-adventure", AdventureTrackActivity::launch);
        GoogleMap map = Tracks.mapOf(track);

        // The first tap on the marker only focuses it, so no activity is started yet.
        map.performClick(new LatLng(45.19, 5.72));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        map.performClick(new LatLng(45.19, 5.72));

        assertTrue(((MapPoint) DataProvider.getPoint("a-fountain")).checked);
        assertEquals(Collections.singletonList("a-fountain"), Tracks.reported("point_checked"));
        Intent scenario = assertScenarioStarted("sc-fountain");

        // Back from the scenario, the header counts one objective and the time since the start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        // 65 simulated seconds pass before the scenario's reply, so the header's timer reads them
        // on return.
        shadowOf(track).receiveResult(scenario, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1", ((TextView) track.findViewById(R.id.progress_text)).getText().toString());
        // Worked example: 65 s is 1 minute and 5 seconds, shown as 1:05.
        assertEquals("1:05", ((TextView) track.findViewById(R.id.timer_text)).getText().toString());
    }

    @Test
    public void aFitnessSessionMeasuresTheWalkAndEndsOnItsSummary() throws Exception {
        Activity track = Tracks.open("exp-old-town", "t-fitness", FitnessTrackActivity::launch);

        track.findViewById(R.id.fab_session).performClick();
        // Settling lets the session start before any position is sent.
        Journey.settle();
        Tracks.standAt(45.195, 5.72);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Worked example: the step from 45.195 to 45.196 is 0.001 degrees of latitude, about 111
        // m, shown as 0.11 km.
        Tracks.standAt(45.196, 5.72);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("0.11 km", ((TextView) track.findViewById(R.id.session_distance)).getText().toString());

        // Clicking the session button again asks for confirmation. The dialog's positive button
        // ends the session.
        track.findViewById(R.id.fab_session).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(track.isFinishing());
        // The summary opened from the queued intent shows the same distance as the track.
        Activity summary = Journey.launch(shadowOf(mApp).getNextStartedActivity());
        assertTrue(summary instanceof FitnessSessionActivity);
        assertEquals("0.11 km", ((TextView) summary.findViewById(R.id.session_distance)).getText().toString());
    }

    @Test
    public void aMapTourLoadedFromTheFitnessTrackOpensOnTheMapTourScreen() throws Exception {
        Activity track = Tracks.open("exp-old-town", "t-fitness", FitnessTrackActivity::launch);
        Action loadTour = new Action();
        loadTour.type = "load_track";
        loadTour.track = "t-normal";
        // The pending action asks the fitness track to load the map tour track "t-normal".
        DataProvider.setPendingActions(Collections.singletonList(loadTour));

        ((FitnessTrackActivity) track).handlePendingActions();
        // Handling that action finishes the fitness screen and starts NormalTrackActivity.
        assertTrue(track.isFinishing());
        assertEquals(NormalTrackActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksFirstThenStopEndsTheRun() throws Exception {
        Activity track = Tracks.start("exp-old-town");
        // The run is open right after starting, so shouldContinue is true.
        assertTrue(DataProvider.shouldContinue());

        // Unlike the horde test, onKeyDown is called directly instead of dispatching key events.
        track.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(track.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the stop confirmed in the dialog complete before the run state is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Stopping closes the run and returns to the experiences list.
        assertFalse(DataProvider.shouldContinue());
        assertEquals(ExperiencesActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Pops the next started activity, checks that it is the scenario screen with the given id, and
     * returns the intent so the caller can reply to it.
     */
    private Intent assertScenarioStarted(String scenarioId) {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(scenarioId, next.getStringExtra("scenario"));
        return next;
    }
}
