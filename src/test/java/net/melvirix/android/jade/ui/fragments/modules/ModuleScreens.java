package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper for the module screens: opens a sample catalog module in ScenarioActivity as the
 * app does, and reads back what the screens show and report.
 */
final class ModuleScreens {

    private ModuleScreens() {
    }

    /**
     * Starts the experience, then its scenario at the given module. The media player decodes
     * every sound file as 1 s of audio (the length of the catalog's music.wav).
     */
    static AppCompatActivity open(String experienceId, String scenarioId, String moduleId) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Journey.startExperience(experienceId);
        return scenario(scenarioId, moduleId);
    }

    /** Opens a scenario of the experience already started, at the given module. */
    static AppCompatActivity scenario(String scenarioId, String moduleId) throws Exception {
        return (AppCompatActivity) Journey.launch(ScenarioActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), scenarioId, moduleId));
    }

    /** The module of the started experience, as the scenario screen will play it. */
    static Module module(String scenarioId, String moduleId) {
        for (Module module : DataProvider.getScenario(scenarioId).modules) {
            if (module._id.equals(moduleId)) {
                return module;
            }
        }
        throw new AssertionError("No module " + moduleId);
    }

    static Fragment shown(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String title(AppCompatActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Runs the main looper for the given time of the app's clock. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * For countdowns measured on the wall clock: lets the wall clock run (at most 10 s), and the
     * looper five times as fast, until the condition holds.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            advance(250);
        }
        if (!condition.getAsBoolean()) {
            fail("Condition not reached in time");
        }
    }

    /** The documents of a Firestore collection that belong to the current session. */
    static List<DocumentSnapshot> sessionDocuments(String collection) {
        Object session = SessionProvider.getInstance().id;
        List<DocumentSnapshot> found = new ArrayList<>();
        for (DocumentSnapshot document : FirebaseFirestore.getInstance().collection(collection).get().getResult().getDocuments()) {
            if (session.equals(document.get("sessionId"))) {
                found.add(document);
            }
        }
        return found;
    }

    /** The module_score event of the current session for a module, or null. */
    static DocumentSnapshot scoreEvent(String moduleId) {
        DocumentSnapshot event = null;
        for (DocumentSnapshot document : sessionDocuments("prod_events")) {
            if ("module_score".equals(document.get("type")) && moduleId.equals(document.get("values.id"))) {
                event = document;
            }
        }
        return event;
    }
}
