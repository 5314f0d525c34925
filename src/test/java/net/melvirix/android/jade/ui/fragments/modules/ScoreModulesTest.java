/*
 * Opens the tower scenario's score conversation and score diaporama with stored scores set
 * beforehand, and checks their titles, their dialog or pictures and where each leads. The last
 * test clears both modules' score types so their titles become grades of what was scored since the
 * previous score module, and it sets an earlier module's score and max score to choose the grade.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.module;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.scenario;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs of the score modules closing the old town's tower scenario: score conversation and score
 * diaporama, and the grading of the running score.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreModulesTest {

    @Test
    public void scoreConversationShowsTheTrackScoreThenTalks() throws Exception {
        Journey.startExperience("exp-old-town");
        // The current track's score is changed and stored before the screen opens; the title
        // "Score: 7" shows it is read from the track.
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        track.score = 7;
        DataProvider.updateTrack(track);

        AppCompatActivity a = scenario("sc-tower", "m-score-conversation");
        assertEquals("Score: 7", title(a));
        View screen = shown(a).getView();
        assertEquals("Well done!", ((TextView) screen.findViewById(R.id.dialog_text)).getText().toString());

        // A tap on the screen ends the conversation and the diaporama follows.
        screen.performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof ScoreDiaporamaModuleFragment);
    }

    @Test
    public void scoreDiaporamaShowsTheExperienceScoreAndItsPicturesThenEndsTheScenario() throws Exception {
        Journey.startExperience("exp-old-town");
        // The experience score, 12, is what the diaporama's title shows.
        DataProvider.setScore(12);

        AppCompatActivity a = scenario("sc-tower", "m-score-diaporama");
        assertEquals("Score: 12", title(a));
        View screen = shown(a).getView();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Play starts the slideshow; after 500 on the test's clock the pager has moved from the
        // first picture to the second.
        screen.findViewById(R.id.fab_play).performClick();
        advance(500);
        assertEquals(1, pager.getCurrentItem());

        screen.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(a.isFinishing());
        // Continue ends the scenario with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void otherScoreTypesGradeTheScoreSinceTheLastScoreModule() throws Exception {
        Journey.startExperience("exp-old-town");
        ((ScoreConversationModule) module("sc-tower", "m-score-conversation")).scoreType = null;
        ((ScoreDiaporamaModule) module("sc-tower", "m-score-diaporama")).scoreType = null;
        // A score of 3 out of a max of 4 on this earlier module gives the conversation the title
        // "Well done!".
        Module earlier = module("sc-tower", "m-augmented-reality");
        earlier.score = 3;
        earlier.maxScore = 4;

        AppCompatActivity a = scenario("sc-tower", "m-score-conversation");
        assertEquals("Well done!", title(a));
        // The conversation resets the running score: nothing was scored after it.
        shown(a).getView().performClick();
        Journey.settle();
        // The diaporama sees nothing scored since the conversation and shows "Better luck next
        // time".
        assertEquals("Better luck next time", title(a));

        earlier.score = 1;
        earlier.maxScore = 3;
        // A newly opened scenario reads the changed fields: 1 out of 3 gives "Not bad!".
        assertEquals("Not bad!", title(scenario("sc-tower", "m-score-conversation")));
    }
}
