/*
 * Drives the beacon screen's Bluetooth flow and navigation through the adapter's shadow. With
 * Bluetooth off at launch, the radar view shows a snackbar whose action opens the system enable
 * prompt. A cancelled prompt is offered again only through the snackbar. An accepted one leads to
 * a single BLE scan being registered. The map tab then swaps the fragment in the frame.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.beacon.ui.map.BeaconMapFragment;
import net.melvirix.android.jade.beacon.ui.radar.BeaconRadarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The beacon screen (reached from the manifest only): radar and map views of the beacons heard.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconActivityTest {

    @Test
    public void theBeaconViewsAskForBluetoothUntilItIsOn() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth must be off before the launch so the screen starts in the state where it asks
        // for it.
        shadowOf(adapter).setEnabled(false);
        Activity beacons = Journey.launch(new Intent(RuntimeEnvironment.getApplication(), BeaconActivity.class));
        assertTrue(fragment(beacons) instanceof BeaconRadarFragment);

        // "Turn on" opens the system prompt; a refusal offers it again through the snackbar.
        assertEquals("Bluetooth is off.", ((TextView) beacons.findViewById(R.id.snackbar_text)).getText().toString());
        beacons.findViewById(R.id.snackbar_action).performClick();
        // The prompt is started for a result, so it is read from the activity's for-result queue,
        // not from the application's started activities.
        ShadowActivity.IntentForResult prompt = shadowOf(beacons).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        shadowOf(beacons).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        // After a refusal no new prompt is queued; only the snackbar action brings it back.
        assertNull(shadowOf(beacons).getNextStartedActivityForResult());
        beacons.findViewById(R.id.snackbar_action).performClick();
        prompt = shadowOf(beacons).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // The adapter is switched on before the OK result is delivered, as the system would do, so
        // the screen finds Bluetooth on when it handles the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(beacons).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(beacons).getNextStartedActivityForResult());
        // Exactly one scan callback is registered: the flow above, refusal included, starts a
        // single LE scan.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        beacons.findViewById(R.id.navigation_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(beacons) instanceof BeaconMapFragment);
    }

    /**
     * Reads whichever fragment currently sits in R.id.frameLayout, the container that the
     * navigation swaps.
     */
    private static Object fragment(Activity beacons) {
        return ((AppCompatActivity) beacons).getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }
}
