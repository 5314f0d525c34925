// Stand-in for the BLE positioning library's Beacon: a BLE transmitter seen by the scan, with its
// signal strength smoothed over advertisements and a distance estimated from it.
package net.melvirix.android.location.bluetooth.ble.beacon;

import android.os.SystemClock;

/**
 * A beacon identified by its MAC address.
 */
public class Beacon {
    /** Path-loss exponent of the log-distance model (2 in free space). */
    private static final double PATH_LOSS_EXPONENT = 2.0;
    /** Weight of a new reading in the smoothed signal strength. */
    private static final double SMOOTHING = 0.3;

    private final String mMacAddress;
    private double mRssi;
    private int mMeasuredPower;
    private long mLastSeen;

    Beacon(String macAddress) {
        mMacAddress = macAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    /** The smoothed signal strength in dBm. */
    public double getRssi() {
        return mRssi;
    }

    /**
     * The distance in metres: 10 ^ ((measured power at 1 m - RSSI) / (10 n)); for example an RSSI
     * of -79 with a measured power of -59 gives 10 m.
     */
    public double getDistance() {
        return Math.pow(10, (mMeasuredPower - mRssi) / (10 * PATH_LOSS_EXPONENT));
    }

    /** The elapsed-realtime milliseconds of the last advertisement. */
    public long getLastSeen() {
        return mLastSeen;
    }

    void update(int rssi, int measuredPower) {
        mRssi = mLastSeen == 0 ? rssi : mRssi + SMOOTHING * (rssi - mRssi);
        mMeasuredPower = measuredPower;
        mLastSeen = SystemClock.elapsedRealtime();
    }
}
