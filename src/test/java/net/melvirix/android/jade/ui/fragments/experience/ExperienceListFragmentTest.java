/*
 * Checks the experiences list under Robolectric: tapping a card opens that experience's details,
 * and the card button pins an experience. Pinning queues a download in DataProvider, starts
 * DownloadService and moves the card to the top; pressing the same button again undoes all of this
 * and restores the order.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperienceListFragmentTest {

    /**
     * The shadow of this application records started activities and services, which the assertions
     * read back.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Opens the experiences screen from the launcher intent and returns its list fragment.
     */
    private ExperienceListFragment openList() throws Exception {
        return Journey.fragment(Journey.openExperiences(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())),
                ExperienceListFragment.class);
    }

    private static RecyclerView cards(ExperienceListFragment list) {
        return list.getView().findViewById(android.R.id.list);
    }

    @Test
    public void tappingACardOpensTheDetailsOfItsExperience() throws Exception {
        ExperienceListFragment list = openList();
        assertEquals(Arrays.asList("Old town walk", "Game pack"), Journey.cardNames(list));

        // Child 1 is the second card, Game pack, given the order asserted just above.
        cards(list).getChildAt(1).performClick();

        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ExperienceDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the experience id, not its display name.
        assertEquals("exp-game-pack", details.getStringExtra("experience"));
    }

    @Test
    public void aPinnedExperienceComesFirstUntilItsCardButtonUnpinsIt() throws Exception {
        ExperienceListFragment list = openList();

        // The card button of Game pack pins it.
        cards(list).getChildAt(1).findViewById(android.R.id.button1).performClick();
        Journey.settle();
        // A pinned experience gets a pending download entry keyed by its id.
        assertEquals(DownloadProgress.State.PENDING, DataProvider.getDownloads().get("exp-game-pack").state);
        assertEquals(DownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        // Pinned cards sort ahead of the others, so Game pack is now first.
        assertEquals(Arrays.asList("Game pack", "Old town walk"), Journey.cardNames(list));

        // After the reorder Game pack is child 0, so this press hits its button again and unpins
        // it.
        cards(list).getChildAt(0).findViewById(android.R.id.button1).performClick();
        Journey.settle();
        // Unpinning removes the download entry entirely, and the list goes back to its first
        // order.
        assertFalse(DataProvider.getDownloads().containsKey("exp-game-pack"));
        assertEquals(Arrays.asList("Old town walk", "Game pack"), Journey.cardNames(list));
    }
}
