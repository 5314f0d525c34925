/*
 * Robolectric tests of the experience details screen. Each test opens the screen with
 * Journey.launch, using the intent from ExperienceDetailsActivity.getLaunchIntent for one sample
 * experience id. It then reads the views, clicks the floating buttons and checks the download map
 * from DataProvider.getDownloads() and the services, activities and toasts the application
 * recorded. setUp publishes the sample content before every test, so each test begins from the
 * same catalog.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.SampleContent;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExperienceDetailsActivityTest {

    /**
     * One application instance per test object. It builds the launch intents and is passed to
     * shadowOf to read started services and activities.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test method, so a download queued by one test starts again from the
        // published content in the next.
        SampleContent.publish();
    }

    @Test
    public void detailsShowTheNameTheInformationAndTheDescription() throws Exception {
        Activity details = Journey.launch(ExperienceDetailsActivity.getLaunchIntent(mApp, "exp-old-town"));

        assertEquals("Old town walk", ((TextView) details.findViewById(R.id.experience_name)).getText().toString());
        ViewGroup rows = fragmentView(details, R.id.information_fragment).findViewById(R.id.info_container);
        List<String> information = new ArrayList<>();
        // The loop reads exactly the first six rows. Fewer children makes getChildAt return null
        // and the findViewById call throw, so the layout must keep at least six info rows.
        for (int i = 0; i < 6; i++) {
            information.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        // List equality compares position by position, so this pins both the values and the order
        // of the rows.
        assertEquals(Arrays.asList("EN", "2.5 km", "1 h", "Easy", "10 m", "8 m"), information);
        TextView description = fragmentView(details, R.id.description_fragment).findViewById(android.R.id.text1);
        // Only the opening of the description is checked, so the rest of the text may change
        // freely.
        assertTrue(description.getText().toString().startsWith("A short walk through the old town"));
        // The segment fragment's measured height must equal the map_card_height dimension
        // converted to pixels. This needs the layout pass done during launch.
        assertEquals(mApp.getResources().getDimensionPixelSize(R.dimen.map_card_height),
                fragmentView(details, R.id.segment_fragment).getHeight());
    }

    @Test
    public void theDownloadButtonPinsTheExperienceAndRemovesItAgain() throws Exception {
        Activity details = Journey.launch(ExperienceDetailsActivity.getLaunchIntent(mApp, "exp-game-pack"));

        details.findViewById(R.id.fab_download).performClick();
        // Settling lets the work queued by the click run before the download map and started
        // services are read.
        Journey.settle();
        assertEquals(DownloadProgress.State.PENDING, DataProvider.getDownloads().get("exp-game-pack").state);
        // getNextStartedService pops the oldest recorded service start, so this is the first
        // service started since launch.
        assertEquals(DownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, details.findViewById(R.id.card_overlay).getVisibility());

        // The same button is clicked a second time. It removes the download entry instead of
        // adding another, and the overlay comes back.
        details.findViewById(R.id.fab_download).performClick();
        Journey.settle();
        assertFalse(DataProvider.getDownloads().containsKey("exp-game-pack"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.card_overlay).getVisibility());
    }

    @Test
    public void anExperienceThatWaitsForItsDownloadDoesNotStartBeforeIt() throws Exception {
        Activity details = Journey.launch(ExperienceDetailsActivity.getLaunchIntent(mApp, "exp-harbour"));

        details.findViewById(R.id.fab_continue).performClick();

        assertEquals(mApp.getString(R.string.experience_waiting_for_download_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(DownloadProgress.State.PENDING, DataProvider.getDownloads().get("exp-harbour").state);
    }

    /**
     * Casts to AppCompatActivity to reach the support fragment manager. An id with no fragment
     * gives null from findFragmentById, and the getView call then throws.
     */
    private static View fragmentView(Activity activity, int id) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(id).getView();
    }
}
