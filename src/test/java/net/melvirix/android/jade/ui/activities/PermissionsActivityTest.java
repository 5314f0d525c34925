/*
 * Robolectric test of the permissions screen when both permission answers are denials. The app is
 * launched with terms version 1 already accepted. The next queued intent is then built into
 * PermissionsActivity through an ActivityController, so the test can pause and resume it around
 * granting. After the denials the settings button appears. Once the mandatory permissions are
 * granted while the screen is paused, resuming finishes the screen and starts ExperiencesActivity.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.SampleContent;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void permissionsRefusedForGoodAreGrantedFromTheSettings() throws Exception {
        SampleContent.publish();
        Application app = RuntimeEnvironment.getApplication();
        // The accepted terms version is stored before the launch, and the next started intent is
        // then used to build the permissions screen.
        PrefUtils.setAcceptedTOSVersion(app, 1);
        Journey.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivityController<PermissionsActivity> controller =
                Robolectric.buildActivity(PermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity permissions = controller.get();

        permissions.findViewById(R.id.fab_continue).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // Both requested permissions are answered with PERMISSION_DENIED, in the order of the
        // request.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(permissions.isFinishing());
        // After the denials the screen stays open and shows the settings button.
        assertEquals(View.VISIBLE, permissions.findViewById(R.id.btn_settings).getVisibility());

        permissions.findViewById(R.id.btn_settings).performClick();
        // The settings button opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The pause, grant and resume sequence stands for leaving to the settings and coming back.
        // Resuming makes the screen read the permissions again.
        controller.pause();
        shadowOf(app).grantPermissions(PermissionUtils.MANDATORY_PERMISSIONS);
        controller.resume();

        assertTrue(permissions.isFinishing());
        assertEquals(ExperiencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
