/*
 * Robolectric tests of how the experiences list is entered. The first test resolves a browsable
 * site link through the package manager to ExperiencesActivity, opens it with
 * Journey.openExperiences and checks the stored site and the cards shown. The second test leaves a
 * run in progress, launches the app's launcher intent and expects exactly one
 * ExperienceContinueActivity start for that experience.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Collections;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceListFragment;
import net.melvirix.android.jade.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperiencesActivityTest {

    @Test
    public void aSiteLinkOpensTheListOfThatSite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://visit.example/site/site-harbour"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution goes through the manifest's intent filters. A null handler here would fail on
        // the next line's field access.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(ExperiencesActivity.class.getName(), handler.activityInfo.name);

        // setClassName makes the link explicit, so Journey.openExperiences receives the same data
        // URI aimed at the resolved activity.
        ExperiencesActivity list = Journey.openExperiences(link.setClassName(app, handler.activityInfo.name));

        // The stored site equals the link's last path segment, and the list then holds only that
        // site's one card.
        assertEquals("site-harbour", PrefUtils.getSite(app));
        assertEquals(Collections.singletonList("Harbour stroll"),
                Journey.cardNames(Journey.fragment(list, ExperienceListFragment.class)));
    }

    @Test
    public void aRunInProgressIsOfferedAgainOnLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Journey.startExperience("exp-old-town");
        // The started-activity queue is cleared so that the reads below see only what the launch
        // starts.
        shadowOf(app).clearNextStartedActivities();

        Journey.openExperiences(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ExperienceContinueActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("exp-old-town", next.getStringExtra("experience"));
        // A second pop returning null proves the launch started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
