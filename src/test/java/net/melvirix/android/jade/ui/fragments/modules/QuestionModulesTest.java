/*
 * Drives the old town fountain's question modules and the game pack's image question through their
 * screens as a player would, using ModuleScreens to open a module, advance the clock and read back
 * the stored module, its score event and the fragment shown. Each scoring test checks the stored
 * score and max score, the event's values, the big score text and which fragment follows. The
 * choice tests read DataProvider's experience score before and after, because the picked choice's
 * action changes it only once the scenario has ended.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.module;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.open;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.scoreEvent;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs of the question modules: the old town fountain's MCQ (with its validation screen), quiz and
 * choice, and the game pack's image MCQ; then the rules they rest on. The app's classes are
 * instrumented so that their countdowns run on the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class QuestionModulesTest {

    /**
     * A key-down of the back key, handed straight to onKeyDown; a true result means the screen
     * consumed back instead of leaving.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void mcqRightPickIsConfirmedScoredShownAndReported() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-mcq");
        // Advances the test's clock by 300 so the MCQ screen's timed steps have run before its
        // answers are clicked.
        advance(300);
        View screen = shown(a).getView();
        // Answers are found by their tag, the answer text; 1850 is the one this module scores as
        // right, as the asserts below show.
        screen.findViewWithTag("1850").performClick();
        // Continue with a pick only opens the confirmation panel; fab_confirm on that panel is
        // what submits.
        screen.findViewById(R.id.fab_continue).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.module_confirmation).getVisibility());
        screen.findViewById(R.id.fab_confirm).performClick();
        advance(600);

        assertTrue(shown(a) instanceof MCQModuleValidationFragment);
        View validation = shown(a).getView();
        Module mcq = module("sc-fountain", "m-mcq");
        assertEquals(5, mcq.score);
        assertEquals(5, mcq.maxScore);
        DocumentSnapshot event = scoreEvent("m-mcq");
        assertEquals(5L, event.get("values.score"));
        assertEquals(5L, event.get("values.maxScore"));
        assertEquals("+5", text(validation, R.id.big_score));
        // The picked right answer gets the theme's confirm colour while the other keeps the
        // primary colour; the casts hold only while these backgrounds are plain ColorDrawables.
        assertEquals(Theme.getInstance().colorConfirm, ((ColorDrawable) validation.findViewWithTag("1850").getBackground()).getColor());
        assertEquals(Theme.getInstance().colorPrimary, ((ColorDrawable) validation.findViewWithTag("1920").getBackground()).getColor());

        // Back is consumed and the validation view stays, so its continue leads on to the quiz,
        // the next module of the fountain scenario.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        validation.findViewById(R.id.fab_continue).performClick();
        Journey.settle();
        assertTrue(shown(a) instanceof QuizzModuleFragment);
    }

    @Test
    public void mcqNeedsAPickKeepsOneForASingleAnswerAndClampsAWrongPickToZero() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-mcq");
        advance(300);
        View screen = shown(a).getView();
        // Continue with nothing picked shows the message card and keeps the confirmation hidden.
        screen.findViewById(R.id.fab_continue).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message_card).getVisibility());
        assertEquals("Give an answer first.", text(screen, R.id.message));
        assertEquals(View.GONE, screen.findViewById(R.id.module_confirmation).getVisibility());

        screen.findViewWithTag("1850").performClick();
        screen.findViewWithTag("1920").performClick();
        // The second pick replaces the first, so only one answer is selected at a time.
        assertFalse(screen.findViewWithTag("1850").isSelected());
        screen.findViewById(R.id.fab_continue).performClick();
        // Cancel closes the panel without scoring; continuing and confirming again is what submits
        // 1920.
        screen.findViewById(R.id.fab_cancel).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.module_confirmation).getVisibility());
        screen.findViewById(R.id.fab_continue).performClick();
        screen.findViewById(R.id.fab_confirm).performClick();
        advance(600);

        Module mcq = module("sc-fountain", "m-mcq");
        // A wrong pick stores 0 while the max score stays 5, and the big score reads "Missed!"
        // rather than "+0".
        assertEquals(0, mcq.score);
        assertEquals(5, mcq.maxScore);
        assertEquals(0L, scoreEvent("m-mcq").get("values.score"));
        assertEquals("Missed!", text(shown(a).getView(), R.id.big_score));
    }

    @Test
    public void imageMcqTicksOnePictureScoresItAndMovesOn() throws Exception {
        AppCompatActivity a = open("exp-game-pack", "sc-puzzles", "m-image-mcq");
        View screen = shown(a).getView();
        RecyclerView grid = screen.findViewById(android.R.id.list);
        // Each tap is followed by advance(100) so the grid redraws before the next step; after
        // tapping picture 0 then picture 1, only picture 1 shows its tick.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        advance(100);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        advance(100);
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fab_confirm).getVisibility());
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fab_confirm).getVisibility());

        screen.findViewById(R.id.fab_continue).performClick();
        View confirmation = screen.findViewById(R.id.module_confirmation);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        confirmation.findViewById(R.id.fab_confirm).performClick();
        advance(300);

        assertEquals(5, module("sc-puzzles", "m-image-mcq").score);
        assertEquals(5L, scoreEvent("m-image-mcq").get("values.score"));
        assertEquals("+5", text(screen, R.id.big_score));
        // The score stays shown until 1500 more have passed; then the puzzles scenario's next
        // module opens.
        advance(1500);
        assertTrue(shown(a) instanceof PuzzleModuleFragment);
    }

    @Test
    public void quizzAnswerMatchesIgnoringCaseAndAccentsIsScoredAndMovesOn() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-quizz");
        View screen = shown(a).getView();
        ((EditText) screen.findViewById(R.id.et_input)).setText("FÔUR");
        // The field holds the answer in capitals with an accented letter; the score of 10 below
        // shows the module accepted that spelling.
        screen.findViewById(R.id.fab_continue).performClick();
        screen.findViewById(R.id.fab_confirm).performClick();
        advance(300);

        assertEquals(10, module("sc-fountain", "m-quizz").score);
        assertEquals(10L, scoreEvent("m-quizz").get("values.score"));
        assertEquals("+10", text(screen, R.id.big_score));
        advance(1500);
        assertTrue(shown(a) instanceof ChoiceModuleFragment);
    }

    @Test
    public void quizzNeedsAnAnswerAndScoresAWrongOneZero() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-quizz");
        View screen = shown(a).getView();
        EditText input = screen.findViewById(R.id.et_input);
        // Masking with TYPE_MASK_CLASS compares only the input class, so extra flags on the field
        // do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        // The keyboard's done action acts like continue: with empty input it shows the message and
        // no panel, and with text it opens the panel whose confirm submits.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Give an answer first.", text(screen, R.id.message));
        assertEquals(View.GONE, screen.findViewById(R.id.module_confirmation).getVisibility());

        input.setText("five");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.findViewById(R.id.fab_confirm).performClick();
        advance(300);

        Module quizz = module("sc-fountain", "m-quizz");
        assertEquals(0, quizz.score);
        assertEquals(10, quizz.maxScore);
        assertEquals(0L, scoreEvent("m-quizz").get("values.score"));
        assertEquals("Missed!", text(screen, R.id.big_score));
    }

    @Test
    public void choiceRunsThePickedChoicesActionsAfterTheScenarioGoesOn() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-fountain", "m-choice");
        int score = DataProvider.getScore();
        // The module reaches its screen as a parcel: each choice keeps its actions.
        Parcel parcel = Parcel.obtain();
        module("sc-fountain", "m-choice").writeToParcel(parcel, 0);
        // Rewinds to the start after writing; without it createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        assertEquals(1, ChoiceModule.CREATOR.createFromParcel(parcel).choices.get(0).actions.size());
        View screen = shown(a).getView();
        RecyclerView choices = screen.findViewById(android.R.id.list);
        choices.findViewHolderForAdapterPosition(0).itemView.performClick();
        advance(100);
        assertEquals(View.VISIBLE, choices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overlay).getVisibility());

        screen.findViewById(R.id.fab_continue).performClick();
        screen.findViewById(R.id.fab_confirm).performClick();
        // Runs the work the confirm left pending, including ending the scenario and the action
        // that follows it.
        Journey.settle();

        // The choice was the scenario's last module: the scenario ends, then "add_score 5" runs.
        assertTrue(a.isFinishing());
        assertEquals(score + 5, DataProvider.getScore());
    }

    @Test
    public void choiceNeedsAPickAndTakesTheDefaultChoiceWhenTimeRunsOut() throws Exception {
        // Started by hand rather than through open, so the time limit can be set to 5 before
        // ModuleScreens.scenario builds the screen.
        Journey.startExperience("exp-old-town");
        ((ChoiceModule) module("sc-fountain", "m-choice")).timeLimit = 5;
        int score = DataProvider.getScore();
        AppCompatActivity a = ModuleScreens.scenario("sc-fountain", "m-choice");
        View screen = shown(a).getView();
        screen.findViewById(R.id.fab_continue).performClick();
        assertEquals("Pick a choice first.", text(screen, R.id.message));
        assertEquals(View.GONE, screen.findViewById(R.id.module_confirmation).getVisibility());

        // 5000 on the test's clock covers the limit of 5; with no pick made, the scenario ends and
        // the score grows by 5, as when choice 0 is picked above.
        advance(5000);
        assertTrue(a.isFinishing());
        assertEquals(score + 5, DataProvider.getScore());
    }

    /**
     * Text of a view on a screen; the view must exist and be a TextView, or the lookup throws.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
