/*
 * Opens photosphere modules from the sample catalog in a Robolectric activity, touches or drags on
 * the GL view, and checks what follows: a sound player that starts, a label text that changes as
 * the gaze passes, the score on the validation screen and the next module shown. Each test begins
 * with opened, which waits until the picture is loaded and then moves the clock past the camera
 * sweep, so taps land where the view centre points. validate does the continue-then-confirm step
 * and returns the scored module from the validation fragment. tap sends a down and an up event,
 * then idles the main looper so that posted work runs before any assertion.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.oculus.plugins.hotspot.OCView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 360° picture modules. With no rotation sensor the sphere follows the finger; once the
 * picture is in, the camera sweeps (2 s) to the module's view, which looks at -z, where the sample
 * catalog puts the image widget and the difference: the view centre aims at them.
 */
@RunWith(RobolectricTestRunner.class)
public class SphereModulesTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchingAPhotosphereHotspotRunsItsActions() throws Exception {
        AppCompatActivity activity = opened("exp-old-town", "sc-tower", "m-photosphere");
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is set only after opening, so it collects just the players created from
        // here on; the single tap is therefore expected to create exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Journey.settle runs the work queued by the tap, which includes the widget's actions.
        tapCentre(shown(activity).getView().findViewById(R.id.glview));
        Journey.settle();

        // The image widget's play_sound action plays the sound resource.
        Uri sound = Uri.fromFile(ResourceLoader.getBestAvailableResourceFile(activity, DataProvider.getResource("res-sound")));
        assertEquals(1, players.size());
        // The expected source is built the same way, from the best available file for res-sound,
        // so a different file choice would fail here.
        assertEquals(DataSource.toDataSource(activity, sound), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());

        // Turning right, a drawn frame a step (native graphics lay the label out), sweeps the gaze
        // across the label (yaw 90): focused text on it, normal text after.
        View sphere = shown(activity).getView().findViewById(R.id.glview);
        TextView label = null;
        // The label is found through reflection on the fragment's plugin list by its tag. If
        // several match, the last one wins; if none match, label stays null and the next statement
        // throws.
        for (Object plugin : ReflectionHelpers.<List<?>>getField(shown(activity), "mPlugins")) {
            if (plugin instanceof OCView && "w-label".equals(((OCView) plugin).getTag())) {
                label = ReflectionHelpers.getField(plugin, "mView");
            }
        }
        // The list starts with the current text, and only changes are added to it. The loop ends
        // once three texts are seen, or after 1000 steps.
        List<String> texts = new ArrayList<>(Arrays.asList(label.getText().toString()));
        long time = SystemClock.uptimeMillis();
        float y = sphere.getHeight() / 2f;
        sphere.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, y, 0));
        for (int i = 1; i <= 1000 && texts.size() < 3; i++) {
            // Each step drags the finger 10 px further to the right (step 9 is at x = 90) and
            // advances the clock by 20 ms, so a frame is drawn and the gaze is recomputed before
            // the text is read.
            sphere.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, 10 * i, y, 0));
            advance(20);
            // Frames that show the same text add nothing, so the expected list holds exactly the
            // three distinct states in order.
            if (!label.getText().toString().equals(texts.get(texts.size() - 1))) {
                texts.add(label.getText().toString());
            }
        }
        assertEquals(Arrays.asList("North", "North!", "North"), texts);

        shown(activity).getView().findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(activity) instanceof Object3DModuleFragment);
    }

    @Test
    public void aDifferenceFoundInThePhotosphereScoresItsPoints() throws Exception {
        AppCompatActivity activity = opened("exp-game-pack", "sc-puzzles", "m-differences-photosphere");
        tapCentre(shown(activity).getView().findViewById(R.id.glview));
        // A single centre tap marks the only difference.
        Module module = validate(activity);

        assertEquals(5, module.score);
        assertEquals(5, module.maxScore);
        TextView message = shown(activity).getView().findViewById(R.id.message);
        // The counter is formatted with 1 and 1, one found of one.
        assertEquals(activity.getString(R.string.difference_counter_template, 1, 1), message.getText().toString());

        shown(activity).getView().findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(activity) instanceof ScratchModuleFragment);
        // Firestore returns integers as Long, hence 5L.
        DocumentSnapshot event = ModuleScreens.scoreEvent("m-differences-photosphere");
        assertEquals(5L, event.get("values.score"));
        assertEquals(5L, event.get("values.maxScore"));
    }

    @Test
    public void pastTheLimitTheOldestMarkIsDropped() throws Exception {
        AppCompatActivity activity = opened("exp-game-pack", "sc-puzzles", "m-differences-photosphere");
        View sphere = shown(activity).getView().findViewById(R.id.glview);
        tapCentre(sphere);
        // x = 20 is near the left edge, a miss. Because only one mark is allowed, the centre hit
        // is dropped, so the score is 0 while the maximum stays 5.
        tap(sphere, 20, sphere.getHeight() / 2f);
        Module module = validate(activity);

        // One difference allows one mark: the hit at the centre gave way to the miss at the side.
        assertEquals(0, module.score);
        assertEquals(5, module.maxScore);
    }

    /** Opens the module, waits for its picture, then for the camera sweep to end. */
    private static AppCompatActivity opened(String experienceId, String scenarioId, String moduleId) throws Exception {
        AppCompatActivity activity = ModuleScreens.open(experienceId, scenarioId, moduleId);
        // A gone progress view shows that the picture is in, so the sweep has started before the
        // clock moves.
        assertEquals(View.GONE, shown(activity).getView().findViewById(android.R.id.progress).getVisibility());
        // 2100 ms covers the 2 s sweep with 100 ms to spare.
        advance(2100);
        return activity;
    }

    /** Continue, then confirm: the validation screen computes the score. */
    private static Module validate(AppCompatActivity activity) throws Exception {
        View view = shown(activity).getView();
        view.findViewById(R.id.fab_continue).performClick();
        // The first click only reveals the confirmation panel; the second one leaves the module.
        assertEquals(View.VISIBLE, view.findViewById(R.id.module_confirmation).getVisibility());
        view.findViewById(R.id.fab_confirm).performClick();
        Journey.settle();
        assertTrue(shown(activity) instanceof DifferencesPhotosphereModuleValidationFragment);
        return ((ModuleFragment<?>) shown(activity)).mModule;
    }

    private static void tapCentre(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the handlers posted by the touch, so its effects are in place before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
