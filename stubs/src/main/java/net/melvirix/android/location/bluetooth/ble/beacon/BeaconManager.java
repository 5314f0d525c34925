// Stand-in for the BLE positioning library's BeaconManager: scans with Android's BluetoothAdapter
// (BluetoothLeScanner) and tells the registered listeners of every beacon advertisement.
package net.melvirix.android.location.bluetooth.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the beacons seen and the listeners to tell of them.
 */
public final class BeaconManager {
    /** Measured power at 1 m assumed when the advertisement does not give it. */
    public static final int DEFAULT_MEASURED_POWER = -59;

    private static final Map<String, Beacon> sBeacons = new HashMap<>();
    private static final CopyOnWriteArrayList<BeaconUpdateListener> sListeners = new CopyOnWriteArrayList<>();
    private static BluetoothLeScanner sScanner;

    private static final ScanCallback sScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            processAdvertisement(result.getDevice().getAddress(), result.getRssi(), measuredPower(record));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }
    };

    private BeaconManager() {
    }

    public static void registerBeaconUpdateListener(BeaconUpdateListener listener) {
        sListeners.addIfAbsent(listener);
    }

    public static void unregisterBeaconUpdateListener(BeaconUpdateListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Starts a BLE scan; throws IllegalStateException when the device has no Bluetooth or it is
     * off, and SecurityException without the scan permission.
     */
    public static synchronized void startScanning(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            throw new IllegalStateException("Bluetooth is not available");
        }
        stopScanning();
        sScanner = adapter.getBluetoothLeScanner();
        sScanner.startScan(sScanCallback);
    }

    public static synchronized void stopScanning() {
        if (sScanner != null) {
            sScanner.stopScan(sScanCallback);
            sScanner = null;
        }
    }

    /**
     * Records an advertisement of the beacon (signal strength and measured power at 1 m, in dBm)
     * and tells the listeners.
     */
    public static void processAdvertisement(String macAddress, int rssi, int measuredPower) {
        Beacon beacon;
        synchronized (sBeacons) {
            String key = macAddress.toUpperCase(Locale.ROOT);
            beacon = sBeacons.get(key);
            if (beacon == null) {
                beacon = new Beacon(macAddress);
                sBeacons.put(key, beacon);
            }
            beacon.update(rssi, measuredPower);
        }
        for (BeaconUpdateListener listener : sListeners) {
            listener.onBeaconUpdated(beacon);
        }
    }

    /**
     * The measured power of an iBeacon advertisement (the last byte of Apple's 0x02 0x15 frame),
     * else the default.
     */
    private static int measuredPower(byte[] record) {
        int i = 0;
        while (record != null && i + 1 < record.length && record[i] != 0) {
            int length = record[i] & 0xFF;
            if (length >= 26 && i + 26 < record.length && (record[i + 1] & 0xFF) == 0xFF
                    && record[i + 2] == 0x4C && record[i + 3] == 0x00 && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                return record[i + 26];
            }
            i += length + 1;
        }
        return DEFAULT_MEASURED_POWER;
    }
}
