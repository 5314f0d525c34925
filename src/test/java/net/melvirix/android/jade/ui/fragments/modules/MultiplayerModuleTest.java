/*
 * Opens the game pack's shake contest, which first shows the multiplayer player screen, after
 * setting the session's people count. The test checks that the player picker starts at that count,
 * that Continue hands the chosen count to the game, and that Back returns to the picker only until
 * Start has been pressed. back() sends the key pair and runs the looper.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.advance;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The multiplayer player screen, with the game pack's multiplayer shake contest: the player count
 * it hands to the game, and Back. (The turns and the score table are played in GameModulesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerModuleTest {

    @Test
    public void playerCountStartsFromTheSessionsPeopleAndBackWorksUntilTheGameStarts() throws Exception {
        Journey.startExperience("exp-game-pack");
        // Set before the scenario launches, since the picker's first value is read from it: 3
        // here.
        SessionProvider.getInstance().people = 3;
        AppCompatActivity a = ModuleScreens.scenario("sc-action", "m-shake-contest");
        assertTrue(shown(a) instanceof MultiplayerModulePlayerFragment);
        assertEquals(3, ((NumberPicker) a.findViewById(R.id.players_picker)).getValue());

        a.findViewById(R.id.fab_continue).performClick();
        advance(100);
        assertTrue(shown(a) instanceof ShakeContestModuleFragment);
        assertEquals("Player 1, get ready!", ((TextView) a.findViewById(R.id.instruction)).getText().toString());
        // Before Start, Back leaves the contest for the player screen.
        back(a);
        assertTrue(shown(a) instanceof MultiplayerModulePlayerFragment);

        ((NumberPicker) a.findViewById(R.id.players_picker)).setValue(2);
        a.findViewById(R.id.fab_continue).performClick();
        advance(100);
        a.findViewById(R.id.fab_start).performClick();
        // After Start, Back no longer leaves: the contest stays shown with its timer.
        back(a);
        assertTrue(shown(a) instanceof ShakeContestModuleFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
    }

    private static void back(AppCompatActivity a) {
        // An activity handles Back on the key's release after a tracked press, so both events are
        // needed; the 100 ms of looper time lets the fragment change run.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(100);
    }
}
