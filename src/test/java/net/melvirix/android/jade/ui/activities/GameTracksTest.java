/*
 * Robolectric tests of the game tracks of the sample "exp-game-pack" experience. Each test opens a
 * track with Tracks.open or Tracks.start and moves the player with Tracks.standAt. Simulated time
 * passes through ShadowSystemClock and main looper idling. The tests then check scores in
 * DataProvider and the scenario intent read by assertScenarioStarted. Winning ends with the track
 * finishing, while losing or pressing back leaves it open.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.Collections;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Tracks;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The game tracks of the sample catalog: the horde escape, the chase and the photo hunt. The
 * app's classes are instrumented so that their System.currentTimeMillis() follows the test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class GameTracksTest {

    /**
     * Shared by the tests and by assertScenarioStarted for reading the started-activity queue.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void reachingTheHordeObjectiveScoresTheShareOfTimeSpentOutOfAggro() throws Exception {
        // The third argument launches the activity from the given context. Here it first rewrites
        // the stored run so the activity opens on a partly played horde.
        Activity track = Tracks.open("exp-game-pack", "t-horde", context -> {
            // A run resumed 100 s in, 25 s of which were spent within an entity's aggro distance.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
            HordeTrack horde = (HordeTrack) DataProvider.getTrack("t-horde");
            // The clock was moved 100 s forward first, so the start time is 100 000 ms before the
            // shifted now.
            horde.startTime = ShadowSystem.currentTimeMillis() - 100_000;
            horde.aggroDuration = 25_000;
            // The edited track is written back before the launch, so the activity reads the
            // rewritten times.
            DataProvider.updateTrack(horde);
            HordeTrackActivity.launch(context);
        });

        // These coordinates are the objective of both the horde and the chase. Two idle seconds
        // let the location handling finish.
        Tracks.standAt(48.8575, 2.354);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Worked example: 100 000 ms elapsed minus 25 000 ms in aggro leaves 75 000 ms out of
        // aggro, and 75 000 / 100 000 of the 100 points gives 75.
        assertEquals(75, DataProvider.getTrack("t-horde").score);
        // The run total equals the track score, so this run had no other points.
        assertEquals(75, DataProvider.getScore());
        assertScenarioStarted("sc-goal");
        assertTrue(track.isFinishing());
    }

    @Test
    public void reachingTheChaseObjectiveFirstEarnsTheFullScore() throws Exception {
        // A method reference works as the launcher when no state needs rewriting before launch.
        Activity track = Tracks.open("exp-game-pack", "t-chase", ChaseTrackActivity::launch);

        Tracks.standAt(48.8575, 2.354);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Reached first, the chase gives its whole 50 points to the run.
        assertEquals(50, DataProvider.getScore());
        assertScenarioStarted("sc-goal");
        assertTrue(track.isFinishing());
    }

    @Test
    public void beingCaughtOrRunningOutOfTimeFailsTheChase() throws Exception {
        // The entity starts where the player stands: caught at its first move.
        Activity caught = Tracks.open("exp-game-pack", "t-chase", ChaseTrackActivity::launch);
        // Standing on the entity's start point means the first move catches the player. Three idle
        // seconds cover that move.
        Tracks.standAt(48.8566, 2.3522);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, DataProvider.getScore());
        assertScenarioStarted("sc-lost");
        // Losing opens the lost scenario but, unlike a win, leaves the track open.
        assertFalse(caught.isFinishing());

        // Without a fix the entity waits, but the 300 s countdown runs out.
        Tracks.open("exp-game-pack", "t-chase", ChaseTrackActivity::launch);
        // Advancing the clock the full 300 s runs out the countdown while the player never moves.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // assertScenarioStarted pops one intent per call, so the call below reads the second lost
        // scenario, not the first.
        assertEquals(0, DataProvider.getTrack("t-chase").score);
        assertScenarioStarted("sc-lost");
    }

    @Test
    public void backDuringTheHordeAsksFirstAndKeepsTheRunOpen() throws Exception {
        Activity track = Tracks.open("exp-game-pack", "t-horde", HordeTrackActivity::launch);

        // Both the down and the up event are sent, as a real key press would send them.
        track.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        track.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(track.isFinishing());
    }

    @Test
    public void photosFoundByCodeAndByPlaceAddUpAndEndTheHunt() throws Exception {
        // Tracks.start opens the run's current track. Here that is the photo hunt with track id
        // "t-photo".
        Activity track = Tracks.start("exp-game-pack");

        // The statue is validated by its QR code, without guidance: 10 points and the 5 bonus.
        track.findViewById(R.id.fab_found).performClick();
        // The found button starts the scanner with the only code still to find.
        Intent scan = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Collections.singletonList("STATUE"), scan.getStringArrayListExtra("codes"));
        // The scanner's reply is fed back to the track as a result for the same intent.
        shadowOf(track).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_code", "STATUE"));
        // Worked example: 10 for the photo plus the 5 bonus for no guidance gives 15.
        assertEquals(15, DataProvider.getTrack("t-photo").score);
        // Opened again, the hunt keeps the statue found: only the bench is left to find.
        ((PhotoHuntTrackActivity) track).onNewIntent(PhotoHuntTrackActivity.getLaunchIntent(mApp));

        // The bench: guidance, once confirmed, costs its bonus; only 15 m from it validates.
        track.findViewById(R.id.fab_guidance).performClick();
        // Asking for guidance first shows a confirmation. Guidance only appears after fab_confirm.
        assertEquals(View.VISIBLE, track.findViewById(R.id.guidance_confirmation).getVisibility());
        track.findViewById(R.id.fab_confirm).performClick();
        assertEquals(View.VISIBLE, track.findViewById(R.id.guidance).getVisibility());
        // These coordinates lie outside the 15 m limit, so the found button shows a message and
        // the score stays 15.
        Tracks.standAt(48.8575, 2.354);
        track.findViewById(R.id.fab_found).performClick();
        assertEquals(View.VISIBLE, track.findViewById(R.id.message_card).getVisibility());
        assertEquals(15, DataProvider.getTrack("t-photo").score);
        Tracks.standAt(48.85701, 2.353);
        track.findViewById(R.id.fab_found).performClick();
        // One idle second lets the end of the hunt run before the totals are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Worked example: 15 from the statue plus 10 for the bench, whose bonus was lost to
        // guidance, gives 25.
        assertEquals(25, DataProvider.getScore());
        assertScenarioStarted("sc-end");
        assertTrue(track.isFinishing());
    }

    /**
     * Each call consumes one intent from the started-activity queue, so calls must match starts in
     * order.
     */
    private void assertScenarioStarted(String scenarioId) {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(scenarioId, next.getStringExtra("scenario"));
    }
}
