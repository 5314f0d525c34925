/*
 * Robolectric tests of ScenarioActivity. Each test starts the "exp-old-town" run with Tracks.start
 * and launches one scenario at a given module through ScenarioActivity.getLaunchIntent. It then
 * steps through modules with the continue and confirm buttons. The current module is read as the
 * fragment in R.id.container, and scores, point visibility, reported events and the activity
 * result are checked at the end.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Tracks;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.fragments.modules.ChoiceModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.EndModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QuizzModuleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playing scenarios of the map tour, from the module a track or a check asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenarioActivityTest {

    @Test
    public void aPlayedScenarioAddsItsScoreRunsItsEndActionsAndReturnsOk() throws Exception {
        // The run is started first. The track and run scores read at the end belong to it.
        Tracks.start("exp-old-town");
        // The third argument names the module the scenario opens on, here the quiz.
        Activity scenario = Journey.launch(ScenarioActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), "sc-fountain", "m-quizz"));

        // The quiz (10 points) comes first, then the choice of the next place.
        assertTrue(module(scenario) instanceof QuizzModuleFragment);
        ((EditText) scenario.findViewById(R.id.et_input)).setText("four");
        // Each step needs both buttons: continue, then confirm.
        scenario.findViewById(R.id.fab_continue).performClick();
        scenario.findViewById(R.id.fab_confirm).performClick();
        // Two idle seconds let the move to the next module finish before the fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(module(scenario) instanceof ChoiceModuleFragment);
        // The tower point stays hidden until the scenario ends.
        assertFalse(((MapPoint) DataProvider.getPoint("p-tower")).visible);

        RecyclerView choices = scenario.findViewById(android.R.id.list);
        // A short idle lets the choice list lay out its rows before getChildAt(0) reads one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        choices.getChildAt(0).performClick();
        scenario.findViewById(R.id.fab_continue).performClick();
        scenario.findViewById(R.id.fab_confirm).performClick();

        // The scenario's 10 points go to the track and the run, the tower's choice adds 5 to the
        // run, and onEnd shows the tower.
        assertEquals(10, DataProvider.getTrack("t-normal").score);
        // Worked example: 10 from the scenario plus 5 from the tower choice gives 15 for the run,
        // while the track keeps only the 10.
        assertEquals(15, DataProvider.getScore());
        assertTrue(((MapPoint) DataProvider.getPoint("p-tower")).visible);
        assertEquals(Activity.RESULT_OK, shadowOf(scenario).getResultCode());
        assertTrue(scenario.isFinishing());
        // Each event is reported once, for this one scenario.
        assertEquals(Collections.singletonList("sc-fountain"), Tracks.reported("scenario_started"));
        assertEquals(Collections.singletonList("sc-fountain"), Tracks.reported("scenario_ended"));
    }

    @Test
    public void aModuleWithoutAScreenIsSkipped() throws Exception {
        Tracks.start("exp-old-town");
        // The scenario opens at its rating module.
        Activity scenario = Journey.launch(ScenarioActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), "sc-end", "m-rating"));

        // The credits list after the rating has no screen: the end module shows next.
        scenario.findViewById(R.id.fab_continue).performClick();
        scenario.findViewById(R.id.fab_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The credits module has no screen, so the end module shows next and the activity stays
        // open.
        assertTrue(module(scenario) instanceof EndModuleFragment);
        assertFalse(scenario.isFinishing());
    }

    /**
     * The fragment in R.id.container is the module shown now. It is null if none has been added.
     */
    private static Fragment module(Activity scenario) {
        return ((AppCompatActivity) scenario).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
