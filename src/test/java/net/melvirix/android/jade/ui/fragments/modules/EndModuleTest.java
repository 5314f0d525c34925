/*
 * Checks the end module of the game pack's end scenario. With a name and email entered, continue
 * shows a confirmation, and confirming clears the session, current experience, track and score,
 * then starts the experiences screen and finishes. Without a name it shows a timed prompt, and
 * back is consumed so the end screen stays.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.open;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.activities.ExperiencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job of the end module (finish an experience), with the game pack's end scenario.
 */
@RunWith(RobolectricTestRunner.class)
public class EndModuleTest {

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void endResetsTheRunAndReturnsToTheExperiences() throws Exception {
        Journey.startExperience("exp-game-pack");
        // A score of 35 is added so the end screen has a known value to display.
        DataProvider.addToScore(35);
        AppCompatActivity a = ModuleScreens.scenario("sc-end", "m-end");
        assertEquals("Score: 35", text(a, R.id.score));

        ((EditText) a.findViewById(R.id.et_name)).setText("Ada");
        ((EditText) a.findViewById(R.id.et_email)).setText("ada@example.org");
        a.findViewById(R.id.fab_continue).performClick();
        // The continue press takes effect only after 100 ms of simulated time.
        advance(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.module_confirmation).getVisibility());
        // Drains the application's queue of started activities so the one read after confirming
        // can only be the screen it opens.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Forgets the screens the journey opened.
        }
        a.findViewById(R.id.fab_confirm).performClick();

        // Confirming drops the session and clears the current experience, the track, and the score
        // back to 0.
        assertNull(SessionProvider.getInstance());
        assertNull(DataProvider.getCurrentExperience());
        assertNull(DataProvider.getCurrentTrack());
        assertEquals(0, DataProvider.getScore());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExperiencesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void endAsksForANameAndCannotBeLeftWithBack() throws Exception {
        AppCompatActivity a = open("exp-game-pack", "sc-end", "m-end");
        // Continue with an empty name field.
        a.findViewById(R.id.fab_continue).performClick();
        advance(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.message_card).getVisibility());
        assertEquals("Enter your name first.", text(a, R.id.message));
        // The confirmation does not appear while the name is missing.
        assertEquals(View.GONE, a.findViewById(R.id.module_confirmation).getVisibility());
        // The prompt card hides itself after another 3 s.
        advance(3000);
        assertEquals(View.GONE, a.findViewById(R.id.message_card).getVisibility());

        // onKeyDown returning true means the end screen consumed back itself.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        assertTrue(shown(a) instanceof EndModuleFragment);
        // Back leaves the run in place: the experience is still current.
        assertEquals("exp-game-pack", DataProvider.getCurrentExperience()._id);
    }
}
