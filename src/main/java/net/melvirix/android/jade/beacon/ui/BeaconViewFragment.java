package net.melvirix.android.jade.beacon.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconUpdateListener;

/**
 * A view of the beacons heard while the fragment is resumed; subclasses draw them.
 */
public abstract class BeaconViewFragment extends Fragment implements BeaconUpdateListener {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, Beacon> mBeacons = new LinkedHashMap<>();
    private String mUuidFilter;

    /**
     * Limits the view to one beacon identifier; null shows every beacon. The scan reports beacons
     * by MAC address only, so that is the identifier compared (case ignored).
     */
    public void setUuidFilter(String uuidFilter) {
        mUuidFilter = uuidFilter;
        mBeacons.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        BeaconManager.registerBeaconUpdateListener(this);
    }

    @Override
    public void onPause() {
        BeaconManager.unregisterBeaconUpdateListener(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onBeaconUpdated(final Beacon beacon) {
        if (mUuidFilter != null && !mUuidFilter.equalsIgnoreCase(beacon.getMacAddress())) {
            return;
        }
        mHandler.post(() -> {
            mBeacons.put(beacon.getMacAddress().toUpperCase(), beacon);
            if (isResumed()) {
                onBeaconsUpdated(new ArrayList<>(mBeacons.values()));
            }
        });
    }

    /**
     * Called on the main thread with every beacon heard so far.
     */
    protected abstract void onBeaconsUpdated(List<Beacon> beacons);
}
