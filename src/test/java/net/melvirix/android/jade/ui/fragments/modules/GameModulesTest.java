package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.GamePack.advance;
import static net.melvirix.android.jade.ui.fragments.modules.GamePack.open;
import static net.melvirix.android.jade.ui.fragments.modules.GamePack.waitUntil;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.module;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.scoreEvent;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Jobs of the turn-based games of the game pack's action scenario: shake contest and slasher. Time
 * passes only as the tests let it (see {@link GamePack}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class GameModulesTest {

    private static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses start, waits out the 3 s countdown, then the phone is swung back and forth. */
    private static void shakeTurn(AppCompatActivity a, Sensor accelerometer, int swings) {
        a.findViewById(R.id.fab_start).performClick();
        advance(3100);
        SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Each swing changes the reading by 1000 (force 10); the turn starts and ends at rest.
        for (int i = 0; i <= swings; i++) {
            float x = i % 2 == 0 ? -1 : 999;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, -1, -1}).setTimestamp(i).build());
        }
        // The 10 s turn, then the 5 s pause before the next turn.
        advance(15100);
    }

    @Test
    public void shakeContestScoresThePlayersAverageAgainstTheObjective() throws Exception {
        AppCompatActivity a = open("sc-action", "m-shake-contest");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        assertTrue(shown(a) instanceof MultiplayerModulePlayerFragment);
        ((NumberPicker) a.findViewById(R.id.players_picker)).setValue(2);
        a.findViewById(R.id.fab_continue).performClick();
        advance(100);
        assertTrue(shown(a) instanceof ShakeContestModuleFragment);

        shakeTurn(a, accelerometer, 6);
        shakeTurn(a, accelerometer, 3);

        // Players 60 and 30 against an objective of 60: 0.75 of 10 points.
        assertTrue(shown(a) instanceof MultiplayerModuleScoreFragment);
        Module contest = module("sc-action", "m-shake-contest");
        assertEquals(7, contest.score);
        assertEquals(10, contest.maxScore);
        assertNotNull(scoreEvent("m-shake-contest"));
        advance(1000);
        ViewGroup table = a.findViewById(R.id.scores);
        assertEquals("60 pts", ((TextView) table.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("30 pts", ((TextView) table.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        a.findViewById(R.id.fab_continue).performClick();
        advance(100);
        assertTrue(shown(a) instanceof SlasherModuleFragment);
        // Its loading holds the app's (serial) background task executor until it ends.
        waitUntil(((SlasherModuleFragment) shown(a))::isFinishedLoading);
    }

    /** Swipes zigzag lines over the whole game view, as a player slashing at everything. */
    private static void sweep(View game) {
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int y = 0; y <= game.getHeight(); y += 20) {
            float x = (y / 20) % 2 == 0 ? game.getWidth() : 0;
            game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, game.getHeight(), 0));
    }

    @Test
    public void slasherScoresTheSlashedEntitiesAgainstTheObjective() throws Exception {
        AppCompatActivity a = open("sc-action", "m-slasher");
        waitUntil(() -> a.findViewById(R.id.fab_start).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.fab_start).performClick();
        advance(3100);

        // Entities are thrown up from below the scene: slash across it while they fly (the game
        // runs on its own thread, with the app's clock).
        View game = a.findViewById(R.id.game);
        GamePack.waitFor(800);
        sweep(game);
        GamePack.waitFor(600);
        sweep(game);
        String shown = text(a, R.id.score);
        int slashed = Integer.parseInt(shown.substring(shown.indexOf(':') + 2));
        assertTrue(shown, slashed > 0);

        // The rest of the 10 s turn, the pause, then the score: slashed / 20 of 15 points.
        advance(10000 + 5000);
        Module slasher = module("sc-action", "m-slasher");
        assertEquals(Math.min(15, slashed * 15 / 20), slasher.score);
        assertEquals(15, slasher.maxScore);
        assertNotNull(scoreEvent("m-slasher"));
        advance(2000);
        assertTrue(shown(a) instanceof SelfieModuleFragment);
    }
}
