/*
 * Walks a first start of the app from the launcher, through each gate, to the experience list.
 * Each step is launched in turn from the next started intent with Journey.launch. The steps are
 * the app terms, where Continue shows only once both boxes are ticked, then the permissions
 * screen, whose request is answered by hand. Next comes the download warning, and finally the list
 * showing both sample experiences.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.SampleContent;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceListFragment;
import net.melvirix.android.jade.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTOSActivityTest {

    @Test
    public void firstStartGoesThroughTheTermsAndTheGatesToTheExperienceList() throws Exception {
        SampleContent.publish();
        Application app = RuntimeEnvironment.getApplication();
        Activity start = Journey.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher activity only routes: it has finished by the time it settles, after
        // starting the terms screen.
        assertTrue(start.isFinishing());

        Activity terms = Journey.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(terms instanceof ApplicationTOSActivity);
        View fab = terms.findViewById(R.id.fab_continue);
        terms.findViewById(R.id.cb_accept_tos).performClick();
        // idleFor advances the looper clock by one second, so delayed visibility changes of the
        // button run before isShown is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One box is not enough: Continue stays hidden until the personal data box is ticked too.
        assertFalse(fab.isShown());
        terms.findViewById(R.id.cb_accept_personal_data_processing).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fab.isShown());
        fab.performClick();

        // Accepting the terms starts a screen that finishes at once and passes on to the
        // permissions screen.
        assertTrue(Journey.launch(shadowOf(app).getNextStartedActivity()).isFinishing());
        Activity permissions = Journey.launch(shadowOf(app).getNextStartedActivity());
        permissions.findViewById(R.id.fab_continue).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // Robolectric does not answer a permission request, so the permissions are granted in the
        // shadow and the result callback is called by hand with two GRANTED entries.
        shadowOf(app).grantPermissions(PermissionUtils.MANDATORY_PERMISSIONS);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Again a routing screen finishes at once, this time passing on to the download warning.
        assertTrue(Journey.launch(shadowOf(app).getNextStartedActivity()).isFinishing());
        Activity warning = Journey.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(warning instanceof DownloadWarningActivity);
        warning.findViewById(R.id.fab_continue).performClick();

        Activity list = Journey.launch(shadowOf(app).getNextStartedActivity());
        assertFalse(list.isFinishing());
        // The list shows the sample catalog's two experiences, in this order.
        assertEquals(Arrays.asList("Old town walk", "Game pack"),
                Journey.cardNames(Journey.fragment(list, ExperienceListFragment.class)));
    }
}
