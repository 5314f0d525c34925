package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.Journey;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helper for the timed modules of the game pack. Their test classes instrument the app's
 * classes, so that the app's clock (System.currentTimeMillis) is the looper's, and time passes
 * only as the test lets it: once the experience has started, frames stop pushing the clock on by
 * themselves (by default every frame requested advances it, so a countdown redrawn on each tick
 * would run to its end within one idle of the looper), and {@link #advance} moves it frame by
 * frame.
 */
final class GamePack {

    private static final long FRAME = 16;

    private GamePack() {
    }

    /** Starts the game pack, then opens its scenario at the given module. */
    static AppCompatActivity open(String scenarioId, String moduleId) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Journey.startExperience("exp-game-pack");
        ShadowChoreographer.setPaused(true);
        return scenario(scenarioId, moduleId);
    }

    /** Opens a scenario of the game pack already started, at the given module. */
    static AppCompatActivity scenario(String scenarioId, String moduleId) throws Exception {
        AppCompatActivity activity = ModuleScreens.scenario(scenarioId, moduleId);
        waitFor(1000);
        return activity;
    }

    /** Runs the main looper, and the frames due, for the given time of the app's clock. */
    static void advance(long millis) {
        for (long passed = 0; passed < millis; passed += FRAME) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(FRAME, millis - passed)));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the given time pass on both clocks, for the app's threads to do their part. */
    static void waitFor(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 50) {
            Thread.sleep(50);
            advance(50);
        }
    }

    /** Lets time pass on both clocks until the condition holds (at most 10 s). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            waitFor(50);
        }
        if (!condition.getAsBoolean()) {
            fail("Condition not reached in time");
        }
    }
}
