/*
 * Drives a point's check screen through the map tour under Robolectric. A test starts the tour,
 * opens PointCheckActivity for a point, moves a simulated location or presses its buttons, and
 * reads the message view, DataProvider and the shadow application's started activities. The tower
 * point is checked by a typed code and the gate by a scanned QR code. Both paths end in
 * assertChecked, which feeds the scenario's result back and expects the check to finish.
 */
package net.melvirix.android.jade.ui.fragments.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Tracks;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.PointCheckActivity;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The checks of the map tour's tower (a code) and gate (a QR code), as the track opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class PointChecksTest {

    /**
     * The shadow of this application records every activity it starts, which the clue and scenario
     * assertions read back.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theCompassTellsHowFarThePointIsThenFoundOpensItsCheck() throws Exception {
        // The message view is looked up once and read again after each location change.
        Activity check = openCheck("p-tower");
        TextView message = check.findViewById(R.id.message);

        Tracks.standAt(45.192, 5.721);
        float[] distance = new float[1];
        // The expected text comes from the platform's own distance formula between the fix and the
        // tower's coordinates, truncated to whole metres, so no distance is hard-coded.
        Location.distanceBetween(45.192, 5.721, 45.191, 5.721, distance);
        assertEquals((int) distance[0] + " m", message.getText().toString());
        // A fix about a metre east of the tower gives the close message instead of a metre count.
        walkTo(45.191, 5.72101);
        assertEquals("You are very close!", message.getText().toString());
        // About 23 km north gives the far message, so the text depends on how far off the fix is,
        // not only on its being new.
        walkTo(45.4, 5.721);
        assertEquals("The point is far away.", message.getText().toString());

        check.findViewById(R.id.btn_clues).performClick();
        // The clues button starts the welcome scenario from the application, not for a result, so
        // it is read from the application's queue.
        assertEquals("sc-welcome", shadowOf(mApp).getNextStartedActivity().getStringExtra("scenario"));
        check.findViewById(R.id.btn_found).performClick();
        // Idling the main looper lets the fragment transaction started by the found button commit
        // before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checkFragment(check) instanceof CodeCheckFragment);
    }

    @Test
    public void theRightCodeChecksThePointAndOpensItsScenarioWhileOthersAreRefused() throws Exception {
        Activity check = openCheck("p-tower");
        check.findViewById(R.id.btn_found).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = check.findViewById(R.id.et_input);
        TextView message = check.findViewById(R.id.message);

        // With the field still empty, continue only shows a prompt.
        check.findViewById(R.id.fab_continue).performClick();
        assertEquals("Enter a code first.", message.getText().toString());
        code.setText("4321");
        check.findViewById(R.id.fab_continue).performClick();
        assertEquals("Wrong code, try again.", message.getText().toString());
        // A wrong code leaves the point unchecked.
        assertFalse(((MapPoint) DataProvider.getPoint("p-tower")).checked);

        // Leading and trailing blanks are ignored when the code is compared.
        code.setText(" 1234 ");
        check.findViewById(R.id.fab_continue).performClick();
        assertChecked(check, "p-tower", "sc-tower");
    }

    @Test
    public void theRightQrCodeChecksThePointAndOpensItsScenario() throws Exception {
        // Camera permission is granted before the check opens so the QR step can run its scanner.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        Activity check = openCheck("p-gate");
        check.findViewById(R.id.btn_found).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeCheckFragment scanner = (QRCodeCheckFragment) checkFragment(check);

        GraphicOverlay<BarcodeGraphic> overlay = check.findViewById(R.id.graphic_overlay);
        Tracks.scan(scanner, overlay, "GATE-2");
        // The scanned value is matched like the typed one; a different code gives the same refusal
        // and checks nothing.
        assertEquals("Wrong code, try again.", ((TextView) check.findViewById(R.id.message)).getText().toString());
        assertFalse(((MapPoint) DataProvider.getPoint("p-gate")).checked);

        // Lower case and a trailing blank still match the gate's code.
        Tracks.scan(scanner, overlay, "gate-1 ");
        assertChecked(check, "p-gate", "sc-end");
    }

    /** Starts the map tour and opens the check of a point, as the track does. */
    private Activity openCheck(String pointId) throws Exception {
        // Each test starts the tour again, so the point's checked flag and the reported events
        // begin from the tour's start state.
        Tracks.start("exp-old-town");
        return Journey.launch(PointCheckActivity.getLaunchIntent(mApp, pointId));
    }

    /** A later fix: the location filter takes fixes a few seconds apart. */
    private static void walkTo(double latitude, double longitude) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Tracks.standAt(latitude, longitude);
    }

    private void assertChecked(Activity check, String pointId, String scenarioId) {
        assertTrue(((MapPoint) DataProvider.getPoint(pointId)).checked);
        // Exactly one report, so one successful check records the point once.
        assertEquals(Collections.singletonList(pointId), Tracks.reported("point_checked"));
        ShadowActivity.IntentForResult scenario = shadowOf(check).getNextStartedActivityForResult();
        assertEquals(ScenarioActivity.class.getName(), scenario.intent.getComponent().getClassName());
        assertEquals(scenarioId, scenario.intent.getStringExtra("scenario"));
        // The scenario is started for a result with request code 3333, so the check can react when
        // it returns.
        assertEquals(3333, scenario.requestCode);
        // The check returns to the track once its scenario has ended.
        assertFalse(check.isFinishing());
        // Returning RESULT_OK from the scenario makes the check pass RESULT_OK on to the track and
        // finish.
        shadowOf(check).receiveResult(scenario.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(check.isFinishing());
    }

    private static Fragment checkFragment(Activity check) {
        // The step shown (compass, code or QR scanner) is whatever fragment currently sits in the
        // container.
        return ((AppCompatActivity) check).getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
