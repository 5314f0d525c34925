package net.melvirix.android.jade.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

import net.melvirix.android.location.bluetooth.BluetoothPositioning;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.location.Location;

/**
 * The app's access to Bluetooth beacons: the adapter's state, the request to turn it on, the BLE
 * scan that feeds BeaconManager, and the beacon locations BluetoothPositioning places the player
 * from.
 */
public class BluetoothClient {

    private static final String TAG = BluetoothClient.class.getSimpleName();

    /**
     * The request code of the "turn Bluetooth on" screen; the tracks and BeaconActivity handle it (10).
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 10;

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The beacons of known location by MAC address.
     */
    public static void setBeaconLocations(Map<String, Location> beaconLocations) {
        BluetoothPositioning.setBeaconLocations(beaconLocations);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts the scan; without Bluetooth (absent, off or not permitted) it only logs, and a later
     * call after Bluetooth was turned on starts it.
     */
    public static void startScanning() {
        if (sContext == null) {
            Log.w(TAG, "Not initialized, cannot scan");
            return;
        }
        try {
            BeaconManager.startScanning(sContext);
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "Bluetooth scan not started: " + e.getMessage());
        }
    }

    public static void stopScanning() {
        try {
            BeaconManager.stopScanning();
        } catch (SecurityException e) {
            Log.w(TAG, "Bluetooth scan not stopped: " + e.getMessage());
        }
    }

    /**
     * Asks the user to turn Bluetooth on; the answer comes back to the activity's
     * onActivityResult with REQUEST_ENABLE_BLUETOOTH.
     */
    public static void requestBluetoothEnabling(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting Bluetooth", e);
        }
    }

    private static BluetoothAdapter getAdapter() {
        if (sContext == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) sContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }
}
