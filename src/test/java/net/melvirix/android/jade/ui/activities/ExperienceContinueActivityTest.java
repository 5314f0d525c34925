/*
 * Tests the continue screen of a run in progress. openRunInProgress starts the old town walk
 * through Journey, adds 7 points, and clears the started intents so the next one read is the one
 * the screen starts. One test continues into the current track with the score and session kept.
 * The other restarts through a confirmation and the experience terms into a new run with a zero
 * score and a new session.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperienceContinueActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Starts the old town walk, earns 7 points, and opens the continue screen of the run. */
    private Activity openRunInProgress() throws Exception {
        Journey.startExperience("exp-old-town");
        DataProvider.addToScore(7);
        // Clears the intents started so far, so later getNextStartedActivity calls see only those
        // the continue screen starts.
        shadowOf(mApp).clearNextStartedActivities();
        return Journey.launch(ExperienceContinueActivity.getLaunchIntent(mApp, "exp-old-town"));
    }

    @Test
    public void continueShowsTheScoreAndReturnsToTheCurrentTrack() throws Exception {
        Activity screen = openRunInProgress();
        // The session id is kept to tell a resumed run from a replaced one.
        String session = SessionProvider.getInstance().id;
        // With the current track set to t-qrcode, Continue is expected to open
        // QRCodeVisitTrackActivity.
        DataProvider.setCurrentTrack("t-qrcode");
        // A queued scenario action without a scenario is dropped on the way.
        Action noScenario = new Action();
        noScenario.type = "load_scenario";
        DataProvider.setPendingActions(Collections.singletonList(noScenario));

        // The text shows the 7 points added in openRunInProgress.
        assertEquals("Your score: 7", ((TextView) screen.findViewById(R.id.score)).getText().toString());
        screen.findViewById(R.id.btn_continue).performClick();

        Intent track = shadowOf(mApp).getNextStartedActivity();
        assertEquals(QRCodeVisitTrackActivity.class.getName(), track.getComponent().getClassName());
        // Continuing keeps both the score and the session id unchanged.
        assertEquals(7, DataProvider.getScore());
        assertEquals(session, SessionProvider.getInstance().id);
    }

    @Test
    public void restartAsksForConfirmationAndTheTermsThenStartsANewRun() throws Exception {
        Activity screen = openRunInProgress();
        String session = SessionProvider.getInstance().id;
        View confirmation = screen.findViewById(R.id.restart_confirmation);

        // Restart first shows a confirmation panel and Cancel hides it again, so a second Restart
        // is needed before Confirm.
        screen.findViewById(R.id.btn_restart).performClick();
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        screen.findViewById(R.id.fab_cancel).performClick();
        assertEquals(View.GONE, confirmation.getVisibility());
        screen.findViewById(R.id.btn_restart).performClick();
        screen.findViewById(R.id.fab_confirm).performClick();

        Intent terms = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ExperienceTOSActivity.class.getName(), terms.getComponent().getClassName());
        // The track screen is started once the experience terms return OK.
        shadowOf(screen).receiveResult(terms, Activity.RESULT_OK, null);
        Intent track = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NormalTrackActivity.class.getName(), track.getComponent().getClassName());
        // The new run starts at score 0 under a different session id.
        assertEquals(0, DataProvider.getScore());
        assertNotEquals(session, SessionProvider.getInstance().id);
    }
}
