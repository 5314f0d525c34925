/*
 * Robolectric walk from the details screen to the terms screen. Continue on the details screen
 * records an intent that the test launches as the terms screen. Ticking every checkbox reveals the
 * continue button, and pressing it finishes the screen with RESULT_OK.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.time.Duration;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.SampleContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperienceTOSActivityTest {

    @Test
    public void continueAppearsOnceEveryTermIsTickedAndAcceptsThem() throws Exception {
        SampleContent.publish();
        Application app = RuntimeEnvironment.getApplication();
        // The next intent is read from the application queue right after this click, so the click
        // must start the terms activity.
        Activity details = Journey.launch(ExperienceDetailsActivity.getLaunchIntent(app, "exp-old-town"));
        details.findViewById(R.id.fab_continue).performClick();
        Activity terms = Journey.launch(shadowOf(app).getNextStartedActivity());
        assertEquals(ExperienceTOSActivity.class, terms.getClass());

        ViewGroup boxes = terms.findViewById(R.id.checkboxes_container);
        View fab = terms.findViewById(R.id.fab_continue);
        // The sample experience has two terms. The second box carries the label checked on the
        // next line.
        assertEquals(2, boxes.getChildCount());
        assertEquals("I will respect the places", ((CheckBox) boxes.getChildAt(1)).getText().toString());
        boxes.getChildAt(0).performClick();
        // One simulated second of main looper time lets posted view updates run before isShown is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With one box of two ticked, the continue button stays hidden.
        assertFalse(fab.isShown());
        boxes.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fab.isShown());

        fab.performClick();
        // The result code and isFinishing are read right after the click, so accepting must set
        // the result and finish synchronously.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
    }
}
