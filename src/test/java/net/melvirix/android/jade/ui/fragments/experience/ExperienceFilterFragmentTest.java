/*
 * Checks that typing in the experiences screen's filter narrows the list fragment's cards, by
 * reading the card names through Journey before and after the text changes.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.activities.ExperiencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperienceFilterFragmentTest {

    @Test
    public void typedTextNarrowsTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The screen opens from the app's launcher intent, as a user would start it.
        ExperiencesActivity activity = Journey.openExperiences(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ExperienceFilterFragment filter = Journey.fragment(activity, ExperienceFilterFragment.class);
        ExperienceListFragment list = Journey.fragment(activity, ExperienceListFragment.class);
        assertTrue(filter.isVisible());
        assertEquals(Arrays.asList("Old town walk", "Game pack"), Journey.cardNames(list));

        ((EditText) filter.getView().findViewById(R.id.text_input)).setText("GAMES");
        // Main-looper tasks due within a second run, then Journey.settle; the list is only read
        // after both, so delayed filtering has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Journey.settle();

        // The upper-case "GAMES" is not a substring of "Game pack", so the match is not a plain
        // case-sensitive search of the card name.
        assertEquals(Collections.singletonList("Game pack"), Journey.cardNames(list));
    }
}
